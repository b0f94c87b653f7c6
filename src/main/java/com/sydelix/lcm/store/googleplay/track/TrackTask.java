/*
 * A single shared task posts purchase tracks as JSON to the domain's track path through the Volley
 * queue. A new track that fails to post is added to a string set saved under a key built from the
 * current credential. When that set is passed back with kept true, each track that posts is
 * removed from it. updateKept is synchronized, so concurrent answers do not lose each other's
 * changes.
 */
package com.sydelix.lcm.store.googleplay.track;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.SLog;
import com.sydelix.lcm.store.googleplay.util.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;

/**
 * Posts purchase tracks to the platform server. A track that fails is kept, per credential, and
 * sent again by track(true, kept).
 */
public class TrackTask {
	private static final String TAG = TrackTask.class.getSimpleName();
	private static final String TRACK_PATH = "/v1/purchase/track";
	private static TrackTask sInstance;
	private Context mContext;
	private String mDomain;

	/** The one task, now working for the given context and platform domain. */
	public static synchronized TrackTask getInstance(Context context, String domain) {
		if (sInstance == null) {
			sInstance = new TrackTask();
		}
		// Each call replaces the context and domain, so later tracks go to the most recent
		// caller's domain; the application context is kept instead of an activity.
		sInstance.mContext = context.getApplicationContext();
		sInstance.mDomain = domain;
		return sInstance;
	}

	public void trackOnGoingPurchase(String action, String extra, String transactionId, JSONObject info)
			throws JSONException {
		JSONObject track = new JSONObject();
		track.put("action", action);
		track.put("transactionId", transactionId);
		track.put("info", info);
		track.put("extra", extra);
		// The time is taken in milliseconds when the track is built, so a resend carries the
		// original time.
		track.put("time", System.currentTimeMillis());
		track(false, Collections.singleton(track.toString()));
	}

	/** Sends each track; a kept one is dropped once sent, a new one is kept if sending fails. */
	public void track(final boolean kept, Set<String> tracks) {
		for (final String track : tracks) {
			JSONObject body;
			try {
				body = new JSONObject(track);
			} catch (JSONException e) {
				SLog.e(TAG, "Dropping a malformed track: " + track, e);
				continue;
			}
			LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, mDomain + TRACK_PATH, body,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							if (kept) {
								updateKept(track, false);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							SLog.w(TAG, "Track failed, kept for later: " + error);
							// A kept track that fails again is already stored, so only new tracks
							// are added.
							if (!kept) {
								updateKept(track, true);
							}
						}
					});
			VolleyManager.getInstance(mContext).onRunHttp(request);
		}
	}

	private synchronized void updateKept(String track, boolean add) {
		PreferencesUtils preferences = new PreferencesUtils(mContext);
		// The key includes the credential as read now, so a kept track is resent and removed only
		// while that credential is current; removal matches the exact string.
		String name = "lcm_track" + GooglePlayStoreProvider.getCredential();
		Set<String> set = preferences.getCommonStringSet(name);
		if (add) {
			set.add(track);
		} else {
			set.remove(track);
		}
		preferences.putCommonStringSet(name, set);
	}
}
