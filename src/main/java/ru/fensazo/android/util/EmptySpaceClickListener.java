/*
 * Calls a click listener when the user taps a RecyclerView where no item view lies. setOn installs
 * the listener as the view's touch listener, and every touch is fed to a gesture detector. A
 * confirmed single tap, meaning one not followed by a second tap, is hit-tested with
 * findChildViewUnder, and a tap on blank space passes the RecyclerView itself to onClick.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class EmptySpaceClickListener implements View.OnTouchListener {
    private final GestureDetectorCompat gestureDetector;

    private EmptySpaceClickListener(final RecyclerView recyclerView,
                                    final View.OnClickListener listener,
                                    final Context context) {
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                // The detector hands this callback the down event of the tap, so the ACTION_DOWN
                // check lets real taps through.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return false;
                }
                View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child == null) {
                    listener.onClick(recyclerView);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
    }

    /**
     * Replaces any touch listener already set on the view.
     */
    public static void setOn(final RecyclerView view, final Context context, View.OnClickListener listener) {
        view.setOnTouchListener(new EmptySpaceClickListener(view, listener, context));
    }
}
