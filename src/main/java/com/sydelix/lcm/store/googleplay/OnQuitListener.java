package com.sydelix.lcm.store.googleplay;

/**
 * Hears that the user confirmed quitting.
 */
public interface OnQuitListener {
	void onQuitComplete(String extra);
}
