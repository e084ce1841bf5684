package ru.fensazo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;

import ru.fensazo.android.R;

/**
 * A dialog fragment that covers the whole screen with the app theme. Subclasses give the content
 * in onCreateView.
 */
public class BaseFullscreenDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A NoActionBar activity theme is not floating, so the dialog window fills the screen.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    /**
     * Closes the dialog. The keyboard is shown on the dialog's window, so it is hidden first;
     * otherwise it would stay open over the screen below.
     */
    public void hide() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
        dismiss();
    }
}
