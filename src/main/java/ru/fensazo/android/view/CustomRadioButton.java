/*
 * A radio button whose typeface is loaded from assets and combined with the android:textStyle
 * given in XML. The font is the first CustomTextView styleable attribute, or font_ptsans when that
 * attribute is absent. In the layout editor's preview, the XML constructors skip font loading.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import ru.fensazo.android.R;

public class CustomRadioButton extends AppCompatRadioButton {

  public CustomRadioButton(Context context) {
    super(context);
    setCustomFont(context, getResources().getString(R.string.font_ptsans) , Typeface.NORMAL);
  }

  public CustomRadioButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    readFontAttributes(context, attrs);
  }

  public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readFontAttributes(context, attrs);
  }

  private void readFontAttributes(Context context, AttributeSet attrs) {
    // Skipped in the layout editor preview, so no custom font is applied there.
    if (!isInEditMode()) {
      TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);
      String fontName = a.getString(0);
      // Reads android:textStyle straight from the attribute set, defaulting to NORMAL, so a bold
      // or italic style in XML is kept when the typeface is replaced.
      int textStyle = attrs.getAttributeIntValue(
        "http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL);

      setCustomFont(context, fontName, textStyle);
      a.recycle();
    }
  }

  /**
   * Returns false and changes nothing if loading the asset throws. Otherwise it applies the font
   * with the given style.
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
}
