/*
 * Base for dialog fragments that fill the screen. onCreate applies the app theme without a title,
 * show() adds the fragment under its class name, and hide() closes the keyboard before dismissing.
 * twoLineRow builds the row that the search dialogs' result lists share.
 */
package ru.fensazo.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.view.CustomTextView;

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
        // Tagged with the subclass's simple name, e.g. "CitySearchDialog", so it can be found
        // later by that tag.
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    /**
     * Closes the dialog. The keyboard is shown on the dialog's window, so it is hidden first;
     * otherwise it would stay open over the screen below.
     */
    public void hide() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The dialog must be showing, since getDialog() and its window are used without checks.
        imm.hideSoftInputFromWindow(getDialog().getWindow().getDecorView().getWindowToken(), 0);
        dismiss();
    }

    /**
     * Lays out a result row of the search dialogs: a first line in black and, under it, a second
     * line in grey. Returns the two lines.
     */
    static TextView[] twoLineRow(LinearLayout row) {
        // 16dp on the sides and 8dp above and below.
        final int padding = AndroidUtils.dpToPx(16);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, AndroidUtils.dpToPx(8), padding, AndroidUtils.dpToPx(8));
        // RecyclerView layout params, because the row is used as a RecyclerView item view.
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView first = new CustomTextView(row.getContext());
        first.setTextColor(Color.BLACK);
        // setTextSize takes sp by default, so the sizes follow the user's font scale.
        first.setTextSize(16);
        TextView second = new CustomTextView(row.getContext());
        second.setTextColor(Color.GRAY);
        second.setTextSize(14);
        row.addView(first);
        row.addView(second);
        // Holders keep these two views, so bind only sets text and does no view lookups.
        return new TextView[]{first, second};
    }
}
