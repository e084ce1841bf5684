/*
 * Shows magazine issues as a horizontal pager with one page per category, a category strip kept in
 * step with the pager, and an action overlay for the issue a user taps. onViewCreated builds the
 * category adapter, the pager adapter and a page listener. Picking a category in the strip pages
 * the pager, and paging updates selectedCategoryId, selectedIssuesList and the strip. Tapping an
 * issue stores it in selectedIssue and shows the overlay, whose buttons download, cancel, remove,
 * favour or unfavour that issue and then hide the overlay. Grid mode, the articles filter and the
 * selected category are kept in SharedPreferences, and the pager adapter applies mode and filter
 * changes to every page it has built.
 */
package ru.fensazo.android.fragment;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.api.object.IssueResponseEx;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AnimationEndListener;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.util.ToolbarScrollListener;
import ru.fensazo.android.util.analytics.AnalyticsStrategy;
import ru.fensazo.android.view.CategoriesAdapter;
import ru.fensazo.android.view.CustomButton;
import ru.fensazo.android.view.CustomTextView;
import ru.fensazo.android.view.SwipeRefreshIssuesList;
import ru.fensazo.android.view.gestures.SwipeListener;

public final class IssuesFragment extends BaseFragment implements BackPressHandler {


    /**
     * Prefix of the analytics screen name sent on each page change; for example, a category tagged
     * sport gives "Category" followed by "Sport".
     */
    public static final String CATEGORY = "Category";

