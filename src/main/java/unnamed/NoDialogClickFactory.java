/*
 * Hands out one shared dialog listener that passes the dialog and the button id to
 * BaseMainActivity.onNoDialogClick.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * "No" button of the login dialog of BaseMainActivity.
 */
public final class NoDialogClickFactory {
    /**
     * The listener holds no state, so every dialog can share the one instance made when the class
     * loads.
     */
    private static final DialogInterface.OnClickListener INSTANCE = new Listener();

    private NoDialogClickFactory() {
    }

    public static DialogInterface.OnClickListener create() {
        return INSTANCE;
    }

    private static final class Listener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            BaseMainActivity.onNoDialogClick(dialog, which);
        }
    }
}
