/*
 * Shows a swipeable gallery of image URIs passed in as arguments, with a row of dot indicators
 * when there is more than one image. setArgs stores the "pos", "title" and "images" values that
 * onViewCreated later reads back through getArguments. The pager's change listener repaints the
 * dots, and the inner adapter builds one zoomable image view per URI, removing it when the pager
 * drops the page. The toolbar's up button and the options menu route through the activity's back
 * handling or the search dialog helper.
 */
package ru.fensazo.android.fragment;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.dialog.FensazoSearchDialog;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.ZoomableImageProgressView;

public final class PreviewsFragment extends BaseFragment {
    @BindView(R.id.pager)
    ViewPager pager;
    @BindView(R.id.circles)
    LinearLayout circlesLayout;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * URIs from the "images" argument; its length sets both the page count and the number of dots.
     */
    private String[] images;

    @Override
    public int getFragmentLayout() {
        return R.layout.fragment_previews;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must come before the adapter, createCircles and updateCircles, because all of them
        // read images.
        this.images = getArguments().getStringArray("images");
        FensazoApp.getAnalyticsStrategy().sendScreen(R.string.analytic_screen_previewissuescreen);
        getBaseActivity().setSupportActionBar(this.toolbar);
        ActionBar actionBar = getBaseActivity().getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // SRC_ATOP tints the back arrow white while keeping its shape, since only pixels the arrow
        // already covers are recoloured.
        Drawable arrow = getResources().getDrawable(R.drawable.ic_back);
        arrow.setColorFilter(getResources().getColor(R.color.white_text), PorterDuff.Mode.SRC_ATOP);
        actionBar.setHomeAsUpIndicator(arrow);
        getBaseActivity().setToolbarTitle(getArguments().getString("title"));
        // A 10 dp gap, converted to pixels, separates neighbouring images while swiping.
        this.pager.setPageMargin(AndroidUtils.dpToPx(10));
        this.pager.setAdapter(new PreviewAdapter());
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateCircles(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A single image needs no position indicator, so the dot row is hidden; with two or more
        // images, one dot per image is added.
        if (this.images.length > 1) {
            createCircles();
        } else {
            this.circlesLayout.setVisibility(View.GONE);
        }
        // If pos differs from the current page, the listener fires and moves the filled dot; for
        // pos 0, createCircles has already filled the first dot.
        this.pager.setCurrentItem(getArguments().getInt("pos"));
    }

    public void setArgs(int pos, String title, String[] images) {
        setArgument("pos", pos);
        setArgument("title", title);
        setArgument("images", images);
    }

    /**
     * Fills the dot at pos and empties all others; a pos at or past the image count leaves the
     * dots as they are. It relies on circlesLayout holding one ImageView per image, as
     * createCircles builds it.
     */
    private void updateCircles(int pos) {
        if (pos < this.images.length) {
            for (int i = 0; i < this.images.length; i++) {
                ImageView iv = (ImageView) this.circlesLayout.getChildAt(i);
                if (i == pos) {
                    iv.setImageResource(R.drawable.circle_black_solid);
                } else {
                    iv.setImageResource(R.drawable.circle_black_empty);
                }
            }
        }
    }

    private void createCircles() {
        // Converts 2 dp to pixels with rounding; for example, at density 3.0, 3.0 * 2 + 0.5 = 6.5,
        // which is truncated to 6 px on each side of a dot.
        int padding = (int) ((getResources().getDisplayMetrics().density * 2.0f) + 0.5f);
        for (int i = 0; i < this.images.length; i++) {
            ImageView iv = new ImageView(getActivity());
            iv.setImageResource(R.drawable.circle_black_empty);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            iv.setAdjustViewBounds(true);
            iv.setPadding(padding, 0, padding, 0);
            this.circlesLayout.addView(iv);
        }
        // Marks the first dot until the pager reports another page.
        updateCircles(0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);
        // mutate gives each icon its own drawable state, so the tint does not carry over to other
        // users of the same drawable resource.
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                drawable.mutate();
                drawable.setColorFilter(getResources().getColor(R.color.icon_main_color), PorterDuff.Mode.SRC_ATOP);
            }
        }
        // The shared menu's search item is hidden on this screen.
        menu.findItem(R.id.search).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search dialog helper gets the first chance at the item; only when it declines is the
        // up button or the default handling tried.
        boolean selected = FensazoSearchDialog.onOptionsItemSelected(this, item);
        if (selected) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Pages come straight from images: each page is a new view built on demand and removed in
     * destroyItem, so no views are kept between swipes.
     */
    class PreviewAdapter extends PagerAdapter {
        private PreviewAdapter() {
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ZoomableImageProgressView iv = new ZoomableImageProgressView(getContext());
            // Each image fills its page.
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            iv.setImageURI(images[position]);
            container.addView(iv);
            return iv;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself as the page key, so matching a page is a
            // plain equality check.
            return view.equals(o);
        }
    }
}
