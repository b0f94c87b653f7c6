/*
 * Runs the D-Store account requests for an Android activity: login, collection of device details,
 * SMS and email verification, and submission of a new password. Each request is sent as a JSON
 * POST through VolleyManager and reports back through a listener, toast, timer or callback, so
 * every method returns before its result is known. getCapabilities chains asynchronous permission
 * lookups that fill one shared map and then yield it as JSON. The two loginAndCallback methods run
 * that chain first and feed its result to login. On success they store tokens and user data in
 * DenaAuth and Utils, then hand a credential JSON to OnGetCredential.
 */
package com.sydelix.lcm.store.dena.auth.dena;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.store.dena.auth.dena.common.Const;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.sdk.update.MD5;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.forgotpassword.ForgotPasswordDialog;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarController;
import com.sydelix.lcm.store.dena.auth.dena.mobile.SmsContent;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsApiConst;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鉴权相关类
 */
public class AuthTask {
    private static final String TAG = AuthTask.class.getSimpleName();
    /**
     * Holds the most recent instance and is overwritten by every getInstance call.
     */
    private static AuthTask mInstance;
    /**
     * Used for API URL lookups, string resources, toasts and the Volley queue, and is finished
     * when capability collection fails.
     */
    private Activity mActivity;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so an instance must
     * be built on a thread that has one, such as the main thread; it is used only to delay
     * shutdown after a capability error.
     */
    private Handler handler;
    /**
     * Looks up strings by resource name; within this class it hides the platform R class.
     */
    private LCMResource R;

    /**
     * Receives either the raw server JSON or a DStoreError that wraps the Volley failure with type
     * AUTH_LOGIN_ERROR.
     */
    public interface OnLoginListener {
        void onSuccess(JSONObject response);

        void onError(DStoreError error);
    }

    private AuthTask(Activity activity) {
        mActivity = activity;
        handler = new Handler();
        R = LCMResource.getInstance(activity);
    }

    /**
     * Builds a new AuthTask bound to the given activity on every call instead of returning the
     * stored one, so each caller gets its own activity, handler and resource lookup.
     */
    public static AuthTask getInstance(Activity activity) {
        mInstance = new AuthTask(activity);
        return mInstance;
    }

