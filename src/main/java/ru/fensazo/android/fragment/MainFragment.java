/*
 * Builds the main screen: a toolbar with a drawer button, an articles pager, three issue lists and
 * two promo slots, all under a pull-to-refresh layout. loadContent starts every section's load and
 * reports each completion to a shared LoadHandler, which is created for six completions and
 * reports the main-screen-loaded analytics event. Content loads once when the view is created, and
 * again on pull-to-refresh or internet refresh; a pull while offline opens a no-connection dialog
 * instead. Menu icons are tinted, and the home item toggles the activity's drawer.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Locale;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.analytics.LoadHandler;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.object.ApiPromoResponse;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Connectivity;
import ru.fensazo.android.view.ArticlesPagerLayout;
import ru.fensazo.android.view.IssuesListLayout;
import ru.fensazo.android.view.PromoView;

public final class MainFragment extends BaseFragment {
    /**
     * Assigned by the generated view binder from the toolbar and swipe_refresh ids, and reset to
     * null when that binder's unbinder runs.
     */
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.swipe_refresh) SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The 6 matches the loadingFinished calls made from loadContent: articles, recommended, free,
     * most-read, and the two promos.
     */
    private final LoadHandler loadHandler = new LoadHandler(this, 6, getAnalyticsStrategy()::mainScreenLoaded);


    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_main;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty-message layout is shown only when there is no connection at view creation;
        // loadContent hides it again when a later load runs while connected.
        view.findViewById(R.id.empty_message_layout).setVisibility(Connectivity.isConnected() ? View.GONE : View.VISIBLE);

        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_mainscreen);
        // Reaching the main screen records the tutorial as shown in shared preferences.
        SharedPreferencesAPI.saveBoolean("tutorialShown", true);

        getBaseActivity().setSupportActionBar(toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;

        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The burger icon is tinted white and set as the up indicator, so the toolbar's home
        // button toggles the drawer (see onOptionsItemSelected).
        Drawable drawable = getResources().getDrawable(R.drawable.ic_burger);
        drawable.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(drawable);
        getBaseActivity().setToolbarTitle("");

        swipeRefreshLayout.setOnRefreshListener(this::onPullToRefresh);
        // isRefreshPull is false here, so the issue lists are not cleared on the first load.
        loadContent(view, false);
    }

    void onPullToRefresh() {
        if (Connectivity.isConnected()) {
            // A pull while connected reloads and clears the lists first; internetRefresh below
            // reloads the same way without checking connectivity.
            loadContent(getView(), true);
        } else {
            IssueFragment.openNoConnectionDialog(this);
        }
    }

    @Override
    public void internetRefresh() {
        loadContent(getView(), true);
    }

    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);

        // Process icons
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance to handle the item; if it consumes it, the
        // fragment's own handling is skipped.
        if (FensazoSearchDialog.onOptionsItemSelected(this, item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).toggleDrawer();
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    private void loadContent(View view, boolean isRefreshPull) {
        // getView() can be null before the view exists or after it is destroyed; in that case
        // nothing loads and the load handler is not started.
        if (view == null) {
            return;
        }

        if (Connectivity.isConnected() && view != null && view.findViewById(R.id.empty_message_layout) != null) {
            view.findViewById(R.id.empty_message_layout).setVisibility(View.GONE);
        }
        // Called before any load is issued, so the completions that follow count against this
        // start.
        loadHandler.loadingStarted();

        ArticlesPagerLayout articlesPagerLayout = ButterKnife.findById(view, R.id.articles_layout);
        // Each section receives onLoadingFinished as its completion callback, so every finished
        // load adds one to the handler's count.
        articlesPagerLayout.loadArticles(this::onLoadingFinished);
        articlesPagerLayout.setOnTitleClickListener(this::openArticles);

        IssuesListLayout recommendedLayout = ButterKnife.findById(view, R.id.recommended_issues_layout);
        IssuesListLayout freeIssuesLayout = ButterKnife.findById(view, R.id.free_issues_layout);
        IssuesListLayout mostReadLayout = ButterKnife.findById(view, R.id.most_read_issues_layout);

        // Only a refresh clears the three issue lists before reloading; the articles pager is
        // reloaded without clearing.
        if (isRefreshPull) {
            recommendedLayout.clear();
            freeIssuesLayout.clear();
            mostReadLayout.clear();
        }

        recommendedLayout.loadRecommendedIssues(this::onLoadingFinished, null);
        recommendedLayout.setOnTitleClickListener(this::openRecommendedIssues);

        // Free issues are shown only to users who skipped auth or have no active subscription;
        // otherwise that list is hidden, not loaded, and counted as finished.
        if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive()) {
            freeIssuesLayout.setVisibility(View.VISIBLE);
            freeIssuesLayout.loadFreeIssues(this::onLoadingFinished);
            freeIssuesLayout.setOnTitleClickListener(this::openFreeIssues);
        } else {
            freeIssuesLayout.setVisibility(View.GONE);
            // The skipped free list still reports one completion, so the count of six can be
            // reached.
            loadHandler.loadingFinished();
        }
        mostReadLayout.loadPopularIssues(this::onLoadingFinished);
        mostReadLayout.setOnTitleClickListener(this::openPopularIssues);

        ((PromoView) view.findViewById(R.id.promo1_layout)).setProgress(true);
        ((PromoView) view.findViewById(R.id.promo2_layout)).setProgress(true);

        // Both promo requests pass the first two letters of the default locale's language and
        // differ in placement: app_top fills the first slot and app_middle the second.
        enqueue(FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2), "app_top", null), new FragmentResponseCallback<ApiPromoResponse>(this) {
            @Override
            public void onSuccess(ApiPromoResponse response) {
                view.findViewById(R.id.promo1_layout).setVisibility(View.VISIBLE);
                ((PromoView) view.findViewById(R.id.promo1_layout)).setPromos(response.items);
                // A promo load counts toward the load handler, failed or not; the error path
                // hides the slot and passes the error on.
                loadHandler.loadingFinished();
            }

            @Override
            public void onError(int code, String message) {
                view.findViewById(R.id.promo1_layout).setVisibility(View.GONE);
                super.onError(code, message);
                loadHandler.loadingFinished();
            }
        });
        enqueue(FensazoApi.getApi().getPromos(Locale.getDefault().getLanguage().substring(0, 2), "app_middle", null), new FragmentResponseCallback<ApiPromoResponse>(this) {
            @Override
            public void onSuccess(ApiPromoResponse response) {
                view.findViewById(R.id.promo2_layout).setVisibility(View.VISIBLE);
                ((PromoView) view.findViewById(R.id.promo2_layout)).setPromos(response.items);
                loadHandler.loadingFinished();
            }

            @Override
            public void onError(int code, String description) {
                // Same as the first promo: the slot is hidden on error and the completion is still
                // counted.
                view.findViewById(R.id.promo2_layout).setVisibility(View.GONE);
                super.onError(code, description);
                loadHandler.loadingFinished();
            }
        });

        // The spinner is stopped as soon as the requests are queued, not when they complete.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void openArticles(View view) {
        AndroidUtils.openFragment(getActivity(), new ArticlesFragment());
    }

    private void openRecommendedIssues(View view) {
        // Each section title opens its own list screen; the issue lists pass a "category"
        // argument, -3 here, -2 for free issues and -1 for most-read.
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -3);
    }

    private void openFreeIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -2);
    }

    private void openPopularIssues(View view) {
        AndroidUtils.openFragment(getActivity(), new IssuesFragment(), "category", -1);
    }

    void onLoadingFinished(boolean isSuccess) {
        // The success flag is ignored, so a failed load counts as finished just like a successful
        // one.
        loadHandler.loadingFinished();
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        // Both state callbacks only delegate to the superclass; no fragment state is saved or
        // restored here.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }
}
