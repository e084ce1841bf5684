/*
 * Walks the sign-in paths of the app from launch through Robolectric: splash routing on stored
 * state, the welcome slides, phone-and-code login, guest entry, the terms page, logout and the
 * Yandex sign-in page. Each test sets the server's behaviour (token lifetime, subscription,
 * operator phone, SMS gateway) and the stored preferences first. It then launches the app and
 * steps through the activities with next, which drops queued intents that name no component. tap
 * clicks a view and then runs the main looper, so posted work is done before the checks.
 * loginPage, requestCode and enterCode turn the welcome pager to its phone page and submit the
 * phone and then the code.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ru.fensazo.android.activity.AuthYandexActivity;
import ru.fensazo.android.activity.LoginActivity;
import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoProfileObject;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.SubscriptionInfoResponse;
import ru.fensazo.android.fragment.CategoriesFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.fragment.MyShelfFragment;
import ru.fensazo.android.fragment.TermsFragment;
import ru.fensazo.android.fragment.WelcomeFragment;
import ru.fensazo.android.util.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sign-in jobs, from the launcher against the replacement server. */
public class SignInJobsTest extends AppTestCase {
    private static final String USER = "79001234567";
    private static final String NEW_USER = "79005550101";
    /**
     * DAY is a long, so 30 * DAY = 2,592,000,000 is computed in long; as an int it would pass
     * 2,147,483,647.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // ---- splash routing (new user and stored token: StartTest) ----

    @Test
    public void returningGuestEntersMainWithCategories() {
        // FIRST_ENTER true with no stored token stands for a guest who entered before, so the
        // splash goes straight to the main screen as a guest.
        SharedPreferencesAPI.saveBoolean(LoginFragment.FIRST_ENTER, true);
        Activity main = next(launch());
        assertTrue(main instanceof MainActivity);
        assertTrue(FensazoProfileObject.skipAuth);
        assertTrue(SharedPreferencesAPI.getString(Strings.CATEGORIES) != null);
        // A guest has no profile, so the drawer's name field is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.user_name_text_view).getVisibility());
    }

    @Test
    public void tokenExpiringWithinThreeDaysIsRefreshedAndSubscriptionRead() throws Exception {
        // A one-day lifetime makes the signed-in token due for refresh. The launch must replace it
        // with a new token that the server still accepts for profileInfo.
        server.setTokenLifetime(DAY);
        server.setSubscription(USER, true);
        String old = signIn(USER).getToken();
        assertTrue(next(launch()) instanceof MainActivity);
        assertNotEquals(old, FensazoTokenObject.getCurToken());
        assertTrue(FensazoApi.getWeb().profileInfo(FensazoTokenObject.getCurToken()).execute().isSuccessful());
        assertTrue(SubscriptionInfoResponse.isSubscriptionActive());
    }

    @Test
    public void offlineWithTokenOpensShelfDownloads() throws Exception {
        signIn(USER);
        // selectedTab is static; setting it to 0 shows that the offline launch chooses the
        // downloads tab itself and does not reuse a remembered tab.
        MyShelfFragment.selectedTab = 0;
        setOnline(false);
        Activity main = next(launch());
        assertTrue(current(main) instanceof MyShelfFragment);
        assertEquals(MyShelfFragment.DOWNLOADS_TAB, ((ViewPager) main.findViewById(R.id.content_view_pager)).getCurrentItem());
    }

    @Test
    public void offlineWithoutTokenShowsNoConnectionThenLogin() {
        setOnline(false);
        Activity splash = launch();
        // Without a token and offline, the splash shows only the no-connection dialog, and its
        // positive button leads on to LoginActivity.
        waitFor("the no-connection dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.no_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(next(splash) instanceof LoginActivity);
    }

    /** A token the server no longer knows. BasePreloadFragment.errorLogout saved it again after clearing, so every launch failed the same way. */
    @Test
    public void failedRefreshLogsOut() {
        // The token is written through FensazoTokenObject.save with an expiry 30 days ahead, but
        // the server does not know it.
        new Gson().fromJson("{\"token\":\"forgotten\",\"expire\":" + (System.currentTimeMillis() + 30 * DAY) + "}", FensazoTokenObject.class).save();
        // Set beforehand because it must survive the logout, while both the token object and its
        // stored "token" string are cleared.
        SharedPreferencesAPI.saveBoolean(WelcomeFragment.TUTORIAL_SHOWN, true);
        assertTrue(next(launch()) instanceof LoginActivity);
        assertTrue(ShadowToast.getTextOfLatestToast() != null);
        assertNull(FensazoTokenObject.getInstance());
        assertNull(SharedPreferencesAPI.getString("token"));
        assertTrue(SharedPreferencesAPI.getBoolean(WelcomeFragment.TUTORIAL_SHOWN));
        // A second launch must also reach login, which shows the refused token was not stored
        // again.
        assertTrue(next(launch()) instanceof LoginActivity);
    }

