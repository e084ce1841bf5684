/*
 * A stand-in for the Google Cloud Messaging client class of the same name (play-services-gcm,
 * which no reachable registry serves), written here from its callers: the app's push listener
 * (ru.fensazo.android.api.gcm.PushListenerService). Only the members the app uses.
 *
 * Nothing here talks to Google: a test delivers a push by calling onMessageReceived(from, data)
 * on the app's subclass, with from = "/topics/<topic>" and the message's data as a Bundle.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * A downstream message arrived. from: the sender id, or "/topics/<topic>" for a topic message.
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
