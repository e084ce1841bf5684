/*
 * Builds and posts all of the app's notifications through one lazily created singleton. The
 * constructor registers the channel on Android O and later. createNotification picks the layout
 * from pushFrom and progress, then posts under the package-name tag and the caller's id, so a
 * later call with the same id replaces the earlier notification. Downloads are tracked in the
 * inherited notifications collection: a progress update hands the id to putNotification, while a
 * message or a failure removes its (id, package) pair.
 */
package ru.fensazo.android.util;

import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;

/**
 * The app's notifications: download progress with a "Cancel" action, a failed download with a
 * "Reload" action (both handled by BaseMainActivity's receiver), plain messages and pushes. Every
 * notification is posted with the package name as its tag, on one channel.
 */
public class NotificationUtils extends BaseNotificationUtils {
    /**
     * The channel RemoveService also posts on.
     */
    private static final String CHANNEL_ID = "fensazo_tele2kz_channel_01";
    private static final String CHANNEL_NAME = "fensazo_tele2kz_channel";

    private static NotificationUtils instance;

    private NotificationUtils() {
        super();
        // Notification channels exist only from Android O; below it, the channel id given to the
        // builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Synchronized, so concurrent first calls create and register a single instance.
     */
    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils();
        }
        return instance;
    }

    /**
     * A new notification id, for a notification the caller keeps updating.
     */
    public synchronized int nextId() {
        // Incremented under the instance lock, so two callers never receive the same id.
        return ++lastId;
    }

    /**
     * With a pushFrom: a push; a tap opens MainActivity, with the extras "fromPush" (pushFrom),
     * "pushId" (pushId) and "pushIssueId" (issueID) when pushId is not -1.
     * Otherwise, by progress: -1 a plain message; -2 or -3 a failed download of issue issueID with
     * a "Reload" action; 0..100 the download of issue issueID at that percentage with a "Cancel"
     * action. For a download the message is the issue title.
     */
    @Override
    public synchronized void createNotification(String message, int notificationID, int progress, String pushFrom, int pushId, int issueID) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.fensazo_white);
        // The key a tracked download is stored under: the notification id paired with the same
        // package-name tag used when posting.
        Pair<Integer, String> tracked = new Pair<>(notificationID, context.getPackageName());
        if (pushFrom != null) {
            Intent intent = new Intent(context, MainActivity.class);
            // As for image pushes: the extras only come with a push id other than -1.
            if (pushId != -1) {
                intent.putExtra("fromPush", pushFrom);
                intent.putExtra("pushId", pushId);
                intent.putExtra("pushIssueId", issueID);
            }
            // The notification id is also the PendingIntent request code. Pushes with different
            // ids keep separate intents, and FLAG_UPDATE_CURRENT refreshes the extras when an id
            // is reused.
            builder.setContentTitle(context.getString(R.string.appl_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, notificationID, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else if (progress == -1) {
            notifications.remove(tracked);
            builder.setContentTitle(context.getString(R.string.appl_name))
                    .setContentText(message)
                    .setAutoCancel(true);
        } else if (progress == -2 || progress == -3) {
            notifications.remove(tracked);
            builder.setContentTitle(message)
                    .setContentText(context.getString(R.string.notification_download_error))
                    .setAutoCancel(true)
                    .addAction(0, context.getString(R.string.notification_reload),
                            action(RELOAD_ACTION, message, notificationID, issueID));
        } else {
            // Any progress other than -1, -2 and -3 ends up here, including values outside 0..100.
            // setOnlyAlertOnce stops repeated updates of the same id from alerting again.
            putNotification(notificationID);
            builder.setContentTitle(message)
                    .setContentText(progress + "%")
                    .setProgress(100, progress, false)
                    .setOnlyAlertOnce(true)
                    .addAction(0, context.getString(R.string.cancel),
                            action(CANCEL_ACTION, message, notificationID, issueID));
        }
        // Posting with the same tag and id replaces the previous notification, so a progress bar
        // turns into the failure notice in place.
        manager.notify(context.getPackageName(), notificationID, builder.build());
    }

    /**
     * A broadcast to BaseMainActivity's receiver, with the extras it reads.
     */
    private PendingIntent action(String action, String message, int notificationID, int issueID) {
        Intent intent = new Intent(action);
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(NOTIFICATION_ID, notificationID);
        intent.putExtra(NOTIFICATION_EXT_ID, issueID);
        intent.putExtra(NOTIFICATION_MESSAGE, message);
        // One request code per notification and action, so the extras of one never replace another's.
        int requestCode = notificationID * 2 + (RELOAD_ACTION.equals(action) ? 1 : 0);
        // Example: notification 7 uses request code 14 for Cancel and 15 for Reload. Any action
        // other than RELOAD_ACTION gets the even code.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
