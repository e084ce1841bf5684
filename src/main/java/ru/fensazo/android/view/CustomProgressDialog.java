/*
 * A ProgressDialog on the platform light theme whose window is made transparent, with a
 * translucent status bar from API 19. Its content is replaced by the dialog_custom_progress layout
 * once super.onCreate has built the default one. create() returns an indeterminate instance and
 * does not show it.
 */
package ru.fensazo.android.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import ru.fensazo.android.R;

public class CustomProgressDialog extends ProgressDialog {

  public CustomProgressDialog(Context context) {
    super(context, android.R.style.Theme_Light);
  }

  public static CustomProgressDialog create(Context context) {
    CustomProgressDialog dialog = new CustomProgressDialog(context);
    dialog.setIndeterminate(true);
    return dialog;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    // FLAG_TRANSLUCENT_STATUS exists only from API 19, so older versions skip it.
    if (Build.VERSION.SDK_INT >= 19) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    // Called after super.onCreate, so this layout replaces the content ProgressDialog set up
    // there.
    setContentView(R.layout.dialog_custom_progress);
  }
}
