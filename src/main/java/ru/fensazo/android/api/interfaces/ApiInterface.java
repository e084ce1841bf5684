/*
 * Declares the Retrofit calls for the "v1/" endpoints. Each method maps to one HTTP request whose
 * relative path is resolved against the base URL of the Retrofit instance that implements the
 * interface, and each returned Call sends nothing until execute or enqueue runs it. The session
 * token is an explicit parameter on almost every call rather than something the interface adds
 * itself. Retrofit leaves any query parameter whose argument is null out of the URL, so boxed
 * Integer and String arguments are optional while primitive ints are always sent, even when zero.
 */
package ru.fensazo.android.api.interfaces;

import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.ArticlesResponse;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CitiesSearchResponse;
import ru.fensazo.android.api.object.InterestingCategoriesResponse;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.IssuesResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.SearchResponse;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.StatisticIssueOpenResponse;
import ru.fensazo.android.api.object.StatisticIssueResponse;

public interface ApiInterface {
    /**
     * The result is typed Object, so the body is not mapped to any model class; removeBookmark
     * below uses the same parameters and result type.
     */
    @GET("v1/bookmark.add")
    Call<Object> addBookmark(@Query("id") int issueId, @Query("page") String page, @Query("token") String token);

    /**
     * Paged variant: count and offset are primitives and so always appear in the URL, for example
     * count=20&offset=0 on the first request.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articleByCategory(@Query("category_id") int categoryId, @Query("extended") int extended, @Query("token") String token,
                                             @Query("count") int count, @Query("offset") int offset, @Query("sort") String sort);

    /**
     * Same endpoint as the overload above but sends no count or offset parameter at all, rather
     * than sending zeros.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articleByCategory(@Query("category_id") int categoryId, @Query("extended") int extended, @Query("token") String token, @Query("sort") String sort);

    /**
     * Sends only magazine_id, with no token or paging parameters.
     */
    @GET("v1/article.list")
    Call<ArticlesResponse> articleList(@Query("magazine_id") int magazineId);

