/*
 * Puts the service in the foreground as soon as it is created, showing a notification that opens
 * UnityPlayerActivity when tapped. onCreate builds the notification, which first registers its
 * channel on API 26 and later, and then passes it to startForeground. onBind returns null, so the
 * service can only be started and never bound.
 */
package com.quatator.winter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class WinterForegroundService extends Service {

    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    /**
     * startForeground rejects an ID of 0, so this must stay non-zero.
     */
    private static final int NOTIFICATION_ID = 123; // 正数，唯一ID

    @Override
    public void onCreate() {
        super.onCreate();

        // 启动前台服务并立即显示通知
        Notification notification = createNotification();
        startForeground(NOTIFICATION_ID, notification);
    }

    private Notification createNotification() {
        // This runs on every build; creating a channel again with the same ID does not add a
        // second channel.
        createNotificationChannel();

        // From Android 12 a PendingIntent must say whether it is mutable.
        int flags = PendingIntent.FLAG_IMMUTABLE;

        Intent intent = new Intent(this, UnityPlayerActivity.class);
        // Request code 0 with an equal intent makes repeated calls return the same PendingIntent
        // rather than a new one.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intent, flags);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Foreground Service")
                .setContentText("Install Package...")
                .setContentIntent(pendingIntent)
                .build();
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26; below that the builder ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(CHANNEL_ID,
                            "Foreground Service Channel",
                            NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager =
                    getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A null binder means bindService clients get nothing.
        return null;
    }
}
