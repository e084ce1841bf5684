/*
 * Keeps the session token in a static field loaded lazily from preferences. The static getters
 * turn a missing token into guest values: a null token, status 0 and credit 0. save replaces the
 * cached token and the stored one together.
 */
package ru.fensazo.android.api.object;

import ru.fensazo.android.api.SharedPreferencesAPI;

/**
 * The session token from auth.login / auth.refresh, kept in memory and in preferences under
 * "token". No token means nobody is logged in.
 */
public class FensazoTokenObject extends FensazoResponse {
    private static final String KEY = "token";

    private static FensazoTokenObject instance;

    /**
     * Package-private and filled from JSON; outside the package it is read through getToken.
     */
    String token;

    /**
     * The moment the token expires, in epoch milliseconds.
     */
    long expire;

    /**
     * 1 when the user has paid access, 0 when not.
     */
    int status;

    public int credit;

    /**
     * The stored token, or null when nobody is logged in.
     */
    public static FensazoTokenObject getInstance() {
        // A null result is not cached, so until a token is saved each call reads preferences
        // again.
        if (instance == null)
            instance = SharedPreferencesAPI.getObject(KEY, FensazoTokenObject.class);
        return instance;
    }

    /**
     * The token to send with a request; null for a guest, so the parameter is left out.
     */
    public static String getCurToken() {
        FensazoTokenObject tokenObject = getInstance();
        return tokenObject == null ? null : tokenObject.token;
    }

    /**
     * Access status of the current token; 0 (no paid access) for a guest.
     */
    public static int getStatus() {
        FensazoTokenObject tokenObject = getInstance();
        return tokenObject == null ? 0 : tokenObject.status;
    }

    /**
     * Makes tokenObject the current token and stores it; null logs the token out.
     */
    public static void save(FensazoTokenObject tokenObject) {
        instance = tokenObject;
        // Saving null stores null, after which getInstance reports nobody logged in.
        SharedPreferencesAPI.saveObject(KEY, tokenObject);
    }

    public void save() {
        save(this);
    }

    public String getToken() {
        return token;
    }

    public long getExpirationMoment() {
        return expire;
    }
}