    // ---- welcome, phone and code ----

    @Test
    public void welcomeSlidesEndOnLoginPage() {
        Activity login = next(launch());
        ViewPager pager = login.findViewById(R.id.pager);
        // Four pages: indexes 0 to 2 are welcome slides and index 3 is the phone page, as the next
        // assertions check.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(screenText(login).contains(login.getString(R.string.welcome_slide_title_1)));
        pager.setCurrentItem(2);
        // A second of looper time lets the page change settle before the visible slide's next
        // button is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tap(visibleNext(pager));
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, loginPage(login).getView().findViewById(R.id.phone_layout).getVisibility());
    }

    @Test
    public void operatorPhoneAndCodeSignIn() {
        // The server reports this number as the operator's phone, and the phone page must fill it
        // in formatted as +7 (900) 123-45-67.
        server.setOperatorPhone(USER);
        Activity login = next(launch());
        LoginFragment phonePage = loginPage(login);
        TextView phone = phonePage.getView().findViewById(R.id.phone_edit_text);
        waitFor("the operator's phone", () -> phone.getText().toString().equals("+7 (900) 123-45-67"));
        LoginFragment codePage = requestCode(login, phonePage);
        assertTrue(screenText(login).contains("+7 (900) 123-45-67"));
        // lastCode returns the code the server sent to this number, so the sign-in uses the right
        // code.
        enterCode(codePage, server.lastCode(USER));
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        assertEquals(USER, FensazoProfileObject.getInstance().phone);
        assertTrue(SharedPreferencesAPI.getString("subscription") != null);
        assertTrue(SharedPreferencesAPI.getString(Strings.CATEGORIES) != null);
        assertFalse(FensazoProfileObject.skipAuth);
        // Push registration completes only after the main screen is entered, so the test polls for
        // it.
        waitFor("push registration", () -> !server.pushDevices(USER).isEmpty());
    }

    @Test
    public void phoneAndCodeRefusedWithTheirMessages() {
        Activity login = next(launch());
        LoginFragment page = loginPage(login);
        TextView phone = page.getView().findViewById(R.id.phone_edit_text);
        phone.setText("");
        tap(page.getView().findViewById(R.id.sign_in_button));
        // An empty phone and a short number each put their own message into the phone layout's
        // error.
        assertEquals(login.getString(R.string.phone_empty), error(page, R.id.phone_layout));
        phone.setText("+7 (900) 123-45");
        tap(page.getView().findViewById(R.id.sign_in_button));
        assertEquals(login.getString(R.string.phone_format_incorrect), error(page, R.id.phone_layout));
        server.setSmsGatewayDown(true);
        // The ten digits without the leading 7 are USER's number, as server.lastCode(USER) shows
        // below.
        phone.setText("9001234567");
        tap(page.getView().findViewById(R.id.sign_in_button));
        waitFor("code 17", () -> login.getString(R.string.send_code_error).equals(error(page, R.id.phone_layout)));
        server.setSmsGatewayDown(false);

        LoginFragment code = requestCode(login, page);
        enterCode(code, "");
        assertEquals(login.getString(R.string.code_empty), error(code, R.id.code_layout));
        String right = server.lastCode(USER);
        // Any code but the right one: if the sent code is 0000 the test enters 1111, otherwise
        // 0000, so the guess never matches.
        enterCode(code, right.equals("0000") ? "1111" : "0000");
        waitFor("code 1111", () -> login.getString(R.string.code_incorrect).equals(error(code, R.id.code_layout)));
        // A refused code leaves no token stored.
        assertNull(FensazoTokenObject.getInstance());
    }

    /** The resend kept its auth_token in a field that the sign-in never read. */
    @Test
    public void resentCodeSignsIn() {
        Activity login = next(launch());
        LoginFragment page = loginPage(login);
        ((TextView) page.getView().findViewById(R.id.phone_edit_text)).setText("9001234567");
        LoginFragment code = requestCode(login, page);
        // Ninety-one seconds of looper time let the countdown run out, so the link reads
        // resend_code again.
        ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
        TextView resend = code.getView().findViewById(R.id.resend_code);
        assertEquals(login.getString(R.string.resend_code), resend.getText().toString());
        tap(resend);
        // The countdown restarting shows that the resend went through; the code entered next is
        // the last one the server sent.
        waitFor("the countdown again", () -> !resend.getText().toString().equals(login.getString(R.string.resend_code)));
        enterCode(code, server.lastCode(USER));
        assertTrue(next(login) instanceof MainActivity);
    }

    @Test
    public void newUserChoosesCategoriesThenEntersMain() {
        Activity login = next(launch());
        LoginFragment page = loginPage(login);
        ((TextView) page.getView().findViewById(R.id.phone_edit_text)).setText(NEW_USER.substring(1));
        enterCode(requestCode(login, page), server.lastCode(NEW_USER));
        waitFor("the category choice", () -> current(login) instanceof CategoriesFragment);
        RecyclerView list = login.findViewById(R.id.recycler_view);
        // More than one child, so that child 1 exists for the tap below.
        waitFor("categories", () -> list.getChildCount() > 1);
        // The progress dialog keeps the list from a user's taps until the user's own choice is read.
        waitFor("the user's choice read", () -> !ShadowDialog.getLatestDialog().isShowing());
        tap(list.getChildAt(1));
        View tick = login.findViewById(R.id.tick_button);
        // Choosing one category enables the tick button; the saved profile must then hold exactly
        // that one category.
        assertTrue(tick.isEnabled());
        tap(tick);
        assertTrue(next(login) instanceof MainActivity);
        assertEquals(NEW_USER, FensazoProfileObject.getInstance().phone);
        assertEquals(1, FensazoProfileObject.getInstance().categories.size());
    }

    @Test
    public void guestEntersAndIsAskedToLogIn() {
        Activity login = next(launch());
        // Tapping the login header enters as a guest and sets FIRST_ENTER for later launches.
        tap(loginPage(login).getView().findViewById(R.id.login_header));
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        assertTrue(FensazoProfileObject.skipAuth);
        assertTrue(SharedPreferencesAPI.getBoolean(LoginFragment.FIRST_ENTER));
        assertEquals(View.GONE, main.findViewById(R.id.user_name_text_view).getVisibility());
        // The favourite check box appears once the feed has an issue. A guest ticking it gets a
        // dialog whose positive button starts LoginActivity.
        waitFor("an issue", () -> main.findViewById(R.id.favourite_check_box) != null);
        main.findViewById(R.id.favourite_check_box).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().equals(LoginActivity.class.getName()));
    }

    @Test
    public void guestEntryThatFailsSaysSoAndStays() {
        Activity login = next(launch());
        // With the server stopped the guest entry fails, so a toast is shown and the welcome
        // fragment stays current.
        server.stop();
        tap(loginPage(login).getView().findViewById(R.id.login_header));
        waitFor("the error shown", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(current(login) instanceof WelcomeFragment);
    }

    @Test
    public void termsOpenOnlineAndOfflineSayNoConnection() {
        Activity login = next(launch());
        TextView terms = loginPage(login).getView().findViewById(R.id.terms_text_view);
        // The first ClickableSpan in the terms text is the link; its onClick is called directly,
        // as a tap on the span would call it.
        ClickableSpan link = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0];
        setOnline(false);
        link.onClick(terms);
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.no_connection), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Offline, the link shows only the no-connection dialog and does not open TermsFragment.
        assertFalse(current(login) instanceof TermsFragment);
        dialog.dismiss();
        setOnline(true);
        // Back online, the same link opens TermsFragment, and the test waits for its loaded text.
        link.onClick(terms);
        waitFor("the terms", () -> current(login) instanceof TermsFragment
                && screenText(login).contains("personal reading"));
    }

    // ---- logout ----

    /** AndroidUtils.logout unregistered the pushes after the token was gone, so the device stayed the user's. */
    @Test
    public void logoutClearsTheSessionAndUnregistersPushes() throws Exception {
        MainActivity main = mainScreen(USER);
        waitFor("push registration", () -> !server.pushDevices(USER).isEmpty());
        // An issue is saved and FIRST_ENTER is set so the test can check that logout deletes
        // downloads but keeps the guest flag.
        DownloadManager.saveIssue(FensazoApi.getApi().issuePages(1011, 1, FensazoTokenObject.getCurToken()).execute().body(), null);
        SharedPreferencesAPI.saveBoolean(LoginFragment.FIRST_ENTER, true);
        tap(main.findViewById(R.id.logout_image));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Activity login = next(main);
        assertTrue(login instanceof LoginActivity);
        // Unregistration is polled because it completes after the activity switch.
        waitFor("push unregistration", () -> server.pushDevices(USER).isEmpty());
        assertNull(FensazoTokenObject.getInstance());
        assertNull(SharedPreferencesAPI.getString(Strings.PROFILE));
        assertNull(SharedPreferencesAPI.getString("subscription"));
        assertNull(SharedPreferencesAPI.getString(Strings.CATEGORIES));
        assertFalse(DownloadManager.isIssueSaved(1011, false));
        assertTrue(SharedPreferencesAPI.getBoolean(LoginFragment.FIRST_ENTER));
        // tutorialShown survives: only the login page is shown
        assertEquals(1, ((ViewPager) login.findViewById(R.id.pager)).getAdapter().getCount());
    }

    // ---- Yandex sign-in page ----

    @Test
    public void yandexRedirectReturnsToken() {
        // setup() takes the activity through create, start and resume, so the WebView has already
        // loaded its sign-in URL.
        AuthYandexActivity activity = Robolectric.buildActivity(AuthYandexActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("client_id=" + activity.getString(R.string.yandex_app_id)));
        // The redirect carries the token in the URL fragment. The activity must finish with
        // YANDEX_SUCCESS, the token in YANDEX_KEY, and EXPIRES set to now plus expires_in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "http://redirect.example/#access_token=ya-token&token_type=bearer&expires_in=3600");
        assertTrue(activity.isFinishing());
        assertEquals(AuthYandexActivity.YANDEX_SUCCESS, shadowOf(activity).getResultCode());
        assertEquals("ya-token", shadowOf(activity).getResultIntent().getStringExtra(AuthYandexActivity.YANDEX_KEY));
        long expires = shadowOf(activity).getResultIntent().getLongExtra(AuthYandexActivity.EXPIRES, 0);
        // expires_in 3600 seconds is 3,600,000 ms; one minute of slack covers the time between the
        // redirect and this check.
        assertTrue(Math.abs(expires - System.currentTimeMillis() - 3600_000) < 60_000);
        assertEquals("ya-token", SharedPreferencesAPI.getString("yandexToken"));
    }

    // ---- helpers ----

    /** follow() past the runtime permission requests that the phone page makes. */
    private static Activity next(Activity from) {
        waitFor("an activity started from " + from.getClass().getSimpleName(), () -> {
            Intent intent;
            // Intents with no component are taken off the queue until one that names an activity
            // is at its head; the wait ends once there is one, and follow starts it.
            while ((intent = shadowOf(from).peekNextStartedActivity()) != null && intent.getComponent() == null)
                shadowOf(from).getNextStartedActivity();
            return intent != null;
        });
        return follow(from);
    }

    private static void tap(View view) {
        view.performClick();
        // Running the main looper after the click lets posted handlers and UI work finish before
        // the caller checks the screen.
        ShadowLooper.idleMainLooper();
    }

    /** The welcome pager turned to its last page, the phone entry. */
    private static LoginFragment loginPage(Activity login) {
        WelcomeFragment welcome = (WelcomeFragment) current(login);
        ViewPager pager = login.findViewById(R.id.pager);
        // getCount() - 1 is the phone page: index 3 of 4 on a first launch, or index 0 of 1 once
        // the tutorial was shown. false turns off smooth scrolling, so the switch is immediate.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        ShadowLooper.idleMainLooper();
        // The phone page is a child fragment of the welcome fragment, so it is looked up there and
        // not in the activity's manager.
        for (Fragment f : welcome.getChildFragmentManager().getFragments())
            if (f instanceof LoginFragment) return (LoginFragment) f;
        throw new AssertionError("no login page");
    }

    private static View visibleNext(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View next = pager.getChildAt(i).findViewById(R.id.next_button);
            // The pager holds several slides as children, so only a next button that is visible
            // counts.
            if (next != null && next.getVisibility() == View.VISIBLE) return next;
        }
        throw new AssertionError("no next button");
    }

    /** Taps "get code" and waits for the code screen. */
    private static LoginFragment requestCode(Activity login, LoginFragment phonePage) {
        tap(phonePage.getView().findViewById(R.id.sign_in_button));
        // The code screen replaces the welcome fragment as the current fragment, so the wait ends
        // when a LoginFragment itself is current.
        waitFor("the code screen", () -> current(login) instanceof LoginFragment);
        return (LoginFragment) current(login);
    }

    private static void enterCode(LoginFragment page, String code) {
        ((TextView) page.getView().findViewById(R.id.code_edit_text)).setText(code);
        tap(page.getView().findViewById(R.id.sign_in_button));
    }

    private static String error(Fragment page, int layout) {
        CharSequence error = ((TextInputLayout) page.getView().findViewById(layout)).getError();
        // Null when the layout shows no error, so an assertEquals against a message string then
        // fails.
        return error == null ? null : error.toString();
    }
}
