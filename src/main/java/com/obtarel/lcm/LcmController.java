/*
 * Starts the LCM SDK once per process, binding it to the current game activity and the supplied
 * event handler.
 */
package com.obtarel.lcm;

import android.app.Activity;

import com.sydelix.lcm.sdk.LCMSDK;
import com.selvolix.gamejs.activity.GameJSActivity;

public class LcmController {

	private static boolean _init = false;
	private static Activity mActivity;
	private static final String TAG = "LcmController";

	static public boolean isInitialized() {
		return _init;
	}

	static public void initLCMSdk(LcmEventHandler eventHandler) {
		initializeLCM(eventHandler);
	}

	static public void initializeLCM(LcmEventHandler eventHandler) {

		final GameJSActivity Act = GameJSActivity.getActivity();

		// The static flag turns later calls into no-ops, so a different handler passed afterwards
		// is ignored.
		if (!isInitialized()) {
			LCMSDK.init(Act, eventHandler);
			_init = true;
			mActivity = Act;
		}

	}

}
