/*
 * Builds a click listener bound to one BaseMainActivity that hands the clicked view to
 * BaseMainActivity.dispatchDrawerItemClick, which tells the items apart by that view. Each create
 * call returns a new listener.
 */
package unnamed;

import android.view.View;

import ru.fensazo.android.activity.BaseMainActivity;

/**
 * Click listener of the drawer items of a BaseMainActivity.
 */
public final class DrawerItemClickFactory {

    private DrawerItemClickFactory() {
    }

    public static View.OnClickListener create(BaseMainActivity activity) {
        return new Listener(activity);
    }

    private static final class Listener implements View.OnClickListener {
        private final BaseMainActivity activity;

        Listener(BaseMainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            BaseMainActivity.dispatchDrawerItemClick(activity, v);
        }
    }
}
