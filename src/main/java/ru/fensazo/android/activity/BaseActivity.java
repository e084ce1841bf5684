/*
 * Shared base for the app's activities. It locks phones, except in the reader, to portrait, keeps
 * a lazily created progress dialog, and records in a static field which instance is in the
 * foreground. Back presses go to the fragment in fragments_layout first. Activity results and
 * permission results are forwarded to a fragment that registered itself as waiting, and that
 * registration is cleared after one delivery. Fragments must call setWaitingFragment or
 * setWaitingForPermissionFragment before starting their request, or the callback will not reach
 * them directly.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import ru.fensazo.android.R;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.BackPressHandler;
import ru.fensazo.android.view.CustomProgressDialog;

/**
 * Base class for activities in application
 */
abstract public class BaseActivity extends AppCompatActivity {
    /**
     * Set in onResume and cleared in onPause, so it is null whenever no BaseActivity is resumed;
     * being static, it is shared by all subclasses.
     */
    private static BaseActivity currentActivity;
    private CustomProgressDialog progressDialog;
    private Fragment waitingFragment;

    private Fragment waitingPermissionFragment;

    public static BaseActivity getCurrentActiveActivity() {
        return currentActivity;
    }

    public void showProgress() {
        // Created on first use and then reused for every later call; onDestroy dismisses it.
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.create(this);
        }
        progressDialog.show();
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Only hidden, so the same dialog can be shown again; the final dismiss happens in
            // onDestroy.
            progressDialog.hide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets and the reader activity keep free rotation.
        if (!AndroidUtils.isTablet() && !(this instanceof ReaderActivity) ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        AndroidUtils.hideSoftKeyboard(this);
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragments_layout);
        // If the top fragment is a BackPressHandler and returns true, it has consumed the press
        // and nothing else happens.
        if (currentFragment == null || !(currentFragment instanceof BackPressHandler)
                || !((BackPressHandler) currentFragment).onBackPressed()) {
            // With one back stack entry left, the activity finishes instead of popping to an empty
            // container, and super still runs afterwards.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                finish();
            }
            super.onBackPressed();
        }
    }

    /**
     * Skips keyboard hiding and the fragment's handler, going straight to the default back
     * behaviour.
     */
    public void forceBackPress() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The waiting fragment gets the result directly and only once, and it is cleared before
        // the default dispatch runs.
        if (waitingFragment != null) {
            waitingFragment.onActivityResult(requestCode, resultCode, data);
            waitingFragment = null;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setWaitingFragment(Fragment waitingFragment) {
        this.waitingFragment = waitingFragment;
    }

    /**
     * Fragments use this method when requesting runtime permissions
     *
     * @param fragment Current waiting fragment
     */
    public void setWaitingForPermissionFragment(Fragment fragment) {
        this.waitingPermissionFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        currentActivity = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (getSupportFragmentManager() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                // The waiting fragment hears of it once, below.
                if (fragment == waitingPermissionFragment) continue;
                // A NullPointerException thrown while notifying one fragment is swallowed, so the
                // remaining fragments are still notified.
                try {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                } catch (NullPointerException ignored) {
                }
            }
        }
        // Delivered last and only once, then cleared, so a later request needs a fresh
        // registration.
        if (waitingPermissionFragment != null) {
            waitingPermissionFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            waitingPermissionFragment = null;
        }
    }

    /**
     * Sets the title shown in the toolbar
     *
     * @param resId Title string resource
     */
    public void setToolbarTitle(@StringRes int resId) {
        ((TextView) findViewById(R.id.toolbar).findViewById(android.R.id.title)).setText(resId);
        // Blanks the action bar's own title so that only the toolbar's title view shows text.
        getSupportActionBar().setTitle("");
    }

    /**
     * Sets the title shown in the toolbar
     *
     * @param title Title text
     */
    public void setToolbarTitle(String title) {
        ((TextView) findViewById(R.id.toolbar).findViewById(android.R.id.title)).setText(title);
        getSupportActionBar().setTitle("");
    }
}
