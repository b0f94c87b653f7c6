/*
 * Shows an update prompt whose three stages share one window: a button row for the offer, a
 * progress row and an install row. getInstance keeps a single static dialog and builds a new one
 * whenever it is asked for a different owner activity, so a dialog obtained earlier for another
 * activity is dropped from the static field. showDialog fills the texts and listeners and resets
 * visibility so only the button row shows. Callers move to the later stages themselves through the
 * exposed parent views, progress bar and percent text, and hook the install button with
 * setInstallBtnOnClick.
 */
package com.sydelix.lcm.sdk.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

/**
 * The update dialog: the offer with its buttons, then the download's progress, then install.
 * One per activity.
 */
public class LCMUpdateDialog extends Dialog {
    private static LCMUpdateDialog sInstance;
    private final TextView mTitle;
    private final TextView mMessage;
    private final Button mPositive;
    private final Button mNegative;
    private final ViewGroup mButtonParent;
    private final ViewGroup mInstallParent;
    private final ViewGroup mProgressBarParent;
    private final ProgressBar mProgressBar;
    private final TextView mPercent;
    private final Button mInstall;

    public static LCMUpdateDialog getInstance(Activity activity) {
        // Compared by identity, so a new instance of the same activity class still gets a fresh
        // dialog inflated against its own context.
        if (sInstance == null || sInstance.getOwnerActivity() != activity) {
            sInstance = new LCMUpdateDialog(activity);
        }
        return sInstance;
    }

    private LCMUpdateDialog(Activity activity) {
        super(activity);
        // Recorded so that getInstance can compare the caller's activity against it later.
        setOwnerActivity(activity);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LCMResource r = LCMResource.getInstance(activity);
        // Layout and view ids are resolved by name at runtime, so these names must exist in the
        // host app's resources; an unknown name makes the lookup return 0.
        setContentView(r.getLayoutForId("lcm_update_dialog"));
        mTitle = (TextView) findViewById(r.getId("update_dialog_title"));
        mMessage = (TextView) findViewById(r.getId("update_dialog_msg"));
        mPositive = (Button) findViewById(r.getId("update_button_positive"));
        mNegative = (Button) findViewById(r.getId("update_button_negative"));
        mButtonParent = (ViewGroup) findViewById(r.getId("update_button_parent"));
        mInstallParent = (ViewGroup) findViewById(r.getId("update_install_parent"));
        mProgressBarParent = (ViewGroup) findViewById(r.getId("update_pb_parent"));
        mProgressBar = (ProgressBar) findViewById(r.getId("update_dialog_pb"));
        mPercent = (TextView) findViewById(r.getId("update_dialog_percent"));
        mInstall = (Button) findViewById(r.getId("update_button_install"));
    }

    /** Shows the offer; null texts take the defaults, and a null negative listener hides that button. */
    public void showDialog(String title, String message, String positiveText,
            final DialogInterface.OnClickListener positive, String negativeText,
            final DialogInterface.OnClickListener negative, boolean cancelable) {
        LCMResource r = LCMResource.getInstance(getContext());
        // The title falls back to a string resource, but the message has no fallback, so a null
        // message shows as empty text.
        mTitle.setText(title != null ? title : r.getString("lcm_update_dialog_title_content"));
        mMessage.setText(message);
        mPositive.setText(positiveText != null ? positiveText : r.getString("lcm_update_dialog_btn_positive"));
        // The view click is forwarded as a DialogInterface click with BUTTON_POSITIVE, so the
        // listener receives this dialog and decides itself whether to dismiss it.
        mPositive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                positive.onClick(LCMUpdateDialog.this, BUTTON_POSITIVE);
            }
        });
        mNegative.setText(negativeText != null ? negativeText : r.getString("lcm_update_dialog_btn_negative"));
        // Hiding the button is the only effect of a null listener; the click hook below is still
        // set, but a GONE button receives no clicks.
        mNegative.setVisibility(negative == null ? View.GONE : View.VISIBLE);
        mNegative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                negative.onClick(LCMUpdateDialog.this, BUTTON_NEGATIVE);
            }
        });
        // Every call returns the dialog to the offer stage, so reusing the instance after a
        // download hides the earlier progress and install rows.
        mButtonParent.setVisibility(View.VISIBLE);
        mProgressBarParent.setVisibility(View.GONE);
        mInstallParent.setVisibility(View.GONE);
        // With false, the back key and outside taps no longer cancel the dialog.
        setCancelable(cancelable);
        show();
    }

    public void setInstallBtnOnClick(View.OnClickListener listener) {
        mInstall.setOnClickListener(listener);
    }

    public View getButtonParent() {
        return mButtonParent;
    }

    public View getProgressBarParent() {
        return mProgressBarParent;
    }

    public View getInstallParent() {
        return mInstallParent;
    }

    public ProgressBar getProcessbar() {
        return mProgressBar;
    }

    public TextView getPercentTextView() {
        return mPercent;
    }
}
