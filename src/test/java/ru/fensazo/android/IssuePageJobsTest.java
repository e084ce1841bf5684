/*
 * Drives the issue page end to end in Robolectric against the local test server, as a signed-in
 * user, a guest or a subscription-model user. Each test opens a page through
 * MainActivity.showIssue or showArticle, then taps the read button or a toolbar item. It reads the
 * result as either the next started activity or the message of the latest dialog. The helpers at
 * the bottom consume the shadow's started-intent queue and dismiss dialogs as they read them, so
 * each assertion sees only the event its own tap caused. Tests share static state: the token and
 * profile singletons, stored preferences and the shadow network. They switch that network with
 * setOnline and setNetwork, and they change server data directly through FensazoApi to act as
 * another device.
 */
package ru.fensazo.android;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.ReaderActivity;
import ru.fensazo.android.api.FensazoApi;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.object.FensazoTokenObject;
import ru.fensazo.android.api.object.IssueObject;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.IssuesFragment;
import ru.fensazo.android.util.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The issue page's jobs: open, read, buy, favourite, share, download, and
 * BaseMainActivity.showArticle. Preset user: credit 100, distribution model 2.
 */
public class IssuePageJobsTest extends AppTestCase {
    private static final String USER = "79001234567";
    /**
     * Signs in as the user that the model 1 tests use, who has no subscription unless a test
     * grants one on the server.
     */
    private static final String NEW_USER = "79005550007";

    // ---- Open an issue (push/promo path, then a list on the page), refresh, "more", category link

    @Test
    public void openIssueShowsDetailsFoldsDescriptionRefreshesAndLinksCategory() throws Exception {
        MainActivity main = mainScreen(USER);
        IssueFragment page = open(main, 1041);
        String text = screenText(main);
        assertTrue(text, text.contains("Far Roads") && text.contains("Travel"));
        TextView description = view(page, R.id.description_text_view);
        String folded = description.getText().toString();
        // The folded text must be exactly 200 characters plus the "more" label, so the check
        // proves where the cut falls and not only that a label was added.
        assertTrue(folded, folded.endsWith(main.getString(R.string.more)) && folded.length() == 200 + main.getString(R.string.more).length());
        ((Spanned) description.getText()).getSpans(0, folded.length(), ClickableSpan.class)[0].onClick(description);
        assertTrue(description.getText().toString().endsWith("when the weather turns."));

        // bought on another device: pull to refresh shows it
        FensazoApi.getApi().issueBuy(1041, FensazoTokenObject.getCurToken()).execute();
        page.onRefresh();
        waitFor("the refreshed button", () -> main.getString(R.string.read).equals(this.<TextView>view(page, R.id.button_read).getText().toString()));

        waitFor("the recommended issues", () -> find(view(page, R.id.recommended_issues_layout), RecyclerView.class).getChildCount() > 0);
        // the magazine's other issues: tapping one opens its page
        RecyclerView others = find(view(page, R.id.other_issues_layout), RecyclerView.class);
        waitFor("the other issues", () -> others.getChildCount() > 0);
        others.getChildAt(0).findViewById(R.id.issue_cover_view).performClick();
        // The identity check rules out the old page counting as the new one while it is still
        // current.
        waitFor("another issue page", () -> current(main) instanceof IssueFragment && current(main) != page);
        main.onBackPressed();
        ShadowLooper.idleMainLooper();

        // Back returns to issue 1041, and loaded waits again until its content is visible before
        // its category link is tapped.
        IssueFragment back = loaded(main, 1041);
        view(back, R.id.category_name).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(current(main) instanceof IssuesFragment);
        // The issue list opens with the category id taken from issue 1041 in its "category"
        // argument.
        assertEquals(5, current(main).getArguments().getInt("category"));
    }

    @Test
    public void otherIssuesListAllTheMagazinesOtherIssues() throws Exception {
        MainActivity main = mainScreen(USER);
        RecyclerView others = find(view(open(main, 1023), R.id.other_issues_layout), RecyclerView.class);
        waitFor("the other issues", () -> others.getAdapter().getItemCount() > 0);
        // The count leaves out the issue on screen, so only the magazine's two other issues
        // appear.
        assertEquals(2, others.getAdapter().getItemCount()); // 1022 and 1021
    }

    // ---- The read button's rules

