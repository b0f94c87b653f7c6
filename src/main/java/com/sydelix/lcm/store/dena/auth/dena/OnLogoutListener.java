package com.sydelix.lcm.store.dena.auth.dena;

/**
 * Hears that the store account logged out.
 */
public interface OnLogoutListener {
    void onLogout(String extra);
}
