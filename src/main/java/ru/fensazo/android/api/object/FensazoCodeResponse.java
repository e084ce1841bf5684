/*
 * Response carrying the authentication token that Gson reads from the auth_token key.
 */
package ru.fensazo.android.api.object;

import com.google.gson.annotations.SerializedName;

public class FensazoCodeResponse extends FensazoResponse {

    @SerializedName("auth_token")
    public String authToken;

    public String getAuthToken() {
        return authToken;
    }
}
