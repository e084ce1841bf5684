/*
 * Registers the device for pushes on one background thread. It gets the GCM token, stores it, and
 * sends it to the server unless it was sent before. After a successful send it saves the allowed
 * topics, which PushListenerService checks for every push. unregister asks the server
 * asynchronously to drop the device, and clears the sent flag and topics at once.
 */
package ru.fensazo.android.api.gcm;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.EmptyCallback;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.Debug;
import ru.fensazo.android.util.Strings;

/**
 * Push registration of this device for the logged-in user: the GCM token goes to the server
 * (push.register-device) with the device id, and the topics the user may get pushes from
 * (push.topics) are kept for the push listener. Token, "sent" flag and topics live in the
 * preferences (Strings.PUSH_TOKEN, SENT_TOKEN_TO_SERVER, GCM_ALLOWED_TOPICS).
 */
public final class GCMAPI {
    /**
     * Getting a token blocks, so registration runs here, one at a time.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private GCMAPI() {
    }

    /**
     * Registers unless this token was already sent to the server.
     */
    public static void register() {
        register(false);
    }

    /**
     * force: send the token even if it was sent before (a new login).
     */
    public static void register(final boolean force) {
        // The user token is read on the caller's thread when register is called, not when the task
        // runs.
        final String userToken = FensazoTokenObject.getCurToken();
        worker.execute(() -> {
            Context context = FensazoApp.getAppContext();
            try {
                String pushToken = InstanceID.getInstance(context)
                        .getToken(context.getString(R.string.gcm_sender_id), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                // A first run has no saved token, so sameToken is false and the token is sent.
                boolean sameToken = pushToken.equals(SharedPreferencesAPI.getString(Strings.PUSH_TOKEN));
                // The new token is stored before the skip check, so the next call compares against
                // the latest token.
                SharedPreferencesAPI.saveString(Strings.PUSH_TOKEN, pushToken);
                // Skipped only when the token is unchanged, was already sent, and force is off.
                if (!force && sameToken && SharedPreferencesAPI.getBoolean(Strings.SENT_TOKEN_TO_SERVER)) return;

                Response<Integer> registered = FensazoApi.getApi()
                        .registerForPushes(pushToken, AndroidUtils.getDeviceId(), userToken).execute();
                // A failed response leaves the flag false, so the next register sends the token
                // again.
                SharedPreferencesAPI.saveBoolean(Strings.SENT_TOKEN_TO_SERVER, registered.isSuccessful());
                if (!registered.isSuccessful()) {
                    Debug.error("Push registration failed: HTTP " + registered.code());
                    return;
                }

                // Topics are fetched only after registration succeeded; until then the listener
                // keeps whatever topics were saved earlier.
                Response<Set<String>> topics = FensazoApi.getApi().pushTopics(0, userToken).execute();
                if (topics.isSuccessful()) {
                    SharedPreferencesAPI.saveObject(Strings.GCM_ALLOWED_TOPICS, topics.body());
                }
            } catch (IOException e) {
                // A network failure also clears the flag, so the next call retries the send.
                SharedPreferencesAPI.saveBoolean(Strings.SENT_TOKEN_TO_SERVER, false);
                Debug.error("Push registration failed: " + e);
            }
        });
    }

    /**
     * Removes this device from the user's pushes. Call it while the user's token is still stored:
     * the server request is made with it.
     */
    public static void unregister() {
        // The request is enqueued without waiting for its result.
        FensazoApi.getApi().unregisterForPushes(AndroidUtils.getDeviceId(), FensazoTokenObject.getCurToken())
                .enqueue(new EmptyCallback<>());
        SharedPreferencesAPI.saveBoolean(Strings.SENT_TOKEN_TO_SERVER, false);
        // With null topics, PushListenerService finds no allowed set and drops every push.
        SharedPreferencesAPI.saveObject(Strings.GCM_ALLOWED_TOPICS, null);
    }
}
