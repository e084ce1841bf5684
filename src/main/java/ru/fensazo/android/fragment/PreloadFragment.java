/*
 * Extends the base preload step: after the base connected-info work, it starts a subscription
 * refresh and loads categories. When a token is stored, a successful subscription refresh leads to
 * a token expiry check. A token with less than three days left is refreshed and saved; otherwise
 * it is kept, and either way isTokenLoaded is set. Any failure on this path cancels the callback,
 * shows the error in a toast, logs out and finishes the activity.
 */
package ru.fensazo.android.fragment;

import android.widget.Toast;

import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.callbacks.FragmentResponseCallback;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;

public class PreloadFragment extends BasePreloadFragment {

    @Override protected void loadConnectedInfo() {
        super.loadConnectedInfo();
        loadSubscriptionInfo();
        loadCategories();
    }

    @Override protected void loadSubscriptionInfo() {
        // Without a stored token nothing is requested, and isTokenLoaded is left untouched here.
        if (FensazoTokenObject.getInstance() != null) {
            SubscriptionInfoResponse.refresh(this, new DownloadManager.Callback<Void>() {
                @Override public void onSuccess(Void response) {
                    PreloadFragment.this.registerRefreshReceiver();
                }
                @Override public void onError(Throwable t) {
                    PreloadFragment.this.cancelCallback();
                    Toast.makeText(PreloadFragment.this.getActivity(), t.getMessage(), Toast.LENGTH_SHORT).show();
                    PreloadFragment.this.errorLogout();
                    PreloadFragment.this.getActivity().finish();
                }
            });
        }
    }

    private void registerRefreshReceiver() {
        // The token is checked again because it may have been cleared since the subscription
        // refresh was started.
        if (FensazoTokenObject.getInstance() == null) {
            errorLogout();
            getActivity().finish();
        } else if (FensazoTokenObject.getInstance().getExpirationMoment() - System.currentTimeMillis() < 1000l * 60 * 60 * 24 * 3) {
            enqueue(FensazoApi.getWeb().refreshToken(FensazoTokenObject.getInstance().getToken()), new FragmentResponseCallback<FensazoTokenObject>(this) {
                @Override public void onSuccess(final FensazoTokenObject response) {
                    onTokenRefreshed(response);
                }
                void onTokenRefreshed(FensazoTokenObject response) {
                    // The refreshed token is saved before the fragment is marked as token-loaded.
                    response.save();
                    PreloadFragment.this.isTokenLoaded = true;
                }
                @Override public void onError(int code, String description) {
                    PreloadFragment.this.cancelCallback();
                    Toast.makeText(PreloadFragment.this.getActivity(), description, Toast.LENGTH_SHORT).show();
                    PreloadFragment.this.errorLogout();
                    PreloadFragment.this.getActivity().finish();
                }
            });
        } else {
            isTokenLoaded = true;
        }
    }
}
