package com.sydelix.lcm.store.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, part of the Google Play billing client stand-in (see IabHelper): an owned purchase,
 * read from its purchase JSON.
 */
public class Purchase {
	private final JSONObject mJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		mJson = new JSONObject(jsonPurchaseInfo);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getOrderId() {
		return mJson.optString("orderId");
	}

	public String getPackageName() {
		return mJson.optString("packageName");
	}

	public long getPurchaseTime() {
		return mJson.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return mJson.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return mJson.optString("developerPayload");
	}

	public String getToken() {
		return mJson.optString("purchaseToken");
	}

	@Override
	public String toString() {
		return "Purchase: " + mJson;
	}
}
