/*
 * Holds a platform user's numeric id and fetches the accounts linked to it. getLinkInfo posts the
 * id to the link-info endpoint through the SDK's request helper and turns the reply into
 * SocialInfo entries for the callback. The callback gets either a list, which may be empty, with a
 * null error, or a null list with an error.
 */
package com.sydelix.lcm.sdk.user;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.social.SocialInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in platform user.
 */
public class User {

    public interface GetLinkInfoCallback {
        void onComplete(List<SocialInfo> linkInfo, LCMError error);
    }

    private final long userId;

    public User(long userId) {
        this.userId = userId;
    }

    public long getUserId() {
        return userId;
    }

    /** Asks the platform which accounts are linked to this user. */
    public void getLinkInfo(Activity activity, final GetLinkInfoCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("userId", userId);
        } catch (JSONException e) {
            // put with a long does not fail for a non-null name, so the wrap only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }
        LCMSDK.request(activity, "/v1/user/linkinfo", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<SocialInfo> linkInfo = new ArrayList<SocialInfo>();
                JSONArray array = response.optJSONArray("linkInfo");
                // A missing linkInfo array gives an empty list, not an error; optString makes an
                // absent type or id an empty string.
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject one = array.optJSONObject(i);
                    linkInfo.add(new SocialInfo(one.optString("type"), one.optString("id")));
                }
                callback.onComplete(linkInfo, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or server failure is reported as the link-info auth error type
                // carrying the Volley error's text, with a null list.
                callback.onComplete(null, new LCMError(LCMError.ErrorType.AUTH_GET_LINK_INFO_ERROR, String.valueOf(error)));
            }
        });
    }

    @Override
    public String toString() {
        return "User{userId=" + userId + "}";
    }
}
