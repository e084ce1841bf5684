/*
 * Shows article lists in swipeable tabs, one tab per category, under a toolbar whose home button
 * opens or closes the main activity's drawer. onViewCreated sets up the action bar, builds the
 * pager adapter from built-in pseudo-categories plus the sorted server categories, and reopens the
 * tab of the category remembered in preferences. onPageSelected records the newly shown category
 * and reports an analytics screen, and onStop saves that category back. newInstance hands out the
 * same fragment for as long as the weak reference to it is still alive.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import butterknife.BindView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.BaseActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.object.CategoriesResponse;
import ru.fensazo.android.api.object.CategoryObject;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.view.SlidingTabLayout;

public final class ArticlesFragment extends BaseFragment {
    
    private ArticlesFragmentPagerAdapter pagerAdapter;
    
    @BindView(R.id.sliding_tab_layout) SlidingTabLayout slidingTabLayout;
    @BindView(R.id.view_pager) ViewPager viewPager;
    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override
    public int getFragmentLayout() { return R.layout.fragment_articles; }
    
    /**
     * Held weakly, so the cached fragment can be collected once nothing else refers to it, after
     * which newInstance builds a new one.
     */
    public static WeakReference<ArticlesFragment> instance;
    public static Fragment newInstance() {
        if (instance != null) {
            Fragment i = instance.get();
            if (i != null)
                return i;
        }
        
        ArticlesFragment fragment = new ArticlesFragment();
        instance = new WeakReference<>(fragment);
        return fragment;
    }

    @Override
    public void internetRefresh() {
        // pagerAdapter stays null until onViewCreated has run, so a refresh that arrives before
        // then does nothing.
        if(pagerAdapter != null) {
            // Because getItemPosition returns POSITION_NONE, this makes the pager rebuild every
            // page, and each list fragment is created again.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        BaseActivity activity = getBaseActivity();
        activity.setSupportActionBar(toolbar);
        ActionBar ab = activity.getSupportActionBar();
        assert ab != null;
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setShowHideAnimationEnabled(true);
        Drawable home = getResources().getDrawable(R.drawable.ic_burger);
        home.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        ab.setHomeAsUpIndicator(home);
        activity.setToolbarTitle(R.string.articles);
        // The fallback -3 matches the most-read tab that the adapter always adds, so that tab
        // opens when nothing has been saved.
        selectedCategoryId = getIntFromArgsOrPrefs(null, "articles.selectedCategoryId", -3);
        pagerAdapter = new ArticlesFragmentPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                ArticlesFragmentPagerAdapter.CategoryItem categoryItem = pagerAdapter.getCategoryItem(position);
                selectedCategoryId = categoryItem.categoryId;
                // A tag is capitalised for the screen name, e.g. "recommended" gives
                // "CategoryRecommended". A null or empty tag falls back to the id, e.g. 42 gives
                // "Category42".
                String cat = categoryItem.tag != null && !categoryItem.tag.isEmpty() ? (categoryItem.tag.substring(0, 1).toUpperCase() + categoryItem.tag.substring(1).toLowerCase() ) : Integer.toString(categoryItem.categoryId);
                FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_articlesscreen, "Category" + cat);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The remembered category opens again; its tab exists unless the categories changed.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // If no tab matches, the pager stays on its first tab, Recommended. setCurrentItem
            // with false jumps to the tab without a scroll animation.
            if (pagerAdapter.getCategoryItem(i).categoryId == selectedCategoryId)
                viewPager.setCurrentItem(i, false);
        }
        slidingTabLayout.setViewPager(viewPager);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Debug.info("ArticlesFragment::onResume()");
    }
    
    @Override
    public void onStart() {
        super.onStart();
        Debug.info("ArticlesFragment::onStart()");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.main_fragment, menu);
        
        // mutate() comes first so that the tint does not spread to other users of the same icon
        // drawable, whose state is shared by default.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog gets the first chance at the item, and when it handles it nothing else
        // runs.
        if(FensazoSearchDialog.onOptionsItemSelected(this, item))
            return true;
        
        switch ( item.getItemId() ) {
            // Home shows the burger icon set in onViewCreated. The cast assumes the host is
            // MainActivity, and the result of super is still returned afterwards.
            case android.R.id.home : {
                ((MainActivity)getActivity()).toggleDrawer();
                break;
            }
        }
        
        return super.onOptionsItemSelected(item);
    }

    /**
     * Id of the category whose tab is shown. It is loaded in onViewCreated, updated on each page
     * selection and saved in onStop.
     */
    int selectedCategoryId;

    @Override
    public void onStop() {
        // Saved every time the fragment stops, so the next onViewCreated reopens the same
        // category.
        SharedPreferencesAPI.saveInt("articles.selectedCategoryId", selectedCategoryId);
        super.onStop();
    }

    final class ArticlesFragmentPagerAdapter extends FragmentStatePagerAdapter {

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as stale on notifyDataSetChanged, so the
            // pager recreates them all through getItem.
            return POSITION_NONE;
        }

        /**
         * One tab: the category id passed to the list fragment, the tab title, and the tag used
         * for analytics. The negative ids mark the built-in pseudo-categories.
         */
        final class CategoryItem {
            private int categoryId;
            private String name;
            private String tag;

            private CategoryItem(int categoryId, String name, String tag) {
                this.categoryId = categoryId;
                this.name = name;
                this.tag = tag;
            }
        }

        List<CategoryItem> categoryItems;

        public ArticlesFragmentPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
            // Tab order is recommended (-2), then free (-1) only when auth was skipped or no
            // subscription is active, then most read (-3), then the server categories in sorted
            // order. That gives 2 or 3 fixed tabs before the server ones.
            categoryItems = new ArrayList<>();
            {
                categoryItems.add(new CategoryItem(-2, getString(R.string.recommended), "recommended"));

                if (FensazoProfileObject.skipAuth || !SubscriptionInfoResponse.isSubscriptionActive())
                    categoryItems.add(new CategoryItem(-1, getString(R.string.free), "free"));

                categoryItems.add(new CategoryItem(-3, getString(R.string.most_read), "popular"));

                for (CategoryObject categoryObject : CategoriesResponse.getInstance().getSortedItems()) {
                    categoryItems.add(new CategoryItem(categoryObject.id, categoryObject.name, categoryObject.tag));
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getCategoryTitle(position);
        }

        @Override
        public int getCount() { return categoryItems.size(); }

        @Override
        public Fragment getItem(int position) { return ArticlesListFragment.newInstance(categoryItems.get(position).categoryId); }
        
        public CategoryItem getCategoryItem(int position) {
            return categoryItems.get(position);
        }
        
        public String getCategoryTitle(int position) {
            return categoryItems.get(position).name;
        }
    }
}
