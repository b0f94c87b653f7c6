/*
 * Holds one platform notice and shows it in a non-cancelable dialog on the UI thread. It falls
 * back to resource strings when the title or content is null or empty. The single positive button
 * closes the dialog and then calls the callback. The error code and the before-login flag are only
 * stored and returned, for the caller to decide whether and when to show the notice.
 */
package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

/**
 * A notice from the platform, shown before login or after it. After login its error code tells
 * whether there is one to show (0), none, or the check failed.
 */
public class LCMAnnouncement {

    public interface AnnouncementCallback {
        void onDismiss();
    }

    private final Activity activity;
    /**
     * After login, 0 means there is a notice to show; other values mean there is none or the check
     * failed.
     */
    private final int errorCode;
    private final String title;
    private final String content;
    private final boolean beforeLogin;

    public LCMAnnouncement(Activity activity, int errorCode, String title, String content, boolean beforeLogin) {
        this.activity = activity;
        this.errorCode = errorCode;
        this.title = title;
        this.content = content;
        this.beforeLogin = beforeLogin;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isBeforeLoginAnnouncement() {
        return beforeLogin;
    }

    /**
     * Wrapped in runOnUiThread, so it may be called from any thread; the callback fires only after
     * the user taps the positive button.
     */
    public void showDefaultUI(final AnnouncementCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                LCMResource r = LCMResource.getInstance(activity);
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(r.getLayoutForId("lcm_announcement_dialog"));
                ((TextView) dialog.findViewById(r.getId("announcement_dialog_title"))).setText(
                        TextUtils.isEmpty(title) ? r.getString("lcm_unknown_announcement_title") : title);
                ((TextView) dialog.findViewById(r.getId("announcement_dialog_msg"))).setText(
                        TextUtils.isEmpty(content) ? r.getString("lcm_unknown_announcement_content") : content);
                dialog.findViewById(r.getId("announcement_button_positive")).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onDismiss();
                    }
                });
                // With cancel disabled, the positive button is the only way this dialog closes.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    @Override
    public String toString() {
        return "LCMAnnouncement{errorCode=" + errorCode + ", title=" + title + ", beforeLogin=" + beforeLogin + "}";
    }
}
