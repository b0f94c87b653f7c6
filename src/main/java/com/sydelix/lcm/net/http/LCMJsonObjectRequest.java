package com.sydelix.lcm.net.http;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A request that posts a JSON object (or gets, without one) and answers a JSON object. API answers
 * are not cached, so that requests to one URL never wait for or answer each other.
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

	public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		setShouldCache(false);
	}

	public LCMJsonObjectRequest(String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
		setShouldCache(false);
	}
}
