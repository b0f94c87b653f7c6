/*
 * Reads and writes string sets in one private preferences file, always through copies.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The store's saved sets of strings.
 */
public class PreferencesUtils {
	private static final String PREFERENCES_NAME = "lcm.googleplay";
	private final SharedPreferences mPreferences;

	public PreferencesUtils(Context context) {
		mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public Set<String> getCommonStringSet(String name) {
		// The set SharedPreferences returns must not be modified, so callers get a copy they may
		// change; a missing name gives an empty set.
		return new HashSet<String>(mPreferences.getStringSet(name, new HashSet<String>()));
	}

	public void putCommonStringSet(String name, Set<String> set) {
		// commit writes synchronously, so the set is saved when this returns.
		mPreferences.edit().putStringSet(name, new HashSet<String>(set)).commit();
	}
}
