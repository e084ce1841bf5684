/*
 * Static helpers over the default SharedPreferences of the app context, which is looked up again
 * on every call. Every write uses apply(), which updates the in-memory values at once and writes
 * to disk in the background, so a read right after a save already sees the new value. Objects go
 * to and from JSON through one shared Gson.
 */
package ru.fensazo.android.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

import ru.fensazo.android.FensazoApp;

/**
 * The app's preferences (the default SharedPreferences of the app context); objects are stored as
 * Gson JSON strings.
 */
public final class SharedPreferencesAPI {
    private static final String YANDEX_TOKEN = "yandexToken";
    private static final String YANDEX_TOKEN_EXPIRES = "yandexTokenExpires";

    private static final Gson gson = new Gson();

    private SharedPreferencesAPI() {
    }

    /**
     * Needs the application context to be set, so it cannot be used before the application's
     * onCreate.
     */
    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(FensazoApp.getAppContext());
    }

    /**
     * False when the key is missing.
     */
    public static boolean getBoolean(String key) {
        return preferences().getBoolean(key, false);
    }

    public static void saveBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public static void saveInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void saveLong(String key, long value) {
        preferences().edit().putLong(key, value).apply();
    }

    /**
     * Null when the key is missing.
     */
    public static String getString(String key) {
        return preferences().getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public static void saveString(String key, String value) {
        // Removing the key instead of storing null keeps getString's rule that a missing value
        // reads as null.
        if (value == null)
            preferences().edit().remove(key).apply();
        else
            preferences().edit().putString(key, value).apply();
    }

    /**
     * The object stored under key, read as type (a Class or a TypeToken's type); null when the key
     * is missing. Throws JsonSyntaxException when the stored text does not fit the type.
     */
    public static <T> T getObject(String key, Type type) {
        // Goes through getString, so a key holding a value that is not a string makes
        // SharedPreferences throw ClassCastException.
        String json = getString(key);
        if (json == null)
            return null;
        return gson.fromJson(json, type);
    }

    /**
     * Stores object as JSON; a null object removes the key.
     */
    public static void saveObject(String key, Object object) {
        // A null object and a missing key read back the same way, as null from getObject.
        saveString(key, object == null ? null : gson.toJson(object));
    }

    /**
     * Removes every key.
     */
    public static void clear() {
        // Also removes the stored token and its expiry time.
        preferences().edit().clear().apply();
    }

    /**
     * Keeps a Yandex OAuth token with the moment it expires (epoch milliseconds).
     */
    public static void saveYandexToken(String token, long expiresAt) {
        // Both values go through one editor, so they are applied together.
        preferences().edit()
                .putString(YANDEX_TOKEN, token)
                .putLong(YANDEX_TOKEN_EXPIRES, expiresAt)
                .apply();
    }
}
