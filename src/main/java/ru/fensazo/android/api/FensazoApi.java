/*
 * Holds Retrofit services and OkHttp clients that are built lazily, shared, and kept in static
 * fields. getApi, getWeb and getApiLongOk are synchronized on the class, so the first caller
 * builds each one and every later caller gets the same instance. ok() and retrofit() are reached
 * only from those methods. Both services share one default OkHttp client, and the long-timeout
 * client is derived from it with newBuilder, so it shares that client's connection pool and
 * dispatcher.
 */
package ru.fensazo.android.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.api.interfaces.ApiInterface;
import ru.fensazo.android.api.interfaces.WebInterface;

/**
 * The two REST services, each built once on first use: ApiInterface at R.string.api_base_url and
 * WebInterface at R.string.web_base_url. Bodies are read with Gson (bare JSON numbers, booleans and
 * arrays too; ResponseBody is handed over raw), and callbacks run on the main thread.
 */
public final class FensazoApi {
    private static ApiInterface api;
    private static WebInterface web;
    private static OkHttpClient ok;
    private static OkHttpClient longOk;

    /**
     * Posts every Retrofit callback to the main looper.
     */
    private static final Executor mainThread = new Handler(Looper.getMainLooper())::post;

    private FensazoApi() {
    }

    public static synchronized ApiInterface getApi() {
        if (api == null)
            api = retrofit(R.string.api_base_url).create(ApiInterface.class);
        return api;
    }

    public static synchronized WebInterface getWeb() {
        if (web == null)
            web = retrofit(R.string.web_base_url).create(WebInterface.class);
        return web;
    }

    /**
     * A client with long timeouts, for slow downloads such as images.
     */
    public static synchronized OkHttpClient getApiLongOk() {
        // Allows 1 minute to connect and 5 minutes to read or write, where OkHttp's default is 10
        // seconds for each.
        if (longOk == null)
            longOk = ok().newBuilder()
                    .connectTimeout(1, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .build();
        return longOk;
    }

    /**
     * Not synchronized itself; every caller already holds the class lock.
     */
    private static OkHttpClient ok() {
        if (ok == null)
            ok = new OkHttpClient();
        return ok;
    }

    /**
     * Runs once per service and needs getAppContext(), so it works only after the application's
     * onCreate.
     */
    private static Retrofit retrofit(int baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(FensazoApp.getAppContext().getString(baseUrl))
                .client(ok())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThread)
                .build();
    }
}
