package ru.fensazo.android.util;

/**
 * Answer to a runtime permission request made through PermissionUtils.
 */
public interface PermissionCallback {
    /**
     * The permission is granted (already held or granted by the user).
     */
    void onSuccess();

    /**
     * The user refused the permission.
     */
    void onDecline();
}
