/*
 * Keeps at most one picker on screen through a static reference: show dismisses any earlier one
 * before creating and showing a new dialog, and hideMore dismisses and forgets it.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.LinearLayout;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

/**
 * Lists the login methods; it hides once one is chosen.
 */
public class LoginMethodPickerDialog extends Dialog {
    private static LoginMethodPickerDialog sShowing;

    private LoginMethodPickerDialog(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        // requestWindowFeature has to come before setContentView; otherwise Android throws when
        // the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LCMResource r = LCMResource.getInstance(activity);
        setContentView(r.getLayoutForId("dena_store_tw_auth_picker"));
        // Not cancelable, so back presses and outside touches leave it open; it goes away only
        // through dismiss, as in hideMore.
        setCancelable(false);
        LinearLayout methods = (LinearLayout) findViewById(r.getId("dena_store_tw_login_layout"));
        methods.addView(new MobileLoginButton(activity, onGetCredential));
    }

    public static void show(Activity activity, OnGetCredential onGetCredential) {
        hideMore();
        sShowing = new LoginMethodPickerDialog(activity, onGetCredential);
        sShowing.show();
    }

    public static void hideMore() {
        if (sShowing != null) {
            sShowing.dismiss();
            sShowing = null;
        }
    }
}
