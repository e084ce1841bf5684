/*
 * Moves the inherited issues RecyclerView into a CustomSwipeToRefresh at construction. A pull
 * calls loadCategoryIssues for currentCategory, and the superclass's loading-finished callback
 * hides the spinner again, whichever load has just ended. switchMode keeps the refresh enabled
 * only in grid mode, and scrollToBound places the list when its page comes on screen.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The issue list of one catalogue page (IssuesFragment), with pull to refresh around the list.
 */
public class SwipeRefreshIssuesList extends IssuesListLayout {
    private final CustomSwipeToRefresh swipeRefresh;

    public SwipeRefreshIssuesList(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The list moves into the refresh layout, which takes the list's place and size.
        ViewGroup.LayoutParams params = issuesRecyclerView.getLayoutParams();
        // The list is removed from this layout before the refresh layout takes it, since a view
        // can have only one parent.
        removeView(issuesRecyclerView);
        swipeRefresh = new CustomSwipeToRefresh(context);
        swipeRefresh.addView(issuesRecyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(swipeRefresh, params);

        swipeRefresh.setOnRefreshListener(this::refresh);
        // Every finished load clears the spinner, not only the ones a pull started.
        addOnLoadingFinishedCallback(this::stopRefreshing);
    }

    /**
     * Loads the page's first 8 issues again, which replace the list.
     */
    private void refresh() {
        loadCategoryIssues(currentCategory);
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Pull to refresh works in grid mode only. In the ribbon a downward drag on a cover is the
     * swipe that opens the issue's actions (allowVerticalSwipes), and the refresh would take it.
     */
    @Override
    public void switchMode() {
        super.switchMode();
        swipeRefresh.setAllowRefresh(isInGridMode());
    }

    /**
     * Called when the pager shows this page. The list goes back to its start, or to its end when
     * the user came back from the next page in the ribbon (triggerUp), so the ribbon reads on from
     * where the user came.
     */
    public void scrollToBound(boolean triggerUp) {
        int count = issuesRecyclerView.getLayoutManager().getItemCount();
        // With no items, the ribbon case also goes to position 0; with 8 items and triggerUp, the
        // target is position 7.
        issuesRecyclerView.scrollToPosition(triggerUp && count > 0 ? count - 1 : 0);
    }
}
