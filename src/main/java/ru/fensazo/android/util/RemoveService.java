/*
 * Service that, on API levels above 25, creates a default-importance notification channel, builds
 * a titled notification on it and enters the foreground with id 661. It then cancels id 661 and
 * asks to be restarted if killed. When the app's task is removed, it cancels all notifications
 * through NotificationUtils and leaves the foreground, removing its notification.
 */
package ru.fensazo.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import ru.fensazo.android.R;

public class RemoveService extends Service {
    NotificationChannel channel;
    NotificationCompat.Builder builder;
    Notification notification;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Older versions skip the channel and foreground step and use the default return.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            channel = new NotificationChannel("fensazo_tele2kz_channel_01",
                    "fensazo_tele2kz_channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) getApplicationContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(channel);
            }
            builder = new NotificationCompat.Builder(this, channel.getId())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("")
                    .setChannelId(channel.getId())
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true);

            notification = builder.build();

            startForeground(661, notification);
            // Uses the same id as the startForeground call just above.
            manager.cancel(661);
            return START_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // No binder is returned, so clients cannot bind.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        NotificationUtils.getInstance().cancelAll();
        stopForeground(true);
    }
}
