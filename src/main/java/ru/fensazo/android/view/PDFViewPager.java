/*
 * A ViewPager whose pages contain PDFView instances, deciding when a horizontal drag pans a zoomed
 * PDF instead of turning the page. canScroll walks the children under the touch point and asks
 * isPdfScrollable, which compares the PDF's scaled width and current offset against the display
 * width from getSizeScreen.
 */
package ru.fensazo.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.github.paperrose.pdfviewer.PDFView;

public class PDFViewPager extends ViewPager {
    public PDFViewPager(Context context) {
        super(context);
    }

    public PDFViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setCurrentItem(int item) {
        Log.e("setCurrentItem", Integer.toString(item));
        super.setCurrentItem(item);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_MOVE) {
            return super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }



    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            int scrollX = v.getScrollX();
            int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                        y + scrollY >= child.getTop() && y + scrollY < child.getBottom()) {
                    // A PDFView that can still pan in the drag direction claims the gesture, so
                    // the pager does not page.
                    if (child instanceof PDFView && isPdfScrollable((PDFView) child, dx, x)) {
                        return true;
                    }
                    // Coordinates are shifted into the child's own space before recursing into it.
                    if (canScroll(child, true, dx, x + scrollX - child.getLeft(),
                            y + scrollY - child.getTop())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isPdfScrollable(PDFView pdf, int dx, int x) {
        float zoom = pdf.getZoom();
        float width = getSizeScreen();
        float sizepdf = zoom * pdf.getOptimalPageWidth();
        float particularPlace = pdf.getCurrentXOffset();
        // Returns false when the drag would pass an edge: dx < 0 with the page's right edge within
        // one pixel of the screen width, or dx > 0 with the offset at -1 or more. Example: zoom 2,
        // page width 1080, screen 1080, offset -500 gives 2160 - 500 = 1660, so the PDF pans; at
        // offset -1080 the sum is 1080 and a dx < 0 drag turns the page.
        return !((sizepdf + particularPlace) <= width + 1 && dx < 0) && !(particularPlace >= -1 && dx > 0);
    }

    private int getSizeScreen() {
        // Uses the width of the whole display in pixels, not the width of this pager.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }
}
