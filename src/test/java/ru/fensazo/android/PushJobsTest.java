/*
 * Exercises the push side of the app end to end against the test server: a push token registered
 * at startup and removed at logout, pushes handed straight to PushListenerService becoming system
 * notifications, and the Intents behind those notifications replayed into MainActivity to check
 * where a tap lands. Download notifications are driven through their action broadcasts.
 * RemoveService is checked to clear notifications when the task is removed. The helpers at the
 * bottom read what the shadow NotificationManager has posted and match a notification by its text
 * or title extra. Asynchronous work is always awaited with waitFor before asserting.
 */
package ru.fensazo.android;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import ru.fensazo.android.activity.MainActivity;
import ru.fensazo.android.activity.PreloadActivity;
import ru.fensazo.android.api.SharedPreferencesAPI;
import ru.fensazo.android.api.download.DownloadManager;
import ru.fensazo.android.api.gcm.PushListenerService;
import ru.fensazo.android.fragment.IssueFragment;
import ru.fensazo.android.fragment.LoginFragment;
import ru.fensazo.android.util.AndroidUtils;
import ru.fensazo.android.util.NotificationUtils;
import ru.fensazo.android.util.RemoveService;
import ru.fensazo.android.util.Strings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration, pushes becoming notifications that open the issue or article,
 * download notifications and their actions, clearing notifications when the task is removed (the
 * profile's push switch: ProfileJobsTest.switchesAreSavedAndPushStateSentOnBack).
 */
public class PushJobsTest extends AppTestCase {
    /**
     * Used both to sign in and as the key into the server's per-user map of push devices.
     */
    private static final String PHONE = "79001234567";

    @Test
    public void deviceIsRegisteredAtStartAndUnregisteredAtLogout() throws Exception {
        signIn(PHONE);
        MainActivity main = (MainActivity) follow(launch());
        // The token is read once and compared again after logout and login, so re-registration
        // must send the very same token under DEVICE.
        String pushToken = InstanceID.getInstance(main).getToken("", "");
        // Registration runs after launch, so this polls until the server holds this token for
        // DEVICE.
        waitFor("the device registered", () -> pushToken.equals(server.pushDevices(PHONE).get(DEVICE)));
        // The allowed topics are stored after registration; every test that pushes waits on this
        // preference before sending.
        waitFor("the topics kept", () -> SharedPreferencesAPI.getString(Strings.GCM_ALLOWED_TOPICS) != null);
        assertTrue(SharedPreferencesAPI.getString(Strings.GCM_ALLOWED_TOPICS).contains("kzissue"));

        AndroidUtils.logout(main);
        waitFor("the device unregistered", () -> server.pushDevices(PHONE).isEmpty());
        // The push uses a topic that was allowed before logout, so the missing notification is
        // down to logout alone.
        push("kzissue", "issue_id", "1012", "body", "After logout");
        // Checked at once, without waiting, right after the synchronous onMessageReceived call.
        assertNull(notificationWithText("After logout"));

        // follow gives the activity that logout moved to; completeLogin needs it as a
        // FragmentActivity.
        Activity login = follow(main);
        signIn(PHONE);
        LoginFragment.completeLogin((FragmentActivity) login);
        // Completing login must register the device again, with the token read before logout.
        waitFor("the device registered after login", () -> pushToken.equals(server.pushDevices(PHONE).get(DEVICE)));
    }

    @Test
    public void issuePushWithPictureBecomesNotificationThatOpensTheIssue() throws Exception {
        mainScreen(PHONE);
        waitFor("the topics kept", () -> SharedPreferencesAPI.getString(Strings.GCM_ALLOWED_TOPICS) != null);
        push("kzissue", "issue_id", "1012", "title", "New issue", "body", "Daily Courier 152 is out",
                "icon", "http://localhost:18080/files/cover/1012/h.png");

        waitFor("the notification", () -> notificationWithText("Daily Courier 152 is out") != null);
        // getSavedIntent unwraps the PendingIntent, so the tap can be replayed by building
        // MainActivity with that Intent.
        Intent tap = shadowOf(notificationWithText("Daily Courier 152 is out").contentIntent).getSavedIntent();
        Activity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("the issue page", () -> screenText(opened).contains("A new bridge and a record harvest."));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images for real
    public void issuePushWhosePictureIsMissingStillBecomesNotification() throws Exception {
        mainScreen(PHONE);
        waitFor("the topics kept", () -> SharedPreferencesAPI.getString(Strings.GCM_ALLOWED_TOPICS) != null);
        // The picture URL leads to nothing, so the wait below holds only if the notification is
        // posted without its picture.
        push("kzissue", "issue_id", "1012", "title", "New issue", "body", "Daily Courier 152 is out",
                "icon", "http://localhost:18080/files/no-such-picture.png");
        waitFor("the notification", () -> notificationWithText("Daily Courier 152 is out") != null);
    }

    @Test
    public void articlePushBecomesNotificationThatOpensTheArticleInItsIssue() throws Exception {
        mainScreen(PHONE);
        waitFor("the topics kept", () -> SharedPreferencesAPI.getString(Strings.GCM_ALLOWED_TOPICS) != null);
        // An article push carries both ids as strings; the tap must land on the issue page with
        // the article selected.
        push("kzarticle", "issue_id", "1012", "article_id", "5004", "title", "A record harvest", "body", "Farmers count the best year");

        waitFor("the notification", () -> notificationWithText("Farmers count the best year") != null);
        Intent tap = shadowOf(notificationWithText("Farmers count the best year").contentIntent).getSavedIntent();
        Activity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        waitFor("the issue page of the article", () -> current(main) instanceof IssueFragment);
        // The pushed string "5004" must arrive as an int argument named article_id.
        assertEquals(5004, current(main).getArguments().getInt("article_id"));
    }

    @Test
    public void articlePushThroughTheSplashOpensTheArticleInItsIssue() throws Exception {
        signIn(PHONE);
        // The splash gets the push as extras: fromPush holds the topic, and pushId and pushIssueId
        // are ints here, unlike the string values in a push bundle.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreloadActivity.class);
        intent.putExtra("fromPush", "kzarticle");
        intent.putExtra("pushId", 5004);
        intent.putExtra("pushIssueId", 1012);
        // follow moves from PreloadActivity to the activity it starts.
        Activity main = follow(Robolectric.buildActivity(PreloadActivity.class, intent).setup().get());
        waitFor("the issue page of the article", () -> current(main) instanceof IssueFragment);
        assertEquals(5004, current(main).getArguments().getInt("article_id"));
        waitFor("the issue's description", () -> screenText(main).contains("A new bridge and a record harvest."));
    }

    @Test
    public void downloadNotificationsShowDoneFailedReloadAndCancel() throws Exception {
        MainActivity main = mainScreen(PHONE);
        DownloadManager.enqueueFullIssueDownload(1011, "Daily Courier 151");
        // The finished download is matched by its text, the issue title followed by " downloaded".
        waitFor("done", () -> notificationWithText("Daily Courier 151 downloaded") != null);

        // Files then wait for Wi-Fi (the device is on mobile data), so a download stays running.
        SharedPreferencesAPI.saveBoolean(Strings.LOAD_ON_WIFI_ONLY, true);
        // Issue 1013 is not yet open to this user, so its notification ends up offering a Reload
        // action.
        DownloadManager.enqueueFullIssueDownload(1013, "Daily Courier 153");
        waitFor("failed (no access)", () -> action(notificationWithTitle("Daily Courier 153"), "Reload") != null);
        // Access is granted before Reload is sent, so the retry gets past the access check and
        // then waits for Wi-Fi.
        server.setSubscription(PHONE, true);
        // The action's Intent is sent as a broadcast, which is what tapping the action would do.
        main.sendBroadcast(action(notificationWithTitle("Daily Courier 153"), "Reload"));
        waitFor("in progress again", () -> action(notificationWithTitle("Daily Courier 153"), "Cancel") != null);
        assertTrue(DownloadManager.isIssueEnqueued(1013));

        main.sendBroadcast(action(notificationWithTitle("Daily Courier 153"), "Cancel"));
        // Cancel posts a notification with the cancel text, dequeues the issue and removes the
        // notification titled with the issue.
        waitFor("cancelled", () -> notificationWithText(main.getString(R.string.download_rly_cancel)) != null);
        assertFalse(DownloadManager.isIssueEnqueued(1013));
        assertNull(notificationWithTitle("Daily Courier 153"));
    }

    /** A push of this topic reaching the app's listener; data: key, value, key, value... */
    private static void push(String topic, String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        Robolectric.buildService(PushListenerService.class).create().get().onMessageReceived("/topics/" + topic, bundle);
    }

    /** The broadcast of the notification's action with this name, or null. */
    private static Intent action(Notification notification, String name) {
        // Returns null while the notification is absent or has no actions yet, so waitFor can keep
        // polling.
        if (notification == null || notification.actions == null) return null;
        for (Notification.Action a : notification.actions) {
            Intent intent = shadowOf(a.actionIntent).getSavedIntent();
            // Actions are told apart by the action string of their Intent, such as "Reload" or
            // "Cancel".
            if (name.equals(intent.getAction())) return intent;
        }
        return null;
    }

    @Test
    public void removingTheTaskClearsTheNotifications() throws Exception {
        // App start must have queued RemoveService, and it must be the next started service.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RemoveService.class.getName(), start.getComponent().getClassName());
        // The service is started with the very Intent the app queued (flags 0, start id 1).
        RemoveService service = Robolectric.buildService(RemoveService.class, start).create().startCommand(0, 1).get();
        // A progress notification at 40 gives something to clear.
        NotificationUtils.getInstance().createProgressNotification("Daily Courier 151", 40);
        assertTrue(notificationWithTitle("Daily Courier 151") != null);
        // An empty Intent is enough; the notification titled with the issue must be gone
        // afterwards.
        service.onTaskRemoved(new Intent());
        assertNull(notificationWithTitle("Daily Courier 151"));
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications currently posted, as recorded by the shadow manager.
        return shadowOf(manager).getAllNotifications();
    }

    private static Notification notificationWithText(String text) {
        for (Notification n : notifications()) {
            // contentEquals compares characters, so a styled CharSequence still matches a plain
            // String; the first match wins and null means none.
            CharSequence t = n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT);
            if (t != null && text.contentEquals(t)) return n;
        }
        return null;
    }

    private static Notification notificationWithTitle(String title) {
        for (Notification n : notifications()) {
            // Same matching as notificationWithText, on the title extra instead.
            CharSequence t = n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE);
            if (t != null && title.contentEquals(t)) return n;
        }
        return null;
    }
}
