/*
 * Builds notifications through NotificationManager, with subclasses supplying the six-argument
 * createNotification that most overloads here forward to. Simple, progress and push overloads take
 * new ids from the per-instance lastId counter and return the id used. The kind of notification is
 * chosen by the progress argument: -1 for simple, 0 for progress, and -2 or -3 from restartAll.
 * Tracked notifications are kept as (id, package name) pairs, which putNotification adds and
 * cancel and cancelAll remove. The image push overload fetches its large icon over HTTP and posts
 * only when the response arrives.
 */
package ru.fensazo.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationCompat;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import ru.fensazo.android.FensazoApp;
import ru.fensazo.android.R;
import ru.fensazo.android.activity.MainActivity;

public abstract class BaseNotificationUtils {
    /**
     * Public action and extra keys; no code in this class reads them.
     */
    public static final String RELOAD_ACTION = "Reload";
    public static final String CANCEL_ACTION = "Cancel";
    public static final String REFRESH_ACTION = "Refresh";

    public static final String NOTIFICATION_ID = "NotificationID";
    public static final String NOTIFICATION_EXT_ID = "NotificationExtID";
    public static final String NOTIFICATION_MESSAGE = "NotificationMessage";

    /**
     * Pre-incremented before use, so the first generated id is 1.
     */
    protected int lastId = 0;
    protected NotificationManager manager;
    /**
     * Static, so every instance shares it, and each constructor call sets it again to the
     * application context.
     */
    protected static Context context;
    /**
     * Pairs of id and package name. android.util.Pair compares both members by value, so contains
     * and remove match a freshly built pair.
     */
    protected ArrayList<Pair<Integer, String>> notifications;

    protected BaseNotificationUtils() {
        context = FensazoApp.getAppContext();
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new ArrayList<>();
    }

    /**
     * Cancels the system notification tagged with the package name and this id, whether or not the
     * id was tracked, and drops the pair if it was.
     */
    public synchronized void cancel(int id) {
        Pair<Integer, String> p = new Pair(id, context.getPackageName());
        if (notifications.contains(p)) {
            notifications.remove(p);
        }
        manager.cancel(context.getPackageName(), id);
    }

    /**
     * Cancels each tracked notification by its stored tag and id, then empties the list.
     */
    public synchronized void cancelAll() {
        for (Pair<Integer, String> p : notifications) {
            manager.cancel(p.second, p.first);
            createNotification(R.string.download_rly_cancel);
        }
        notifications.clear();
    }

    /**
     * Receives the id to post or update, the progress code chosen by the overloads below, and push
     * data, with null and -1 when there is none.
     */
    public abstract void createNotification(String message, int notificationID, int progress, String pushFrom, int pushId, int issueID);

    //creates simple notification with message and return provider's id
    public int createNotification(String message) {
        // The counter is advanced before the call, so the returned id is the one the notification
        // was posted under.
        lastId++;
        createNotification(message, lastId, -1, null, -1, -1);
        return lastId;
    }

    //creates simple notification with message and return provider's id
    public int createNotification(@StringRes int messageRes) {
        return createNotification(context.getString(messageRes));
    }

    //creates simple progressable notification with message and return provider's id
    public int createProgressNotification(String message, int progress) {
        lastId++;
        createNotification(message, lastId, 0, null, -1, progress);
        return lastId;
    }

    //creates simple progressable notification with message and return provider's id
    public int createProgressNotification(@StringRes int messageRes, int progress) {
        return createProgressNotification(context.getString(messageRes), progress);
    }

    //creates push notification
    public int createPushNotification(String message, String pushFrom, int pushId, int pushIssueId) {
        lastId++;
        createNotification(message, lastId, -1, pushFrom, pushId, pushIssueId);
        return lastId;
    }

