package com.selvolix.gamejs.ui;

import com.selvolix.gamejs.NgJNI;

/**
 * Engine commands. The compositor is retained while the app is paused, so the engine keeps its
 * last frame, and released on resume.
 */
public class Commands {
	private static Commands sInstance;

	public static synchronized Commands getInstance() {
		if (sInstance == null) {
			sInstance = new Commands();
		}
		return sInstance;
	}

	public void retainCompositor() {
		NgJNI.setCompositorRetained(true);
	}

	public void releaseCompositor() {
		NgJNI.setCompositorRetained(false);
	}
}
