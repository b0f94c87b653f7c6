package com.sydelix.lcm.store.googleplay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN, part of the Google Play billing client stand-in (see IabHelper): an item's store
 * listing, read from its JSON.
 */
public class SkuDetails {
	private final JSONObject mJson;

	public SkuDetails(String json) throws JSONException {
		mJson = new JSONObject(json);
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getType() {
		return mJson.optString("type");
	}

	public String getDescription() {
		return mJson.optString("description");
	}
}
