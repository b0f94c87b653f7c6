package com.sydelix.lcm.store.dena.auth.dena;

import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;

/**
 * The login module's state: the store account server's domain, and the session of the account
 * logged in (its access token, open id, login method and user info).
 */
public class DenaAuth {
    public static String domain;
    public static String mAccessToken;
    public static String openId;
    public static String loginMethod;
    public static UserInfo userInfo;
}
