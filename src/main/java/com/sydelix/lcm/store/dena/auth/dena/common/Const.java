/*
 * Holds shared constants for the store auth and menubar code: environment names, a sandbox and a
 * product base URL for each of dev, stage and live, API paths, account-setting and login-method
 * keys, verification request type codes, password screen modes and input field status values. The
 * one method, getMenubarListApi, builds the menubar list endpoint from the current
 * DenaAuth.domain.
 */
package com.sydelix.lcm.store.dena.auth.dena.common;

import android.content.Context;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;

public class Const {
	public static final String SIG_KEY = "SIG_KEY_PLACEHOLDER";

	public static final String COMMA = ",";

	public static final String ENV_DEV = "dev";
	public static final String ENV_STAGE = "stage";
	public static final String ENV_LIVE = "live";

	public static final String DENA_TW_DOMAIN_DEV_SANDBOX = "https://store-sand-ap-dev.store.example";
	public static final String DENA_TW_DOMAIN_DEV_PRODUCT = "https://store-prod-ap-dev.store.example";
	public static final String DENA_TW_DOMAIN_STAGE_SANDBOX = "https://store-sand-ap-stage.store.example";
	public static final String DENA_TW_DOMAIN_STAGE_PRODUCT = "https://store-prod-ap-stage.store.example";
	public static final String DENA_TW_DOMAIN_LIVE_SANDBOX = "https://store-sand-ap-live.store.example";
	public static final String DENA_TW_DOMAIN_LIVE_PRODUCT = "https://store-prod-ap-live.store-tw.example";

	public final static String SERVER_KEY_FORGOT_PWD = "SERVER_KEY_PLACEHOLDER";

	public static final String SSO_TOKEN_DENA_STORE_TW = "sso_token_dena_store_tw";

	/**
	 * API paths begin with a slash so they can be appended straight to a base URL that has no
	 * trailing slash, as getMenubarListApi does.
	 */
	public static final String API_DENA_INIT = "/init";
	public static final String API_DENA_LOGIN = "/account/login";
	public static final String API_DENA_TW_SMS_VERIFY = "/account/verifycode";
	public static final String API_SET_NEW_PWD = "/user/password/reset";
	public static final String MENUBAR_LIST_API = "/menubar/info";

	public static final String EXTENSION_FROM_SSO = "sso";

	public static final String ACCOUNT_SETTING_TYPE_FACEBOOK = "facebook";
	public static final String ACCOUNT_SETTING_TYPE_MOBILE = "mobile";
	public static final String ACCOUNT_SETTING_TYPE_EMAIL = "email";
	public static final String ACCOUNT_SETTING_TYPE_PASSWORD = "password";
	public static final String ACCOUNT_SETTING_TYPE_LOGOUT = "logout";

	public static final int STORE_ACCOUNT_MANAGER = 0;

	public static final String LOGIN_METHOD_MOBILE = "mobile";
	public static final String LOGIN_METHOD_PWD = "pwd";
	public static final String LOGIN_METHOD_FACEBOOK = "facebook";
	public static final String LOGIN_METHOD_ONE_CLICK = "oneClick";

	/**
	 * Request type codes are not consecutive (1, 3, 4), so compare against these constants rather
	 * than assuming a range.
	 */
	public static final int SEND_VERIFY_API_TYPE_BIND_MOBILE = 1;
	public static final int SEND_VERIFY_API_TYPE_MOBILE_QUICK_LOGIN = 3;
	public static final int SEND_VERIFY_API_TYPE_FORGET_PASSWORD = 4;

	public static final int TYPE_SET_PWD = 0;
	public static final int TYPE_MODIFY_PWD = 1;

	/**
	 * Input field status values, distinct so a check on them can tell the three states apart.
	 */
	public static final int STATUS_NORMAL = 0X00;
	public static final int STATUS_ON_FOCUS = 0X01;
	public static final int STATUS_ERROR = 0X02;

   	// menubar
	public static String getMenubarListApi(Context context) {
		return DenaAuth.domain + MENUBAR_LIST_API;
	}

}
