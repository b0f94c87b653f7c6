package com.sydelix.lcm.store.googleplay;

/**
 * Hears that the store logged out.
 */
public interface OnLogoutListener {
	void onLogout(String extra);
}
