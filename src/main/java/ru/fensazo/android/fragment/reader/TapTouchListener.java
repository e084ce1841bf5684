/*
 * Feeds every touch event on a view to a gesture detector that turns confirmed single taps into a
 * call to the given click listener.
 */
package ru.fensazo.android.fragment.reader;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.MotionEvent;
import android.view.View;

final class TapTouchListener implements View.OnTouchListener {
    private GestureDetectorCompat gestureDetector;

    TapTouchListener(Context context, View.OnClickListener clickListener) {
        gestureDetector = new GestureDetectorCompat(context, new TapGestureListener(clickListener));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed, so the view still gets it for its own
        // scrolling, zooming or clicks.
        return false;
    }
}
