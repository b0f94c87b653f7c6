/*
 * Builds the JSON bodies of the two settings requests and hands them to one shared POST helper,
 * which runs them on the app's Volley queue and passes the answer to the caller's callback. A
 * verification code is asked for first with the phone and area; the code the user gets is then
 * sent with the logged-in access token to bind the number. A failure reaches the caller as a
 * DStoreError tagged with that request's own error type.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.sdk.update.MD5;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account settings' requests to the store account server: a verification code for a new
 * mobile number, and binding that number to the logged-in account.
 */
public class SettingsTask {

    /** The answer to a settings request: the server's JSON, or the request's failure. */
    public interface OnResponse {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    public interface OnSendVerifyCode extends OnResponse {
    }

    public interface OnBindMobile extends OnResponse {
    }

    private final Activity mActivity;

    public SettingsTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * For each request the callback gets either the response JSON or a DStoreError wrapping the
     * Volley error, and errorType tells the two requests' failures apart.
     */
    private void post(String api, JSONObject body, final DStoreError.DErrorType errorType,
            final OnResponse callback) {
        VolleyManager.getInstance(mActivity).onRunHttp(new LCMJsonObjectRequest(Request.Method.POST, api, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onError(new DStoreError(error, errorType));
                    }
                }));
    }

    public void sendVerifyCode(String phone, String areaId, int type, OnSendVerifyCode callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("bundleId", mActivity.getPackageName());
            body.put("phone", phone);
            // areaId must be a decimal integer string such as "81"; a null or non-numeric value
            // makes Integer.parseInt throw NumberFormatException, which this catch does not take,
            // before any request is sent.
            body.put("areaId", Integer.parseInt(areaId));
            // signed as the login's code requests are
            body.put("sig", MD5.encode2Hex(phone + "YOUR_SIG_SALT"));
            body.put("type", type);
        } catch (JSONException e) {
            // The keys are literals, so a JSONException is not expected here; it is rethrown
            // unchecked rather than sending a half-built body.
            throw new IllegalStateException(e);
        }
        post(Utils.getVerifySmsAPI(mActivity), body, DStoreError.DErrorType.SETTINGS_SEND_VERIFY_CODE_ERROR, callback);
    }

    public void bindMobile(String phone, String areaId, String verifyCode, OnBindMobile callback) {
        JSONObject body = new JSONObject();
        try {
            // The token is read from DenaAuth when this is called, so the bind goes to whichever
            // account that token belongs to at that moment.
            body.put("accessToken", DenaAuth.mAccessToken);
            body.put("phone", phone);
            body.put("areaId", Integer.parseInt(areaId));
            body.put("code", verifyCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(SettingsApiConst.getBindMobileApi(mActivity), body, DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR, callback);
    }
}