    @Test
    public void readButtonUnderModel2() throws Exception {
        MainActivity main = mainScreen(USER);
        // Issue 1031 is refused for lack of credit while the network is up.
        assertEquals(main.getString(R.string.insufficient_funds), read(main, open(main, 1031)));
        IssueFragment paid = open(main, 1043);
        setOnline(false);
        // Offline, the paid issue reports no connection instead of showing the buy question.
        assertEquals(main.getString(R.string.no_connection), read(main, paid));
        setOnline(true);
        // a free issue is taken (issue.buy) and then read
        IssueFragment free = open(main, 1011);
        assertEquals(ReaderActivity.class.getName(), read(main, free));
        assertEquals(main.getString(R.string.read), this.<TextView>view(free, R.id.button_read).getText().toString());
        // The server now marks the free issue bought, so tapping read made the issue.buy call and
        // did not only open the reader.
        assertEquals(1, FensazoApi.getApi().issue(1011, FensazoTokenObject.getCurToken(), 0, 0).execute().body().bought);
    }

    @Test
    public void guestGetsLoginForPaidContentAndReadsFreeIssues() throws Exception {
        // No user is signed in before launch, so the main screen runs as a guest.
        SharedPreferencesAPI.saveBoolean("FIRST_ENTER", true);
        MainActivity main = (MainActivity) follow(launch());
        String login = main.getString(R.string.login_dialog_text);
        IssueFragment paid = open(main, 1043);
        assertEquals(login, read(main, paid));
        // Adding a favourite also asks a guest to log in.
        menu(paid, R.id.favourite);
        assertEquals(login, shown());
        // A free issue still opens in the reader for a guest.
        assertEquals(ReaderActivity.class.getName(), read(main, open(main, 1042)));
        MainActivity.showArticle(5004, 1012, main);
        assertEquals(login, outcome(main));
    }

    // ---- The read button and showArticle for a subscription user (distribution model 1) without a subscription

    @Test
    public void model1UserWithoutSubscription() throws Exception {
        MainActivity main = mainScreen(NEW_USER);
        assertEquals(main.getString(R.string.subscribe_dialog_magazine_text), read(main, open(main, 1043)));
        MainActivity.showArticle(5004, 1012, main);
        // A paid article asks for a subscription with the article text, not the magazine one.
        assertEquals(main.getString(R.string.subscribe_dialog_article_text), outcome(main));
        MainActivity.showArticle(5003, 1012, main);
        // Article 5003 needs no subscription, so the reader starts with the article id and the
        // issue as JSON in the "issue" extra.
        Intent reader = started(main);
        assertEquals(5003, reader.getIntExtra("articleId", 0));
        assertEquals(1012, new Gson().fromJson(reader.getStringExtra("issue"), IssueObject.class).id);
        setOnline(false);
        MainActivity.showArticle(5003, 1012, main);
        // The same free article offline shows no connection and starts nothing.
        assertEquals(main.getString(R.string.no_connection), shown());
    }

    // ---- Buy under model 2; the spent credit holds after a restart; 409

