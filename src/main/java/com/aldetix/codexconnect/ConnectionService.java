/*
 * Foreground service that keeps the device connection running while the client is unlocked.
 * `onCreate` posts an ongoing low-importance notification with an open action and a lock action.
 * `onStartCommand` then locks on request, stops when the client is locked, or starts the
 * connection and asks to be restarted.
 */
package com.aldetix.codexconnect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class ConnectionService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        var notificationManager = getSystemService(NotificationManager.class);
        // The channel id "bridge" must match the one given to the builder below, or the
        // notification cannot be posted on API 26 and later.
        notificationManager.createNotificationChannel(new NotificationChannel("bridge", "设备连接", NotificationManager.IMPORTANCE_LOW));
        // Separate request codes 1 and 2 keep the open and lock PendingIntents distinct.
        // FLAG_IMMUTABLE is required on recent Android versions.
        var open = PendingIntent.getActivity(this, 1, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var lock = PendingIntent.getService(this, 2, new Intent(this, ConnectionService.class).setAction("lock"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        var notification = new Notification.Builder(this, "bridge")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("AicgLinks")
                .setContentText("已解锁，设备连接保持中")
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "锁定", lock).build())
                .build();
        // Must be called promptly after a foreground start; the id must be non-zero.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "lock".equals(intent.getAction())) {
            ((BridgeApp) getApplication()).client.lock();
            stopSelf();
        }
        var client = ((BridgeApp) getApplication()).client;
        // A locked client, including right after the lock action, stops the service and asks the
        // system not to recreate it.
        if (!client.unlocked()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        client.connection.start();
        // START_STICKY asks the system to restart the service after it is killed, possibly with a
        // null intent, which the null check above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
