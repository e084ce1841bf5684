/*
 * Implements both Retrofit callback methods with empty bodies, for requests whose answer and
 * failure are both ignored.
 */
package ru.fensazo.android.api.callbacks;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fire-and-forget: the answer, whatever it is, is dropped.
 */
public class EmptyCallback<T> implements Callback<T> {
    @Override
    public void onResponse(Call<T> call, Response<T> response) {
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
    }
}
