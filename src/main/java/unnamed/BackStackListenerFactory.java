/*
 * Wraps a BaseMainActivity in a back-stack listener that sends every change to
 * BaseMainActivity.dispatchIncrementTrips with that activity. The class cannot be instantiated,
 * and each create call returns a new listener that holds the activity while it is registered.
 */
package unnamed;

import android.support.v4.app.FragmentManager;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * Back-stack listener of a BaseMainActivity: counts its back-stack changes.
 */
public final class BackStackListenerFactory {

    private BackStackListenerFactory() {
    }

    public static FragmentManager.OnBackStackChangedListener create(BaseMainActivity activity) {
        return new Listener(activity);
    }

    private static final class Listener implements FragmentManager.OnBackStackChangedListener {
        private final BaseMainActivity activity;

        Listener(BaseMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onBackStackChanged() {
            BaseMainActivity.dispatchIncrementTrips(activity);
        }
    }
}
