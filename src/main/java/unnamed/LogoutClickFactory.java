/*
 * Builds a dialog button listener for one BaseMainActivity that forwards the activity, the dialog
 * and the button id to BaseMainActivity.dispatchLogoutConfirmed. Each create call makes a new
 * listener that holds the activity reference.
 */
package unnamed;

import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * "Yes" button of the logout confirmation of a BaseMainActivity.
 */
public final class LogoutClickFactory {

    private LogoutClickFactory() {
    }

    public static DialogInterface.OnClickListener create(BaseMainActivity activity) {
        return new Listener(activity);
    }

    private static final class Listener implements DialogInterface.OnClickListener {
        private final BaseMainActivity activity;

        Listener(BaseMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BaseMainActivity.dispatchLogoutConfirmed(activity, dialog, which);
        }
    }
}
