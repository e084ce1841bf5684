/*
 * Runs the Yandex OAuth sign-in inside a WebView. It opens the authorize page with the app's
 * client id and watches every URL the page navigates to. When the redirect address appears, it
 * takes the access token and lifetime from the URL fragment. The token and an absolute expiry time
 * are stored through SharedPreferencesAPI and handed back to the caller as extras under the custom
 * result code.
 */
package ru.fensazo.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.fensazo.android.R;
import ru.fensazo.android.api.SharedPreferencesAPI;

public class AuthYandexActivity extends AppCompatActivity {

    public static final String YANDEX_KEY = "yandex_key";
    public static final String EXPIRES = "expires";

    /**
     * Custom result code for a successful sign-in, so callers compare resultCode against it rather
     * than RESULT_OK.
     */
    public static final int YANDEX_SUCCESS = 29432;
    WebView webView;
    private String accessToken;
    private long expiresIn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_yandex);
        webView = ((WebView) findViewById(R.id.webView));

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL containing the redirect address ends the activity, whether or not a
                // token could be read from it.
                if (url.contains("http://redirect.example/")) {
                    try {
                        // token is the first fragment parameter, lifetime in seconds the third
                        accessToken = url.split("#")[1].split("&")[0].split("=")[1];
                        expiresIn = Long.parseLong(url.split("#")[1].split("&")[2].split("=")[1]);
                        saveTokenAndFinish();
                    } catch (Exception ignored) {
                        // No token (access denied): the caller gets RESULT_CANCELED.
                        finish();
                    }
                }
                view.loadUrl(url);
                // Every URL, the redirect included, is loaded into the view; returning false also
                // leaves the navigation itself to the WebView.
                return false;
            }
        });
        webView.loadUrl("https://oauth.yandex.ru/authorize?response_type=token&client_id=" +
                getResources().getString(R.string.yandex_app_id));
    }

    private void saveTokenAndFinish() {
        Intent result = new Intent();
        // Turns the lifetime in seconds into an absolute expiry in epoch milliseconds, so 3600
        // seconds becomes now + 3,600,000.
        expiresIn = System.currentTimeMillis() + expiresIn * 1000;
        SharedPreferencesAPI.saveYandexToken(accessToken, expiresIn);

        result.putExtra(YANDEX_KEY, accessToken);
        result.putExtra(EXPIRES, expiresIn);
        setResult(YANDEX_SUCCESS, result);
        finish();
    }

}
