/*
 * Runs the widget engine as a foreground service. On Android O and later, startService asks the
 * system to start it. onCreate then posts a minimum-importance notification and calls
 * startForeground. onStartCommand returns START_STICKY so the system recreates the service after
 * killing it. The service can't be bound, since onBind returns null. Failures when starting the
 * service or creating the notification are logged rather than thrown, and a start failure also
 * sends a statistics event.
 */
package com.heytap.widgetengine.home;

import statistics.StatisticsUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.datastore.DrawableIds;
import app.datastore.ResString;

import app.display2.IntentExtraUtil;

import com.heytap.widgetengine.util.WeLog;

public class WidgetForegroundService extends Service {
    private static final String TAG = "WidgetForegroundService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        WeLog.debug(TAG, "onCreate");
        try {
            // A service started with startForegroundService must call startForeground soon after,
            // and errors here are only logged.
            startForegroundNotification();
        } catch (Exception exception) {
            WeLog.warn(TAG, "onCreate createNotification error:" + exception.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WeLog.debug(TAG, "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        WeLog.debug(TAG, "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        return START_STICKY;
    }

    private void startForegroundNotification() {
        // Below O nothing is posted, and startService never starts the service on those versions
        // anyway.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "10";
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelName = "Widget";
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // Creating channel "10" on every onCreate is harmless, because the system keeps an
            // existing channel rather than duplicating it.
            manager.createNotificationChannel(channel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder
                    .setContentTitle(getString(ResString.notificationTitle))
                    .setContentText(getString(ResString.notificationText))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(DrawableIds.notificationIcon)
                    .setContentIntent(IntentExtraUtil.INSTANCE.createDefaultThemePendingIntent(this))
                    .build();
            // Notification id 1 ties this notification to the service's foreground state.
            startForeground(1, builder.build());
        }
    }

    public static void startService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // Any exception from the start request is caught, logged and reported, so callers
                // never see it.
                context.startForegroundService(new Intent(context, WidgetForegroundService.class));
                WeLog.debug(TAG, "start WidgetForegroundService");
            } catch (Exception e) {
                WeLog.error(TAG, "start WidgetForegroundService e=" + e.getMessage());
                StatisticsUtils.sendInteractEventNoTheme("service_start_error", "WidgetForegroundService start failed! " + e.getMessage());
            }
        }
    }
}
