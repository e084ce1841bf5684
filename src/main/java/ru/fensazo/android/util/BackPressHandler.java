package ru.fensazo.android.util;

/**
 * A fragment in R.id.fragments_layout that wants Back first. BaseActivity asks it before its own
 * back handling.
 */
public interface BackPressHandler {
    /**
     * @return true when the press was consumed and the activity must do nothing more
     */
    boolean onBackPressed();
}
