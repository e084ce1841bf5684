package ru.fensazo.android.api.callbacks;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.fensazo.android.api.object.FensazoResponse;

/**
 * A callback not tied to a screen. A 2xx answer goes to onSuccess; any other answer goes to
 * onError with the code of its {"code", "message"} body (the HTTP status when the body has none);
 * a failed request goes to onError(-1, its message).
 */
public abstract class ResponseCallback<T extends FensazoResponse> implements Callback<T> {
    private static final Gson errorGson = new Gson();

    public abstract void onSuccess(T response);

    public abstract void onError(int code, String error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response.body());
            return;
        }

        int code = response.code();
        String message = response.message();
        FensazoResponse error = readErrorBody(response.errorBody());
        if (error != null) {
            if (error.code != 0)
                code = error.code;
            if (error.message != null)
                message = error.message;
        }
        onError(code, message);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onError(-1, t.getMessage());
    }

    private static FensazoResponse readErrorBody(ResponseBody body) {
        if (body == null)
            return null;
        try {
            return errorGson.fromJson(body.string(), FensazoResponse.class);
        } catch (IOException | JsonParseException e) {
            return null;
        }
    }
}
