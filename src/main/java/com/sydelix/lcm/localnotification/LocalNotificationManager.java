/*
 * setRepeatingEveryDay packs a notification's fields into a broadcast aimed at this receiver and
 * sets a daily alarm for its next hour and minute. onReceive reads the same extras back and posts
 * the notification. The request code ties the two together: it is both the PendingIntent's request
 * code and the notification id. So a new alarm with the same code replaces the old one, and each
 * notification shown replaces the last one shown.
 */
package com.sydelix.lcm.localnotification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

/**
 * Schedules daily local notifications with the alarm manager, and, as the receiver of those
 * alarms, shows them. A request code names one notification: scheduling it again replaces it.
 */
public class LocalNotificationManager extends BroadcastReceiver {
    private static final String CHANNEL_ID = "lcm_local_notification";

    public static void setRepeatingEveryDay(Context context, int requestCode, LocalNotification notification) {
        Intent intent = new Intent(context, LocalNotificationManager.class);
        intent.putExtra("id", requestCode);
        intent.putExtra("title", notification.title);
        intent.putExtra("message", notification.message);
        intent.putExtra("icon", notification.iconId);
        // FLAG_UPDATE_CURRENT swaps the extras of an existing match; FLAG_IMMUTABLE is required
        // from API 31.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, notification.hour);
        next.set(Calendar.MINUTE, notification.minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 21:30, a time of 20:00 has passed, so the first alarm is tomorrow at 20:00,
        // while 22:00 would fire today.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_MONTH, 1);
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at wall-clock time, but repeating alarms are inexact from
        // API 19, so delivery may drift.
        alarms.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pending);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; the channel is named after the notification's title.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, intent.getStringExtra("title"),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent the notification opens nothing when tapped, and auto-cancel
        // still removes it.
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // A missing icon extra reads as 0.
        builder.setSmallIcon(intent.getIntExtra("icon", 0))
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("message"))
                .setAutoCancel(true);
        manager.notify(intent.getIntExtra("id", 0), builder.build());
    }
}
