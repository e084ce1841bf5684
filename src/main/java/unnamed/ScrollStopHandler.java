/*
 * On each message, compares the current time with the detector's lastScrollTime. If 100 ms or more
 * have passed, it calls the detector's scrollListener with SCROLL_STATE_IDLE and a null
 * RecyclerView. A message that arrives sooner is dropped, so a later message has to make the check
 * again.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;

import ru.fensazo.android.util.ScrollStateDetector;

/**
 * Receives the delayed messages of a ScrollStateDetector and reports the idle state once no
 * scroll has happened for 100 ms.
 */
public class ScrollStopHandler extends Handler {
    private static final long IDLE_DELAY = 100;

    private final ScrollStateDetector detector;

    public ScrollStopHandler(ScrollStateDetector detector) {
        this.detector = detector;
    }

    @Override
    public void handleMessage(Message msg) {
        if (System.currentTimeMillis() - detector.lastScrollTime >= IDLE_DELAY) {
            detector.scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_IDLE);
        }
    }
}
