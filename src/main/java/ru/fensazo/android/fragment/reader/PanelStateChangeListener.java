package ru.fensazo.android.fragment.reader;

/**
 * Told when the panel is hidden (true) or shown again (false).
 */
interface PanelStateChangeListener {
    void onPanelStateChanged(boolean hidden);
}