    /**
     * articleMethod fills the path segment after "v1/", so one signature serves several endpoints;
     * passing "article.list" builds "v1/article.list?count=…". Retrofit percent-encodes path
     * values by default, so a slash inside articleMethod would not create a new path segment. A
     * null favorite is omitted.
     */
    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String articleMethod, @Query("count") int count, @Query("offset")  int offset,
                                    @Query("favorite") Integer favorite, @Query("order") String order, @Query("extended")  int extended,
                                    @Query("token") String token, @Query("sort") String sort);

    /**
     * Unpaged variant with a free parameter and no count or offset; it shares the name articles
     * with the paged overload above, so the argument list selects which one is called.
     */
    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articles(@Path("articleMethod") String articleMethod, @Query("free") int free, @Query("extended") int extended, @Query("token") String token,
                                    @Query("sort") String sort);

    /**
     * Combines the paging of the first articles overload with the free parameter of the second.
     */
    @GET("v1/{articleMethod}")
    Call<ArticlesResponse> articlesWithPagination(@Path("articleMethod") String articleMethod, @Query("count") int count, @Query("offset")  int offset,
                                                  @Query("free") int free, @Query("extended") int extended, @Query("token") String token,
                                                  @Query("sort") String sort);

    /**
     * Sends no lang parameter; the overload below adds one.
     */
    @GET("v1/category.list")
    Call<CategoriesResponse> categoriesList();

    @GET("v1/category.list")
    Call<CategoriesResponse> categoriesList(@Query("lang") String lang);

    /**
     * Same endpoint as searchCities further down, but also sends country_id; a null countryId
     * drops it, which gives the same request as searchCities.
     */
    @GET("v1/database.cities-search")
    Call<CitiesSearchResponse> cities(@Query("country_id") String countryId,
                                      @Query("q") String search,
                                      @Query("offset") int offset,
                                      @Query("count") int count);

    @GET("v1/mdg/user.info")
    Call<FensazoProfileObject> creditUserInfo(@Query("token") String token);

    @FormUrlEncoded
    @POST("v1/mdg/user.login")
    Call<FensazoTokenObject> creditUserLogin(@Field("username") String login, @Field("password") String password);

    /**
     * disable is a primitive int, so it is always sent, and 0 is a real value.
     */
    @GET("v1/push.set")
    Call<Integer> disablePushes(@Query("device_id") String deviceId, @Query("disable") int disable, @Query("token") String token);

    @GET("v1/issue.download-article")
    Call<ArticleObject> downloadArticle(@Query("id") int id, @Query("token") String token, @Query("extended") int extended);

    /**
     * Reports that an article was read; eventIssueRead below does the same for an issue id.
     */
    @GET("v1/event.article-readed")
    Call<FensazoResponse> eventArticleRead(@Query("id") int id, @Query("token") String token);

    @GET("v1/event.issue-readed")
    Call<FensazoResponse> eventIssueRead(@Query("id") int id, @Query("token") String token);

    /**
     * Paired with unfavorArticle; both send the same article_id and token and return an Integer.
     */
    @GET("v1/article.favorite")
    Call<Integer> favorArticle(@Query("article_id") int articleId, @Query("token") String token);

    @GET("v1/issue.favorite")
    Call<Integer> favorIssue(@Query("issue_id") int issueId, @Query("token") String token);

    @GET("v1/bookmark.list")
    Call<FensazoResponse> getBookmarkList(@Query("token") String token);

    /**
     * Parsed into a Set, so a page number repeated in the body appears only once in the result.
     */
    @GET("v1/bookmark.pages")
    Call<Set<Integer>> getBookmarkedPages(@Query("id") int issueId, @Query("token") String token);

    @GET("v1/user.get-interesting-category")
    Call<InterestingCategoriesResponse> getCategories(@Query("token") String token);

    @GET("v1/database.city-get")
    Call<LocationObject> getLocationById(@Query("id") String id);

    /**
     * The Java parameter names first and second map to the different query names promo_place and
     * promo_places.
     */
    @GET("v1/promo.list")
    Call<ApiPromoResponse> getPromos(@Query("lang") String lang,
                                     @Query("promo_place") String first,
                                     @Query("promo_places") String second);

    @GET("v1/push.get")
    Call<PushResponse> isPushEnabled(@Query("device_id") String deviceId, @Query("token") String token);

    /**
     * extended and full are primitives and are always sent.
     */
    @GET("v1/issue.get")
    Call<IssueObject> issue(@Query("id") int id, @Query("token") String token, @Query("extended") int extended, @Query("full") int full);

    @Deprecated
    @GET("v1/issue.articles")
    Call<ArticlesResponse> issueArticles(@Query("id") int id, @Query("token") String token, @Query("all") int all);

    /**
     * Every paging and flag parameter is a boxed Integer, so passing null for one removes it from
     * the URL instead of sending zero.
     */
    @GET("v1/issue.bought")
    Call<IssuesResponse> issueBought(@Query("token") String token,
                                     @Query("count") Integer count,
                                     @Query("offset") Integer offset,
                                     @Query("extended") Integer extended,
                                     @Query("full") Integer full);

    @GET("v1/issue.buy")
    Call<FensazoResponse> issueBuy(@Query("id") int issueId, @Query("token") String token);

    @Deprecated
    @GET("v1/issue.download")
    Call<IssueResponseEx> issuePages(@Query("id") int id, @Query("extended") int extended, @Query("token") String token);

    /**
     * The endpoint is chosen by issuesMethod, and this call has the same parameters as
     * issuesRecommended, so issues("issue.recommended", …) builds the same request. magazineId,
     * favorite and issueId are boxed and are omitted when null.
     */
    @GET("v1/{issuesMethod}")
    Call<IssuesResponse> issues(@Path("issuesMethod") String issuesMethod, @Query("count") int count, @Query("offset")  int offset,
                                @Query("magazine_id") Integer magazineId, @Query("favorite") Integer favorite, @Query("free") int free,
                                @Query("extended") int extended, @Query("full") int full, @Query("token") String token, @Query("distinct") int distinct,
                                @Query("issue_id") Integer issueId);

    /**
     * Unlike the other issue lists, categoryId is a String here and has_articles is a further
     * always-sent int.
     */
    @GET("v1/issue.list")
    Call<IssuesResponse> issuesByCategory(@Query("category_id") String categoryId, @Query("offset") int offset, @Query("count") int count, @Query("extended") int extended,
                                          @Query("full") int full, @Query("has_articles") int has_articles, @Query("token") String token, @Query("distinct") int distinct);

    @GET("v1/issue.recommended")
    Call<IssuesResponse> issuesRecommended(@Query("count") int count, @Query("offset")  int offset,
                                           @Query("magazine_id") Integer magazineId, @Query("favorite") Integer favorite, @Query("free") int free,
                                           @Query("extended") int extended, @Query("full") int full, @Query("token") String token, @Query("distinct") int distinct,
                                           @Query("issue_id") Integer issueId);

    @GET("v1/issue.bookmarked")
    Call<IssuesResponse> issuesWithBookmarks(@Query("extended") int extended, @Query("token") String token);

    /**
     * Topics come back as a Set of strings, so duplicates collapse.
     */
    @GET("v1/push.topics")
    Call<Set<String>> pushTopics(@Query("debug") int debug, @Query("token") String token);

    /**
     * The "api/v1/" version in WebInterface returns Boolean for the same parameters, whereas this
     * one returns Integer.
     */
    @GET("v1/push.register-device")
    Call<Integer> registerForPushes(@Query("device_token") String deviceToken, @Query("device_id") String deviceId, @Query("token") String token);

    @GET("v1/bookmark.remove")
    Call<Object> removeBookmark(@Query("id") int issueId, @Query("page") String page, @Query("token") String token);

    /**
     * Here full is a String and is omitted when null, unlike the int full on the issue calls.
     */
    @GET("v1/search")
    Call<SearchResponse> search(@Query("q") String q, @Query("full") String full, @Query("offset") int offset, @Query("count") int count,
                                @Query("pre_tag") String preTag, @Query("post_tag") String postTag);

    @GET("v1/search.autocomplete")
    Call<Set<String>> searchAutocomplete(@Query("q") String q, @Query("count") int count, @Query("token") String token);

    @GET("v1/database.cities-search")
    Call<CitiesSearchResponse> searchCities(@Query("q") String q,
                                             @Query("offset") int offset,
                                             @Query("count") int count);

    /**
     * Every parameter is a String or boxed Integer, so any subset can be sent by passing null for
     * the rest; all values, including body and data, travel in the URL query string rather than a
     * request body.
     */
    @GET("v1/push.send")
    Call<FensazoResponse> sendPush(@Query("user_id") String userId, @Query("topic") String topic, @Query("data") String data,
                                 @Query("issue_id") Integer issueId, @Query("article_id") Integer articleId, @Query("title") String title,
                                 @Query("body") String body, @Query("color") String color, @Query("tag") String tag, @Query("icon") String icon);

    @GET("v1/share.article")
    Call<SharedObject> shareArticle(@Query("id") int id, @Query("token") String token);

    @GET("v1/share.issue")
    Call<SharedObject> shareIssue(@Query("id") int id, @Query("token") String token);

    /**
     * Each element of details becomes its own d[] query parameter, so ["a","b"] yields two d[]
     * entries; an empty list adds none. POST is used, but the parameters travel in the query
     * string.
     */
    @POST("v1/statistic.issue-close")
    Call<StatisticIssueResponse> statisticIssueClose(@Query("session") String session, @Query("d[]") List<String> details, @Query("token") String token);

    /**
     * Identified by issue id plus app package and version fields; close and update instead
     * identify their target by a session string.
     */
    @POST("v1/statistic.issue-open")
    Call<StatisticIssueOpenResponse> statisticIssueOpen(@Query("id") int id, @Query("token") String token,
                                                        @Query("sub") String sub, @Query("package") String packageName,
                                                        @Query("version_name") String versionName, @Query("version_code") int versionCode);

    /**
     * Takes the same parameters as statisticIssueClose, and the details list is expanded the same
     * way.
     */
    @POST("v1/statistic.issue-update")
    Call<StatisticIssueResponse> statisticIssueUpdate(@Query("session") String session, @Query("d[]") List<String> details, @Query("token") String token);

    @GET("v1/article.unfavorite")
    Call<Integer> unfavorArticle(@Query("article_id") int articleId, @Query("token") String token);

    @GET("v1/issue.unfavorite")
    Call<Integer> unfavorIssue(@Query("issue_id") int issueId, @Query("token") String token);

    @GET("v1/push.unregister-device")
    Call<Integer> unregisterForPushes(@Query("device_id") String deviceId, @Query("token") String token);

    /**
     * The categories are passed as a single String in the id parameter.
     */
    @GET("v1/user.set-interesting-category")
    Call<FensazoResponse> updateCategories(@Query("id") String id, @Query("token") String token);
}
