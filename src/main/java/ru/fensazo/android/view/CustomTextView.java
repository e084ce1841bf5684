/*
 * A text view that loads its typeface from assets, optionally trimming overflowing text word by
 * word as it draws. The XML constructors load one fixed asset name with the android:textStyle from
 * the layout. The one-argument constructor uses font_ptsans. With ellipsizeOverflow on, each draw
 * that finds the laid-out text taller than the view cuts the last word and appends an ellipsis.
 * This repeats on later draws until the text fits or no space is left.
 */
package ru.fensazo.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import ru.fensazo.android.R;

public class CustomTextView extends AppCompatTextView {

  private boolean ellipsizeOverflow = false;

  public CustomTextView(Context context) {
    super(context);
    setCustomFont(context, getResources().getString(R.string.font_ptsans) , Typeface.NORMAL);
  }

  public CustomTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readFontAttributes(context, attrs);
  }

  public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readFontAttributes(context, attrs);
  }

  private void readFontAttributes(Context context, AttributeSet attrs) {
    if (!isInEditMode()) {
      // This fixed name is used for every XML-inflated instance; no font attribute is read here.
      String fontName = "AvenirNext.otf";
      int textStyle = attrs.getAttributeIntValue(
          "http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);

      setCustomFont(context, fontName, textStyle);
    }
  }

  public void setTint(int color) {

  }

  /**
   * Returns false and keeps the current typeface if the asset cannot be loaded; a null name falls
   * back to font_ptsans.
   */
  public boolean setCustomFont(Context context, String font, int textStyle) {
    Typeface typeface;
    try {
      if (font != null) {
        typeface = Typeface.createFromAsset(context.getAssets(), font);
      } else {
        typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.font_ptsans));
      }
    } catch (Exception e) {
      return false;
    }
    setTypeface(typeface, textStyle);
    return true;
  }

  public void setEllipsizeOverflow(boolean ellipsizeOverflow) {
    this.ellipsizeOverflow = ellipsizeOverflow;
  }

  @SuppressLint("SetTextI18n")
  @Override
  protected void onDraw(Canvas canvas) {
    if (ellipsizeOverflow) {
      // For example, if "one two three" overflows, the text becomes "one two…". If that still
      // overflows on the next draw, the cut at the last space gives "one…".
      if (getLayout().getHeight() > getHeight()) {
        int lastSpace = getText().toString().lastIndexOf(' ');
        // A single word that still overflows cannot be shortened further
        if (lastSpace >= 0) {
          CharSequence subString = getText().subSequence(0, lastSpace);
          // The shortened text replaces the original, so the dropped words do not come back if the
          // view later grows.
          setText(subString + "\u2026");
          invalidate();
        }
      }
    }

    super.onDraw(canvas);
  }
}
