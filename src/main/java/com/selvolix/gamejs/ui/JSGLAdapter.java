/*
 * Both overloads hand NgJNI.triggerCustomEvent an event name and a JSON text: an empty object, or
 * one with a single boolean. For example, ("ready", "ok", true) gives {"ok":true}.
 */
package com.selvolix.gamejs.ui;

import com.selvolix.gamejs.NgJNI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends custom events from the Java side to the game's JS.
 */
public class JSGLAdapter {
	private static JSGLAdapter sInstance;

	public static synchronized JSGLAdapter getInstance() {
		if (sInstance == null) {
			sInstance = new JSGLAdapter();
		}
		return sInstance;
	}

	public void triggerCustomEventResponse(String name) {
		NgJNI.triggerCustomEvent(name, "{}");
	}

	public void triggerCustomEventResponse(String name, String key, boolean value) {
		JSONObject data = new JSONObject();
		try {
			data.put(key, value);
		} catch (JSONException e) {
			// A rejected key becomes an unchecked exception, so callers need no try block.
			throw new IllegalArgumentException(e);
		}
		NgJNI.triggerCustomEvent(name, data.toString());
	}
}
