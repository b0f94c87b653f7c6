/*
 * An abstract clickable row that inflates the login-button layout into itself and fills its icon
 * and label from the subclass. It registers itself as its own click listener, so each subclass
 * supplies onClick, with the stored activity and credential callback to hand.
 */
package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

/**
 * One login method in the picker: an icon and a label; a click starts that method's login.
 */
public abstract class LoginButton extends LinearLayout implements View.OnClickListener {
    protected Activity mActivity;
    protected OnGetCredential mOnGetCredential;
    protected LCMResource resource;

    public LoginButton(Activity activity) {
        // The credential callback stays null on this path.
        this(activity, null);
    }

    public LoginButton(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        mActivity = activity;
        mOnGetCredential = onGetCredential;
        resource = LCMResource.getInstance(activity);
        inflate(activity, resource.getLayoutForId("dena_store_tw_auth_login_button_layout"), this);
        ((ImageView) findViewById(resource.getId("dena_store_tw_auth_login_button_icon"))).setImageDrawable(getIconDrawable());
        ((TextView) findViewById(resource.getId("dena_store_tw_auth_login_button_text"))).setText(getText());
        setOnClickListener(this);
    }

    /**
     * Called from LoginButton's constructor before the subclass's field initializers run, so
     * implementations of this and getText must not depend on their own fields.
     */
    public abstract Drawable getIconDrawable();

    public abstract String getText();
}
