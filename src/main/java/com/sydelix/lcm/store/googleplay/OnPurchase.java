package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

/**
 * Answers a purchase: the pay info of the consumed purchase, or an error.
 */
public interface OnPurchase {
	void onSuccess(JSONObject payInfo);

	void onError(int errorCode, String errorMsg);
}
