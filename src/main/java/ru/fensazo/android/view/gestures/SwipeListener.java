/*
 * Turns touch events on a view into left or right swipe callbacks. onTouch feeds each event to a
 * GestureDetector, which calls back onFling, and clearly horizontal flings are mapped to a
 * Direction for the subclass's onSwipe.
 */
package ru.fensazo.android.view.gestures;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

public abstract class SwipeListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    public enum Direction {
        LTR_PREVIOUS, RTL_NEXT
    }

    private final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, this);
        try {
            // Lower the detector's minimum fling velocity via reflection
            final Field minFlingVelocity = detector.getClass().getDeclaredField("mMinimumFlingVelocity");
            minFlingVelocity.setAccessible(true);
            minFlingVelocity.set(detector, 10);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public final boolean onTouch(View v, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public final boolean onFling(MotionEvent motionEvent1, MotionEvent motionEvent2, float velocityX, float velocityY) {
        // A fling counts as horizontal only when |velocityX| exceeds 2.5 times |velocityY|. For
        // example, velocityX 500 and velocityY 150 give 500 > 375, and a positive 500 yields
        // LTR_PREVIOUS. A negative velocityX yields RTL_NEXT, and any steeper fling returns false.
        return Math.abs(velocityX) > 2.5f * Math.abs(velocityY)
                ? velocityX > 0 ? onSwipe(Direction.LTR_PREVIOUS) : onSwipe(Direction.RTL_NEXT)
                : false;
    }

    public abstract boolean onSwipe(Direction direction);
}
