/*
 * A stand-in for the Google Cloud Messaging client class of the same name (play-services-gcm,
 * which no reachable registry serves), written here from its callers (ru.fensazo.android.api.gcm.GCMAPI).
 * Only the member the app uses.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    /**
     * The scope of a token for GCM messages (InstanceID.getToken).
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
