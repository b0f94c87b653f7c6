/*
 * A login button for the mobile option in the login method picker. Its icon and label come from
 * named resources. A click hides the picker's extra options, then opens the mobile login dialog
 * with the button's activity and credential callback.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.mobile.MobileLoginDialog;

public class MobileLoginButton extends LoginButton {

    public MobileLoginButton(Activity activity) {
        super(activity);
    }

    public MobileLoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity, onGetCredential);
    }

    @Override
    public Drawable getIconDrawable() {
        return resource.getDrawable("dena_store_tw_login_mobile_icon");
    }

    @Override
    public String getText() {
        return resource.getString("dena_store_tw_auth_picker_text_mobile_login");
    }

	@Override
	public void onClick(View v) {
		LoginMethodPickerDialog.hideMore();
        // mActivity and mOnGetCredential are inherited from LoginButton and are set by whichever
        // constructor was used.
        MobileLoginDialog.showDialog(mActivity, mOnGetCredential, false);
	}
}
