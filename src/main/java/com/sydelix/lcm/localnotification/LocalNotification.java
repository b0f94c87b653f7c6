package com.sydelix.lcm.localnotification;

import android.content.Context;

/**
 * A notification to show every day at the given time; icon 0 means the app's launcher icon.
 */
public class LocalNotification {
    final int hour;
    final int minute;
    final String message;
    final String title;
    final int iconId;

    public LocalNotification(Context context, int hour, int minute, String message, String title, int iconId) {
        this.hour = hour;
        this.minute = minute;
        this.message = message;
        this.title = title;
        this.iconId = iconId != 0 ? iconId
                : context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
    }
}
