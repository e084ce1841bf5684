/*
 * Builds a dialog button listener that keeps only a Context and passes it, with the dialog and the
 * pressed button's id, to BaseMainActivity.openLoginFromDialog. Each create call makes a new
 * listener, which holds the context while the dialog holds it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * "Yes" button of the login dialog of BaseMainActivity: opens the sign-in screen.
 */
public final class LoginDialogClickFactory {

    private LoginDialogClickFactory() {
    }

    public static DialogInterface.OnClickListener create(Context context) {
        return new Listener(context);
    }

    private static final class Listener implements DialogInterface.OnClickListener {
        private final Context context;

        Listener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            BaseMainActivity.openLoginFromDialog(context, dialog, which);
        }
    }
}
