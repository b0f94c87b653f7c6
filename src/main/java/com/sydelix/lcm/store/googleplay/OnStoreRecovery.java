package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

/**
 * Answers a store recovery: the recovery list of the purchases consumed, or an error.
 */
public interface OnStoreRecovery {
	void onFinish(JSONObject result);

	void onError(int errorCode, String errorMsg);
}
