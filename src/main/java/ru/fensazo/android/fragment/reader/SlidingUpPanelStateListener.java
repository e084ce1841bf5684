/*
 * Turns the sliding panel's state changes into one expanded-or-not flag for a
 * PanelStateChangeListener and ignores slide offsets. Any new state other than EXPANDED is
 * reported as false.
 */
package ru.fensazo.android.fragment.reader;

import android.view.View;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

final class SlidingUpPanelStateListener implements SlidingUpPanelLayout.PanelSlideListener {
    private final PanelStateChangeListener stateChangeListener;

    SlidingUpPanelStateListener(PanelStateChangeListener listener) {
        this.stateChangeListener = listener;
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
        stateChangeListener.onPanelStateChanged(newState == SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