    /**
     * Posts under the caller's tag with id 100 and does not advance lastId.
     */
    public int createPushNotification(String ticker, String text, String tag, int smallIcon, String imgURL, String pushFrom, int pushId, int pushIssueId) {
        createNotification(ticker, text, tag, smallIcon, imgURL, pushFrom, pushId, 100, pushIssueId);
        return lastId;
    }

    //creates progressable notification with progress bar
    public void createNotification(String message, int id, String pushFrom, int pushId, boolean restartAll) {
        // restartAll true passes -2 as progress, false passes -3.
        createNotification(message, id, restartAll ? -2 : -3, pushFrom, -1, pushId);
    }

    //creates progressable notification with progress bar
    public void createNotification(@StringRes int messageRes, int id, String pushFrom, int pushId, boolean restartAll) {
        createNotification(context.getString(messageRes), id, restartAll ? -2 : -3, pushFrom, -1, pushId);
    }


    //creates clickable or progressable notification depending on progress
    public void createNotification(@StringRes int messageRes, int id, int progress) {
        createNotification(context.getString(messageRes), id, progress, null, -1, -1);
    }

    public void createNotification(String message, int id, int progress, int issueID) {
        createNotification(message, id, progress, null, -1, issueID);
    }

    /**
     * Records the id for cancel and cancelAll; a pair already present is not added twice.
     */
    public void putNotification(int id) {
        Pair<Integer, String> p = new Pair(id, context.getPackageName());
        if (!notifications.contains(p)) {
            notifications.add(p);
        }
    }

    /**
     * Only a successful HTTP response posts the notification; on network failure nothing is shown.
     * An exception while building or enqueuing the request, such as an invalid URL, is printed.
     */
    public void createNotification(final String ticker, final String text, final String tag, int smallIcon, String imgURL, final String pushFrom, final int pushId, final int notificationId, final int pushIssueId) {
        try {
            AndroidUtils.getBitmapFromURL(imgURL, new Callback() {
                @Override public void onFailure(Call call, IOException e) {}

                @Override public void onResponse(Call call, Response response) throws IOException {
                    final Intent intent = new Intent(context, MainActivity.class);
                    // Push extras are added only when both pushFrom and pushId are set; otherwise
                    // MainActivity opens without them.
                    if (pushFrom != null && pushId != -1) {
                        intent.putExtra("fromPush", pushFrom);
                        intent.putExtra("pushId", pushId);
                        intent.putExtra("pushIssueId", pushIssueId);
                    }

                    byte[] bytes = response.body().bytes();
                    Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    int dpSize = 100;
                    // Icon limit of 100 dp in pixels: 200 at density 2.
                    int pSize = AndroidUtils.dpToPx(dpSize);
                    // Scales to pSize wide, keeping the aspect ratio: 400x300 with pSize 200 gives
                    // 200x150. A body that is no image posts the notification without one.
                    if (b != null && (b.getWidth() > pSize || b.getHeight() > pSize)) {
                        Bitmap b2= Bitmap.createScaledBitmap(b, pSize, b.getHeight()*pSize/b.getWidth(), true);
                        b.recycle();
                        b=b2;
                    }

                    // Request code 0 with FLAG_UPDATE_CURRENT makes every such notification share
                    // one PendingIntent, whose extras are replaced by the latest posted ones.
                    Notification notification = new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.fensazo_white)
                            .setAutoCancel(true)
                            .setTicker(ticker)
                            .setContentText(text)
                            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                            .setLargeIcon(b)
                            .setContentTitle(context.getString(R.string.appl_name))
                            .build();

                    // Clearing defaults turns off default sound, vibration and lights; lights are
                    // then set explicitly to blink one second on and one second off.
                    notification.defaults = 0;
                    notification.priority = Notification.PRIORITY_DEFAULT;
                    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    notification.ledARGB = -R.attr.drawerArrowStyle;
                    notification.ledOnMS = 1000;
                    notification.ledOffMS = 1000;

                    manager.notify(tag, notificationId, notification);
                    if (b != null) b.recycle();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
