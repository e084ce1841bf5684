/*
 * Shows one magazine article in a WebView inside a page of the ReaderFragment. The HTML comes
 * either from the fragment arguments or, when no content was passed, from DownloadManager by
 * article id; in both cases prepareArticleHtml rewrites it before loadDataWithBaseURL. Images the
 * page requests are served from FsCache when a cached file exists. A tap in the page raises a
 * JavaScript alert, which onJsAlert turns into a toolbar toggle on the ReaderFragment.
 * WebScrollView is handed the activity toolbar and the ReaderFragment's article mode views, whose
 * translations onDestroyView resets to zero.
 */
package ru.fensazo.android.fragment.reader;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.Unbinder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.ArticleObject;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.db.persistence.FsCache;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.WebScrollView;

public final class ReaderArticleFragment extends Fragment {

    private Unbinder unbinder;

    /**
     * Passes each load's long value to the analytics strategy's readerArticleLoaded.
     * loadingStarted is called right before every loadDataWithBaseURL, and loadingFinished is
     * called from onPageFinished.
     */
    private final LoadHandler loadHandler = new LoadHandler(this, 1, FensazoApp.getAnalyticsStrategy()::readerArticleLoaded);
    @BindView(R.id.webView)
    WebView wv;
    @BindView(R.id.webScrollView)
    WebScrollView wsv;
    @BindView(R.id.scroll_view)
    ScrollView scrollView;
    private View articleModeView;
    private View articleModeBackView;
    private View toolbar;
    @Nullable
    @BindView(R.id.date_and_number_text_view)
    TextView dateAndNumberTextView;
    @Nullable
    @BindView(R.id.magazine_name)
    TextView magazineName;
    @Nullable
    @BindView(R.id.category_name)
    TextView categoryName;

