/*
 * Keeps the user's subscription state as one in-memory instance backed by preferences. get() loads
 * it once, save() replaces both the instance and the stored copy, and refresh() fetches a new
 * answer and stores it through save(). active is a 0/1 flag and paid_till stays a string until
 * paidTill() parses it.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.fragment.BaseFragment;
import ru.fensazo.android.util.Formatter;

/**
 * The user's subscription state from subscription.info, kept in preferences under "subscription".
 */
public class SubscriptionInfoResponse extends FensazoResponse {
    private static final String KEY = "subscription";

    /**
     * In-memory copy of the stored state; it stays in step with preferences only when changes go
     * through save().
     */
    private static SubscriptionInfoResponse instance;

    /**
     * Only 1 means active; the default 0 of a fresh instance reads as inactive.
     */
    int active;

    @SerializedName("days_left")
    int daysLeft;

    @SerializedName("paid_till")
    String paidTill;

    /**
     * Never null: with nothing saved (a guest, or after logout) it is an inactive subscription.
     */
    public static SubscriptionInfoResponse get() {
        if (instance == null) {
            // Preferences are read only while instance is null; after that the held instance
            // answers every call.
            instance = SharedPreferencesAPI.getObject(KEY, SubscriptionInfoResponse.class);
            if (instance == null)
                instance = new SubscriptionInfoResponse();
        }
        return instance;
    }

    public static boolean isSubscriptionActive() {
        return get().isActive();
    }

    /**
     * Null forgets the stored state.
     */
    public static void save(SubscriptionInfoResponse response) {
        // The instance and the preferences change together, so get() and the next process start
        // agree.
        instance = response;
        SharedPreferencesAPI.saveObject(KEY, response);
    }

    /**
     * Fetches subscription.info for the current token through the fragment, saves it, then calls
     * callback.onSuccess(null); a failed request reaches callback.onError with its message.
     */
    public static void refresh(BaseFragment fragment, final DownloadManager.Callback<Void> callback) {
        fragment.enqueue(FensazoApi.getWeb().getSubscriptionInfo(FensazoTokenObject.getCurToken()),
                new FragmentResponseCallback<SubscriptionInfoResponse>(fragment) {
                    @Override
                    public void onSuccess(SubscriptionInfoResponse response) {
                        // Saved before the callback runs, so the callback can read the new state
                        // through get().
                        save(response);
                        callback.onSuccess(null);
                    }

                    @Override
                    public void onError(int code, String message) {
                        // Only the message reaches the callback; the error code is dropped.
                        callback.onError(new Exception(message));
                    }
                });
    }

    public boolean isActive() {
        return active == 1;
    }

    /**
     * Copied as the server sent it, 0 when absent.
     */
    public int daysLeft() {
        return daysLeft;
    }

    /**
     * The paid_till date (server format), or null when it is missing or unreadable.
     */
    public Date paidTill() {
        return Formatter.parseDateOrNull(paidTill);
    }
}
