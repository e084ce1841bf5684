/*
 * A CustomTextView with the same alpha-based touch feedback and manual click delivery as
 * CustomButton. Font handling comes from the superclass constructors. Feedback is enabled only
 * when the background is not a StateListDrawable. The touch listener then consumes all events and
 * calls the stored click listener itself on ACTION_UP.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomClickableTextView extends CustomTextView {

  /**
   * Needed because the consuming touch listener stops the framework from delivering clicks to the
   * listener set through super.
   */
  private View.OnClickListener clickListener;
  boolean touchFeedback = false;

  public CustomClickableTextView(Context context) {
    super(context);
    setupTouchFeedback();
  }

  public CustomClickableTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setupTouchFeedback();
  }

  public CustomClickableTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setupTouchFeedback();
  }

  private void setupTouchFeedback() {
    // Clears any text transformation so the text shows as set.
    setTransformationMethod(null);

    Drawable background = getBackground();
    // State-list backgrounds handle pressed and disabled looks themselves, so alpha feedback is
    // skipped for them.
    if (!(background instanceof StateListDrawable)) {
      touchFeedback = true;
      setOnTouchListener(touchListener);
      // The super constructor applied the layout's enabled state before touch feedback was on.
      setEnabled(isEnabled());
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    // This has no effect while the super constructor runs, since the field is still false then.
    if (touchFeedback) {
      if (enabled) {
        setAlpha(1);
      } else {
        setAlpha(0.5f);
      }
    }
  }

  @Override
  public void setOnClickListener(View.OnClickListener l) {
    super.setOnClickListener(l);
    this.clickListener = l;
  }

  /**
   * ACTION_DOWN dims the view. ACTION_CANCEL restores it. ACTION_UP restores it and invokes the
   * stored listener, if any.
   */
  private OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          setAlpha(0.5f);
          break;

        case MotionEvent.ACTION_CANCEL:
          setAlpha(1);
          break;

        case MotionEvent.ACTION_UP:
          setAlpha(1);
          if (clickListener != null) {
            clickListener.onClick(view);
          }
          break;
      }
      // Consuming every event means performClick never runs, so the ACTION_UP branch is the only
      // click path.
      return true;
    }
  };
}
