/*
 * Forwards only confirmed single taps, those not followed by a second tap, to a click listener. It
 * passes a null view, so that listener must not use its argument.
 */
package ru.fensazo.android.fragment.reader;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    private View.OnClickListener clickListener;

    TapGestureListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        clickListener.onClick(null);
        // Returning true marks the confirmed tap as handled by the detector.
        return true;
    }
}
