package ru.fensazo.android;

import android.app.Activity;

import org.junit.Test;

import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.object.FensazoCodeResponse;
import ru.fensazo.android.api.object.FensazoTokenObject;

import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestCase {
    @Test
    public void newUserLandsOnWelcomeAndLogin() {
        Activity next = follow(launch());
        assertTrue(next instanceof LoginActivity);
        assertTrue(screenText(next), screenText(next).length() > 0);
    }

    @Test
    public void userWithStoredTokenLandsOnMainScreen() throws Exception {
        FensazoCodeResponse code = FensazoApi.getWeb().getLoginCode("79001234567").execute().body();
        FensazoTokenObject token = FensazoApi.getWeb().login(server.lastCode("79001234567"), code.getAuthToken()).execute().body();
        token.save();
        Activity next = follow(launch());
        assertTrue(next instanceof MainActivity);
    }
}
