/*
 * Stores the checked state only as the view's selected flag, so setChecked, isChecked and toggle
 * all go through setSelected and isSelected. onCreateDrawableState then adds state_checked to the
 * framework's drawable states whenever that flag is set.
 */
package ru.fensazo.android.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * An image button with an on/off state. Checked and selected are one state, so code that selects
 * the button and code that asks whether it is checked agree; the drawable gets both
 * state_selected and state_checked.
 */
public class SelectableImageButton extends AppCompatImageButton implements Checkable {
    /**
     * One-entry state list, merged into the drawable state while the button is checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public SelectableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Selected is the only stored state; View.setSelected refreshes the drawable state when it
        // changes, which runs onCreateDrawableState again.
        setSelected(checked);
    }

    @Override
    public boolean isChecked() {
        return isSelected();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked for so that mergeDrawableStates has room for the single entry of
        // CHECKED_STATE_SET.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
