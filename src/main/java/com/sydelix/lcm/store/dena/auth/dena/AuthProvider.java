package com.sydelix.lcm.store.dena.auth.dena;

import android.app.Activity;
import android.content.Intent;

import com.sydelix.lcm.store.dena.auth.dena.common.Const;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarController;
import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarPosition;
import com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account-login module grafted onto the Google Play store provider, which loads it by name:
 * the store credential comes from this module's login, and the floating menubar follows the
 * activity.
 */
public class AuthProvider {
    private static final String TAG = AuthProvider.class.getSimpleName();
    private static AuthProvider sInstance;
    private OnLogoutListener mOnLogoutListener;

    /** The module, for the store's extra JSON, whose domain is the store account server's. */
    public static AuthProvider getInstance(Activity activity, String extra) {
        if (sInstance == null) {
            sInstance = new AuthProvider();
        }
        try {
            DenaAuth.domain = new JSONObject(extra).optString("domain");
        } catch (JSONException e) {
            DenaAuthLog.e(TAG, "Bad extra: " + extra, e);
        }
        return sInstance;
    }

    /** The store's activity is created: the menubar is set up for it. */
    public void onCreate(Activity activity) {
        MenubarController.init(activity);
    }

    /**
     * Logs in with the saved single-sign-on token, falling back to the login picker when that
     * fails; without a saved token, the picker.
     */
    public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
        String ssoToken = Utils.getSsoToken(activity);
        if (ssoToken == null) {
            LoginMethodPickerDialog.show(activity, onGetCredential);
            return;
        }
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", Const.EXTENSION_FROM_SSO);
            credential.put("ssoToken", ssoToken);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        DenaAuth.loginMethod = Const.EXTENSION_FROM_SSO;
        AuthTask.getInstance(activity).loginAndCallbackToLSDK(Const.EXTENSION_FROM_SSO, credential.toString(),
                new OnGetCredential() {
                    public void onGetToken(String extension, String token) {
                        onGetCredential.onGetToken(extension, token);
                    }

                    public void onError(int errorCode, String errorMsg) {
                        DenaAuthLog.w(TAG, errorMsg);
                        LoginMethodPickerDialog.show(activity, onGetCredential);
                    }
                });
    }

    public void setOnLogoutListener(Activity activity, OnLogoutListener onLogoutListener) {
        mOnLogoutListener = onLogoutListener;
    }

    /** Forgets the saved tokens, takes the menubar away and tells the listener. */
    public void logout(Activity activity) {
        Utils.saveSsoToken(activity, null);
        Utils.setAccessToken(activity, null);
        DenaAuth.mAccessToken = null;
        DenaAuth.openId = null;
        MenubarController.hideMenubar(activity);
        if (mOnLogoutListener != null) {
            mOnLogoutListener.onLogout(null);
        }
    }

    public void showMenubar(Activity activity) {
        MenubarController.showMenubar(activity);
    }

    public void showMenubar(Activity activity, Integer position) {
        MenubarController.showMenubar(activity, MenubarPosition.values()[position]);
    }

    public void hideMenubar(Activity activity) {
        MenubarController.hideMenubar(activity);
    }

    public void onPause(Activity activity) {
        MenubarController.onPause(activity);
    }

    public void onResume(Activity activity) {
        MenubarController.onResume(activity);
    }

    /** The store's activity is destroyed: the menubar's windows are taken away. */
    public void onDestroy(Activity activity) {
        MenubarController.hideMenubar(activity);
    }

    /** The store hands on no request code or results. */
    public void onRequestPermissionsResult(Activity activity) {
        MenubarController.onRequestPermissionsResult(activity, 0, new String[0], new int[0]);
    }

    public void onConfigurationChanged(Activity activity) {
        MenubarController.onConfigurationChanged(activity, activity.getResources().getConfiguration());
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        MenubarController.onActivityResult(activity, requestCode, resultCode, data);
    }
}