    @Test
    public void buyIssueThenLaterPurchasesSeeTheSpentCredit() throws Exception {
        MainActivity main = mainScreen(USER);
        IssueFragment page = open(main, 1043);
        view(page, R.id.button_read).performClick();
        // Under model 2 an unbought paid issue first asks whether to buy.
        assertEquals(main.getString(R.string.buy_dialog_text), message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ReaderActivity.class.getName(), started(main).getComponent().getClassName());
        assertEquals(main.getString(R.string.read), this.<TextView>view(page, R.id.button_read).getText().toString());
        // The purchase takes the preset credit from 100 to 40, and the saved token object is
        // updated on its own thread, hence the wait.
        waitFor("the new credit", () -> FensazoTokenObject.getInstance().credit == 40);

        // the app starts again from what it saved
        setStatic(FensazoTokenObject.class, "instance", null);
        main = (MainActivity) follow(launch());
        assertEquals(main.getString(R.string.insufficient_funds), read(main, open(main, 1013)));

        // credit spent on another device: the server refuses
        FensazoApi.getApi().issueBuy(1033, FensazoTokenObject.getCurToken()).execute();
        view(open(main, 1012), R.id.button_read).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.buy_error), outcome(main));
    }

    // ---- showArticle under model 2: an unbought issue's page with the article preselected, bought → reader at it

    @Test
    public void showArticleUnderModel2OpensIssueThenReaderAtArticleAfterPurchase() throws Exception {
        MainActivity main = mainScreen(USER);
        // For an unbought issue, showArticle opens the issue page instead of the reader.
        MainActivity.showArticle(5011, 1041, main);
        IssueFragment page = loaded(main, 1041);
        view(page, R.id.button_read).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // After the purchase the reader starts at the article that showArticle was given.
        assertEquals(5011, started(main).getIntExtra("articleId", 0));
    }

    // ---- Favourite, unfavourite, share

    @Test
    public void favouriteUnfavouriteAndShare() throws Exception {
        MainActivity main = mainScreen(USER);
        IssueFragment page = open(main, 1012);
        menu(page, R.id.favourite);
        // The favourite state is read back from the server, so this checks the request and not
        // only the menu icon.
        waitFor("the favourite", () -> inFavourite(1012) == 1);
        menu(page, R.id.favourite);
        waitFor("the unfavourite", () -> inFavourite(1012) == 0);

        menu(page, R.id.share);
        Intent share = started(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title, the description and a link built from the test server's
        // address, separated by newlines.
        assertEquals("Daily Courier \u2116152\nA new bridge and a record harvest.\nhttp://localhost:18080/issue/1012",
                share.getStringExtra(Intent.EXTRA_TEXT));
        setOnline(false);
        menu(page, R.id.share);
        // Sharing offline shows no connection instead of sending the intent.
        assertEquals(main.getString(R.string.no_connection), shown());
    }

    // ---- Download

    /** Model 2, a free issue not yet taken, on mobile data: taken, confirmed, downloaded, then readable offline. */
    @Test
    public void downloadOnMobileDataAfterConfirmation() throws Exception {
        MainActivity main = mainScreen(USER);
        // Mobile data is set before the tap, so the download asks about Wi-Fi at once.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        IssueFragment page = open(main, 1042);
        menu(page, R.id.download);
        waitFor("the Wi-Fi question", () -> main.getString(R.string.issue_alert_no_wifi).equals(message()));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(page, R.id.issue_download_progress).getVisibility());
        // The download item is hidden while the issue is downloading.
        assertFalse(downloadItem(page).isVisible());
        waitFor("the saved issue", () -> DownloadManager.isIssueSaved(1042, true));
        waitFor("the page to hide the progress", () -> view(page, R.id.issue_download_progress).getVisibility() == View.GONE);
        // A finished download opens nothing by itself.
        assertNull(shadowOf(main).getNextStartedActivity());
        setOnline(false);
        // Offline, the saved copy still opens in the reader.
        assertEquals(ReaderActivity.class.getName(), read(main, page));
    }

    /** Files wait for Wi-Fi; -1 on the bus; Cancel from the notification, also a second time. */
    @Test
    public void downloadProgressOnPageAndNotificationThenCancel() throws Exception {
        // With Wi-Fi only on, a download started on mobile data is queued and waits.
        SharedPreferencesAPI.saveBoolean(Strings.LOAD_ON_WIFI_ONLY, true);
        MainActivity main = mainScreen(NEW_USER);
        setOnline(true);
        IssueFragment page = open(main, 1042);
        menu(page, R.id.download);
        // The network turns mobile only after the tap, so the queued download cannot proceed, and
        // its progress stays on the page and in the notification.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(DownloadManager.isIssueEnqueued(1042));
        assertEquals(View.VISIBLE, view(page, R.id.issue_download_progress).getVisibility());
        Notification progress = notification();
        assertEquals(100, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        Intent status = new Intent(DownloadManager.ACTION_ISSUE_DOWNLOAD_STATUS).putExtra("id", 1042).putExtra("progress", -1);
        // A progress of -1 for this issue must not end the progress display on the page.
        LocalBroadcastManager.getInstance(main).sendBroadcast(status);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view(page, R.id.issue_download_progress).getVisibility());

        // The progress notification's first action is Cancel.
        Notification.Action cancel = progress.actions[0];
        assertEquals(main.getString(R.string.cancel), cancel.title.toString());
        cancel.actionIntent.send();
        waitFor("the page to hide the progress", () -> view(page, R.id.issue_download_progress).getVisibility() == View.GONE);
        assertFalse(DownloadManager.isIssueEnqueued(1042));
        // After cancelling, the last notification no longer has a progress bar, as its max is 0.
        assertEquals(0, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A second Cancel on the same intent must not fail or bring the progress back.
        cancel.actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    /** A failed download offers Reload, which downloads it again; the saved issue then reads offline. */
    @Test
    public void failedDownloadReloadsFromTheNotification() throws Exception {
        signIn(NEW_USER);
        // The subscription lets the page show the issue as readable. It is taken away before the
        // tap, so the server refuses the files.
        server.setSubscription(NEW_USER, true);
        MainActivity main = mainScreen(NEW_USER);
        setOnline(true);
        IssueFragment page = open(main, 1012);
        server.setSubscription(NEW_USER, false);
        menu(page, R.id.download);
        // The download is dropped from the queue before the failure notice is posted, so the
        // notice is awaited separately.
        waitFor("the failure", () -> !DownloadManager.isIssueEnqueued(1012));
        // The failure is posted after the download is dropped.
        waitFor("the failure notice", () -> notification().actions != null
                && main.getString(R.string.notification_reload).equals(notification().actions[0].title.toString()));
        Notification failed = notification();
        // The subscription is restored first so that Reload can succeed.
        server.setSubscription(NEW_USER, true);
        failed.actions[0].actionIntent.send();
        waitFor("the saved issue", () -> DownloadManager.isIssueSaved(1012, true));
        setOnline(false);
        assertEquals(ReaderActivity.class.getName(), read(main, page));
    }

    // ---- helpers

    /** Opens the page as a push or promo does (from the main screen: it opens no page on top of a page). */
    private static IssueFragment open(MainActivity main, int id) {
        // showIssue from an issue page opens no page on top of it, so the current page is closed
        // first.
        if (current(main) instanceof IssueFragment) {
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
        }
        MainActivity.showIssue(id, main);
        return loaded(main, id);
    }

    /** Waits for the page of this issue to show what the server sent. */
    private static IssueFragment loaded(MainActivity main, int id) {
        // The issue id in the arguments tells this page from a previous one, and the visible
        // content layout shows that the server's data has arrived.
        waitFor("the page of issue " + id, () -> {
            Fragment f = current(main);
            return f instanceof IssueFragment && f.getView() != null
                    && new Gson().fromJson(f.getArguments().getString("issue"), IssueObject.class).id == id
                    && f.getView().findViewById(R.id.main_content_layout).getVisibility() == View.VISIBLE;
        });
        return (IssueFragment) current(main);
    }

    /**
     * The unchecked cast lets the call site pick the view type; a wrong type fails with
     * ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(Fragment page, int id) {
        return (T) page.getView().findViewById(id);
    }

    private static void menu(Fragment page, int id) {
        ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    private static android.view.MenuItem downloadItem(Fragment page) {
        return ((Toolbar) page.getView().findViewById(R.id.toolbar)).getMenu().findItem(R.id.download);
    }

    /** Taps read and returns what follows: the started activity's class name or the dialog's text. */
    private String read(MainActivity main, IssueFragment page) {
        view(page, R.id.button_read).performClick();
        return outcome(main);
    }

    private static String outcome(MainActivity main) {
        // Whichever comes first wins; a started activity is preferred and removed from the queue,
        // and otherwise the dialog is read and dismissed.
        waitFor("an activity or a dialog", () -> shadowOf(main).peekNextStartedActivity() != null || message() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        return next != null ? next.getComponent().getClassName() : shown();
    }

    private static Intent started(MainActivity main) {
        // Removes the intent from the queue, so a second call waits for a new activity.
        waitFor("an activity", () -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The message of the dialog on screen, which is then closed. */
    private static String shown() {
        String text = message();
        // Dismissing clears the way, so the next message() call returns null until a new dialog
        // appears.
        if (text != null) ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        return text;
    }

    /** The message of the dialog on screen (not the progress dialog), or null. */
    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A progress dialog is skipped, so a loading spinner is never taken for an answer; a
        // dialog without a message view also yields null.
        if (d == null || !d.isShowing() || d instanceof ProgressDialog) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int inFavourite(int issueId) {
        // Reads the server's in_favorite flag, 1 or 0, for the current token.
        try {
            return FensazoApi.getApi().issue(issueId, FensazoTokenObject.getCurToken(), 0, 0).execute().body().in_favorite;
        } catch (Exception e) {
            // Turns any failure into a test failure, so waitFor lambdas can call this without a
            // try block.
            throw new AssertionError(e);
        }
    }

    /** The download notification (the one with a progress bar or an action), as last posted. */
    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification last = null;
        // Keeps the final element of the list, and the assertion fails the test when nothing was
        // posted.
        for (Notification n : shadowOf(manager).getAllNotifications()) last = n;
        assertNotNull(last);
        return last;
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected, available network of the given type, such as TYPE_MOBILE for the
        // Wi-Fi checks.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
