/*
 * Shows a single article. The caller first hands in the article, issue and magazine, either
 * directly or through a Navigator. onViewCreated then sets up the toolbar and downloads the
 * article, and showArticle renders it in a WebView that serves cached files locally. State shared
 * between callbacks includes loaded and favorite, which gate the favourite toggle, and the
 * magazine, which feeds the toolbar title during scrolling. With a Navigator, horizontal flings
 * open the neighbouring article, and a LoadHandler hears when loading starts and when the page
 * finishes.
 */
package ru.fensazo.android.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.BindView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.fragment.reader.ReaderArticleFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.SubscribeButtonLayout;

@Deprecated
public final class ArticleFragment extends BaseFragment {

    @BindView(R.id.progress)
    CustomProgressBar progress;

    @BindView(R.id.webView)
    WebView webView;

    @BindView(R.id.recommended_articles)
    ArticlesPagerLayout recommendedArticles;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.date_and_number_text_view)
    CustomTextView dateTextView;

    @BindView(R.id.title_text_view)
    CustomTextView titleTextView;

    @BindView(R.id.category_name)
    CustomTextView categoryName;

    @BindView(R.id.scroll_view)
    View scrollView;

    /**
     * Seeded from the downloaded article and flipped on each favourite tap.
     */
    private boolean favorite = false;

    private ArticleObject article;
    private IssueObject issue;
    private MagazineObject magazine;
    /**
     * Stays false until the download succeeded; until then a favourite tap is consumed without
     * effect.
     */
    private boolean loaded = false;
    /**
     * Set only by setObjects(Navigator); when non-null, showArticle attaches the swipe listener.
     */
    private Navigator navigator;

    final LoadHandler loadHandler;

    public ArticleFragment() {
        // The method reference evaluates getAnalyticsStrategy() here in the constructor, before
        // the fragment has a view or an activity.
        this.loadHandler = new LoadHandler(this, 1, getAnalyticsStrategy()::articleLoaded);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fragment's own toolbar becomes the action bar, so the up arrow arrives in
        // onOptionsItemSelected as android.R.id.home.
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar ab = getBaseActivity().getSupportActionBar();
        assert ab != null;
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_back);
        // The title starts empty; updateToolbarTitle fills it once the content is scrolled.
        getBaseActivity().setToolbarTitle("");

        // article is null when neither setObjects overload ran before the view was created, so the
        // fragment leaves through back.
        if (article == null) {
            Toast.makeText(getActivity(), "Article not found", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        } else {
            // Paired with loadingFinished in the WebView client's onPageFinished.
            loadHandler.loadingStarted();
            // Fetches the article by id with the current token; the result is rendered and its
            // in_favorite flag seeds the favourite state.
            enqueue(FensazoApi.getApi().downloadArticle(article.id, FensazoTokenObject.getCurToken(), 0), new FragmentResponseCallback(this){

                @Override
                public void onSuccess(Object result) {
                    onArticleLoaded((ArticleObject) result);
                }

                public void onArticleLoaded(ArticleObject object) {
                    showArticle(object);
                    // Only the value 1 counts as a favourite; any other value means not a
                    // favourite.
                    favorite = (object.in_favorite == 1);
                    // Set after rendering, so the favourite toggle works only once content was
                    // shown.
                    loaded = true;
                }

                @Override
                public void onError(int code, String message) {
                    // A 403 answer opens the subscribe dialog; every other code goes to the
                    // default error handling.
                    if(403==code){
                        SubscribeButtonLayout.getBackAndOpenArticleSubscribeDialog(getActivity());
                    }else{
                        super.onError(code, message);
                    }
                }

                @Override
                public void releaseUi() {
                    progress.setVisibility(View.GONE);
                    recommendedArticles.loadRecommended(null);
                }
            });
            // Each scroll change re-evaluates the title, so it switches between empty and the
            // magazine name at the top edge.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this::updateToolbarTitle);

            toolbar.setOnClickListener(this::openIssue);

            // Reports the read event; EmptyCallback discards the result, so this request never
            // touches the UI.
            FensazoApi.getApi().eventArticleRead(article.id, FensazoTokenObject.getCurToken())
                .enqueue(new EmptyCallback<>());
        }
    }

    /**
     * Shows the magazine name in the toolbar once the article is scrolled down, and clears it at the top.
     */
    final void updateToolbarTitle() {
        // Skips the update once the bound views have been cleared.
        if (null != toolbar) {
            // Example: scrollY 0 gives an empty title, while scrollY 120 shows magazine.name.
            toolbar.setTitle(scrollView.getScrollY() == 0 ? "" : magazine.name);
        }
    }

    private void openIssue(View v) {
        // Opens the issue with the same issue and magazine objects this article was shown with.
        IssueFragment f = new IssueFragment();
        f.setIssue(issue, magazine);
        AndroidUtils.openFragment(getActivity(), f);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.article_fragment, menu);
        MenuItem favouriteItem = menu.findItem(R.id.favourite);
        // The icon starts in the not-favourite state; taps then set it from the favorite field.
        favouriteItem.setIcon(R.drawable.unfav_white);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onViewCreated acts like back.
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            case R.id.favourite:
                // Users who skipped authentication are sent to login and nothing is toggled.
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(this.getActivity());
                    return true;
                }
                if (loaded) {
                    // The flag and icon flip before the request is sent, and the empty callbacks
                    // mean the server's answer never changes them.
                    favorite = !favorite;
                    item.setIcon(favorite ? R.drawable.fav_white : R.drawable.unfav_white);
                    if (favorite) {
                        enqueue(FensazoApi.getApi().favorArticle(article.id, FensazoTokenObject.getCurToken()), new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {

                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {

                            }
                        });
                    } else {
                        enqueue(FensazoApi.getApi().unfavorArticle(article.id, FensazoTokenObject.getCurToken()), new Callback<Integer>() {
                            @Override
                            public void onResponse(Call<Integer> call, Response<Integer> response) {

                            }

                            @Override
                            public void onFailure(Call<Integer> call, Throwable t) {

                            }
                        });
                    }

                }
                // Every favourite case consumes the event.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showArticle(ArticleObject articleObject) {
        titleTextView.setText(article.title);
        // The date line is built from the issue and magazine given to setObjects.
        dateTextView.setText(issue.getShortNumAndDate(magazine));
        // The category is looked up only when the magazine has at least one; if findById returns
        // null, the view keeps its previous text.
        if (magazine.categories.size()>0) {
            final CategoryObject categoryObject = CategoryObject.findById(magazine.categoryId());
            if (null != categoryObject) {
                categoryName.setText(categoryObject.name);
            }
        }

        WebSettings settings = webView.getSettings();
        // Sets the encoding used for content that does not declare its own charset.
        settings.setDefaultTextEncodingName("UTF-8");

        webView.setScrollContainer(false);
        // The content is wrapped by injectStyle with the screen width in dp and loaded with an
        // empty base URL and an empty history URL.
        webView.loadDataWithBaseURL("", injectStyle(articleObject.content, getScreenWidth()), "text/html; charset=utf-8", "UTF-8", "");

        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // On Lollipop and newer, this overload forwards the URL to the string overload, so
                // both paths share one cache lookup.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            // Serves cached files for requested URLs; everything else loads normally
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

                Context context = FensazoApp.getAppContext();
                try {
                    // Cached URLs are answered from the local file with a generic image type.
                    // Returning null lets the WebView fetch the URL itself, including when the
                    // file is gone by the time it is opened.
                    if (FsCache.INSTANCE.inCache(context, url)) {
                        return new WebResourceResponse("image/*", "BINARY", new FileInputStream(FsCache.INSTANCE.getFile(context, url)));
                    } else return null;
                } catch (FileNotFoundException e) {
                    return null;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ends the load measurement started in onViewCreated.
                loadHandler.loadingFinished();
            }
        });

        // Swipe navigation exists only when a Navigator was given.
        if (null != navigator) {
            scrollView.setOnTouchListener(new SwipeListener());
        }
    }

    /**
     * Returns the display width in density-independent pixels, truncated: 1080 px at density 3.0
     * gives 360.
     */
    public int getScreenWidth() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return (int) (size.x / getResources().getDisplayMetrics().density);
    }

    /**
     * Must run before the view is created, or onViewCreated finds no article; without a navigator
     * there is no swipe navigation.
     */
    public void setObjects(ArticleObject article, IssueObject issue, MagazineObject magazine) {
        this.article = article;
        this.issue = issue;
        this.magazine = magazine;
    }

    /**
     * Takes all three objects from the navigator's current position and keeps the navigator for
     * flings.
     */
    public void setObjects(Navigator navigator) {
        article = navigator.article();
        issue = navigator.issue();
        magazine = navigator.magazine();
        this.navigator = navigator;
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_article;
    }

    private static String injectStyle(String content, int screenWidth) {

        // Delegates to ReaderArticleFragment, so both screens inject the same style for a given
        // width.
        return ReaderArticleFragment.injectUnselectableStyle(content, screenWidth);
    }

    /**
     * Opens the previous or next article on a horizontal fling.
     */
    class SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        /**
         * Built when showArticle creates the listener, by which time the fragment has an activity.
         */
        private final GestureDetector gestureDetector = new GestureDetector(getActivity(), this);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // When the detector does not consume an event, the scroll view still handles it.
            return gestureDetector.onTouchEvent(event);
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Only a mainly horizontal fling counts. velocityX -900 with velocityY 300 opens the
            // next article, while velocityX 200 with velocityY -800 is left to scrolling.
            if (Math.abs(velocityX) > Math.abs(velocityY)) {
                // Positive velocity is a swipe to the right, which goes to the previous article.
                if (velocityX > 0) {
                    if (navigator.hasPrevious()) openArticle(navigator.previous());
                } else {
                    if (navigator.hasNext()) openArticle(navigator.next());
                }
                // A horizontal fling is consumed even at the first or last article, where nothing
                // opens.
                return true;
            }
            return false;
        }

        private void openArticle(Navigator newArticleNavigator) {
            ArticleFragment f = new ArticleFragment();
            // The new fragment gets a navigator, so it keeps swipe navigation.
            f.setObjects(newArticleNavigator);
            AndroidUtils.openFragment(getActivity(), f, false);
        }
    }

    /**
     * Marks a position among ordered articles together with their issue and magazine. next and
     * previous return new navigators rather than moving this one.
     */
    public interface Navigator {
        boolean hasNext();

        boolean hasPrevious();

        Navigator next();

        Navigator previous();

        ArticleObject article();

        IssueObject issue();

        MagazineObject magazine();
    }

    /**
     * Immutable cursor over a list: each step shares the same list, issue and magazine and changes
     * only the position.
     */
    public static class ArticleListNavigator implements Navigator {

        private final List<ArticleObject> articles;
        private final IssueObject issue;
        private final MagazineObject magazine;
        private final int position;

        /**
         * pos must be a valid index, because article() reads the list at that index.
         */
        public ArticleListNavigator(List<ArticleObject> articles, IssueObject issue, MagazineObject magazine, int pos) {
            this.articles = articles;
            this.issue = issue;
            this.magazine = magazine;
            this.position = pos;
        }

        protected ArticleListNavigator(ArticleListNavigator anotherNavigator, int pos) {
            this.articles = anotherNavigator.articles;
            this.issue = anotherNavigator.issue;
            this.magazine = anotherNavigator.magazine;
            this.position = pos;
        }

        @Override
        public boolean hasNext() {
            // With 5 articles, positions 0 to 3 have a next, and position 4 is the last.
            return position < articles.size() - 1;
        }

        @Override
        public boolean hasPrevious() {
            return position > 0;
        }

        @Override
        public Navigator next() {
            // In the shown code this is called only after hasNext, so the new position is always
            // within the list.
            return new ArticleListNavigator(this, position + 1);
        }

        @Override
        public Navigator previous() {
            return new ArticleListNavigator(this, position - 1);
        }

        @Override
        public ArticleObject article() {
            return articles.get(position);
        }

        @Override
        public IssueObject issue() {
            return issue;
        }

        @Override
        public MagazineObject magazine() {
            return magazine;
        }
    }
}
