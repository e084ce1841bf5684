/*
 * Reuses the issue list in bookmarks mode for My Shelf. update reloads the bookmarked issues and,
 * when they arrive, reports to the shelf's loading interface. openIssue is overridden so a tap
 * opens the reader through the host fragment. Both setters must run before the first load
 * completes or the first tap, because their fields are used without null checks.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;

import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.util.SelfVisibilityChecker;

/**
 * The Bookmarks page of My Shelf: the issues that have bookmarked pages, in the issue list's
 * bookmarks mode. Tapping one opens it in the reader, which shows its bookmarks. The page is
 * hidden while it has no issue, so the page's message behind it shows.
 */
public class BookmarksLayout extends IssuesListLayout implements SelfVisibilityChecker {
    private BaseFragment hostFragment;
    private MyShelfFragment.LoadingInterface loadCallback;

    public BookmarksLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The list's own title is not shown on this page.
        setTitleVisibility(GONE);
        // Nothing is done with the issue that scrolls to the front.
        setInBookmarksMode(null);
    }

    /**
     * The fragment that starts the reader.
     */
    public void setHostFragment(BaseFragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public void setLoadCallback(MyShelfFragment.LoadingInterface loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * Loads the bookmarked issues again; the current ones stay until the response replaces them.
     */
    public void update() {
        clear();
        loadBookmarked(this::onBookmarksLoaded);
    }

    /**
     * isEmpty is ignored here; checkVisibility reads emptiness from the list again.
     */
    private void onBookmarksLoaded(boolean isEmpty) {
        loadCallback.finishedLoading(this);
    }

    @Override
    public void checkVisibility() {
        setVisibility(isEmpty() ? GONE : VISIBLE);
    }

    /**
     * The reader opens the issue at the page it was left on.
     */
    @Override
    protected void openIssue(IssueObject issue) {
        IssueFragment.openReader(hostFragment, issue);
    }
}
