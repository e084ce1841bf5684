/*
 * A button that loads its typeface from app assets and, when its background has no built-in
 * pressed or disabled states, shows those states itself by changing its alpha. The font comes from
 * the first attribute of the CustomTextView styleable when set, otherwise from the font_ptsans
 * string resource. When feedback is on, the view's own touch listener consumes every touch event.
 * Clicks therefore reach the listener stored by setOnClickListener only through the ACTION_UP
 * branch of that listener, not through the normal view click path.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ru.fensazo.android.R;

public class CustomButton extends AppCompatButton {

  /**
   * Kept here because the touch listener consumes all events, so the framework never calls this
   * listener; the ACTION_UP branch calls it directly.
   */
  private View.OnClickListener clickListener;
  /**
   * Only true for backgrounds that are not a StateListDrawable; it gates the alpha changes in
   * setEnabled. It is still false while the super constructor runs, so any setEnabled call made
   * then changes nothing.
   */
  boolean touchFeedback = false;

  public CustomButton(Context context) {
    super(context);
    setCustomFont(context, getResources().getString(R.string.font_ptsans));
    setupTouchFeedback();
  }

  public CustomButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readFontAttributes(context, attrs);
    setupTouchFeedback();
  }

  public CustomButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readFontAttributes(context, attrs);
    setupTouchFeedback();
  }

  private void setupTouchFeedback() {
    // Clears any text transformation, such as all-caps, so the label shows exactly as given.
    setTransformationMethod(null);

    Drawable background = getBackground();
    // A StateListDrawable already draws its own pressed and disabled states, so alpha feedback is
    // added only for other backgrounds, including a null one.
    if (!(background instanceof StateListDrawable)) {
      touchFeedback = true;
      // touchListener is a field initializer, which runs after super() returns and before the rest
      // of the constructor body, so it is already set here.
      setOnTouchListener(touchListener);
      // The super constructor applied the layout's enabled state before touch feedback was on.
      setEnabled(isEnabled());
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);

    // For example, setEnabled(false) gives alpha 0.5, and setEnabled(true) restores 1.
    if (touchFeedback) {
      if (enabled) {
        setAlpha(1);
      } else {
        setAlpha(0.5f);
      }
    }
  }

  private void readFontAttributes(Context context, AttributeSet attrs) {
    // Index 0 of the styleable is the font file name. getString returns null when the attribute is
    // absent, and setCustomFont then falls back to font_ptsans.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
    String fontName = a.getString(0);
    setCustomFont(context, fontName);
    a.recycle();
  }

  /**
   * Any exception while loading the asset, such as a missing file, returns false and keeps the
   * current typeface.
   */
  public boolean setCustomFont(Context context, String font) {
    Typeface typeface;
    try {
      if (font != null) {
        typeface = Typeface.createFromAsset(context.getAssets(), font);
      }
      else {
        typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_ptsans));
      }
    } catch (Exception e) {
      return false;
    }
    setTypeface(typeface);
    return true;
  }

  @Override
  public void setOnClickListener(View.OnClickListener l) {
    super.setOnClickListener(l);
    this.clickListener = l;
  }

  private OnTouchListener touchListener = new OnTouchListener() {
    @Override
    public boolean onTouch(View view, MotionEvent event) {
      // DOWN dims to 0.5. CANCEL restores alpha without a click. UP restores alpha and fires the
      // click.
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
      // Returning true for every action keeps all events away from the view's own touch handling.
      return true;
    }
  };
}
