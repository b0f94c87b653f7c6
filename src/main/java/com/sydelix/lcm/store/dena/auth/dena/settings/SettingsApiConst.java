/*
 * Builds full settings URLs by putting each path after DenaAuth.domain as it stands when called,
 * so a domain set later is picked up by later calls.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings;

import android.content.Context;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;

/**
 * The store account server's settings endpoints.
 */
public class SettingsApiConst {
    public static final String API_SEND_VERIFY_EMAIL = "/user/email/verify";
    public static final String API_BIND_MOBILE = "/user/mobile/bind";

    public static String getSendVerifyEmailApi(Context context) {
        return DenaAuth.domain + API_SEND_VERIFY_EMAIL;
    }

    public static String getBindMobileApi(Context context) {
        return DenaAuth.domain + API_BIND_MOBILE;
    }
}
