/*
 * Unlike FragmentResponseCallback, delivers without checking any owner and has no releaseUi step;
 * it uses that class's error() to pick the code and message.
 */
package ru.fensazo.android.api.callbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.object.FensazoResponse;

/**
 * A callback not tied to a screen. A 2xx answer goes to onSuccess; any other answer goes to
 * onError with the code of its {"code", "message"} body (the HTTP status when the body has none);
 * a failed request goes to onError(-1, its message); a cancelled one goes nowhere.
 */
public abstract class ResponseCallback<T extends FensazoResponse> implements Callback<T> {
    public abstract void onSuccess(T response);

    public abstract void onError(int code, String error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // The body may be null for a 2xx answer without content.
        if (response.isSuccessful()) {
            onSuccess(response.body());
            return;
        }

        FensazoResponse error = FragmentResponseCallback.error(response);
        onError(error.code, error.message);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // A cancelled call is treated as intended, so no onError follows it.
        if (call.isCanceled())
            return;
        onError(-1, t.getMessage());
    }
}
