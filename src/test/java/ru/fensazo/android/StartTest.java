package ru.fensazo.android;

import android.app.Activity;

import org.junit.Test;

import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;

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
        signIn("79001234567");
        assertTrue(follow(launch()) instanceof MainActivity);
    }
}
