/*
 * Static checks of the active network through ConnectivityManager; some use a given context and
 * others use the app context. Every check treats a missing active network as not connected.
 */
package ru.fensazo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ru.fensazo.android.FensazoApp;

/**
 * The state of the device's network connection.
 */
public final class Connectivity {
    private Connectivity() {
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which every caller checks.
        return manager.getActiveNetworkInfo();
    }

    /**
     * True when any network is connected.
     */
    public static boolean isConnected() {
        NetworkInfo info = activeNetwork(FensazoApp.getAppContext());
        return info != null && info.isConnected();
    }

    /**
     * True when the connected network is Wi-Fi.
     */
    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        // Mobile data, any other network type or no network at all gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * True when downloads may go over Wi-Fi now, i.e. a Wi-Fi network is connected.
     */
    public static boolean wifiEnabled() {
        // Uses the app context, so it can be called without an activity or view.
        return isConnectedWifi(FensazoApp.getAppContext());
    }
}
