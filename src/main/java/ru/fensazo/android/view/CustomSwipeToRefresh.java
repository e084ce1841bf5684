/*
 * A SwipeRefreshLayout that intercepts touches only after setAllowRefresh(true). Even then it
 * stops intercepting once a drag moves sideways beyond the touch slop, so a horizontal gesture
 * stays with the child. The DOWN event records the start x, and each MOVE event compares against
 * it.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
  private float mStartDragX;
  /**
   * Defaults to false, so no touch is intercepted until enabled.
   */
  private boolean allowRefresh;
  private int mTouchSlop;

  public CustomSwipeToRefresh(Context context) {
    super(context);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
    super(context, attrs);
    mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public void setAllowRefresh(boolean allowRefresh) {
    this.allowRefresh = allowRefresh;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    boolean ret = false;
    if (allowRefresh) {
      switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
          mStartDragX = ev.getX();
          break;
        case MotionEvent.ACTION_MOVE:
          final float xDiff = ev.getX() - mStartDragX;
          // For example, with a slop of 16 px, a 20 px sideways drag returns false without asking
          // the superclass.
          if (Math.abs(xDiff) > mTouchSlop) {
            return false;
          }
          break;
      }
      // Only DOWN, short moves and other actions reach the normal pull-to-refresh handling.
      ret = super.onInterceptTouchEvent(ev);
    }
    return ret;
  }
}
