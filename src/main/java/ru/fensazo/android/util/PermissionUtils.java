/*
 * Checks GET_ACCOUNTS and either answers the callback at once or starts the system request. The
 * callback is used only on the already-granted path, so a caller also has to handle
 * onRequestPermissionsResult with code 111 to learn the user's answer.
 */
package ru.fensazo.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {
    /**
     * Request code of the accounts permission request; the activity hands the answer to its
     * fragments, which handle it under the same code (ProfileFragment's REQUEST_ACCOUNTS_PERMISSION).
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION = 111;

    /**
     * Private, because the class only offers static helpers.
     */
    private PermissionUtils() {
    }

    /**
     * Calls onSuccess at once when GET_ACCOUNTS is held. Otherwise asks the user for it; the answer
     * arrives in onRequestPermissionsResult with request code 111.
     */
    public static void verifyAccountsPermissions(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            callback.onSuccess();
        } else {
            // Returns straight away; the user's answer comes later.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    REQUEST_ACCOUNTS_PERMISSION);
        }
    }
}
