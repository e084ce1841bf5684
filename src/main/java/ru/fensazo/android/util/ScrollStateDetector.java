package ru.fensazo.android.util;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import unnamed.ScrollStopHandler;

public class ScrollStateDetector implements View.OnTouchListener, ViewTreeObserver.OnScrollChangedListener {
	public final RecyclerView.OnScrollListener scrollListener;

	public ScrollStateDetector(RecyclerView.OnScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	// Receives delayed messages after scroll or touch events
	private final Handler handler = new ScrollStopHandler(this);

	public long lastScrollTime;

	@Override
	public void onScrollChanged() {
		lastScrollTime = System.currentTimeMillis();
		handler.sendEmptyMessageDelayed(0, 100);
	}

	private boolean dragging;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down or move reports DRAGGING once per gesture. Lift or cancel reports SETTLING and
		// schedules the delayed message. A null RecyclerView is passed, so the listener must
		// accept null.
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_SETTLING);
			dragging = false;

			handler.sendEmptyMessageDelayed(0, 100);
		} else if (!dragging) {
			scrollListener.onScrollStateChanged(null, RecyclerView.SCROLL_STATE_DRAGGING);
			dragging = true;
		}

		// Returning false leaves the touch unconsumed, so the view still handles it.
		return false;
	}

	public void setOn(View view) {
		view.getViewTreeObserver().addOnScrollChangedListener(this);
		view.setOnTouchListener(this);
	}
}