    @BindView(R.id.issues_lists) ViewPager issuesList;
    @BindView(R.id.categories_recycler_view) RecyclerView recyclerView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.dialog_layout) View dialogLayout;
    @BindView(R.id.download_button) CustomButton downloadButton;
    @BindView(R.id.cancel_download_button) CustomButton cancelDownloadButton;
    @BindView(R.id.remove_button) CustomButton removeButton;
    @BindView(R.id.cancel_button) CustomButton cancelButton;
    @BindView(R.id.unfavourite_button) CustomButton unfavButton;
    @BindView(R.id.favourite_button) CustomButton favButton;
    @BindView(R.id.price_layout) FrameLayout priceLayout;
    @BindView(R.id.price) CustomTextView price;

    /**
     * loadingStarted is called in onViewCreated, and each page list reports back through
     * loadingFinished when its load ends.
     */
    private final LoadHandler loadHandler;

    {
        // A bound method reference evaluates its receiver right away, so issuesLoaded is called on
        // the strategy returned while the fragment is constructed, even if getAnalyticsStrategy()
        // later returns another.
        AnalyticsStrategy analyticsStrategy = getAnalyticsStrategy();
        loadHandler = new LoadHandler(this, 1, analyticsStrategy::issuesLoaded);
    }

    /**
     * Category id of the current page. It is -3 when neither the arguments nor the preferences
     * hold one, and it is saved in onStop.
     */
    private int selectedCategoryId;
    IssuesListPagerAdapter pagerAdapter;
    SwipeRefreshIssuesList selectedIssuesList;
    CategoriesAdapter categoriesAdapter;
    /**
     * The issue the overlay acts on. selectIssue sets it before the overlay is shown, and every
     * overlay button handler reads it.
     */
    IssueObject selectedIssue;
    /**
     * Only one confirmation dialog at a time: the mobile-data download prompt and the delete
     * prompt both check isShowing on this field before building a new one.
     */
    AlertDialog dialog;
    public static final String CRED = " CRED.";
    ToolbarScrollListener toolbarScrollListener;

    /**
     * Read once when the fragment is constructed. The options menu flips it and writes it back
     * under the same key, as it does for filterArticles below.
     */
    private boolean gridMode = SharedPreferencesAPI.getBoolean("issuesGridMode");

    private boolean filterArticles = SharedPreferencesAPI.getBoolean("issuesFilterArticles");


    /**
     * Returns true for every direction. It is attached only to page lists built while grid mode is
     * on.
     */
    private final View.OnTouchListener swipeListener = new SwipeListener(getActivity()) {
        @Override
        public boolean onSwipe(Direction direction) {
            return true;
        }
    };

    /**
     * Bound to both the overlay background and the cancel button, and also called by
     * onBackPressed.
     */
    @OnClick({R.id.dialog_layout, R.id.cancel_button})
    void onCancelClick() {
        hideActionOverlay();
    }

    @Override
    public void internetRefresh() {
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    @OnClick(R.id.favourite_button)
    void onFavClick() {
        // Guests are sent to the login dialog and no request is made; the overlay closes either
        // way.
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideActionOverlay();
            return;
        }
        // The list marks the item as favoured right after the request is enqueued, not in its
        // callback, so the screen changes without waiting for the server.
        enqueue(FensazoApi.getApi().favorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
        selectedIssuesList.favourItem(selectedIssue, true);
        hideActionOverlay();
    }

    @OnClick(R.id.unfavourite_button)
    void onUnfavClick() {
        if (FensazoProfileObject.skipAuth) {
            MainActivity.openLoginDialog(getActivity());
            hideActionOverlay();
            return;
        }
        // Same steps as onFavClick, with the favour flag set to false.
        enqueue(FensazoApi.getApi().unfavorIssue(selectedIssue.id, FensazoTokenObject.getInstance().getToken()), new EmptyCallback<>());
        selectedIssuesList.favourItem(selectedIssue, false);
        hideActionOverlay();
    }


    @OnClick(R.id.cancel_download_button)
    void onCancelDownloadClick() {
        // Only cancels the queued download, then closes the overlay at once.
        DownloadManager.cancelIssue(selectedIssue.id);
        hideActionOverlay();
    }

    @OnClick(R.id.remove_button)
    void onRemoveStoredClick() {
        // The overlay closes while the delete prompt stays open; deletion waits for the prompt's
        // positive button.
        showDeleteDialog(selectedIssue.id);
        hideActionOverlay();
    }

    @OnClick(R.id.download_button)
    void onDownloadClick() {
        // Without a connection the overlay closes and a toast is shown using the application
        // context.
        if (Connectivity.isConnected()) {
            // A cached issue counts as the same one only when both id and magazineId match. A
            // match shows a toast and returns before checkDownloadIssue is called.
            for (IssueResponseEx issueResponseEx : DownloadManager.getCachedIssues(true))
                if (issueResponseEx.issue.id == selectedIssue.id && issueResponseEx.issue.magazineId == selectedIssue.magazineId) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.issue_already_downloaded), Toast.LENGTH_SHORT).show();
                    hideActionOverlay();
                    return;
                }

            // The download itself is queued only in onSuccess.
            IssueFragment.checkDownloadIssue(this, selectedIssue, new DownloadManager.Callback() {
                @Override
                public void onSuccess(Object data) {

                    // On Wi-Fi the download is queued at once. Otherwise the user is asked first,
                    // and the call made on Yes passes an extra true argument.
                    if (Connectivity.isConnectedWifi(getActivity())) {
                        DownloadManager.enqueueFullIssueDownload(selectedIssue.id, selectedIssue.getTitle(selectedIssuesList.getMagazineById(selectedIssue.magazineId)));
                        broadcastDownloadStatus(selectedIssue.id);
                        hideActionOverlay();
                        getAnalyticsStrategy().issueDownload(selectedIssue.id);
                    } else {
                        // No second prompt is built while one is already on screen, so repeated
                        // taps do not stack dialogs.
                        if (dialog == null || !dialog.isShowing()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(getString(R.string.issue_alert_no_wifi))
                                    .setIcon(R.mipmap.ic_launcher)
                                    .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                                        // The lambda's dialog parameter hides the field of the
                                        // same name, so cancel here acts on the dialog that was
                                        // clicked.
                                        DownloadManager.enqueueFullIssueDownload(selectedIssue.id, true, selectedIssue.getTitle(selectedIssuesList.getMagazineById(selectedIssue.magazineId)));
                                        broadcastDownloadStatus(selectedIssue.id);
                                        dialog.cancel();
                                        hideActionOverlay();
                                        getAnalyticsStrategy().issueDownload(selectedIssue.id);
                                    })
                                    .setNegativeButton(getString(R.string.no), (dialog, which) -> {
                                        dialog.cancel();
                                        hideActionOverlay();
                                    });
                            dialog = builder.create();
                            dialog.show();
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });

        } else {

            hideActionOverlay();
            Toast.makeText(FensazoApp.getAppContext(), getResources().getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the delete prompt only when no dialog from this fragment is showing, and stores it in
     * the shared dialog field.
     */
    private void showDeleteDialog(int issueId) {


        if (dialog == null || !dialog.isShowing()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.deletion_alert_message))
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(getString(R.string.delete), (dialog, which) -> {
                        confirmDeleteIssue(issueId, dialog, which);
                    })
                    .setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
                        dismissDialog(dialog, which);
                    });
            dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * issueId is the value captured when the prompt was built, not selectedIssue at click time.
     * The issue is deleted first, then the prompt is cancelled and the removal is recorded in
     * analytics.
     */
    private void confirmDeleteIssue(int issueId, DialogInterface dialog, int which) {
        DownloadManager.deleteIssue(issueId);
        dialog.cancel();
        getAnalyticsStrategy().issueRemove(issueId);
    }

    /**
     * Closes the prompt without deleting anything.
     */
    static void dismissDialog(DialogInterface dialog,
        int which) {
        dialog.cancel();
    }

    /**
     * Sends a local broadcast on the download status action with the issue id and progress -1
     * right after a download is queued, so receivers in this process can update that issue.
     */
    private void broadcastDownloadStatus(int issueId) {
        Intent intent = new Intent("ru.fensazo.android.DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS");
        intent.putExtra("id", issueId);
        intent.putExtra("progress", -1);
        LocalBroadcastManager.getInstance(FensazoApp.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The 1 ms fade ends by setting GONE, so onBackPressed treats the overlay as hidden only after
     * the animation finishes.
     */
    final void hideActionOverlay() {
        dialogLayout.animate()
                .alpha(0)
                .setDuration(1)
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dialogLayout.setVisibility(View.GONE);
                    }
                });
    }

    private void showActionOverlay() {

        // The price strip shows only when getDistributionModel() returns 2 and the issue is
        // neither bought nor free. For example, a bought issue under model 2 hides it.
        priceLayout.setVisibility(FensazoProfileObject.getDistributionModel() == 2 && !selectedIssue.isBought() && !selectedIssue.isFree() ? View.VISIBLE : View.GONE);
        price.setText(selectedIssue.amount + CRED);
        // Both touch listeners return true, so every touch on the price views is consumed there
        // and goes no further.
        price.setOnTouchListener((v, event) -> true);
        priceLayout.setOnTouchListener((v, event) -> true);

        // At most one of the three download buttons shows. Download shows when the issue is
        // neither queued nor saved, cancel when it is queued but not saved, and remove when it is
        // saved but not queued. An issue that is both queued and saved hides all three.
        downloadButton.setVisibility(!DownloadManager.isIssueEnqueued(selectedIssue.id) && !DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        cancelDownloadButton.setVisibility(DownloadManager.isIssueEnqueued(selectedIssue.id) && !DownloadManager.isIssueSaved(selectedIssue.id, true) ? View.VISIBLE : View.GONE);
        removeButton.setVisibility(!DownloadManager.isIssueEnqueued(selectedIssue.id) && DownloadManager.isIssueSaved(selectedIssue.id, true) ?
                View.VISIBLE : View.GONE);
        // Only in_favorite values 1 and 0 show a button; any other value hides both.
        unfavButton.setVisibility(selectedIssue.in_favorite == 1 ? View.VISIBLE : View.GONE);
        favButton.setVisibility(selectedIssue.in_favorite == 0 ? View.VISIBLE : View.GONE);
        // The overlay becomes VISIBLE only when the 1 ms fade-in ends.
        dialogLayout.animate()
                .alpha(1)
                .setDuration(1)
                .setListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        dialogLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_issues;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar must become the support action bar before getSupportActionBar can return it.
        // The tinted burger icon becomes the up indicator, which onOptionsItemSelected uses to
        // toggle the drawer.
        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Drawable coloredIcon = getResources().getDrawable(R.drawable.ic_burger);
        coloredIcon.setColorFilter(getResources().getColor(R.color.white_text),
                PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(coloredIcon);

        getBaseActivity().setToolbarTitle(getString(R.string.issues));

        loadHandler.loadingStarted();
        selectedCategoryId = getIntFromArgsOrPrefs("category", "issues.selectedCategoryId", -3);
        toolbarScrollListener = new ToolbarScrollListener(recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Category items are set before the pager adapter is built, because its constructor sizes
        // the page slots from the item count at that moment.
        categoriesAdapter = new CategoriesAdapter(recyclerView, this::selectCategory);
        categoriesAdapter.setItems(CategoriesResponse.getInstance().getSortedItems(), selectedCategoryId);
        pagerAdapter = new IssuesListPagerAdapter(getContext(), categoriesAdapter);
        issuesList.setAdapter(pagerAdapter);
        issuesList.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // It is -1 until the first selection whose list exists, so that first selection never
            // counts as moving to a lower page.
            private int lastPosition = -1;

            @Override
            public void onPageScrolled(int position, float v, int v2) {

            }

            @Override
            public void onPageSelected(int position) {
                // May be null when that page's list has not been built yet; the scroll and the
                // lastPosition update are then skipped.
                selectedIssuesList = pagerAdapter.getIssuesLayout(position);
                CategoryObject category = categoriesAdapter.getItems().get(position);
                selectedCategoryId = category.id;
                String categoryName;
                // The tag is capitalised, so SPORT or sport becomes Sport. A null or empty tag
                // falls back to the id, for example 7.
                if (category.tag != null && !category.tag.isEmpty())
                    categoryName = category.tag.substring(0, 1).toUpperCase() + category.tag.substring(1).toLowerCase();
                else
                    categoryName = Integer.toString(category.id);

                FensazoApp.getAnalyticsStrategy().sendScreen(
                        R.string.analytic_screen_magazinesscreen,
                        CATEGORY + categoryName);
                categoriesAdapter.selectIndex(position);
                if (selectedIssuesList != null) {
                    // Moving to a lower page in list mode scrolls the new list with triggerUp
                    // true; grid mode or a move to a higher page passes false.
                    boolean triggerUp = position < lastPosition && !gridMode;
                    selectedIssuesList.scrollToBound(triggerUp);
                    lastPosition = position;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // With 5 displayed categories, MAX_VALUE/2 is 1073741823, which leaves remainder 3 when
        // divided by 5, so the strip scrolls to 1073741820 plus selectedCategoryId. The size check
        // skips this when no category is displayed, which avoids a modulo by zero.
        recyclerView.setAdapter(categoriesAdapter);
        // Start near the middle of the endlessly looping category strip
        if (CategoriesResponse.getInstance().getDisplayedItems().size() != 0)
            recyclerView.scrollToPosition(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % CategoriesResponse.getInstance().getDisplayedItems().size() + selectedCategoryId);
        // Only a positive saved id is marked here; the -3 default and other non-positive ids rely
        // on the index passed to setItems.
        if (selectedCategoryId > 0)
            categoriesAdapter.select(CategoryObject.findById(selectedCategoryId));
    }

    /**
     * Reads the adapter's current selection, not the categoryId argument. Exceptions from
     * setCurrentItem are caught and only printed.
     */
    private void selectCategory(int categoryId) {
        CategoryObject categoryObject = categoriesAdapter.getItems().get(categoriesAdapter.getSelectedItemIndex());
        selectedCategoryId = categoryObject.id;

        try {
            issuesList.setCurrentItem(categoriesAdapter.getSelectedItemIndex(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.issues_fragment, menu);

        // Icons are set from the saved flags before the loop tints every icon. mutate gives each
        // item its own drawable state, so the tint does not spread to other users of the same
        // resource.
        updateGridModeIcon(menu.findItem(R.id.grid_mode));
        updateFilterIcon(menu.findItem(R.id.filter_articles));

        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            final Drawable drawable = item.getIcon();
            if (drawable != null) {
                final Drawable wrapped = drawable.mutate();
                wrapped.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance at every item.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item))
            return true;

        switch (item.getItemId()) {
            case android.R.id.home:

                // The cast means this fragment has to be hosted by MainActivity.
                MainActivity activity = (MainActivity) getActivity();
                activity.toggleDrawer();
                return super.onOptionsItemSelected(item);

            case R.id.grid_mode:
                // The adapter switches every built list first, then gridMode is flipped. The new
                // value is saved and picks the analytics event; for example, false becomes true
                // and sends magTileMode.
                pagerAdapter.changeMode();
                gridMode = !gridMode;

                updateGridModeIcon(item);

                if (gridMode)
                    FensazoApp.getAnalyticsStrategy().magTileMode();
                else
                    FensazoApp.getAnalyticsStrategy().magRibbonMode();

                SharedPreferencesAPI.saveBoolean("issuesGridMode", gridMode);


                // The category strip's scroll state is reset after each layout change; the filter
                // branch does the same.
                toolbarScrollListener.resetScroll();

                return true;



            case R.id.filter_articles:
                // Flipped before changeArticlesFilter, because the adapter reads this field and
                // would otherwise apply the old value again.
                filterArticles = !filterArticles;

                pagerAdapter.changeArticlesFilter();

                updateFilterIcon(item);
                SharedPreferencesAPI.saveBoolean("issuesFilterArticles", filterArticles);

                toolbarScrollListener.resetScroll();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Picks the on or off icon from the current flag and tints it like the other menu icons. It
     * runs again after each toggle because setIcon replaces the tinted drawable.
     */
    private void updateGridModeIcon(MenuItem item) {
        item.setIcon(gridMode ? R.drawable.ic_grid_on : R.drawable.ic_grid);
        final Drawable drawable = item.getIcon();
        if (drawable != null) {
            final Drawable wrapped = drawable.mutate();
            wrapped.setColorFilter(getResources().getColor(R.color.icon_main_color),
                    PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Same steps as updateGridModeIcon, using the articles filter flag.
     */
    private void updateFilterIcon(MenuItem item) {
        item.setIcon(filterArticles ? R.drawable.filter_articles_on : R.drawable.filter_articles_off);
        final Drawable drawable = item.getIcon();

        if (drawable != null) {
            final Drawable wrapped = drawable.mutate();
            wrapped.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
        }
    }


    @Override
    public void onStop() {
        // Saved to both the preferences and the arguments under the keys onViewCreated reads, so
        // the next view creation restores this category.
        SharedPreferencesAPI.saveInt("issues.selectedCategoryId", selectedCategoryId);
        if (getArguments() != null)
            getArguments().putInt("category", selectedCategoryId);
        Log.d("IssuesFragment", "saving issues.selectedCategoryId as " + selectedCategoryId);
        super.onStop();
    }


    @Override
    public boolean onBackPressed() {
        // While the overlay is visible, Back only closes it and reports the press as handled.
        // Returning false lets the host handle Back.
        if (dialogLayout.getVisibility() == View.VISIBLE) {
            onCancelClick();
            return true;
        }

        return false;
    }

    /**
     * Builds one SwipeRefreshIssuesList page per category and keeps each in issuesLists by
     * position, so page selection and mode and filter changes can reach it.
     */
    public class IssuesListPagerAdapter extends PagerAdapter {

        Context context;
        LayoutInflater inflater;
        CategoriesAdapter categoriesAdapter;
        SwipeRefreshIssuesList currentList;

        List<SwipeRefreshIssuesList> issuesLists;

        public IssuesListPagerAdapter(Context context, CategoriesAdapter categoriesAdapter) {
            this.context = context;
            this.categoriesAdapter = categoriesAdapter;
            // One slot per category counted now, each null until instantiateItem fills it.
            // destroyItem leaves the slot filled.
            issuesLists = new ArrayList<>(categoriesAdapter.getItemCount());
            for (int i = 0; i < categoriesAdapter.getItemCount(); i++)
                issuesLists.add(null);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        /**
         * Returns null for a position that has not been built yet.
         */
        public SwipeRefreshIssuesList getIssuesLayout(int position) {
            return issuesLists.get(position);
        }

        public void changeMode() {
            // Positions never instantiated stay null and are skipped. switchMode drops the
            // articles filter, so it is applied again.
            for (SwipeRefreshIssuesList layout : issuesLists)
                if (layout != null) {
                    layout.switchMode();
                    layout.setFilterArticles(filterArticles);
                }

        }

        public void changeArticlesFilter() {
            for (SwipeRefreshIssuesList layout : issuesLists)
                if (layout != null)
                    layout.setFilterArticles(filterArticles);
        }

        @Override
        public int getCount() {
            return categoriesAdapter.getItemCount();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every notifyDataSetChanged therefore rebuilds all pages instead of keeping the
            // existing ones.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = inflater.inflate(R.layout.fragment_issues_list, container, false);
            currentList = ButterKnife.findById(itemView, R.id.selected_issues_list);
            currentList.setTitleVisibility(View.GONE);
            currentList.setLarge(true);
            currentList.allowVerticalSwipes();
            currentList.setItemSelectListener(this::selectIssue);

            // Grid mode is applied by switching once from the list's starting mode; the filter is
            // set after the switch.
            if (gridMode) {
                currentList.switchMode();
                currentList.setOnTouchListener(swipeListener);
            }

            currentList.setFilterArticles(filterArticles);

            // Each page reports scrolling both to the shared category-strip listener and to a new
            // toolbar listener of its own.
            currentList.addCustomScrollListener(toolbarScrollListener);
            currentList.addCustomScrollListener(new ToolbarScrollListener(toolbar));
            CategoryObject category = categoriesAdapter.getItems().get(position);
            // Loading starts as soon as the page is built, and its end is reported to loadHandler.
            currentList.loadCategoryIssues(category.id);
            currentList.addOnLoadingFinishedCallback(loadHandler::loadingFinished);
            issuesLists.set(position, currentList);
            // The page shown gets its list, before any onPageSelected call and when the pages
            // are rebuilt.
            if (position == issuesList.getCurrentItem())
                selectedIssuesList = currentList;
            container.addView(itemView);
            return itemView;
        }

        /**
         * selectedIssue has to be set first, because showActionOverlay reads it for every button
         * and for the price.
         */
        private void selectIssue(IssueObject issue) {
            selectedIssue = issue;
            showActionOverlay();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root of fragment_issues_list to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }

    }


}
