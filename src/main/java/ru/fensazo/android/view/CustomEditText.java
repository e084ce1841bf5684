/*
 * An edit text that loads its typeface from assets and forces the cursor visible after
 * construction. Error messages are sent to the enclosing TextInputLayout rather than to this
 * view's own error display. The font comes from the first CustomTextView styleable attribute, with
 * font_ptsans as the fallback. Both setError overloads pick the layout the same way: the nearest
 * TextInputLayout ancestor on Jelly Bean and later, or the direct parent on earlier versions.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.ViewParent;

import ru.fensazo.android.R;

public class CustomEditText extends AppCompatEditText {

  public CustomEditText(Context context) {
    super(context);
    setCustomFont(context, getResources().getString(R.string.font_ptsans));

    enableCursor();
  }

  public CustomEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    readFontAttributes(context, attrs);

    enableCursor();
  }

  public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readFontAttributes(context, attrs);

    enableCursor();
  }

  private void enableCursor() {
    // This runs after the super constructor has applied XML attributes, so it overrides any
    // cursorVisible="false" in the layout.
    setCursorVisible(true);
  }

  private void readFontAttributes(Context context, AttributeSet attrs) {
    // Index 0 is the font name. A missing attribute yields null, which setCustomFont replaces with
    // font_ptsans.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
    String fontName = a.getString(0);
    setCustomFont(context, fontName);
    a.recycle();
  }

  /**
   * Returns false and leaves the typeface unchanged if loading the asset throws; otherwise it
   * applies the font and returns true.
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

  /**
   * Resolves the string resource through the context, then sends it to the same TextInputLayout as
   * the CharSequence overload.
   */
  public void setError(@StringRes int error_id){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // This view must sit inside a TextInputLayout, which puts it into a frame of its own, so the
      // layout is the nearest TextInputLayout above it. Before Jelly Bean it was the direct parent.
      TextInputLayout inputLayout = inputLayout();
      inputLayout.setError(getContext().getString(error_id));
    }else{
      // Throws ClassCastException unless the direct parent is a TextInputLayout.
      TextInputLayout inputLayout = (TextInputLayout) getParent();
      inputLayout.setError(getContext().getString(error_id));
    }
  }

  /**
   * Precondition: some ancestor must be a TextInputLayout. Otherwise the walk reaches a null
   * parent and the next getParent() throws NullPointerException.
   */
  private TextInputLayout inputLayout() {
    ViewParent parent = getParent();
    while (!(parent instanceof TextInputLayout)) parent = parent.getParent();
    return (TextInputLayout) parent;
  }

  @Override
  public void setError(CharSequence error){
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      TextInputLayout inputLayout = inputLayout();
      inputLayout.setError(error);
    }else{
      TextInputLayout inputLayout = (TextInputLayout) getParent();
      inputLayout.setError(error);
    }
  }
}
