/*
 * Shows one magazine issue. It reads the issue and magazine that setIssue stored as JSON arguments
 * and fills the header, preview pager, page dots and description from that copy. It then requests
 * the issue from the server and fills the views again from the response. The read button and the
 * download menu item pass through one gate built on distribution model, guest mode, subscription,
 * token status, purchase and connectivity. That gate leads to ReaderActivity, a purchase or a
 * queued download, and its static helpers let other fragments use the same flow. Download progress
 * arrives through an IssueProgressReceiver, registered while the issue is queued and dropped in
 * onPause. contentLoaded stays false until the first server response is shown, so later refreshes
 * keep the existing pager adapter and issue lists.
 */
package ru.fensazo.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.ImageObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.MagazineObject;
import ru.fensazo.android.api.object.SharedObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.IssueProgressReceiver;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.view.CustomProgressBar;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.ImageProgressView;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.SubscribeButtonLayout;

public final class IssueFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String REFRESH = "Issue_REFRESH";

    protected BroadcastReceiver notificationReceiver;

    /**
     * Stores the article id that buyIssue reads after a purchase, so it opens that article instead
     * of the reader. The arguments Bundle must already exist, because it is written to directly.
     */
    public void setArticleId(int articleId) {
        Bundle args = getArguments();

        args.putInt("article_id", articleId);
        setArguments(args);
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_issue;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // Reset on every view creation, because the pager and lists are new view objects that need
        // an adapter and a load again.
        contentLoaded = false;

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_issuescreen);

        // The fragment's own toolbar becomes the activity's action bar, with the up arrow shown
        // and the title cleared.
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar ab = getBaseActivity().getSupportActionBar();
        assert ab != null;
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        // SRC_ATOP keeps the arrow's shape and paints it in the white_text color.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back);
        upArrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        ab.setHomeAsUpIndicator(upArrow);

        getBaseActivity().setToolbarTitle("");

        // Both objects are parsed from the JSON that setIssue stored. A missing "issue" argument
        // leaves issue null, so only a toast appears and no load or refresh listener is set up.
        issue = new Gson().fromJson(getArguments().getString("issue"), IssueObject.class);
        magazine = new Gson().fromJson(getArguments().getString("magazine"), MagazineObject.class);

        if (issue == null) {
            Toast.makeText(getContext(), "issue is null", Toast.LENGTH_SHORT).show();
        } else {
            // Order matters. fillViewsFromArguments fills the views from the cached argument copy.
            // The server request then replaces issue. Until it returns, refreshButtons works from
            // the cached bought and free flags.
            fillViewsFromArguments();
            loadIssue();
            refreshButtons();
            swipeRefresh.setOnRefreshListener(this);
        }
    }

    public IssueFragment() {
        // The LoadHandler is built per instance and reports through
        // analyticsStrategy::issueLoaded. loadIssue starts it on each request and finishes it only
        // on success.
        AnalyticsStrategy analyticsStrategy = getAnalyticsStrategy();
        loadHandler = new LoadHandler(this, 1, analyticsStrategy::issueLoaded);
    }

    private final LoadHandler loadHandler;

    /**
     * Sets the read button's text, style and enabled state from the current issue and the global
     * profile state. A null readButton means the views are not bound, so nothing is done.
     */
    public void refreshButtons() {
        if (readButton == null)
            return;

        // Re-enabled on every call because only the coming_soon case disables it. Without this, a
        // button disabled once would stay disabled after a price arrives.
        readButton.setEnabled(true);
        // Bought wins first. The else-if test groups as (logged in && model != 2 && subscription
        // active) || free != 1, because && binds tighter than ||. Example: free == 1 under model 2
        // makes both sides false, so the button reads read_free. free == 0 always enters the
        // middle branch.
        if (issue.isBought()) {
            readButton.setText(getResources().getString(R.string.read));
            readButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_pink_button));
            readButton.setTextColor(getResources().getColor(R.color.already_read));
        } else if (!FensazoProfileObject.skipAuth && FensazoProfileObject.getDistributionModel() != 2
                && SubscriptionInfoResponse.isSubscriptionActive() || issue.free != 1) {
            // Under model 2 an issue without an amount shows coming_soon and is disabled.
            // Otherwise the amount is formatted into read_and_buy.
            if (FensazoProfileObject.getDistributionModel() == 2) {
                if (issue.amount == null) {
                    readButton.setText(getResources().getString(R.string.coming_soon));
                    readButton.setEnabled(false);
                } else {
                    readButton.setText(getResources().getString(R.string.read_and_buy, issue.amount));
                }
            } else {
                readButton.setText(getResources().getString(R.string.read));
            }
        } else {
            readButton.setText(R.string.read_free);
        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh runs the same request as the first load; releaseUi in loadIssue's
        // callback stops the spinner.
        loadIssue();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs both so state changed while the fragment was paused shows up. It also registers
        // the progress receiver again, which onPause dropped.
        refreshButtons();
        syncDownloadState();
    }

    /**
     * Chooses one of three states: nothing to download, a download in progress, or idle. It needs
     * issue, so it returns early when the arguments held none.
     */
    private void syncDownloadState() {
        if (issue == null) return;

        // A saved issue, or an issue without an amount under model 2, has nothing to download. The
        // menu item and progress are hidden only once the menu exists; before that, the progress
        // view keeps its current visibility.
        if (DownloadManager.isIssueSaved(issue.id, true) ||
                (FensazoProfileObject.getDistributionModel() == 2 && issue.amount == null)) {
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
                setDownloadProgressVisible(false);
            }
        } else if (DownloadManager.isIssueEnqueued(issue.id)) {
            setDownloadProgressVisible(true);
            if (progressReceiver == null) {
                progressReceiver = new IssueProgressReceiver(issue.id) {
                    @Override
                    protected void onFinish() {
                        // On finish the receiver hides progress, unregisters itself and clears the
                        // field, so a later sync can create a new one.
                        setDownloadProgressVisible(false);
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(this);
                        progressReceiver = null;
                    }

                    @Override
                    protected void onProgress(int progress) {
                        showDownloadProgress(progress);
                    }
                };
                progressReceiver.register(getActivity());
            }
        } else {
            // Neither saved nor queued, so progress is hidden. The download menu item's visibility
            // is not changed here.
            setDownloadProgressVisible(false);
        }
    }

    /**
     * Showing progress also hides the download item. Hiding progress does not bring the item back.
     */
    private void setDownloadProgressVisible(boolean visible) {
        if (visible) {
            issueDownloadProgress.setVisibility(View.VISIBLE);
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
        } else {
            issueDownloadProgress.setVisibility(View.GONE);
        }

    }

    /**
     * Requires the first child of issueDownloadProgress to be a CustomProgressBar. It switches the
     * bar to determinate so the passed value is drawn.
     */
    private void showDownloadProgress(int progress) {
        issueDownloadProgress.setVisibility(View.VISIBLE);
        if (downloadMenuItem != null) {
            downloadMenuItem.setVisible(false);
        }
        CustomProgressBar progressBar = (CustomProgressBar) issueDownloadProgress.getChildAt(0);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }

    @Override
    public void onPause() {
        // The receiver is unregistered and the field nulled so onResume's syncDownloadState can
        // register a fresh one. Progress broadcasts sent while paused are not received.
        if (progressReceiver != null) {
            progressReceiver.unregister(getActivity());
            progressReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void internetRefresh() {
        // Runs the same reload as pull-to-refresh when BaseFragment calls its internetRefresh
        // hook.
        loadIssue();
    }

    /**
     * Requires issue to be non-null, since the request uses issue.id; onViewCreated calls it only
     * in that case.
     */
    private void loadIssue() {
        loadHandler.loadingStarted();

        enqueue(
                FensazoApi.getApi().issue(issue.id, FensazoTokenObject.getCurToken(), 0, 0),
                new FragmentResponseCallback(this) {
                    @Override
                    public void onSuccess(Object o) {
                        onIssueLoaded((IssueObject) o);
                    }

                    public void onIssueLoaded(IssueObject loadedIssue) {
                        // The server copy replaces the argument copy. From here on, the bought,
                        // free and amount checks use the server's values.
                        issue = loadedIssue;
                        populateIssueViews();
                        // The spinner is replaced by the content, then the button and download
                        // state are recomputed from the new issue.
                        progress.setVisibility(View.GONE);
                        mainContentLayout.setVisibility(View.VISIBLE);
                        // Only the success path calls loadingFinished. An error leaves the load
                        // started in the handler.
                        loadHandler.loadingFinished();
                        refreshButtons();
                        syncDownloadState();
                    }

                    @Override
                    public void onError(int code, String errorMessage) {
                        // The spinner is hidden before FragmentResponseCallback's own error
                        // handling runs; the content layout keeps its current visibility.
                        progress.setVisibility(View.GONE);
                        super.onError(code, errorMessage);
                    }

                    @Override
                    public void releaseUi() {
                        // Stops the pull-to-refresh indicator whenever the callback calls
                        // releaseUi.
                        swipeRefresh.setRefreshing(false);
                    }
                }
        );
    }

    /**
     * Number of preview pages set by the latest PreviewAdapter. rebuildCircles creates this many
     * dots and highlightPageCircle ignores positions at or beyond it. It stays 0 until an adapter
     * is built.
     */
    private int previewCount = 0;

    /**
     * Fills the header, pager and description from the argument copy. A null haveArticles means
     * the views are not bound. Unlike populateIssueViews, it does not touch the category views or
     * the issue lists, and it does not set contentLoaded.
     */
    private void fillViewsFromArguments() {
        if (issue == null || haveArticles == null) {
            return;
        }

        haveArticles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
        magazineName.setText(magazine.name);
        magazineName.setSelected(true);
        dateNumText.setText(issue.getShortNumAndDate(magazine));

        if (!contentLoaded) {
            pager.setPageMargin(AndroidUtils.dpToPx(10));
            pager.setAdapter(new PreviewAdapter());
            // Pull-to-refresh is disabled whenever the pager is not idle, that is, while a page is
            // being dragged or is settling.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    highlightPageCircle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE)
                        swipeRefresh.setEnabled(true);
                    else
                        swipeRefresh.setEnabled(false);
                }
            });
        }

        // rebuildCircles must run after the adapter above, because it reads the previewCount that
        // the adapter's constructor sets.
        updateDescription();
        rebuildCircles();
    }

    /**
     * Runs after each successful server load, with the same bound-view guard as
     * fillViewsFromArguments.
     */
    private void populateIssueViews() {
        if (haveArticles == null || issue == null)
            return;

        haveArticles.setVisibility(issue.has_articles == 1 ? View.VISIBLE : View.GONE);
        magazineName.setText(magazine.name);
        magazineName.setSelected(true);
        dateNumText.setText(issue.getShortNumAndDate(magazine));

        // The category comes from the magazine's first category id. An empty list or an id
        // CategoryObject cannot find hides both the name and the icon.
        if (magazine.categories.size() > 0) {
            CategoryObject category = CategoryObject.findById(magazine.categories.get(0));
            if (category != null) {
                categoryName.setText(category.name);
                categoryName.setVisibility(View.VISIBLE);
                categoryIcon.setImageResource(category.getResourceByTag(true));
                categoryIcon.setColorFilter(0x80000000);
                categoryIcon.setVisibility(View.VISIBLE);
            } else {
                categoryName.setVisibility(View.GONE);
                categoryIcon.setVisibility(View.GONE);
            }
        } else {
            categoryName.setVisibility(View.GONE);
            categoryIcon.setVisibility(View.GONE);
        }

        // On the first response after view creation contentLoaded is still false, because
        // fillViewsFromArguments never sets it. So the pager gets a new adapter built from the
        // server's previews and a second page listener. The listener added earlier stays, so it
        // still toggles pull-to-refresh.
        if (!contentLoaded) {
            pager.setPageMargin(AndroidUtils.dpToPx(10));
            pager.setAdapter(new PreviewAdapter());
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    highlightPageCircle(position);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

        }
        rebuildCircles();

        updateDescription();

        // The recommended list and the other-issues list are cleared and loaded once per view.
        // Later refreshes skip them because contentLoaded is then true.
        if (!contentLoaded) {
            if (recommendedLayout != null) {
                recommendedLayout.clear();
                recommendedLayout.loadRecommendedIssues(null, issue.id);

            }
            if (otherLayout != null) {
                otherLayout.clear();
                otherLayout.loadOtherIssuesForMagazine(magazine.id, issue.id);
            }
        }
        contentLoaded = true;
    }

    /**
     * Uses the issue's description, falls back to the magazine's, and is empty if both are null or
     * empty.
     */
    private void updateDescription() {
        String description = "";
        if (issue.description != null && !issue.description.isEmpty()) {
            description = issue.description;
        } else if (magazine.description != null && !magazine.description.isEmpty())
            description = magazine.description;


        // Text longer than 200 characters is cut to 200 and followed by the "more" string, and the
        // clickable span covers only that appended part. Example: a 350-character text with a
        // 4-character spanText gives 204 characters, with the span over 200 to 204. A tap sets all
        // 350 characters. LinkMovementMethod lets taps reach the span.
        if (description.length() > 200) {
            descTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String spanText = getString(R.string.more);
            SpannableString ss = new SpannableString(description.substring(0, 200) + spanText);

            ClickableSpan clickableSpan = new GreenClickableSpan(description);
            ss.setSpan(clickableSpan, ss.length() - spanText.length(), ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            descTextView.setText(ss);
            descTextView.setMovementMethod(LinkMovementMethod.getInstance());
        } else if (!description.isEmpty())
            descTextView.setText(description);
        else{
            // An empty description hides the view, and nothing in this method makes it visible
            // again.
            descTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the dot at position and empties the others. It needs at least previewCount ImageView
     * children in circlesLayout, which rebuildCircles provides. A position at or past previewCount
     * is ignored.
     */
    private void highlightPageCircle(int position) {
        if (position >= previewCount) return;

        for (int i = 0; i < previewCount; ++i) {
            ImageView v = (ImageView) circlesLayout.getChildAt(i);
            if (i == position) {
                v.setImageResource(R.drawable.circle_black_solid);
            } else {
                v.setImageResource(R.drawable.circle_black_empty);
            }

        }
    }

    private void rebuildCircles() {
        // Converts 2 dp to pixels, rounded to nearest. Example: density 1.5 gives 3.0 + 0.5 = 3.5,
        // cast to 3 px. Density 2.625 gives 5.75, cast to 5 px.
        int dp2_to_px = (int) ((getResources().getDisplayMetrics().density * 2) + 0.5f);
        // Old dots are removed first so the child count matches the current previewCount.
        circlesLayout.removeAllViews();
        for (int i = 0; i < previewCount; ++i) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(R.drawable.circle_black_empty);
            iv.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            iv.setAdjustViewBounds(true);
            iv.setPadding(dp2_to_px, 0, dp2_to_px, 0);
            circlesLayout.addView(iv);
        }

        // The current page is marked again after the rebuild, so the highlight follows the pager's
        // position rather than resetting to the first page.
        if (pager != null)
            highlightPageCircle(pager.getCurrentItem());
        else
            highlightPageCircle(0);
    }


    /**
     * Butter Knife sets these fields from the layout when the view is bound. They are null before
     * binding and after unbind, which is what the null guards in this class test.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.main_content_layout)
    ScrollView mainContentLayout;

    @BindView(R.id.magazine_name)
    CustomTextView magazineName;

    @BindView(R.id.cat_icon)
    ImageView categoryIcon;

    @BindView(R.id.category_name)
    CustomTextView categoryName;

    @BindView(R.id.date_and_number_text_view)
    CustomTextView dateNumText;

    @BindView(R.id.progress_view)
    CustomProgressBar progress;

    @BindView(R.id.issue_download_progress)
    ViewGroup issueDownloadProgress;

    @BindView(R.id.pager)
    ViewPager pager;

    @BindView(R.id.circles)
    LinearLayout circlesLayout;

    @BindView(R.id.description_text_view)
    CustomTextView descTextView;

    @BindView(R.id.other_issues_layout)
    IssuesListLayout otherLayout;

    @BindView(R.id.swipe_refresh)
    SwipeRefreshLayout swipeRefresh;

    @BindView(R.id.recommended_issues_layout)
    IssuesListLayout recommendedLayout;

    @BindView(R.id.have_articles_icon)
    ImageView haveArticles;

    /**
     * Builds one ImageProgressView per preview URL. Each page is tagged with its position, so a
     * tap opens the full-screen previews at that page.
     */
    class PreviewAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageProgressView imageView = new ImageProgressView(getContext());

            imageView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // position is always below getCount, so the array index stays in range.
            imageView.setImageURI(previewUrls[position]);
            imageView.setTag(position);
            imageView.setOnClickListener(previewClickListener);

            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object returned by instantiateItem is the view itself, so identity is plain
            // equality.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return previewUrls.length;
        }

        /**
         * With no previews, the cover becomes the only page and the dots are hidden. Either way,
         * previewCount is set to the page count for the dot code.
         */
        public PreviewAdapter() {
            if (issue.previews == null || issue.previews.isEmpty()) {
                previewUrls = new String[1];
                previewUrls[0] = ImageObject.getProperImage(issue.cover);
                circlesLayout.setVisibility(View.GONE);
            } else {
                previewUrls = new String[issue.previews.size()];
                for (int i = 0; i < previewUrls.length; ++i)
                    previewUrls[i] = ImageObject.getProperImage(issue.previews.get(i));
            }
            previewCount = previewUrls.length;
        }

        private final String[] previewUrls;
    }

    /**
     * One listener is shared by all pages; the view's tag tells which page was tapped.
     */
    private View.OnClickListener previewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openPreview(v);
        }
    };

    /**
     * Rebuilds the same URL list the adapter uses and passes the tapped page's tag as the starting
     * index, along with the magazine name.
     */
    private void openPreview(View v) {
        String previews[];
        PreviewsFragment previewsFragment = new PreviewsFragment();

        if (issue.previews == null || issue.previews.isEmpty()) {
            previews = new String[]{ImageObject.getProperImage(issue.cover)};
        } else {
            previews = new String[issue.previews.size()];
            for (int i = 0; i < previews.length; ++i)
                previews[i] = ImageObject.getProperImage(issue.previews.get(i));
        }

        previewsFragment.setArgs((Integer) v.getTag(),
                magazine.name, previews);
        AndroidUtils.openFragment(getActivity(), previewsFragment);
    }

    @BindView(R.id.button_read)
    Button readButton;

    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    private MenuItem downloadMenuItem;
    /**
     * False from view creation until the first server response has populated the views.
     */
    private boolean contentLoaded;
    /**
     * Non-null only while a receiver is registered. onFinish and onPause both clear it.
     */
    private IssueProgressReceiver progressReceiver;

    /**
     * Picks the read action from the distribution model, guest mode, free and bought state, token
     * status, credit and connectivity. Each leaf opens the reader, starts a purchase, or shows a
     * login, subscribe, funds or no-connection dialog.
     */
    @OnClick(R.id.button_read)
    void onReadClick() {
        // Under model 2, a guest may read only free issues and only when online; any other issue
        // gets the login dialog.
        if (FensazoProfileObject.getDistributionModel() == 2) {
            if (FensazoProfileObject.skipAuth) {
                if (issue.isFree()) {
                    if (Connectivity.isConnected())
                        openReader(this, issue);
                    else
                        openNoConnectionDialog(this);
                } else
                    MainActivity.openLoginDialog(getContext());
            } else {
                // For a logged-in user, an unbought free issue goes straight to buyIssue online,
                // with no confirmation dialog. Offline, a saved copy still opens.
                if (issue.isFree()) {
                    if (Connectivity.isConnected()) {
                        if (issue.isBought())
                            openReader(this, issue);
                        else
                            buyIssue(this, issue, null);
                    } else if (DownloadManager.isIssueSaved(issue.id, true)) {
                        openReader(this, issue);
                    } else {
                        openNoConnectionDialog(this);
                    }
                } else if (FensazoTokenObject.getStatus() == 0) {
                    // Token status 0 sends the user to the subscribe dialog before the bought and
                    // credit checks.
                    SubscribeButtonLayout.openMagazineSubscribeDialog(getContext());
                } else if (issue.isBought()) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true))
                        openReader(this, issue);
                    else
                        openNoConnectionDialog(this);
                } else {
                    // When the amount exceeds the user's credit, only a centered message is shown,
                    // and no buy dialog follows.
                    if (issue.amount > FensazoProfileObject.getCredit()) {
                        TextView messageText = (TextView) new AlertDialog.Builder(getContext(), R.style.LightAlertDialogStyle)
                                .setMessage(R.string.insufficient_funds)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show().findViewById(android.R.id.message);
                        messageText.setGravity(Gravity.CENTER);
                        return;
                    }

                    // Enough credit leads to the buy confirmation, but only when online.
                    if (Connectivity.isConnected())
                        openBuyDialog(this, issue, null);
                    else
                        openNoConnectionDialog(this);
                }
            }
        } else {
            // Outside model 2, a free issue opens online. Offline, it opens only for a logged-in
            // user whose copy is saved.
            if (issue.isFree()) {
                if (Connectivity.isConnected()
                        || !FensazoProfileObject.skipAuth && DownloadManager.isIssueSaved(issue.id, true)) {
                    openReader(this, issue);
                } else {
                    openNoConnectionDialog(this);
                    return;
                }
            } else {
                // Guests cannot open paid issues at all outside model 2.
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(getActivity());
                    return;
                }

                // An active subscription or token status 1 unlocks the issue, online or from a
                // saved copy.
                if (SubscriptionInfoResponse.isSubscriptionActive() || FensazoTokenObject.getStatus() == 1) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true)) {
                        openReader(this, issue);
                    } else {
                        openNoConnectionDialog(this);
                    }
                    return;
                } else {
                    // Without access, the subscribe dialog opens when online; offline only the
                    // no-connection message is shown.
                    if (Connectivity.isConnected())
                        SubscribeButtonLayout.openMagazineSubscribeDialog(getActivity());
                    else
                        openNoConnectionDialog(this);
                }
            }
        }
    }

    /**
     * Stores both objects as JSON arguments. It must be called before the view is created, because
     * onViewCreated reads them back. favorite is seeded from in_favorite == 1 and used by
     * onCreateOptionsMenu.
     */
    public void setIssue(IssueObject issue, MagazineObject magazine) {
        setArgument("issue", new Gson().toJson(issue));
        setArgument("magazine", new Gson().toJson(magazine));
        this.favorite = issue.in_favorite == 1;
    }

    /**
     * Shows progress and requests the purchase. Success and error 299 run the same steps: mark the
     * issue bought, refresh the button, hide progress, request the credit (saved with the token
     * when it arrives), then continue. The next step is the callback if given, else the requested
     * article, else the reader. 409 and other codes show dialogs.
     */
    public static void buyIssue(final BaseFragment fragment, final IssueObject issue, DownloadManager.Callback callback) {
        // Shows the progress indicator, then sends the purchase request with the current token.
        fragment.showProgress();

        FensazoApi.getApi().issueBuy(issue.id, FensazoTokenObject.getCurToken())
                .enqueue(new FragmentResponseCallback(fragment) {
                    @Override
                    public void onSuccess(Object o) {
                        onBuySuccess((FensazoResponse) o);
                    }

                    public void onBuySuccess(FensazoResponse response) {
                        // Marked bought locally so refreshButtons shows the read state without
                        // another load.
                        issue.bought = 1;
                        if (fragment instanceof IssueFragment)
                            ((IssueFragment) fragment).refreshButtons();
                        // refresh profile
                        fragment.hideProgress();

                        // The credit request is not awaited. The navigation below runs at once,
                        // and the credit is saved into the token object whenever the response
                        // arrives.
                        FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken())
                                .enqueue(new FragmentResponseCallback(fragment) {
                                    @Override
                                    public void onSuccess(Object o) {
                                        updateCredit((FensazoProfileObject) o);
                                    }

                                    public void updateCredit(FensazoProfileObject profileResponse) {
                                        FensazoTokenObject.getInstance().credit = profileResponse.credit;
                                        FensazoTokenObject.getInstance().save();
                                    }
                                });
                        // -1 means setArticleId was never called on this fragment.
                        int articleId = fragment.getArguments().getInt("article_id", -1);
                        if (callback != null) {
                            callback.onSuccess(null);
                        } else if (articleId != -1) {
                            MainActivity.showArticle(articleId, issue.id, fragment.getBaseActivity());
                        } else
                            openReader(fragment, issue);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        switch (errorCode) {
                            // 299 is handled exactly like success: bought flag, buttons, credit
                            // refresh, then the same next step.
                            case 299:
                                issue.bought = 1;
                                if (fragment instanceof IssueFragment)
                                    ((IssueFragment) fragment).refreshButtons();
                                // refresh profile
                                fragment.hideProgress();

                                FensazoApi.getApi().creditUserInfo(FensazoTokenObject.getCurToken())
                                        .enqueue(new FragmentResponseCallback(fragment) {
                                            @Override
                                            public void onSuccess(Object o) {
                                                updateCredit((FensazoProfileObject) o);
                                            }

                                            public void updateCredit(FensazoProfileObject profileResponse) {
                                                FensazoTokenObject.getInstance().credit = profileResponse.credit;
                                                FensazoTokenObject.getInstance().save();
                                            }
                                        });
                                int articleId = fragment.getArguments().getInt("article_id", -1);
                                if (callback != null) {
                                    callback.onSuccess(null);
                                } else if (articleId != -1) {
                                    MainActivity.showArticle(articleId, issue.id, fragment.getBaseActivity());
                                } else
                                    openReader(fragment, issue);
                                break;
                            case 409:
                                TextView messageText = (TextView) new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle)
                                        .setMessage(R.string.buy_error)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show().findViewById(android.R.id.message);
                                messageText.setGravity(Gravity.CENTER);
                                break;
                            default:
                                messageText = (TextView) new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle)
                                        .setMessage(R.string.unknown_error)
                                        .setPositiveButton(R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                }).show().findViewById(android.R.id.message);
                                messageText.setGravity(Gravity.CENTER);
                                break;
                        }
                        // Runs after every error code, including 299, whose branch has already
                        // hidden the progress.
                        fragment.hideProgress();
                    }
                });
    }

    /**
     * The whole issue is passed to ReaderActivity as JSON in the "issue" extra.
     */
    public static void openReader(BaseFragment fragment, IssueObject issue) {
        Intent readerIntent = new Intent(fragment.getContext(), ReaderActivity.class);
        readerIntent.putExtra("issue", new Gson().toJson(issue));
        fragment.startActivity(readerIntent);
    }

    private IssueObject issue;
    private MagazineObject magazine;

    /**
     * Same gating as onReadClick, but it calls callback.onSuccess where that method would open the
     * reader. Under model 2, guests always get the login dialog. A free unbought issue is bought
     * first, then the callback runs. Under other models, a free issue needs a connection and a
     * login. callback must be non-null on the paths that invoke it.
     */
    public static void checkDownloadIssue(BaseFragment fragment, IssueObject issue, DownloadManager.Callback callback) {
        // Model 2 follows the same shape as onReadClick, with callback.onSuccess in place of
        // opening the reader.
        if (FensazoProfileObject.getDistributionModel() == 2) {
            if (FensazoProfileObject.skipAuth) {
                MainActivity.openLoginDialog(fragment.getActivity());
            } else {
                if (issue.isFree()) {
                    if (Connectivity.isConnected()) {
                        if (issue.isBought())
                            callback.onSuccess(null);
                        else
                            buyIssue(fragment, issue, callback);
                    } else if (DownloadManager.isIssueSaved(issue.id, true))
                        callback.onSuccess(null);
                    else {
                        openNoConnectionDialog(fragment);
                    }
                } else if (FensazoTokenObject.getStatus() == 0) {
                    SubscribeButtonLayout.openMagazineSubscribeDialog(fragment.getActivity());
                } else if (issue.isBought()) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true))
                        callback.onSuccess(null);
                    else
                        openNoConnectionDialog(fragment);
                } else {
                    // Same insufficient-credit message as onReadClick, built on the activity
                    // instead of the context.
                    if (issue.amount > FensazoProfileObject.getCredit()) {
                        TextView messageText = (TextView) new AlertDialog.Builder(fragment.getActivity(), R.style.LightAlertDialogStyle)
                                .setMessage(R.string.insufficient_funds)
                                .setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).show().findViewById(android.R.id.message);
                        messageText.setGravity(Gravity.CENTER);
                        return;
                    }
                    // The callback is passed to the buy dialog, which then uses download wording
                    // and runs the callback after the purchase.
                    if (Connectivity.isConnected())
                        openBuyDialog(fragment, issue, callback);
                    else
                        openNoConnectionDialog(fragment);
                }
            }
        } else {
            // Outside model 2, a free issue online still sends guests to login rather than to the
            // callback.
            if (issue.isFree()) {
                if (Connectivity.isConnected()) {
                    if (FensazoProfileObject.skipAuth)
                        MainActivity.openLoginDialog(fragment.getActivity());
                    else
                        callback.onSuccess(null);
                } else
                    openNoConnectionDialog(fragment);
            } else {
                if (FensazoProfileObject.skipAuth) {
                    MainActivity.openLoginDialog(fragment.getActivity());
                    return;
                }
                // Paid issues use the same subscription or token-status test as onReadClick.
                if (SubscriptionInfoResponse.isSubscriptionActive() || FensazoTokenObject.getStatus() == 1) {
                    if (Connectivity.isConnected() || DownloadManager.isIssueSaved(issue.id, true))
                        callback.onSuccess(null);
                    else
                        openNoConnectionDialog(fragment);
                    return;
                } else {
                    if (Connectivity.isConnected())
                        SubscribeButtonLayout.openMagazineSubscribeDialog(fragment.getActivity());
                    else
                        openNoConnectionDialog(fragment);
                }
            }
        }
    }

    /**
     * On Wi-Fi the full issue is queued directly. On any other connection a yes/no dialog asks
     * first.
     */
    public static void downloadIssue(BaseFragment fragment, IssueObject issue, final MagazineObject magazine) {
        if (Connectivity.isConnectedWifi(fragment.getActivity())) {
            DownloadManager.enqueueFullIssueDownload(issue.id, issue.getTitle(magazine));
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
            alertDialogBuilder.setMessage(fragment.getString(R.string.issue_alert_no_wifi))
                    .setIcon(R.mipmap.ic_launcher);
            alertDialogBuilder.setPositiveButton(fragment.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Yes queues through the overload that takes an extra true argument, closes
                    // the dialog, then syncs progress again.
                    DownloadManager.enqueueFullIssueDownload(issue.id, true, issue.getTitle(magazine));
                    dialog.cancel();
                    if (fragment instanceof IssueFragment)
                        ((IssueFragment) fragment).syncDownloadState();
                }
            });

            alertDialogBuilder.setNegativeButton(fragment.getString(R.string.no), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
        // Runs as soon as the dialog is shown, before any answer; "yes" syncs the progress again.
        if (fragment instanceof IssueFragment)
            ((IssueFragment) fragment).syncDownloadState();
    }

    /**
     * Shows a centered no-connection message. The message TextView is looked up on the dialog
     * returned by show(), after it is displayed.
     */
    public static void openNoConnectionDialog(Context context) {
        TextView messageText = (TextView) new AlertDialog.Builder(context, R.style.LightAlertDialogStyle)
                .setMessage(R.string.no_connection)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * Calls that pass a fragment, including this, resolve to this overload, which takes its
     * context from fragment.getContext().
     */
    public static void openNoConnectionDialog(BaseFragment fragment) {
        TextView messageText = (TextView) new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle)
                .setMessage(R.string.no_connection)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    /**
     * A non-null callback switches the message and the positive button to download wording. The
     * positive button then calls buyIssue with that same callback.
     */
    public static void openBuyDialog(final BaseFragment fragment, final IssueObject issue, final DownloadManager.Callback callback) {
        TextView messageText = (TextView) new AlertDialog.Builder(fragment.getContext(), R.style.LightAlertDialogStyle)
                .setMessage((callback != null ? R.string.buy_dialog_text_download : R.string.buy_dialog_text))
                .setPositiveButton((callback != null ? R.string.download : R.string.read),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                buyIssue(fragment, issue, callback);
                            }
                        })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show().findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
    }

    //********************************Menu***************************************
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The favourite icon reflects the favorite field that setIssue seeded.
        inflater.inflate(R.menu.issue_fragment, menu);
        menu.findItem(R.id.favourite).setIcon(favorite ? R.drawable.fav_white : R.drawable.unfav_white);
        // Kept for syncDownloadState and the progress helpers. It stays null until the menu
        // is created.
        downloadMenuItem = menu.findItem(R.id.download);
        // mutate gives each icon its own drawable state, so the tint does not carry over to other
        // uses of the same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Seeded by setIssue and flipped by the favourite menu item.
     */
    private boolean favorite;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that break fall through to return true, so each handled item is consumed,
        // including after a dialog.
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().onBackPressed();
                return true;
            }
            case R.id.favourite: {
                // Guests get the login dialog, and the favorite state is left unchanged.
                if(FensazoProfileObject.skipAuth){
                    MainActivity.openLoginDialog(getActivity());
                    break;
                }
                if (Connectivity.isConnected()) {
                    // The flag and icon flip before the request is sent, and nothing here changes
                    // them back when the response arrives.
                    favorite = !favorite;
                    item.setIcon(favorite ? R.drawable.fav_white : R.drawable.unfav_white);
                    if(favorite)
                        enqueue(FensazoApi.getApi().favorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
                    else
                        enqueue(FensazoApi.getApi().unfavorIssue(issue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
                }
                else {
                    openNoConnectionDialog(this);
                }
                break;
            }
            case R.id.download: {
                // The download gate runs first, and downloadIssue is called only when the gate
                // reaches the callback.
                checkDownloadIssue(this, issue, new DownloadManager.Callback() {
                    @Override
                    public void onSuccess(Object response) {
                        downloadIssue(IssueFragment.this, issue, magazine);
                    }

                    @Override
                    public void onError(Throwable t) {

                    }
                });
                break;
            }
            case R.id.share: {
                if (Connectivity.isConnected()) {
                    // The progress indicator shows until the share response or its error arrives.
                    showProgress();
                    enqueue(
                            FensazoApi.getApi().shareIssue(issue.id, FensazoTokenObject.getCurToken()),
                            new FragmentResponseCallback(this) {
                                @Override
                                public void onSuccess(Object o) {
                                    onShareLoaded((SharedObject) o);
                                }

                                // The share text is the title, description and URL on separate
                                // lines, sent as plain text with the title also as the subject.
                                public void onShareLoaded(SharedObject shared) {
                                    hideProgress();
                                    Intent sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, shared.title);
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, shared.title + "\n" + shared.description
                                            + "\n" + shared.url);
                                    sendIntent.setType("text/plain");
                                    startActivity(sendIntent);
                                }

                                @Override
                                public void onError(int errorCode, String errorMessage) {
                                    // On failure, progress is hidden and the server's error
                                    // message is shown as a toast.
                                    hideProgress();
                                    Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    openNoConnectionDialog(this);
                    break;
                }
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @OnClick(R.id.category_name)
    void goToCategory() {
        // Uses magazine.categoryId(). An id that CategoryObject cannot find does nothing;
        // otherwise IssuesFragment opens with that id as its "category" argument.
        CategoryObject category = CategoryObject.findById(magazine.categoryId());
        if (category == null) return;
        BaseFragment issuesFragment = new IssuesFragment();
        issuesFragment.setArgument("category", category.id);
        AndroidUtils.openFragment(getActivity(), issuesFragment);
    }

    /**
     * The "more" link for long descriptions. It keeps the full text and puts it back on tap.
     */
    class GreenClickableSpan extends ClickableSpan {
        String text;

        public GreenClickableSpan(String text) {
            this.text = text;
        }

        /**
         * Setting the full text drops the truncated spannable, so the link disappears. The tapped
         * view must be a CustomTextView because of the cast.
         */
        @Override
        public void onClick(View tv) {
            ((CustomTextView) tv).setText(text);

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(ContextCompat.getColor(getActivity(), R.color.button_green));
            ds.setUnderlineText(false);
        }

    }
}
