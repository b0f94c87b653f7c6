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

    public interface OnSendVerifyCode {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    public interface OnBindMobile {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    private final Activity mActivity;

    public SettingsTask(Activity activity) {
        mActivity = activity;
    }

    private void post(String api, JSONObject body, Response.Listener<JSONObject> listener,
            final DStoreError.DErrorType errorType, final OnError onError) {
        VolleyManager.getInstance(mActivity).onRunHttp(new LCMJsonObjectRequest(Request.Method.POST, api, body,
                listener, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onError.onError(new DStoreError(error, errorType));
                    }
                }));
    }

    private interface OnError {
        void onError(DStoreError error);
    }

    public void sendVerifyCode(String phone, String areaId, int type, final OnSendVerifyCode callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("bundleId", mActivity.getPackageName());
            body.put("phone", phone);
            body.put("areaId", Integer.parseInt(areaId));
            // signed as the login's code requests are
            body.put("sig", MD5.encode2Hex(phone + "YOUR_SIG_SALT"));
            body.put("type", type);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(Utils.getVerifySmsAPI(mActivity), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, DStoreError.DErrorType.SETTINGS_SEND_VERIFY_CODE_ERROR, new OnError() {
            public void onError(DStoreError error) {
                callback.onError(error);
            }
        });
    }

    public void bindMobile(String phone, String areaId, String verifyCode, final OnBindMobile callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("accessToken", DenaAuth.mAccessToken);
            body.put("phone", phone);
            body.put("areaId", Integer.parseInt(areaId));
            body.put("code", verifyCode);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(SettingsApiConst.getBindMobileApi(mActivity), body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onSuccess(response);
            }
        }, DStoreError.DErrorType.SETTINGS_BIND_MOBILE_ERROR, new OnError() {
            public void onError(DStoreError error) {
                callback.onError(error);
            }
        });
    }
}
