/*
 * A ContentObserver on the SMS provider: once register is called, any change under the SMS URI
 * makes it read the newest inbox message and pass the first six-digit code found there to
 * ModifyMobileActivity.setCode. The resolver keeps it registered until unRegister is called.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Watches incoming text messages and puts a verification code found in the newest one into the
 * modify-mobile screen.
 */
public class SmsContent extends ContentObserver {
    private static final Uri SMS = Uri.parse("content://sms/");
    private static final Uri INBOX = Uri.parse("content://sms/inbox");
    /**
     * Exactly six digits with no digit on either side: "code 123456." yields 123456, while
     * "1234567" yields nothing.
     */
    private static final Pattern CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");
    private final Activity mActivity;

    public SmsContent(Handler handler, Activity activity) {
        super(handler);
        mActivity = activity;
    }

    public void register() {
        mActivity.getContentResolver().registerContentObserver(SMS, true, this);
    }

    public void unRegister() {
        mActivity.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Sorting by date descending makes the first row the newest message; only its body column
        // is read.
        Cursor cursor = mActivity.getContentResolver().query(INBOX, new String[] { "body" }, null, null, "date desc");
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                Matcher matcher = CODE.matcher(cursor.getString(0));
                if (matcher.find()) {
                    ModifyMobileActivity.setCode(matcher.group());
                }
            }
        } finally {
            cursor.close();
        }
    }
}
