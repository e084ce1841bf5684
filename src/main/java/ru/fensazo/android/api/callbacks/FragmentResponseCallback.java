/*
 * Adapts Retrofit's two callback methods to onSuccess, onError and releaseUi, and checks on each
 * delivery that the owning fragment is still added. The static error() helper turns any non-2xx
 * answer into a FensazoResponse, and ResponseCallback uses it too. fail() is the shared way to
 * show an error to the user as a toast.
 */
package ru.fensazo.android.api.callbacks;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.R;
import ru.fensazo.android.api.object.FensazoResponse;

/**
 * A callback owned by a fragment: nothing is delivered once the fragment is no longer added. A 2xx
 * answer goes to onSuccess; any other answer goes to onError with the code of its
 * {"code", "message"} body (the HTTP status when the body has none); a failed request goes to
 * onError(-1, its message). releaseUi runs after either. A cancelled call reaches neither.
 */
public abstract class FragmentResponseCallback<T> implements Callback<T> {
    /**
     * Used only to parse error bodies; one Gson instance can be shared by all callbacks and
     * threads.
     */
    private static final Gson errorGson = new Gson();

    private final Fragment responseOwner;

    public FragmentResponseCallback(Fragment fragment) {
        responseOwner = fragment;
    }

    public abstract void onSuccess(T response);

    /**
     * Shows the message (or the generic error text when there is none).
     */
    public void onError(int code, String message) {
        // A subclass that overrides this takes over showing the error; by default the code is not
        // shown to the user.
        fail(new Exception(message), responseOwner);
    }

    /**
     * Runs after onSuccess and after onError: the place to re-enable what the request disabled.
     */
    public void releaseUi() {
    }

    /**
     * Shows a failure to the user as a toast: its message, or the generic error text when it has
     * none. Nothing is shown when the fragment is missing or no longer added.
     */
    public static void fail(Throwable e, Fragment fragment) {
        // The stack trace is printed even when no toast can be shown.
        e.printStackTrace();
        if (fragment == null || !fragment.isAdded())
            return;
        if (TextUtils.isEmpty(e.getMessage()))
            Toast.makeText(fragment.getContext(), R.string.unknown_error, Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(fragment.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Checked first, so a fragment that was removed before the answer arrived gets neither the
        // callback nor releaseUi.
        if (!responseOwner.isAdded())
            return;

        if (response.isSuccessful()) {
            // Retrofit gives a null body for a 2xx answer without content, such as 204, so
            // onSuccess must accept null.
            onSuccess(response.body());
        } else {
            FensazoResponse error = error(response);
            onError(error.code, error.message);
        }
        releaseUi();
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A cancel also skips releaseUi, so whoever cancels the call must restore the UI.
        if (!responseOwner.isAdded() || call.isCanceled())
            return;

        onError(-1, t.getMessage());
        releaseUi();
    }

    /**
     * The code and message of an answer that is not a success: those of its body, else the HTTP
     * status and reason.
     */
    static FensazoResponse error(Response<?> response) {
        // Falls back field by field: a body {"message":"x"} with status 403 gives code 403 and
        // message x. A body that cannot be parsed, or an empty one, gives the HTTP status and
        // reason.
        FensazoResponse error = null;
        ResponseBody body = response.errorBody();
        if (body != null) {
            try {
                // string() consumes the error body, so it can be read only once.
                error = errorGson.fromJson(body.string(), FensazoResponse.class);
            } catch (IOException | JsonParseException e) {
                error = null;
            }
        }
        if (error == null)
            error = new FensazoResponse();
        // 0 is Gson's default when the body has no code field, so 0 counts as missing.
        if (error.code == 0)
            error.code = response.code();
        if (error.message == null)
            error.message = response.message();
        return error;
    }
}
