package ru.fensazo.android.util;

import android.util.Log;

/**
 * Log wrappers sharing the tag "fensaZo debug".
 */
public final class Debug {
    public static void error(String text) {
        Log.e("fensaZo debug", text);
    }

    public static void info(String text) {
        Log.i("fensaZo debug", text);
    }
}
