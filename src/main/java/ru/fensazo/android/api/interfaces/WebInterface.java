/*
 * Declares Retrofit calls under the "api/v1/" prefix, a second set of endpoints beside
 * ApiInterface's "v1/" ones. Several share names and parameters with ApiInterface but differ in
 * the result type or the arguments they take. getLoginCode takes a phone number, login takes a
 * code plus an auth_token and returns a FensazoTokenObject, and refreshToken turns a token into a
 * new FensazoTokenObject. The profile, push and subscription calls take the token as a query
 * parameter.
 */
package ru.fensazo.android.api.interfaces;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import ru.fensazo.android.api.object.CitiesSearchResponse;
import ru.fensazo.android.api.object.GetPhoneResponse;
import ru.fensazo.android.api.object.FensazoCodeResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.LocationObject;
import ru.fensazo.android.api.object.PromoResponse;
import ru.fensazo.android.api.object.PromocodeResponse;
import ru.fensazo.android.api.object.PushResponse;
import ru.fensazo.android.api.object.SetPhotoResponse;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

public interface WebInterface {

    @GET("api/v1/android.promo-code")
    Call<PromocodeResponse> activatePromoCode(@Query("code") String promoCode, @Query("token") String token);

    @GET("api/v1/push.set")
    Call<Integer> disablePushes(@Query("device_id") String deviceId, @Query("disable") int disable, @Query("token") String token);

    /**
     * The page comes back as a raw OkHttp ResponseBody, which the caller must read and close;
     * getTerms and the test calls behave the same way.
     */
    @GET("api/v1/special-page.about")
    Call<ResponseBody> getAbout();

    @GET("api/v1/database.city-get")
    Call<LocationObject> getLocationById(@Query("id") String id);

    @GET("api/v1/auth.get-login-code")
    Call<FensazoCodeResponse> getLoginCode(@Query("phone") String id);

    @GET("api/v1/profile.get-operator-phone")
    Call<GetPhoneResponse> getPhone();

    /**
     * Takes an int index where ApiInterface's getPromos sends lang and promo places.
     */
    @GET("api/v1/promo.list")
    Call<PromoResponse> getPromos(@Query("index") int index);

    @GET("api/v1/subscription.info")
    Call<SubscriptionInfoResponse> getSubscriptionInfo(@Query("token") String token);

    @GET("api/v1/special-page.offer")
    Call<ResponseBody> getTerms(@Query("lang") String lang);

    @GET("api/v1/push.get")
    Call<PushResponse> isPushEnabled(@Query("device_id") String deviceId, @Query("token") String token);

    @GET("api/v1/auth.login")
    Call<FensazoTokenObject> login(@Query("code") String code, @Query("auth_token") String authToken);

    @GET("api/v1/profile.info")
    Call<FensazoProfileObject> profileInfo(@Query("token") String token);

    /**
     * All profile fields go in the URL query of a GET. Any null argument, including the boxed
     * countryId and cityId, is left out of the request rather than sent empty.
     */
    @GET("api/v1/profile.save")
    Call<FensazoResponse> profileSave(@Query("first_name") String firstName,
                                    @Query("last_name") String lastName,
                                    @Query("sex") String sex,
                                    @Query("birth_date") String birthDate,
                                    @Query("country_id") Integer countryId,
                                    @Query("city_id") Integer cityId,
                                    @Query("phone") String phone,
                                    @Query("token") String token);

    @GET("api/v1/auth.refresh")
    Call<FensazoTokenObject> refreshToken(@Query("token") String token);

    @GET("api/v1/push.register-device")
    Call<Boolean> registerForPushes(@Query("device_token") String deviceToken, @Query("device_id") String deviceId, @Query("token") String token);

    @GET("api/v1/database.cities-search")
    Call<CitiesSearchResponse> searchCities(@Query("q") String q,
                                            @Query("offset") int offset,
                                            @Query("count") int count);

    /**
     * Every entry of fields becomes a form field in the body, and sign stays in the query string.
     * Retrofit rejects a null key or value in the map with an exception.
     */
    @FormUrlEncoded
    @POST("api/v1/profile.set-photo")
    Call<SetPhotoResponse> setPhoto(@FieldMap Map<String, String> fields, @Query("sign") String sign);

    /**
     * Unlike ApiInterface's shareIssue, this one sends no token.
     */
    @GET("api/v1/share.issue")
    Call<SharedObject> shareIssue(@Query("id") int id);

    @Deprecated
    @GET("api/test/article-push")
    Call<ResponseBody> testArticlePush(@Query("to") String to);

    @Deprecated
    @GET("api/test/issue-push")
    Call<ResponseBody> testIssuePush(@Query("to") String to);

    /**
     * Sends categories to profile.update-categories, whereas ApiInterface's updateCategories sends
     * an id to user.set-interesting-category.
     */
    @GET("api/v1/profile.update-categories")
    Call<FensazoResponse> updateCategories(@Query("categories") String categories, @Query("token") String token);
}
