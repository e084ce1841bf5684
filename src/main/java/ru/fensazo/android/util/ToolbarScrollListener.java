/*
 * Slides a toolbar up as content scrolls down and back as it scrolls up, keeping its offset
 * between 0 and the action bar height.
 */
package ru.fensazo.android.util;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ToolbarScrollListener extends RecyclerView.OnScrollListener {
	private final int actionBarHeight;
	private final View toolbar;
	private int toolbarOffset = 0;
	private float smoothedDy;

	public ToolbarScrollListener(@NonNull View toolbar2translate) {
		toolbar = toolbar2translate;
		actionBarHeight = AndroidUtils.getActionBarHeight();
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		// Averages each dy with the previous smoothed value: from 0, dy 10 gives 5, then another
		// 10 gives 7.5; the compound add truncates the offset to int.
		smoothedDy += dy;
		smoothedDy /= 2;
		toolbarOffset += smoothedDy;
		clampOffset();
		toolbar.setTranslationY(-toolbarOffset);
	}

	private void clampOffset() {
		if (toolbarOffset > actionBarHeight)
			toolbarOffset = actionBarHeight;
		else if (toolbarOffset < 0)
			toolbarOffset = 0;
	}

	public void resetScroll() {
		toolbarOffset = 0;
		toolbar.setTranslationY(toolbarOffset);
	}
}
