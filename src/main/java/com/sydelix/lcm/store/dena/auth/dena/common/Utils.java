package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;

/**
 * Helpers of the login module: its endpoints, its saved tokens, input checks and toasts.
 */
public class Utils {
    private static final String PREFERENCES = "lcm.dena.store.tw";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String[] BACKGROUNDS = { "dena_store_tw_common_et_bg_normal",
            "dena_store_tw_common_et_bg_focus", "dena_store_tw_common_et_bg_error" };

    public static String getLoginAPI(Context context) {
        return DenaAuth.domain + Const.API_DENA_LOGIN;
    }

    public static String getVerifySmsAPI(Context context) {
        return DenaAuth.domain + Const.API_DENA_TW_SMS_VERIFY;
    }

    public static String getSetNewPwdApi(Context context) {
        return DenaAuth.domain + Const.API_SET_NEW_PWD;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /** Before runtime permissions, the phone's ids are read too. */
    public static boolean isCompatibleMode(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /** The server's answer to a failed request, or the failure itself. */
    public static String getErrorMsgFromVolleyError(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.data != null) {
            return new String(error.networkResponse.data);
        }
        return String.valueOf(error);
    }

    /** Saves the single-sign-on token of the last login; null forgets it. */
    public static void saveSsoToken(Context context, String ssoToken) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Const.SSO_TOKEN_DENA_STORE_TW, ssoToken).commit();
    }

    public static String getSsoToken(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(Const.SSO_TOKEN_DENA_STORE_TW, null);
    }

    public static void setAccessToken(Context context, String accessToken) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(ACCESS_TOKEN, accessToken).commit();
    }

    public static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isEditTextEmpty(EditText editText) {
        return editText.getText().toString().trim().length() == 0;
    }

    /** A mobile number without its area code: 8 to 10 digits. */
    public static boolean validatePhoneNumber(String phone) {
        return phone != null && phone.matches("\\d{8,10}");
    }

    /** A verification code: 6 digits. */
    public static boolean isValidVerifyCode(String code) {
        return code != null && code.matches("\\d{6}");
    }

    /** Gives an input its background for Const.STATUS_NORMAL, STATUS_ON_FOCUS or STATUS_ERROR. */
    public static void changeBackgroundRes(Context context, View view, int status) {
        view.setBackgroundDrawable(LCMResource.getInstance(context).getDrawable(BACKGROUNDS[status]));
    }
}
