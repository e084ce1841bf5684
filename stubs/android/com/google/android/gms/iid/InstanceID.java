/*
 * A stand-in for the Google Instance ID client class of the same name (play-services-iid,
 * which no reachable registry serves), written here from its callers (ru.fensazo.android.api.gcm.GCMAPI).
 * Only the members the app uses.
 *
 * Nothing here talks to Google: the token is made on this machine, once per process, and the same
 * token is handed out for every sender and scope.
 */
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private static InstanceID instance;
    private String token;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    /**
     * The token that lets authorizedEntity (a sender id) reach this app for scope. Blocking in the
     * real client, so it is called off the main thread.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
