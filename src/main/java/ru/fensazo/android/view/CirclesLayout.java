/*
 * Draws one dot per real page of a repeating pager adapter and fills the dot of the page on
 * screen. setSource rebuilds the dots from getActualCount. onPageSelected maps each pager position
 * through getActualPos, and highlight then repaints every dot. Only selected pages are handled;
 * scrolling is ignored.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.fensazo.android.R;

/**
 * Page dots under a pager with an InfinitePagerAdapter: one dot per real page, the dot of the
 * shown page filled. Listens to the pager as its OnPageChangeListener.
 */
public class CirclesLayout extends LinearLayout implements ViewPager.OnPageChangeListener {
    /**
     * Null until setSource runs.
     */
    private InfinitePagerAdapter source;

    public CirclesLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * Makes one dot per real page and fills the first, the page a new adapter starts at.
     */
    public void setSource(InfinitePagerAdapter source) {
        this.source = source;
        removeAllViews();
        // 2dp rounded to whole pixels on each side of a dot.
        int padding = (int) ((getResources().getDisplayMetrics().density * 2) + 0.5f);
        for (int i = 0; i < source.getActualCount(); i++) {
            ImageView circle = new ImageView(getContext());
            circle.setImageResource(R.drawable.circle_black_empty);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            addView(circle);
        }
        // Always resets to the first dot, whatever page the pager shows at that moment.
        highlight(0);
    }

    /**
     * A position with no dot, such as -1, leaves every dot empty.
     */
    private void highlight(int actualPosition) {
        for (int i = 0; i < getChildCount(); i++) {
            ((ImageView) getChildAt(i)).setImageResource(i == actualPosition ? R.drawable.circle_black_solid : R.drawable.circle_black_empty);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * A pager position of the repeating adapter is mapped to its real page. A pager that restores
     * its saved page selects it while its adapter is set, before PromoView hands the adapter here.
     */
    @Override
    public void onPageSelected(int position) {
        if (source != null) {
            highlight(source.getActualPos(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
