/*
 * setViewPager clears the strip, adds one page-change listener to the pager and builds one bold,
 * single-line TextView per adapter page; a tap on a tab calls setCurrentItem. The listener drives
 * two things. TabStrip stores a page index and fraction, and onDraw slides the white bar from that
 * tab's edges towards the next tab's. scrollToTab scrolls the row to the tab's left edge less one
 * tab padding. scrollState, updated by onPageScrollStateChanged, lets onPageSelected move the bar
 * and the row itself only while the pager is idle. Without an adapter no tabs are made.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A stand-in for the tab strip the project kept as a copy of outside sample code, written here
 * from its caller (fragment/ArticlesFragment.java).
 *
 * A horizontally scrolling row of tabs, one per page of the ViewPager given to
 * {@link #setViewPager(ViewPager)}, titled by the adapter's getPageTitle. A tap on a tab shows its
 * page; the line under the selected tab follows the pager while it scrolls, and the row scrolls to
 * keep the selected tab in view. Meant for a dark bar like the toolbar: text and line are white,
 * the tabs not selected dimmed.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TAB_PADDING_HORIZONTAL_DP = 16;
    private static final int TAB_PADDING_VERTICAL_DP = 12;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final float UNSELECTED_ALPHA = 0.6f;

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (position < 0 || position >= tabStrip.getChildCount()) {
                    return;
                }
                tabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // While the pager is dragged, onPageScrolled already moves the line.
                if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                    tabStrip.onPageScrolled(position, 0f);
                    scrollToTab(position, 0f);
                }
                tabStrip.select(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
        populateTabs();
    }

    private void populateTabs() {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = createTab();
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tabStrip.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        int current = viewPager.getCurrentItem();
        tabStrip.onPageScrolled(current, 0f);
        tabStrip.select(current);
        // The tabs have no positions before layout.
        post(() -> scrollToTab(viewPager.getCurrentItem(), 0f));
    }

    private TextView createTab() {
        TextView tab = new TextView(getContext());
        tab.setGravity(Gravity.CENTER);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setSingleLine(true);
        tab.setTextColor(Color.WHITE);
        int horizontal = dp(TAB_PADDING_HORIZONTAL_DP);
        int vertical = dp(TAB_PADDING_VERTICAL_DP);
        tab.setPadding(horizontal, vertical, horizontal, vertical);
        TypedValue background = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            tab.setBackgroundResource(background.resourceId);
        }
        return tab;
    }

    /** Scrolls the row so that the tab (moved on by offset towards the next one) starts a tab-padding in. */
    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        int target = tab.getLeft() + Math.round(offset * tab.getWidth()) - dp(TAB_PADDING_HORIZONTAL_DP);
        scrollTo(target, 0);
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /** The row of tabs, which draws the line under the selected one. */
    private final class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private int position;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setWillNotDraw(false);
            indicatorPaint.setColor(Color.WHITE);
        }

        void onPageScrolled(int position, float offset) {
            this.position = position;
            this.offset = offset;
            invalidate();
        }

        void select(int selected) {
            for (int i = 0; i < getChildCount(); i++) {
                View tab = getChildAt(i);
                tab.setSelected(i == selected);
                tab.setAlpha(i == selected ? 1f : UNSELECTED_ALPHA);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(position);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(position + 1);
            if (offset > 0f && next != null) {
                left += (next.getLeft() - left) * offset;
                right += (next.getRight() - right) * offset;
            }
            int height = getHeight();
            canvas.drawRect(left, height - dp(INDICATOR_HEIGHT_DP), right, height, indicatorPaint);
        }
    }
}