    /**
     * 执行登录
     *
     * @param credential      D-SDK 凭证
     * @param capability      设备信息
     * @param onLoginListener 回调
     */
    public void login(final String credential, JSONObject capability, final OnLoginListener onLoginListener) {
        String api = Utils.getLoginAPI(mActivity);
        Map<String, Object> params = new HashMap<>();
        // 必须项
        params.put("credential", credential);
        // capability is the JSONObject produced by getCapabilities and is nested as an object in
        // the request body.
        params.put("capability", capability);

        JSONObject json = new JSONObject(params);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
                api,
                json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DenaAuthLog.i(TAG, "D-Store login success.");
                        onLoginListener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DenaAuthLog.e(TAG, "D-Store login error", error);
                        // The error code becomes the HTTP status when a response arrived,
                        // otherwise 903 (NETWORK_ERROR).
                        onLoginListener.onError(new DStoreError(error, DStoreError.DErrorType.AUTH_LOGIN_ERROR));
                    }
                }
        );

        // Only queues the request; the listeners above fire later, when Volley delivers the
        // result.
        VolleyManager.getInstance(mActivity).onRunHttp(request);
    }

    /**
     * 获取设备信息组件
     *
     * @return 经过 AsyncJob 封装过的设备信息组成的 JsonObject
     */
    public AsyncJob<JSONObject> getCapabilities() {
        // A single map is captured by every flatMap step below, and each step adds one key to it,
        // so the JSON built at the end holds every value gathered along the chain.
        final Map<String, Object> capabilityMap = new HashMap<>();
        // 参数里的为固定参数，用于标记此 SDK 版本，因此写死即可
        capabilityMap.put("sdkVersion", "1.0");
        // uuid and advertisingId are always sent as null.
        capabilityMap.put("uuid", null);
        // Hardware serial number
        capabilityMap.put("idfa", Build.SERIAL);
        // Google Play Services Advertising ID
        capabilityMap.put("advertisingId", null);
        // Package Name
        capabilityMap.put("bundleId", Utils.getPackageName(mActivity));
        // deviceId is always the constant 16.
        capabilityMap.put("deviceId", 16);

        AsyncJob<String> first;
        // Compatible mode collects IMEI and then IMSI before the MAC address; otherwise the chain
        // starts directly with the MAC lookup. Both branches end with a job that yields the MAC
        // string.
        if (Utils.isCompatibleMode(mActivity)) {
            // IMEI
            // International Mobile Station Equipment Identity
            first = PermissionUtils
                    .getIMEI(mActivity)
                    // IMSI
                    // Identifier is used to identify, in the GSM network, an individual subscriber.
                    .flatMap(new Func<String, AsyncJob<String>>() {
                        @Override
                        public AsyncJob<String> call(String imeiRes) {
                            // Each step stores the value produced by the previous job and returns
                            // the next lookup, so a value lands under the key of the step that
                            // follows its job. Here the getIMEI result becomes "imei".
                            capabilityMap.put("imei", imeiRes);
                            return PermissionUtils.getIMSI(mActivity);
                        }
                    })
                    // Media Access Control
                    // Address identifies the network adapter.
                    .flatMap(new Func<String, AsyncJob<String>>() {
                        @Override
                        public AsyncJob<String> call(String imsiRes) {
                            capabilityMap.put("imsi", imsiRes);
                            return PermissionUtils.getMacAddress(mActivity);
                        }
                    });
        } else {
            first = PermissionUtils.getMacAddress(mActivity);
        }

        // Both branches join here: the MAC result is stored, then the Android ID is fetched, and
        // then the IP address.
        final AsyncJob<String> asyncJob = first
                // Unique ID
                .flatMap(new Func<String, AsyncJob<String>>() {
                    @Override
                    public AsyncJob<String> call(String macAddressRes) {
                        capabilityMap.put("mac", macAddressRes);
                        return PermissionUtils.getAndroidId(mActivity);
                    }
                })
                // IP Address
                .flatMap(new Func<String, AsyncJob<String>>() {
                    @Override
                    public AsyncJob<String> call(String androidIdRes) {
                        capabilityMap.put("androidId", androidIdRes);
                        return PermissionUtils.getIp(mActivity);
                    }
                });

        return asyncJob
                .flatMap(new Func<String, AsyncJob<JSONObject>>() {
                    @Override
                    public AsyncJob<JSONObject> call(String ipRes) {
                        capabilityMap.put("ip", ipRes);
                        // Once the IP is stored the map is complete; it is converted to JSON and
                        // wrapped as a finished job so that the chain yields it.
                        return AsyncJob.wrapper(new JSONObject(capabilityMap));
                    }
                });
    }

    /**
     * Gathers capabilities, logs in with the D-SDK credential, stores the returned tokens and user
     * info, then reports two JSON strings to onGetCredential: {"from": extensionFrom} and
     * {"loginMethod": ..., "credential": {"openId", "mid"}}. It finally adds the menubar. Every
     * login failure is reported as code 503.
     */
    public void loginAndCallbackToLSDK(final String extensionFrom, final String dSdkCredential, final OnGetCredential onGetCredential) {
        DenaAuthLog.d(TAG, "Invoke loginAndCallbackToLSDK().\nextensionFrom: " + extensionFrom);
        getCapabilities().start(new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                login(dSdkCredential, jsonObject, new OnLoginListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DenaAuthLog.d(TAG, "login success.");
                        try {
                            // optString returns "" for a missing key, so accessToken can be empty
                            // and ssoToken is never null; the length test below is therefore what
                            // separates missing from present.
                            String accessToken = response.optString("accessToken");
                            String ssoToken = response.optString("ssoToken");
                            JSONObject userInfo = response.optJSONObject("userInfo");

                            JSONObject extensionJson = new JSONObject();
                            extensionJson.put("from", extensionFrom);

                            // Extract tokens.
                            DenaAuth.mAccessToken = accessToken;
                            Utils.setAccessToken(mActivity, accessToken);
                            // A missing SSO token is only logged, and the login still completes.
                            if (ssoToken != null && ssoToken.length() > 0) {
                                DenaAuthLog.d(TAG, "D-Store TW save sso token.");
                                Utils.saveSsoToken(mActivity, ssoToken);
                            } else {
                                DenaAuthLog.e(TAG, "D-Store TW sso token format error.");
                            }

                            // Proceed credentials and capabilities.
                            JSONObject credential = new JSONObject();
                            // Without userInfo the credential stays {}, and DenaAuth.openId and
                            // DenaAuth.userInfo keep whatever values they held before.
                            if (userInfo != null) {
                                credential.put("openId", userInfo.optString("openId"));
                                credential.put("mid", userInfo.optString("mid"));
                                DenaAuth.openId = userInfo.optString("openId");
                                DenaAuth.userInfo = UserInfo.fromJson(userInfo);
                            }

                            JSONObject lSdkCredential = new JSONObject();
                            lSdkCredential.put("loginMethod", DenaAuth.loginMethod);
                            lSdkCredential.put("credential", credential);

                            DenaAuthLog.i(TAG, "extensionJson:" + extensionJson.toString());
                            DenaAuthLog.i(TAG, "extensionFrom:" + extensionFrom);
                            DenaAuthLog.i(TAG, "loginMethod:" + DenaAuth.loginMethod);
                            DenaAuthLog.i(TAG, "lSdkCredential:" + lSdkCredential.toString());
                            // Callback to LSDK.
                            onGetCredential.onGetToken(extensionJson.toString(), lSdkCredential.toString());
                            MenubarController.addMenubar(mActivity);
                        } catch (JSONException e) {
                            String eMessage = "Error generating json.";
                            DenaAuthLog.e(TAG, eMessage, e);
                            // A login that came from SSO gets a plain message telling the caller
                            // to fall back to the common login; any other origin gets the
                            // localized login-failed text.
                            if (Const.EXTENSION_FROM_SSO.equals(extensionFrom)) {
                                eMessage = "SSO Login failed, do common login";
                                DenaAuthLog.w(TAG, eMessage);
                            } else {
                                eMessage = R.getString("dena_store_tw_auth_picker_error_message_login_failed");
                            }
                            onGetCredential.onError(503, eMessage);
                        }
                    }

                    @Override
                    public void onError(DStoreError error) {
                        DenaAuthLog.e(TAG, "login error. dStoreError=" + error);
                        String errMsg = "";
                        if (Const.EXTENSION_FROM_SSO.equals(extensionFrom)) {
                            errMsg = "SSO Login failed, do common login";
                            DenaAuthLog.w(TAG, errMsg);
                        } else {
                            errMsg = R.getString("dena_store_tw_auth_picker_error_message_login_failed");
                        }
                        onGetCredential.onError(503, errMsg);
                    }
                });
            }

            // A capability failure never reaches onGetCredential. It shows the exception message,
            // and 1000 ms later it finishes the activity and ends the process.
            @Override
            public void onError(Exception e) {
                DenaAuthLog.e(TAG, e.getMessage(), e);
                Utils.showShortToast(mActivity, e.getMessage());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                        System.exit(0);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Follows the same flow as loginAndCallbackToLSDK, with three differences: it does not set
     * DenaAuth.userInfo, it logs less, and a login failure passes the DStoreError's own code and
     * message through instead of 503.
     */
    public void loginAndCallback(final String extensionFrom, final String dSdkCredential, final OnGetCredential onGetCredential) {
        DenaAuthLog.d(TAG, "Invoke loginAndCallbackToLSDK().\nextensionFrom: " + extensionFrom);
        getCapabilities().start(new Callback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                login(dSdkCredential, jsonObject, new OnLoginListener() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        DenaAuthLog.d(TAG, "login success.");
                        try {
                            String accessToken = response.optString("accessToken");
                            String ssoToken = response.optString("ssoToken");
                            JSONObject userInfo = response.optJSONObject("userInfo");

                            JSONObject extensionJson = new JSONObject();
                            extensionJson.put("from", extensionFrom);

                            // Extract tokens.
                            DenaAuth.mAccessToken = accessToken;
                            Utils.setAccessToken(mActivity, accessToken);
                            if (ssoToken != null && ssoToken.length() > 0) {
                                DenaAuthLog.d(TAG, "D-Store TW save sso token.");
                                Utils.saveSsoToken(mActivity, ssoToken);
                            } else {
                                DenaAuthLog.e(TAG, "D-Store TW sso token format error.");
                            }

                            // Proceed credentials and capabilities.
                            JSONObject credential = new JSONObject();
                            if (userInfo != null) {
                                credential.put("openId", userInfo.optString("openId"));
                                credential.put("mid", userInfo.optString("mid"));
                                DenaAuth.openId = userInfo.optString("openId");
                            }

                            JSONObject lSdkCredential = new JSONObject();
                            lSdkCredential.put("loginMethod", DenaAuth.loginMethod);
                            lSdkCredential.put("credential", credential);

                            // Callback to LSDK.
                            onGetCredential.onGetToken(extensionJson.toString(), lSdkCredential.toString());
                            MenubarController.addMenubar(mActivity);
                        } catch (JSONException e) {
                            String eMessage = "";
                            if (e != null) {
                                e.getMessage();
                            }
                            onGetCredential.onError(503, eMessage);
                        }
                    }

                    @Override
                    public void onError(DStoreError error) {
                        // The code is the HTTP status, or 903 when no response arrived.
                        onGetCredential.onError(error.getErrorCode(), error.getErrorMsg());
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                DenaAuthLog.e(TAG, e.getMessage(), e);
                Utils.showShortToast(mActivity, e.getMessage());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.finish();
                        System.exit(0);
                    }
                }, 1000);
            }
        });
    }

    /**
     * 请求服务器发送短信验证码，并保存服务器返回的验证码
     *
     * @param phoneNum 手机号码
     * @param areaId    地区码
     * @param type      验证码类型
     */
    public void sendVerificationCode(final DenaStoreTimerManager timer, String phoneNum, int areaId, int type) {
        String api = Utils.getVerifySmsAPI(mActivity);
        Map<String, Object> param = new HashMap<>();
        // The signature is the phone number joined with a fixed suffix, sent as its MD5 hex
        // digest.
        String sig = phoneNum + "YOUR_SIG_SALT";

        // 包名
        param.put("bundleId", mActivity.getPackageName());
        // 手机号
        param.put("phone", phoneNum);
        // 地区码
        param.put("areaId", areaId);
        // sig
        param.put("sig", MD5.encode2Hex(sig));
        // 区分验证码类型
        param.put("type", type);

        JSONObject jo = new JSONObject(param);
        // The timer starts before the request is sent, so the resend lock applies at once; every
        // failure path closes it again.
        timer.startTimer();
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
                api,
                jo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DenaAuthLog.i(TAG, "D-Store sendVerificationCode response success.");
                        if (response != null)
                        {
                            String status = response.optString("status");
                            String verifyCode = response.optString("verifyCode");
                            response.optString("message");

                            //2 验证码发送时间小于下一次可发送时间
                            if ("2".equals(status)) {
                                timer.closeTimer();
                                DenaAuthLog.d(TAG, "Interval not reached");
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_interval_not_reached"));
                            } else {
                                DenaAuthLog.d(TAG, "Send verify code success");
                                Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_send_verify_success"));
                                SmsContent.setVerifyCode(verifyCode);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DenaAuthLog.e(TAG, "D-Store sendVerificationCode error", error);
                        Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_send_verification_error"));
                        timer.closeTimer();
                    }
                }
        );

        VolleyManager.getInstance(mActivity).onRunHttp(request);

    }

    /**
     * Toasts go to the passed activity, while the API URL and the Volley queue come from
     * mActivity. The timer is started before sending and closed only on 404, on 500 or on a
     * network error.
     */
    public void sendVerifyEmail(final DenaStoreTimerManager timer, final Activity activity, String email) {
        String api = SettingsApiConst.getSendVerifyEmailApi(mActivity);
        Map<String, Object> param = new HashMap<>();

        // 邮箱
        param.put("email", email);

        JSONObject jo = new JSONObject(param);
        timer.startTimer();
        DenaAuthLog.i(TAG, "sendVerifyEmail request/url=" + api);
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST,
                api,
                jo,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DenaAuthLog.i(TAG, "sendVerifyEmail response success. response=" + response);
                        if (response != null)
                        {
                            // A missing status defaults to -1, which falls into the default branch
                            // and shows the unknown-error text with status code -1.
                            int status = response.optInt("status", -1);
                            response.optString("message");

                            switch (status)
                            {
                                // Success leaves the timer running, so resend stays blocked until
                                // it ends.
                                case 200:
                                    //操作成功
                                    DenaAuthLog.d(TAG, "Send verify email success");
                                    Utils.showShortToast(activity, R.getString("dena_store_tw_common_send_verify_msg_success"));
                                    break;
                                case 404:
                                    //Email is invalid
                                    DenaAuthLog.d(TAG, "Invalid email");
                                    timer.closeTimer();
                                    Utils.showShortToast(activity, R.getString("dena_store_tw_auth_forgot_password_email_error_invalid_email"));
                                    break;
                                case 500:
                                    //操作失败
                                    DenaAuthLog.d(TAG, "Send verify email failed");
                                    timer.closeTimer();
                                    Utils.showShortToast(activity, R.getString("dena_store_tw_common_error_server_error"));
                                    break;
                                // Unknown codes also leave the timer running.
                                default:
                                    //未知错误
                                    DenaAuthLog.d(TAG, "Send verify email unknown code. code=" + status);
                                    Utils.showShortToast(activity, R.getString("settings_common_error_unknown_error") + "\n" + R.getString("settings_common_error_status_code") + status);
                                    break;
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DenaAuthLog.e(TAG, "sendVerifyEmail error", error);
                        Utils.showShortToast(activity, R.getString("dena_store_tw_common_error_server_error"));
                        timer.closeTimer();
                    }
                }
        );

        VolleyManager.getInstance(mActivity).onRunHttp(request);

    }

    /**
     * Posts the caller's JSON unchanged to the new-password API. Any successful Volley response
     * triggers onSuccess without reading the body, and a failure is wrapped with type
     * AUTH_GET_INIT_PARAMS_ERROR. The queue comes from the passed activity.
     */
    public void submit2GetPassword(Activity activity, JSONObject submitJson, final ForgotPasswordDialog.OnSetPwdCallback onSetPwdCallback) {
        String api = Utils.getSetNewPwdApi(mActivity);
        DenaAuthLog.i(TAG, "submit2GetPassword request/url=" + api);
        DenaAuthLog.i(TAG, "submitJson: " + submitJson.toString());
        LCMJsonObjectRequest request = new LCMJsonObjectRequest(Request.Method.POST, api, submitJson,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        DenaAuthLog.i(TAG, "D-Store submit2GetPassword success. response=" + response);
                        onSetPwdCallback.onSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DenaAuthLog.e(TAG, "D-Store submit2GetPassword error", error);
                        onSetPwdCallback.onFailed(new DStoreError(error, DStoreError.DErrorType.AUTH_GET_INIT_PARAMS_ERROR));
                    }
                }
        );

        VolleyManager.getInstance(activity).onRunHttp(request);
    }
}
