package ru.fensazo.android.fragment.reader;

/**
 * Told whether the panel is now expanded (true) or in any other state (false).
 */
interface PanelStateChangeListener {
    void onPanelStateChanged(boolean expanded);
}
