/*
 * Times a load made of several parts with the monotonic elapsed clock and reports the result once
 * per load. Three fields hold the state: running, the start time and the number of finished parts.
 * loadingStarted resets them only when no load is running, and loadingFinished ends the load when
 * the count reaches the part count.
 */
package ru.fensazo.android.analytics;

import android.os.SystemClock;

import ru.fensazo.android.util.Debug;

/**
 * Measures how long a screen takes to load, for analytics. A load is made of a fixed number of
 * parts: it starts with loadingStarted() and ends when loadingFinished() has been called once per
 * part; then the time in milliseconds goes to the callback. loadingStarted() while a load is still
 * running keeps the running one (a screen whose pages start one by one is one load). Finishes that
 * arrive while no load is running are ignored.
 */
public class LoadHandler {
    private final String ownerName;
    private final int parts;
    private final VoidFunctionOfLong onLoaded;

    private boolean running;
    private long startTime;
    private int finished;

    /**
     * @param owner    the screen or object whose load is measured
     * @param parts    number of loadingFinished() calls that complete one load
     * @param onLoaded receives the load time in milliseconds
     */
    public LoadHandler(Object owner, int parts, VoidFunctionOfLong onLoaded) {
        this.ownerName = owner.getClass().getSimpleName();
        this.parts = parts;
        this.onLoaded = onLoaded;
    }

    public void loadingStarted() {
        if (!running) {
            running = true;
            finished = 0;
            // elapsedRealtime keeps counting through deep sleep and does not jump when the wall
            // clock is changed.
            startTime = SystemClock.elapsedRealtime();
        }
    }

    public void loadingFinished() {
        if (!running) {
            return;
        }
        finished++;
        // With parts 3, the third finish ends the load. With parts 0 or less, the first finish
        // ends it. running is cleared before the callback, so a loadingStarted made from inside
        // the callback begins a new load.
        if (finished >= parts) {
            running = false;
            long time = SystemClock.elapsedRealtime() - startTime;
            Debug.info(ownerName + " loaded in " + time + " ms");
            onLoaded.invoke(time);
        }
    }

    /**
     * Receives a load time in milliseconds.
     */
    public interface VoidFunctionOfLong {
        void invoke(long time);
    }
}
