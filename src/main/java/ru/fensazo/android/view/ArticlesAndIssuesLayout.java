/*
 * Stacks an articles pager over an issue list and tracks whether each part is empty. A load method
 * starts both parts, each with its own PartLoadedCallback. Each callback records its part's
 * emptiness, reports to the load handler only the first time, and reports to the shelf's loading
 * interface every time. checkVisibility reads both flags and is not called from inside this class.
 * setLoadCallback has to run before any part finishes loading, because onLoaded uses loadCallback
 * without a null check.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.SelfVisibilityChecker;

/**
 * A My Shelf page of articles above issues: the History page or the Favourites page. It is hidden
 * while both parts are empty, so the page's message behind it shows.
 */
public class ArticlesAndIssuesLayout extends LinearLayout implements SelfVisibilityChecker {
    private final ArticlesPagerLayout articlesLayout;
    private final IssuesListLayout issuesLayout;
    private MyShelfFragment.LoadingInterface loadCallback;
    // A part counts as empty until its first load says otherwise.
    private boolean articlesEmpty = true;
    private boolean issuesEmpty = true;

    public ArticlesAndIssuesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        articlesLayout = new ArticlesPagerLayout(context);
        issuesLayout = new IssuesListLayout(context);
        // Both parts use WRAP_CONTENT height, so the articles take only their own height and the
        // issues follow below them.
        addView(articlesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(issuesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * The issues are replaced by the next response; the articles are replaced by any response.
     */
    public void clear() {
        issuesLayout.clear();
    }

    public void loadAsHistory(LoadHandler loadHandler) {
        articlesLayout.loadHistory(new PartLoadedCallback(true, loadHandler));
        issuesLayout.loadHistoryIssues(new PartLoadedCallback(false, loadHandler));
    }

    public void loadAsFavorites(LoadHandler loadHandler) {
        articlesLayout.loadFavorites(new PartLoadedCallback(true, loadHandler));
        issuesLayout.loadFavouriteIssues(new PartLoadedCallback(false, loadHandler));
    }

    @Override
    public void checkVisibility() {
        setVisibility(articlesEmpty && issuesEmpty ? GONE : VISIBLE);
    }

    /**
     * Told by each part when it has loaded, and again when it loads a further page or loses an
     * item that was unfavoured. Each part counts once towards the shelf's load time (4 = 2 pages
     * of 2 parts).
     */
    private final class PartLoadedCallback implements LoadedCallback {
        private final boolean articles;
        /**
         * Not final: it is cleared after the first report, so the handler counts this part only
         * once however often the part reloads.
         */
        private LoadHandler loadHandler;

        PartLoadedCallback(boolean articles, LoadHandler loadHandler) {
            this.articles = articles;
            this.loadHandler = loadHandler;
        }

        @Override
        public void onLoaded(boolean isEmpty) {
            if (articles) {
                // Overwritten on every report, so unfavouring the last item makes the part empty
                // again.
                articlesEmpty = isEmpty;
            } else {
                issuesEmpty = isEmpty;
            }

            // Example: a History load makes two callbacks, and each calls loadingFinished only on
            // its first onLoaded, so the handler hears two finishes per page.
            if (loadHandler != null) {
                loadHandler.loadingFinished();
                loadHandler = null;
            }
            loadCallback.finishedLoading(ArticlesAndIssuesLayout.this);
        }
    }

    /**
     * Told when a list has loaded, or has changed, with whether it is now empty.
     */
    public interface LoadedCallback {
        void onLoaded(boolean isEmpty);
    }
}