    @SuppressLint("SetJavaScriptEnabled")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_reader_article, container, false);
        unbinder = ButterKnife.bind(this, result);
        Bundle arguments = getArguments();
        wv.getSettings().setDefaultTextEncodingName("UTF-8");
        // These two lookups assume that fragments_layout currently holds a ReaderFragment; its
        // article mode views are shared with wsv below.
        articleModeView = ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout)).articleMode;
        articleModeBackView = ((ReaderFragment) getFragmentManager().findFragmentById(R.id.fragments_layout)).articleModeBack;
        toolbar = getActivity().findViewById(R.id.toolbar);

        // These views are optional, so their texts are set only when the layout has them; a
        // missing argument key yields null text.
        if (magazineName != null) {
            magazineName.setText(arguments.getString("name"));
        }
        if (dateAndNumberTextView != null) {
            dateAndNumberTextView.setText(arguments.getString("numberAndDate"));
        }
        if (categoryName != null) {
            categoryName.setText(arguments.getString("categoryName"));
        }

        wv.setWebViewClient(new WebViewClient() {
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // On API 21 and later, the request is reduced to its URL string, so both callback
                // versions share the same cache logic.
                return shouldInterceptRequest(view, request.getUrl().toString());
            }

            // Serves images from the local file cache when available.
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse resourceResponse = null;
                Context context = FensazoApp.getAppContext();

                try {
                    FsCache cache = FsCache.INSTANCE;
                    if (cache.inCache(context, url))
                        resourceResponse = new WebResourceResponse("image/*", "BINARY", new FileInputStream(cache.getFile(context, url)));
                } catch (FileNotFoundException ignored) {
                }

                return resourceResponse;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Closes the measurement that loadingStarted opened before the HTML was loaded.
                loadHandler.loadingFinished();
            }
        });

        // JavaScript must be on because the body's onClick handler, added by prepareArticleHtml,
        // calls alert.
        wv.getSettings().setJavaScriptEnabled(true);
        // The article body raises alert('click') on tap, which toggles the toolbars.
        wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                ((ReaderFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragments_layout)).toggleToolbars();
                // The scroll is reset only when the toggle has left the toolbar hidden.
                if (toolbar.getVisibility() == View.GONE) {
                    if (wsv != null) {
                        wsv.resetScroll();
                    }
                }
                // Confirming the result releases the page's alert call, and returning true tells
                // the WebView the alert was handled, so no dialog is shown.
                result.confirm();
                return true;
            }
        });
        wsv.setToolbar(toolbar);
        wsv.setArticleMode(articleModeView);
        wsv.setArticleModeBack(articleModeBackView);
        wsv.setToolbarHeight(AndroidUtils.getActionBarHeight());
        // A missing or empty content argument (the id-based obtain never sets one) sends the
        // fragment down the download path; otherwise the inline HTML is rendered at once.
        if (arguments.getString("content", "").isEmpty()) {
            openArticleById(arguments.getInt("article_id"), arguments.getBoolean("nb"));
        } else {
            loadHandler.loadingStarted();
            wv.loadDataWithBaseURL("", prepareArticleHtml(arguments.getString("content"), getScreenWidth()),
                    "text/html; charset=utf-8", "UTF-8", "");
        }
        return result;
    }

    /**
     * Null-safe lookup: returns null once the fragment has no FragmentManager, for example after
     * detaching, so download callbacks can call it late.
     */
    private ReaderFragment getReaderFragment() {
        FragmentManager fm = getFragmentManager();
        return fm == null ? null : (ReaderFragment) fm.findFragmentById(R.id.fragments_layout);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // unbind nulls the bound fields, including wv; a download that finishes later sees wv ==
        // null and skips rendering.
        unbinder.unbind();
        // The three views are assigned together in onCreateView, so checking one of them is
        // enough. Translations are reset so the shared toolbar and article mode views are left in
        // place for the next page.
        if (articleModeView != null) {
            articleModeView.setTranslationY(0);
            articleModeBackView.setTranslationY(0);
            toolbar.setTranslationY(0);
        }
        super.onDestroyView();
    }

    /**
     * Builds a page that carries the article HTML inline. categoryName is added only if the
     * magazine has categories and CategoryObject.findById finds the magazine's categoryId.
     */
    public static ReaderArticleFragment obtain(ArticleObject article, IssueObject issue, MagazineObject magazine) {
        Bundle bundle = new Bundle();
        bundle.putString("name", magazine.name);
        bundle.putString("content", article.content);
        bundle.putString("numberAndDate", issue.getShortNumAndDate(magazine));
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categoryId());
            if (category != null) {
                bundle.putString("categoryName", category.name);
            }
        }
        ReaderArticleFragment readerArticleFragment = new ReaderArticleFragment();
        readerArticleFragment.setArguments(bundle);
        return readerArticleFragment;
    }

    /**
     * Builds a page that downloads its article later; nb is passed on as the newsBlock flag to
     * enqueueArticleDownload.
     */
    public static ReaderArticleFragment obtain(boolean nb, int article_id, IssueObject issue, MagazineObject magazine) {
        Bundle bundle = new Bundle();
        bundle.putString("name", magazine.name);
        bundle.putInt("article_id", article_id);
        bundle.putBoolean("nb", nb);
        bundle.putString("numberAndDate", issue.getShortNumAndDate(magazine));
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categoryId());
            if (category != null) {
                bundle.putString("categoryName", category.name);
            }
        }
        ReaderArticleFragment readerArticleFragment = new ReaderArticleFragment();
        readerArticleFragment.setArguments(bundle);
        return readerArticleFragment;
    }

    /**
     * Progress is shown first; a download is queued only when DownloadManager.hasArticle returns
     * false.
     */
    void openArticleById(final int articleId, final boolean newsBlock) {
        if (getReaderFragment() != null) {
            getReaderFragment().showProgress();
        }
        if (!DownloadManager.hasArticle(articleId)) {
            // Each loadArticle here is matched by loadArticleComplete in both onArticleLoaded and
            // onError, before isArticlesLoaderEmpty is checked.
            DownloadManager.loadArticle(articleId);
            DownloadManager.enqueueArticleDownload(newsBlock, articleId, this, new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object data) {
                    // The download result is treated as an ArticleObject; any other type would
                    // throw ClassCastException here.
                    onArticleLoaded(((ArticleObject) data));
                }

                public void onArticleLoaded(final ArticleObject articleObject) {
                    DownloadManager.loadArticleComplete(articleId);
                    Log.d("ApiRequest", "end openArticleById " + articleId);
                    // Progress is hidden only when this was the last outstanding article load;
                    // the page shows its article either way.
                    if (DownloadManager.isArticlesLoaderEmpty()) {
                        if (getReaderFragment() != null) {
                            getReaderFragment().hideProgress();
                        }
                    }
                    if (wv != null) {
                        loadHandler.loadingStarted();
                        wv.loadDataWithBaseURL("", prepareArticleHtml(articleObject.content, getScreenWidth()),
                                "text/html; charset=utf-8", "UTF-8", "");
                    }
                    // The read event is sent even when the view is gone and the HTML was not
                    // rendered; the reply goes to an EmptyCallback.
                    FensazoApi.getApi().eventArticleRead(articleId,
                            FensazoTokenObject.getCurToken()).enqueue(new EmptyCallback<>());
                }

                @Override
                public void onError(Throwable throwable) {
                    DownloadManager.loadArticleComplete(articleId);
                    if (DownloadManager.isArticlesLoaderEmpty() &&
                            getReaderFragment() != null) {
                        getReaderFragment().hideProgress();
                    }
                    Log.d("ApiRequest", "error openArticleById " + articleId);
                }
            });
        }
    }

    /**
     * Replaces every "<body" with a body tag that has a top margin of half the action bar height
     * and a tap handler calling alert('click'). For example, an action bar height of 113 gives
     * margin-top:56px by integer division. Content without "<body" gets neither the margin nor the
     * tap handler.
     */
    private static String prepareArticleHtml(String article, int width) {
        return injectUnselectableStyle(article.replace("<body",
                "<body style=\"margin-top:" + AndroidUtils.getActionBarHeight() / 2 + "px\" onClick=\"alert('click')\""),
                width);
    }

    /**
     * Returns the display width in density-independent pixels, truncated; for example, 1080 px at
     * density 3.0 gives 360. Needs an attached activity.
     */
    public int getScreenWidth() {
        Point point = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(point);
        return (int) (point.x / getResources().getDisplayMetrics().density);
    }

    /**
     * Inserts a style block after every literal "<head>" that turns off text selection and the
     * long-press callout for all elements. A head tag with attributes does not match, so the HTML
     * is left unchanged.
     */
    public static String injectUnselectableStyle(String htmlString, int width) {
        return htmlString.replace("<head>",
                "<head><style>*{-webkit-touch-callout: none;-webkit-user-select: none;-khtml-user-select: none;" +
                        "-moz-user-select: none;-ms-user-select: none;user-select: none;} </style>");
    }

    /**
     * Runs when magazine_name is tapped, if that view exists. It assumes the host activity is a
     * BaseActivity and calls forceBackPress twice in a row.
     */
    @Optional
    @OnClick(R.id.magazine_name)
    void back() {
        BaseActivity activity = (BaseActivity) getActivity();
        activity.forceBackPress();
        activity.forceBackPress();
    }

}
