/*
 * Connects a host activity to Google Play for sign-in tokens, account identity, in-app purchases
 * and recovery of purchases that were never consumed. Most public entries first look for an
 * AuthProvider class loaded by name: when both it and its instance resolve (grafted mode), the
 * call is forwarded by reflection, with dynamic proxies turning its callbacks into this class's
 * listener types. Otherwise the Google account, GoogleAuthUtil and IabHelper paths run here. A
 * purchase goes purchase, then IabHelper setup, then doIab's inventory query, then doPurchase or
 * doConsume, then the wrapper callback. onCreate must run first, since it creates the Handler and
 * the IabHelper, and the host must forward onActivityResult so auth recovery and purchases can
 * finish.
 */
package com.sydelix.lcm.store.googleplay;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.googleplay.track.TrackTask;
import com.sydelix.lcm.store.googleplay.util.IabHelper;
import com.sydelix.lcm.store.googleplay.util.IabResult;
import com.sydelix.lcm.store.googleplay.util.Inventory;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.googleplay.util.PreferencesUtils;
import com.sydelix.lcm.store.googleplay.util.Purchase;
import com.sydelix.lcm.store.googleplay.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key, project number and latest credential are static, so building a second instance
 * overwrites them for every instance; the helper, the auth provider and the listeners are per
 * instance.
 */
public class GooglePlayStoreProvider {
	private static final String TAG = GooglePlayStoreProvider.class.getSimpleName();
	/**
	 * Read from manifest metadata in the constructor and handed to IabHelper in onCreate, so the
	 * constructor must run before onCreate.
	 */
	private static String BASE64_ENCODED_PUBLIC_KEY;
	/**
	 * Set only by getStoreCredential and getStoreAccount; toasts, delayed exits, tracking and
	 * checkLocalErrorTracks read it, so it stays null until one of those two has run.
	 */
	private Activity mActivity;
	// The helper object
	private IabHelper mHelper;

	/**
	 * Name of the Google account last used for a token; onActivityResult reuses it to retry after
	 * consent, and logout clears it in non-grafted mode.
	 */
	private String email;
	private static final String GOOGLE = "google";
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	/**
	 * Passed to getDeviceToken, which currently returns an empty string without reading it.
	 */
	private static String PROJECT_NUMBER;
	private static final String EXTENSION_FROM = "googleplay";
	/**
	 * onActivityResult switches on these two request codes, so the host must not use 9001 or 9002
	 * for its own activities.
	 */
	private static final int REQUEST_CODE_PURCHASE = 9002;
	private static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 9001;
	private static final String LOGIN_METHOD_GOOGLE = "google";
	/**
	 * GoogleAuthUtil.getToken takes scopes in this "oauth2:" prefixed form.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

	private static final String ERROR_MSG_JSON_EXCEPTION = "JSONException occurred";

	/**
	 * Stored only when a UserRecoverableAuthException starts the consent screen, so the result
	 * handled in onActivityResult reaches the caller that asked for the token.
	 */
	private OnGetCredential mOnGetCredential;
	/**
	 * Static, so the last token from either the grafted or the Google path is shared through
	 * getCredential and used as the key for stored error tracks.
	 */
	private static String mCredential;
	/**
	 * Becomes true once purchase() has called startSetup without an exception; onIabSetupFinished
	 * clears it after every outcome, so a later setup failure not started by a purchase is only
	 * logged.
	 */
	private boolean isInPurchaseStartSetup = false;
	/**
	 * Created on the first purchase and reused; each purchase overwrites its wrapper and item
	 * before setup starts.
	 */
	private LCMOnIabSetupFinishedListener iabSetupFinishedListener;

	// AuthProvider相关信息
	private static final String AUTHPROVIDER_CLASS_NAME = "com.sydelix.lcm.store.dena.auth.dena.AuthProvider";
	/**
	 * The proxies below match incoming calls by these method names, so they must equal the names
	 * declared by the AuthProvider callback interfaces.
	 */
	private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.dena.OnGetCredential";
	private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS = "onGetToken";
	private static final String AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED = "onError";
	private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.dena.OnGetStoreAccount";
	private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS = "onSuccess";
	private static final String AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED = "onError";
	private static final String AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME = "com.sydelix.lcm.store.dena.auth.dena.OnLogoutListener";
	private static final String AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT = "onLogout";
	/**
	 * Base of the custom codes below: STORE_AUTH_ERROR is 500 + 1 = 501, and so on up to
	 * GET_STORE_USER_ID_ERROR at 506.
	 */
	private static final int RESPONSE_ERRCODE_START = 500;
	// 自定义API异常错误码
	public static class ErrorCode {
		/**
		 * Reported by onActivityResult when consent returns no data, is cancelled or ends with any
		 * other result.
		 */
		public static final int STORE_AUTH_ERROR = RESPONSE_ERRCODE_START + 1;
		/**
		 * Reported when AccountManager.addAccount fails or is cancelled in the credential path.
		 */
		public static final int STORE_ACCOUNT_CREATION_ERROR = RESPONSE_ERRCODE_START + 2;
		public static final int GET_CREDENTIAL_ERROR = RESPONSE_ERRCODE_START + 3;
		public static final int GET_ADVERTISING_ID_ERROR = RESPONSE_ERRCODE_START + 4;
		public static final int GET_DEVICE_TOKEN_ERROR = RESPONSE_ERRCODE_START + 5;
		public static final int GET_STORE_USER_ID_ERROR = RESPONSE_ERRCODE_START + 6;
		
		/**
		 * Used by the credential, inventory and setup paths when no Google account can be read, so
		 * callers can tell this apart from a general failure.
		 */
		public static final int GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN = 5555;

		/**
		 * Purchase errors reach the caller with a JSON string from genFinalFailureResult as the
		 * message, except where a raw exception message is passed.
		 */
		public static final int PURCHASE_FAILURE = 1001;
		public static final int PURCHASE_CANCEL = 1002;
		public static final int PURCHASE_CONSUME_FAILURE = 1003;
		public static final int PURCHASE_QUERY_INVENTORY_FAILURE = 1004;

		/**
		 * Recovery errors carry plain text messages, not JSON.
		 */
		public static final int RECOVERY_FAILURE = 2001;
		public static final int RECOVERY_ITEM_NOT_SET = 2002;
		
	}

	/**
	 * JSON string built in the constructor and handed to AuthProvider.getInstance; null if
	 * extraJson could not be parsed.
	 */
	private String extra;
	/**
	 * Created in onCreate on the calling thread; the permission callbacks use it to schedule
	 * finishing the activity and exiting the process.
	 */
	private Handler handler;
	private static boolean gfiMounted;
	/**
	 * Domain taken unchanged from extraJson and passed to every TrackTask call; stays null if
	 * extraJson is not valid JSON.
	 */
	private String mLDomain;
	private static final int EXIT_CODE = 2000;

	// AuthProvider
	private Class<?> authProviderClazz;

	/**
	 * Instance returned by the AuthProvider's static getInstance; grafted mode is on only while
	 * both this and authProviderClazz are non-null.
	 */
	private Object authProvider;
	
	/**
	 * Set only in non-grafted mode; logout calls it there with a null extra.
	 */
	private OnLogoutListener mOnLogoutListener;

	/**
	 * Parses extraJson twice: the first keeps its original domain for tracking, the second
	 * rewrites it for the AuthProvider. For {"domain":"d"}, mLDomain becomes "d" and extra holds
	 * Util.getDomain(activity) + "/tw" plus sdk_version and login_method "DENA_A_TW". If parsing
	 * fails, each field stays null and only a log entry is written.
	 */
	public GooglePlayStoreProvider(Activity activity, String extraJson) {
		SLog.init(activity);
		PROJECT_NUMBER = Util.getMetadata(activity, "googleProjectNumber").toString();
		BASE64_ENCODED_PUBLIC_KEY = Util.getMetadata(activity, "googleBase64EncodedPublicKey").toString();
		SLog.d(TAG, "PROJECT_NUMBER=" + PROJECT_NUMBER);
		SLog.d(TAG, "BASE64_ENCODED_PUBLIC_KEY=" + BASE64_ENCODED_PUBLIC_KEY);
		try {
			JSONObject obj = new JSONObject(extraJson);
			// optString gives an empty string when the key is missing, so a parsed object without
			// "domain" leaves mLDomain as "".
			mLDomain = obj.optString("domain");
		} catch (JSONException e) {
			SLog.e(TAG, "L domain get error.", e);
		}
		gfiMounted = false;
		try {
			JSONObject obj = new JSONObject(extraJson);
			// The caller's domain is replaced, not merged, before the JSON is handed on.
			obj.put("domain", Util.getDomain(activity) + "/tw");
			obj.put("sdk_version", Util.getSDKVersion(activity));
			obj.put("login_method", "DENA_A_TW");
			extra = obj.toString();
		} catch (JSONException e) {
			SLog.e(TAG, "L domain get error.", e);
		}
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONPAUSE_METHOD_ONPAUSE = "onPause";
	/**
	 * Forwards onPause(Activity) to the AuthProvider in grafted mode; otherwise it returns at
	 * once.
	 */
	public void onPause(Activity activity) {
		SLog.d(TAG, AUTHPROVIDER_ACTIVITY_ONPAUSE_METHOD_ONPAUSE);

		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式,不需处理
			return;
		} else {
			try {
				Method methodonPause = authProviderClazz.getMethod(AUTHPROVIDER_ACTIVITY_ONPAUSE_METHOD_ONPAUSE, Activity.class);
				methodonPause.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onResume error." + "It is normal in no grafting mode." + e.toString(), e);
			}
		}
	}

	/**
	 * Resolves the provider lazily through its static getInstance(Activity, String). Any failure
	 * is logged and leaves the field null, so the next call tries again; once an instance exists,
	 * later activity and extra arguments are ignored.
	 */
	private Object getAuthProvider(Activity activity, String extra) {
		if (null == this.authProvider) {
			try {
				this.authProviderClazz = getAuthProviderClazz();
				if (null != this.authProviderClazz) {
					final Method methodgetInstance = this.authProviderClazz.getMethod("getInstance", Activity.class, String.class);
					this.authProvider = methodgetInstance.invoke(null, activity, extra);
				}
			} catch (Exception e) {
				SLog.e(TAG, "getAuthProvider error." + "It is normal in no grafting mode.", e);
			}
		}
		return this.authProvider;
	}

	/**
	 * Caches the looked-up class; a ClassNotFoundException leaves it null, which is how
	 * non-grafted mode is recognised on every later check.
	 */
	private Class<?> getAuthProviderClazz() {
		if (null == this.authProviderClazz) {
			try {
				this.authProviderClazz = Class.forName(AUTHPROVIDER_CLASS_NAME);
			} catch (ClassNotFoundException e) {
				SLog.e(TAG, "getAuthProviderClazz error." + "It is normal in no grafting mode.", e);
			}
		}
		return this.authProviderClazz;
	}

	/**
	 * Tries the grafted path first and returns as soon as the reflective call is made; only an
	 * exception on the way (missing class, interface or method, or a failing invoke) falls through
	 * to the Google account path below. Results from either path arrive asynchronously through
	 * onGetCredential.
	 */
	public void getStoreCredential(final Activity activity, final OnGetCredential onGetCredential) {
		mActivity = activity;
		try {
			this.authProviderClazz = getAuthProviderClazz();
			this.authProvider = getAuthProvider(activity, extra);
			// The callback interface is loaded through the activity's class loader and the proxy
			// is built in the same loader.
			ClassLoader loader = activity.getClassLoader();
			Class<?> interfazz = loader.loadClass(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME);
			// The proxy turns onGetToken(extension, token) and onError(code, message) into calls
			// on the caller's listener, and caches the token in mCredential first so getCredential
			// and storeTrack can read it.
			Object clazzInstance = Proxy.newProxyInstance(loader, new Class[] { interfazz }, new InvocationHandler() {

				@Override
				public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
					if (method.getName().equals(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS)) {
						SLog.d(TAG, AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME + '.' + AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_SUCCESS);
						String extension = (String) args[0];
						String token = (String) args[1];
						mCredential = token;
						onGetCredential.onGetToken(extension, token);
					} else if (method.getName().equals(AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED)) {
						SLog.d(TAG, AUTHPROVIDER_GETCREDENTIAL_CALLBACK_CLASSNAME + '.' + AUTHPROVIDER_GETCREDENTIAL_CALLBACK_METHOD_FAILED);
						int errorCode = (Integer) args[0];
						String errorMsg = (String) args[1];
						onGetCredential.onError(errorCode, errorMsg);
					} else {
						return method.invoke(obj, args);
					}
					return null;
				}
			});
			// The AuthProvider must declare getStoreCredential(Activity, <callback interface>); if
			// that lookup throws, control falls through to the Google path.
			Method methodgetStoreCredential = authProviderClazz.getMethod("getStoreCredential", Activity.class, interfazz);
			methodgetStoreCredential.invoke(authProvider, activity, clazzInstance);
			return;
		} catch (Exception e) {
			SLog.e(TAG, "getStoreCredential from authProvider error.", e);
		}
		SLog.w(TAG, "getStoreCredential from authProvider error, use google play auth.");
		// The GET_ACCOUNTS check runs asynchronously; a grant leads to a token request, while a
		// denial or error ends the app.
		PermissionUtils.hasGetAccountsPermission(activity).start(new Callback<Boolean>() {
			
				@Override
				public void onResult(Boolean result) {
					if (result) {
						SLog.i(TAG, "MANAGE_ACCOUNTS:"+PermissionUtils.checkPermission(activity, "android.permission.MANAGE_ACCOUNTS"));
							// Uses the first Google account on the device; a null or empty name
							// leads to the account creation branch.
							email = getFirstAccountEmail(activity);
							SLog.d(TAG, "email: " + email);
							if ((email != null) && (email.length() >= 1)) {
								doGoogleAuthTask(activity, email, onGetCredential);
							} else {
								// 低于23且无MANAGE_ACCOUNTS权限时无法访问google账号,直接返回错误
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
										&& !PermissionUtils.checkPermission(activity, "android.permission.MANAGE_ACCOUNTS")) {
									// Reports 5555 instead of offering to add an account, since
									// that branch cannot read accounts anyway.
									SLog.i(TAG, "can not reach google acount");
									String errMsg = "can not reach google acount";
									onGetCredential.onError(ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN, errMsg);
									return;
								}
								// Create new account.
								AccountManager.get(activity).addAccount(ACCOUNT_TYPE_GOOGLE, null, null, null, activity,
										new AccountManagerCallback<Bundle>() {

									@Override
									public void run(AccountManagerFuture<Bundle> result) {
										try {
											// "authAccount" is the AccountManager key for the new
											// account's name; the name is stored in email so a
											// later consent retry can reuse it.
											Bundle b = result.getResult();
											email = (String) b.get("authAccount");
											SLog.i(TAG, "email:" + email);
											doGoogleAuthTask(activity, email,
													onGetCredential);
										} catch (Exception error) {
											// Any failure of addAccount, including the user
											// backing out, is reported as
											// STORE_ACCOUNT_CREATION_ERROR with the exception
											// text.
											error.printStackTrace();
											String errMsg = "Exception during account creation: "
													+ error.toString();
											SLog.e(TAG, errMsg);
											onGetCredential.onError(
													ErrorCode.STORE_ACCOUNT_CREATION_ERROR,
													errMsg);
										}
									}

								}, null);
							}
					} else {
						// Without the permission the app is closed: after 1000 ms the activity
						// finishes and the process exits, which needs the Handler created in
						// onCreate.
						Toast.makeText(mActivity, "deny GET_ACCOUNT permission", Toast.LENGTH_SHORT).show();
						handler.postDelayed(new Runnable(){
							
								@Override
								public void run() {
									mActivity.finish();
									System.exit(0);
								}
							}, 1000);
					}									
				}
				
				@Override
				public void onError(Exception e) {
					// A failed permission check ends the app the same way as a denial, after
					// showing the exception message.
					SLog.e(TAG, e.getMessage(),e);
					Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
					handler.postDelayed(new Runnable(){
					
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
	 * Returns the store user id, device token and advertising id. Unlike getStoreCredential it
	 * does not resolve the AuthProvider itself, so grafted mode applies only if onCreate or
	 * getStoreCredential resolved it earlier.
	 */
	public void getStoreAccount(final Activity activity, final OnGetStoreAccount onGetStoreAccount) {
		SLog.d(TAG, "getStoreAccount");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				ClassLoader loader = activity.getClassLoader();
				Class<?> interfazz = loader.loadClass(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME);
				Object clazzInstance = Proxy.newProxyInstance(loader, new Class[] { interfazz }, new InvocationHandler() {

					@Override
					public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
						// Maps onSuccess(storeUserId, deviceToken, advertisingId) and
						// onError(code, message) onto the caller's listener with the same argument
						// order.
						if (method.getName().equals(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS)) {
							SLog.d(TAG, AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME + '.' + AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_SUCCESS);
							String storeUserId = (String) args[0];
							String deviceToken = (String) args[1];
							String advertisingId = (String) args[2];
							onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
						} else if (method.getName().equals(AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED)) {
							SLog.d(TAG, AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_CLASSNAME + '.' + AUTHPROVIDER_GETSTOREACCOUNT_CALLBACK_METHOD_FAILED);
							int errorCode = (Integer) args[0];
							String errorMsg = (String) args[1];
							onGetStoreAccount.onError(errorCode, errorMsg);
						} else {
							return method.invoke(obj, args);
						}
						return null;
					}
				});
				// Here the AuthProvider method takes a Context instead of an Activity; a failed
				// lookup or invoke falls through to the Google path.
				Method methodgetStoreAccount = authProviderClazz.getMethod("getStoreAccount", Context.class, interfazz);
				methodgetStoreAccount.invoke(authProvider, activity, clazzInstance);
				return;
			} catch (Exception e) {
				SLog.e(TAG, "getStoreAccount from authProvider error.", e);
			}
		}

		// Google path: same permission gate as the credential path, but an account id is fetched
		// instead of a token.
		mActivity = activity;
		PermissionUtils.hasGetAccountsPermission(mActivity).start(new Callback<Boolean>() {

			@Override
			public void onResult(Boolean result) {
				if (result) {
				email = getFirstAccountEmail(activity);
				SLog.d(TAG, "email: " + email);
				if ((email != null) && (email.length() >= 1)) {
					SLog.d(TAG, "Get email success.");
					doGoogleAuthTask(activity, email, onGetStoreAccount);
				} else {
					SLog.d(TAG, "Get email failed. Do add account.");
					// The new account's name is passed straight to doGoogleAuthTask and is not
					// stored in email, unlike the credential path.
					AccountManager.get(activity).addAccount(ACCOUNT_TYPE_GOOGLE,
							null, null, null, activity, new AccountManagerCallback<Bundle>() {

						@Override
						public void run(AccountManagerFuture<Bundle> result) {
							try {
								Bundle b = result.getResult();
								String account = (String) b.get("authAccount");
								SLog.d(TAG, "account added: " + account);
								SLog.d(TAG, "Account created");
								doGoogleAuthTask(activity, account, onGetStoreAccount);
							} catch (Exception e) {
								// Account creation failures are reported as
								// GET_STORE_USER_ID_ERROR here, not STORE_ACCOUNT_CREATION_ERROR.
								String errMsg = "GoogleAuthUtil.getAccountId error: "
										+ e.toString();
								SLog.e(TAG, errMsg);
								onGetStoreAccount.onError(
										ErrorCode.GET_STORE_USER_ID_ERROR, errMsg);
							}
						}
					}, null);
				}
				} else {
					// A denial ends the app after 1000 ms, as in getStoreCredential.
					Toast.makeText(mActivity, "deny GET_ACCOUNTS permission", Toast.LENGTH_SHORT).show();
					handler.postDelayed(new Runnable(){
						
								@Override
								public void run() {
									mActivity.finish();
									System.exit(0);
								}
							}, 1000);
				}					
			}
						
			@Override
			public void onError(Exception e) {
				SLog.e(TAG, e.getMessage(),e);
				Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_SHORT).show();
				handler.postDelayed(new Runnable(){
						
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
	 * Starts the purchase proper once IabHelper is set up. It reads transactionId,
	 * developerPayLoad and sku from the item (missing keys become ""), queries the inventory for
	 * that one sku, then either consumes a copy the user already owns or launches a new purchase.
	 * Each outcome ends in exactly one onPurchaseWrapper callback.
	 */
	private void doIab(final Activity activity, JSONObject jo, final OnPurchaseWrapper onPurchaseWrapper){
		SLog.d(TAG, "start doIab.");
		
		String orderID = jo.optString("transactionId");
		
		String payload = jo.optString("developerPayLoad");

		String sku = jo.optString("sku");
		SLog.d(TAG, "First, let's query inventory.");
		IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				SLog.d(TAG, "Query inventory finished.");
				// Have we been disposed of in the meantime? If so, report an error.
				
				// Is it a failure?
				if (null == mHelper) {
					// mHelper becomes null when onDestroy disposed it while the query was pending.
					String errorMsg = "onQueryInventoryFinished, but IABHelper is null.";
					SLog.e(TAG, errorMsg);
					onPurchaseWrapper.onError(ErrorCode.PURCHASE_QUERY_INVENTORY_FAILURE, genFinalFailureResult(errorMsg).toString());
				} else if (result.isFailure()) {
					int errorCode = ErrorCode.PURCHASE_QUERY_INVENTORY_FAILURE;
					String errorMsg = "Query inventory error. Cancel purchasing. IabResult:" + result.getMessage();

					// 无google账号时返回GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN异常
					if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
						// Billing unavailable with no readable Google account is reported as 5555
						// so the caller can prompt for sign-in; with an account present it stays
						// 1004.
						String email = getFirstAccountEmail(activity);
						if (email == null) {
							errorCode = ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN;
							errorMsg = "Query inventory error. Maybe no google account. IabResult:" + result.getMessage();
						}
					}
					SLog.e(TAG, "errorMsg: " + errorMsg + ", errorCode: " + errorCode);
					onPurchaseWrapper.onError(errorCode, genFinalFailureResult(errorMsg).toString());
				} else {
					SLog.d(TAG, "Query inventory was successful.");

					// Details stay empty strings when the inventory has none for the sku, so
					// tracking still gets every key.
					String price = "";
					String title = "";
					String type = "";
					String description = "";

					// has detail?
					boolean hasDetail = inventory.hasDetails(sku);

					// if has detail, it's safe to call getSkuDetail()
					if (hasDetail) {
						price = inventory.getSkuDetails(sku).getPrice();
						title = inventory.getSkuDetails(sku).getTitle();
						type = inventory.getSkuDetails(sku).getType();
						description = inventory.getSkuDetails(sku).getDescription();
					}

					SLog.d(TAG, "hasDetail: " + hasDetail);
					SLog.d(TAG, "===================== SKU Details =====================");
					SLog.d(TAG, "SKU: " + sku);
					SLog.d(TAG, "Price: " + price);
					SLog.d(TAG, "Title: " + title);
					SLog.d(TAG, "Type: " + type);
					SLog.d(TAG, "Description: " + description);
					SLog.d(TAG, "===================== SKU Details =====================");
					try {
						// Tracking is best effort: a JSON error is only logged and the purchase
						// continues.
						JSONObject trackOrderStatusInfo = new JSONObject();
						trackOrderStatusInfo.put("hasDetail", hasDetail);
						trackOrderStatusInfo.put("payType", GOOGLE);
						trackOrderStatusInfo.put("sku", sku);
						trackOrderStatusInfo.put("price", price);
						trackOrderStatusInfo.put("title", title);
						trackOrderStatusInfo.put("type", type);
						trackOrderStatusInfo.put("description", description);
						TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
								"storeQueryInventory", null, orderID, trackOrderStatusInfo);
					} catch (JSONException e) {
						String error = "Track order status failed";
						SLog.e(TAG, error, e);
					}

					// An owned sku is one bought earlier but never consumed; it is consumed now
					// and that older purchase is reported as the result of this call instead of
					// buying again.
					if (inventory.hasPurchase(sku)) {
						String msg = "SKU '" + sku + "' already owned, needs to be consumed!";
						SLog.w(TAG, msg);
						doConsume(inventory.getPurchase(sku), onPurchaseWrapper, orderID);
					} else {
						doPurchase(activity, sku, onPurchaseWrapper, payload, orderID);
					}
				}
			}
		};
		// The inventory query is limited to the requested sku.
		List<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(sku);
		// Exceptions from starting the query (for example a helper that was never created) are
		// reported as 1004 with the raw exception message, not the JSON failure body.
		try {
			queryInventory(false, additionalSkuList, mGotInventoryListener);
		} catch (Exception e) {
			onPurchaseWrapper.onError(ErrorCode.PURCHASE_QUERY_INVENTORY_FAILURE, e.getMessage());
		}
	}
	
	/**
	 * Every purchase asks IabHelper to start setup. If startSetup returns, doIab runs from the
	 * setup listener; if it throws IllegalStateException, the catch treats setup as already done
	 * and calls doIab directly. A first purchase therefore goes through the listener and later
	 * ones go through the catch.
	 */
	public void purchase(final Activity activity, JSONObject jo, OnPurchase onPurchase) {
		SLog.d(TAG, "Invoke purchase. item=" + jo.toString());

		OnPurchaseWrapper onPurchaseWrapper = new OnPurchaseWrapper(onPurchase);
		SLog.d(TAG, "Check if IabHelper setup done.");

		try {
			if (iabSetupFinishedListener == null) {
				iabSetupFinishedListener = new LCMOnIabSetupFinishedListener(activity);
			}
			// The current wrapper and item are stored before startSetup so the setup callback acts
			// on this purchase, not a previous one.
			iabSetupFinishedListener.setOnPurchaseWrapperAndJo(onPurchaseWrapper, jo);
			mHelper.startSetup(iabSetupFinishedListener);
			// Marks the coming setup result as belonging to a purchase, so the listener reports
			// its failures to the caller.
			isInPurchaseStartSetup = true;
		} catch (IllegalStateException e) {
			SLog.w(TAG, e.getMessage(), e);
			SLog.d(TAG, "Iab setup maybe already finished.");
			doIab(activity, jo, onPurchaseWrapper);
		}
	}

	/**
	 * Consumes any of the given skus the user still owns and reports what happened. A null or
	 * empty list fails at once with 2002. With skus [a, b] and only b owned, only b is consumed
	 * and recoveryList has one element; with none owned the result is {"recoveryList":[]}.
	 */
	public void storeRecovery(final Activity activity, final List<String> skuList, final OnStoreRecovery onStoreRecovery) {
		SLog.d(TAG, "Recovery IAB");
		if ((null == skuList) || (0 == skuList.size())) {
			String errorMsg = "Sku list not specified";
			onStoreRecovery.onError(ErrorCode.RECOVERY_ITEM_NOT_SET, errorMsg);
		} else {
			IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					SLog.d(TAG, "Query inventory finished.");

					// Have we been disposed of in the meantime? If so, quit.
					if (null == mHelper) {
						// The helper was disposed by onDestroy while the query was pending, so
						// nothing can be consumed.
						String errorMsg = "Store recovery onQueryInventoryFinished, but IABHelper is null.";
						SLog.e(TAG, errorMsg);
						onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
						return;
					}

					// Is it a failure?
					if (result.isFailure()) {
						String errorMsg = "Query inventory error.";
						SLog.e(TAG, errorMsg);
						onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
					} else {
						List<Purchase> notConsumedPurchases = new ArrayList<Purchase>();

						// Only skus from the caller's list are checked, even if the inventory
						// holds other purchases.
						for (String sku : skuList) {
							if (inventory.hasPurchase(sku)) {
								String msg = "SKU '" + sku + "' already owned, needs to be consumed!";
								SLog.w(TAG, msg);
								notConsumedPurchases.add(inventory.getPurchase(sku));
							}
						}
						if (notConsumedPurchases.size() > 0) {
							consumeMultiPurchases(notConsumedPurchases, onStoreRecovery);
						} else {
							// 没有未processed的产品,返回processed列表为空
							try {
								onStoreRecovery.onFinish(genFinalRecoveryResult(new JSONArray()));
							} catch (JSONException e) {
								String errorMsg = "JSONException occurred";
								SLog.e(TAG, errorMsg, e);
								onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
							}

						}
					}
				}
			};

			// No try block here, so an exception from starting the query reaches the caller of
			// storeRecovery instead of onStoreRecovery.
			queryInventory(false, skuList, mGotInventoryListener);
		}
	}

	/**
	 * Requires mHelper to exist, that is onCreate has run and onDestroy has not; results arrive
	 * through the listener.
	 */
	private void queryInventory(boolean querySkuDetails, List<String> moreSkus, IabHelper.QueryInventoryFinishedListener listener) {
		SLog.d(TAG, "Query inventory.");
		mHelper.queryInventoryAsync(querySkuDetails, moreSkus, listener);
	}

	/**
	 * Consumes all purchases in one async call; the listener gets the purchases and their results
	 * as lists of the same order.
	 */
	private void consumeMultiPurchases(List<Purchase> purchases, final OnStoreRecovery onStoreRecovery) {
		IabHelper.OnConsumeMultiFinishedListener mMultiConsumeFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {

			@Override
			public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
				SLog.d(TAG, "Multi consumption finished. size: " + purchases.size());

				// output consumed purchase list
				SLog.d(TAG, "============================ Consumed purchase list ================================");
				for (int i = 0; i < purchases.size(); i++) {
					// Pairs purchases and results by index, relying on both lists having equal
					// length.
					SLog.d(TAG, "Purchase: " + purchases.get(i) + ", result: " + results.get(i));
				}
				SLog.d(TAG, "============================ Consumed purchase list ================================");

				processMultiConsumeResult(purchases, results, onStoreRecovery);
			}

		};
		// call the async method in the iabhelper instance
		mHelper.consumeAsync(purchases, mMultiConsumeFinishedListener);
	}

	/**
	 * Builds one entry per purchase holding its fields plus thirdPartyRecoveryResult (1 success, 0
	 * failure) and the failure message. A single JSONException drops every entry and reports the
	 * whole recovery as 2001.
	 */
	private void processMultiConsumeResult(List<Purchase> purchases, List<IabResult> results, final OnStoreRecovery onStoreRecovery) {
		try {
			JSONArray consumeResultArray = new JSONArray();

			for (int i = 0; i < purchases.size(); i++) {
				Purchase purchase = purchases.get(i);
				IabResult result = results.get(i);

				JSONObject purchaseInfo = new JSONObject();
				purchaseInfo.put("productId", purchase.getSku());
				purchaseInfo.put("orderId", purchase.getOrderId());
				purchaseInfo.put("packageName", purchase.getPackageName());
				purchaseInfo.put("purchaseTime", purchase.getPurchaseTime());
				purchaseInfo.put("purchaseState", purchase.getPurchaseState());
				purchaseInfo.put("developerPayload", purchase.getDeveloperPayload());
				purchaseInfo.put("purchaseToken", purchase.getToken());
				purchaseInfo.put("payType", GOOGLE);

				if (result.isSuccess()) {
					purchaseInfo.put("thirdPartyRecoveryResult", RecoveryResult.RESULT_SUCCESS);
					purchaseInfo.put("thirdPartyRecoveryErrorMsg", "");
				} else {
					purchaseInfo.put("thirdPartyRecoveryResult", RecoveryResult.RESULT_FAILED);
					purchaseInfo.put("thirdPartyRecoveryErrorMsg", result.getMessage());
				}

				// The purchase's developer payload becomes the entry's transactionId, since the
				// payload is what the purchase flow sent along.
				consumeResultArray.put(genConsumeResultForOnePurchase(purchaseInfo, purchase.getDeveloperPayload()));
			}
			onStoreRecovery.onFinish(genFinalRecoveryResult(consumeResultArray));
		} catch (JSONException e) {
			String errorMsg = "JSONException occurred";
			SLog.e(TAG, errorMsg, e);
			onStoreRecovery.onError(ErrorCode.RECOVERY_FAILURE, errorMsg);
		}
	}

	/**
	 * Produces {"payInfo": purchaseInfo, "transactionId": transactionId} for one consumed
	 * purchase.
	 */
	private JSONObject genConsumeResultForOnePurchase(JSONObject purchaseInfo, String transactionId) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("payInfo", purchaseInfo);
		result.put("transactionId", transactionId);
		SLog.d(TAG, "recoveryList element: " + result);
		return result;
	}

	/**
	 * Wraps the entries as {"recoveryList": [...]}, the shape onFinish always receives.
	 */
	private JSONObject genFinalRecoveryResult(JSONArray consumeResultArray) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("recoveryList", consumeResultArray);
		return result;
	}

	/**
	 * Launches the Play purchase screen under request code 9002. The result comes back only if the
	 * host forwards onActivityResult, which hands it to IabHelper and then to the listener below.
	 * The listener checks, in order: disposed helper, billing failure or cancel, payload match,
	 * sku match; only a purchase that passes all four is tracked and consumed.
	 */
	private void doPurchase(final Activity activity, final String sku, final OnPurchaseWrapper onPurchaseWrapper, final String payload,
			final String orderID) {

		IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				// if we were disposed of in the meantime, quit.
				if (null == mHelper) {
					String errorMsg = "onIabPurchaseFinished, but IABHelper is null.";
					SLog.e(TAG, errorMsg);
					onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
				} else if (result.isFailure()) {
					SLog.e(TAG, "Error purchasing: " + result);

					// Both the billing service's cancel code and IabHelper's own cancel code count
					// as a user cancel (1002); any other failure is 1001.
					if ((result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) || (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)) { // 用户取消购买
						onPurchaseWrapper.onError(ErrorCode.PURCHASE_CANCEL, genFinalFailureResult(result.getMessage()).toString());
					} else {
						onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(result.getMessage()).toString());
					}
				} else if (!verifyDeveloperPayload(purchase, payload)) {
					// The payload returned with the purchase did not match the one sent.
					String errorMsg = "Error purchasing. Authenticity verification failed.";
					SLog.e(TAG, errorMsg);
					onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
				} else {
					SLog.d(TAG, "Purchase successful.");
					// The purchased sku must be the requested one; a different sku is reported as
					// a failure and is not consumed.
					if (purchase.getSku().equals(sku)) {
						try {
							JSONObject trackOrderStatusInfo = new JSONObject();
							trackOrderStatusInfo.put("payType", GOOGLE);
							trackOrderStatusInfo.put("productId", purchase.getSku());
							trackOrderStatusInfo.put("orderId", purchase.getOrderId());
							trackOrderStatusInfo.put("packageName", purchase.getPackageName());
							trackOrderStatusInfo.put("purchaseTime", purchase.getPurchaseTime());
							trackOrderStatusInfo.put("purchaseState", purchase.getPurchaseState());
							trackOrderStatusInfo.put("developerPayload", purchase.getDeveloperPayload());
							trackOrderStatusInfo.put("purchaseToken", purchase.getToken());
							TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
									"storePurchase", null, orderID, trackOrderStatusInfo);
						} catch (JSONException e) {
							String error = "Track order status failed";
							SLog.e(TAG, error, e);
						}
						SLog.d(TAG, "Purchase finished. Starting consumption. SKU:" + sku);
						// The purchase is consumed at once so the item can be bought again; the
						// caller's success callback comes only after consumption succeeds.
						doConsume(purchase, onPurchaseWrapper, orderID);
					} else {
						String errorMsg = "Sku mismatched!";
						SLog.e(TAG, errorMsg);
						onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, genFinalFailureResult(errorMsg).toString());
						return;
					}
				}
			}
		};
		// Starting the purchase screen can throw, for example when the intent cannot be started;
		// this is reported as 1001 with the raw message.
		try {
			// 有可能因为Intent无法startActivity，而引发异常
			mHelper.launchPurchaseFlow(activity, sku, REQUEST_CODE_PURCHASE, mPurchaseFinishedListener, payload);
		} catch (Exception e) {
			onPurchaseWrapper.onError(ErrorCode.PURCHASE_FAILURE, e.getMessage());
		}

	}

	/**
	 * Consumes one purchase and reports the outcome. On success the purchase fields plus payType
	 * "google" are tracked as "storeConsume" and passed to onSuccess. On failure the error message
	 * is itself a JSON string with lcmErrorMsg, googleErrorMsg and googlePurchaseInfo, which
	 * genFinalFailureResult then nests as errorMsg.
	 */
	private void doConsume(final Purchase purchase, final OnPurchaseWrapper onPurchaseWrapper, final String transactionID) {
		IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			// The callback's purchase parameter shadows the outer one, so the reported fields come
			// from the purchase IabHelper hands back.
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				SLog.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
				// if we were disposed of in the meantime, quit.
				if (null == mHelper) {
					String errorMsg = "onConsumeFinished, but IABHelper is null.";
					onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
				} else {
					String errorMsg;
					if (result.isSuccess()) {
						SLog.d(TAG, "Consumption successful. Return the result to LCMSDK.");
						try {
							JSONObject genFinalSuccessResult = new JSONObject();
							genFinalSuccessResult.put("productId", purchase.getSku());
							genFinalSuccessResult.put("orderId", purchase.getOrderId());
							genFinalSuccessResult.put("packageName", purchase.getPackageName());
							genFinalSuccessResult.put("purchaseTime", purchase.getPurchaseTime());
							genFinalSuccessResult.put("purchaseState", purchase.getPurchaseState());
							genFinalSuccessResult.put("developerPayload", purchase.getDeveloperPayload());
							genFinalSuccessResult.put("purchaseToken", purchase.getToken());
							// The same object is tracked and returned to the caller, so both see
							// identical fields.
							JSONObject payResult = genFinalSuccessResult(genFinalSuccessResult);
							TrackTask.getInstance(mActivity, mLDomain).trackOnGoingPurchase(
									"storeConsume", null, transactionID, payResult);
							onPurchaseWrapper.onSuccess(payResult);
						} catch (JSONException e) {
							SLog.e(TAG, e.getMessage(), e);
							errorMsg = "doConsume error: " + e.toString();
							onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
						}
					} else {
						errorMsg = "Consumption failed.";
						// Without a purchase object only the plain "Consumption failed." text is
						// reported.
						if (purchase != null) {
							try {
								JSONObject genFinalSuccessResult = new JSONObject();
								genFinalSuccessResult.put("productId", purchase.getSku());
								genFinalSuccessResult.put("orderId", purchase.getOrderId());
								genFinalSuccessResult.put("packageName", purchase.getPackageName());
								genFinalSuccessResult.put("purchaseTime", purchase.getPurchaseTime());
								genFinalSuccessResult.put("purchaseState", purchase.getPurchaseState());
								genFinalSuccessResult.put("developerPayload", purchase.getDeveloperPayload());
								genFinalSuccessResult.put("purchaseToken", purchase.getToken());

								JSONObject googlePlayErrorMsg = new JSONObject();
								googlePlayErrorMsg.put("lcmErrorMsg", "Consumption failed");
								googlePlayErrorMsg.put("googleErrorMsg", result.getMessage());
								googlePlayErrorMsg.put("googlePurchaseInfo", genFinalSuccessResult);
								errorMsg = googlePlayErrorMsg.toString();
							} catch (JSONException e) {
								SLog.e(TAG, e.getMessage(), e);
							}
						}
						SLog.e(TAG, errorMsg);
						onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, genFinalFailureResult(errorMsg).toString());
					}
					SLog.d(TAG, "End consumption flow.");
				}
			}
		};
		// Errors thrown while starting consumption are reported as 1003 with the raw exception
		// message.
		try {
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} catch (Exception e) {
			onPurchaseWrapper.onError(ErrorCode.PURCHASE_CONSUME_FAILURE, e.getMessage());
		}
	}

	/**
	 * Callbacks arrive on the worker thread started by getAdvertisingIdInfoAsync, not on the main
	 * thread.
	 */
	public interface OnGetAdvertisingIdInfo {
		void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT);

		void onError(int errorCode, String errorMsg);
	}

	/**
	 * Returns an empty string whatever the arguments, so getStoreAccount passes "" as the device
	 * token; the declared IOException keeps the caller's catch compiling.
	 */
	public String getDeviceToken(Context ctx, String projectNumber) throws IOException {
		return "";
	}

	/**
	 * AdvertisingIdClient.getAdvertisingIdInfo must not be called on the main thread, so each
	 * request gets its own thread.
	 */
	public void getAdvertisingIdInfoAsync(final Context context, final OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
		new Thread(new Runnable() {
			public void run() {
				getIdThread(context, onGetAdvertisingInfo);
			}
		}).start();
	}

	/**
	 * Each of the four checked failure types is reported as 504 with the same message; other
	 * runtime exceptions are not caught here.
	 */
	private void getIdThread(Context context, OnGetAdvertisingIdInfo onGetAdvertisingInfo) {
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			onGetAdvertisingInfo.onGetAdvertisingIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
		} catch (IOException e) {
			String errorMsg = "Error getting advertisingId info";
			SLog.e(TAG, errorMsg, e);
			onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
		} catch (GooglePlayServicesNotAvailableException e) {
			String errorMsg = "Error getting advertisingId info";
			SLog.e(TAG, errorMsg, e);
			onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
		} catch (IllegalStateException e) {
			String errorMsg = "Error getting advertisingId info";
			SLog.e(TAG, errorMsg, e);
			onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
		} catch (GooglePlayServicesRepairableException e) {
			String errorMsg = "Error getting advertisingId info";
			SLog.e(TAG, errorMsg, e);
			onGetAdvertisingInfo.onError(ErrorCode.GET_ADVERTISING_ID_ERROR, errorMsg);
		}
	}

	/**
	 * GoogleAuthUtil.getToken blocks, so it runs on a new thread and the listener is called on
	 * that thread. A token yields extension {"from":"googleplay"} and credential
	 * {"loginMethod":"google","credential":token}. If the user must grant consent, the consent
	 * screen starts under 9001 and onActivityResult later retries with the stored listener. The
	 * context must be an Activity for that branch.
	 */
	private void doGoogleAuthTask(final Context context, final String email, final OnGetCredential onGetCredential) {
		SLog.d(TAG, "doGoogleAuthTask");
		new Thread(new Runnable() {
			public void run() {
				try {
					String token = GoogleAuthUtil.getToken(context, email, SCOPE);
					JSONObject credentialJson = new JSONObject();
					credentialJson.put("loginMethod", LOGIN_METHOD_GOOGLE);
					credentialJson.put("credential", token);
					JSONObject extensionJson = new JSONObject();
					extensionJson.put("from", EXTENSION_FROM);
					// Cached before the listener runs so getCredential already returns the new
					// token inside the callback.
					mCredential = token;
					onGetCredential.onGetToken(extensionJson.toString(), credentialJson.toString());
				} catch (UserRecoverableAuthException e) {
					SLog.e(TAG, "Caught UserRecoverableAuthException exception", e);
					Intent intent = e.getIntent();
					((Activity) context).startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_AUTH_ERROR);
					// The listener is kept for the retry or error that onActivityResult reports
					// after the consent screen closes.
					mOnGetCredential = onGetCredential;
				} catch (Exception e) { // Catches all or any other runtime
										// exception
					String errorMsg = "GoogleAuthUtil.getToken error: " + e.toString();
					SLog.e(TAG, errorMsg, e);
					onGetCredential.onError(ErrorCode.GET_CREDENTIAL_ERROR, errorMsg);
				}
			}
		}).start();
	}

	/**
	 * Fetches the account id on a new thread, then the advertising id on a further thread, then
	 * the device token. Success needs all three, and the final callback runs on the advertising id
	 * thread; an account id failure is 506, an advertising id failure 504.
	 */
	private void doGoogleAuthTask(final Context context, final String email, final OnGetStoreAccount onGetStoreAccount) {
		new Thread(new Runnable() {
			public void run() {
				SLog.d(TAG, "doGoogleAuthTask");
				try {
					final String storeUserId = GoogleAuthUtil.getAccountId(context, email);
					SLog.d(TAG, "storeUserId: " + storeUserId);

					getAdvertisingIdInfoAsync(context, new OnGetAdvertisingIdInfo() {

						@Override
						public void onGetAdvertisingIdInfo(String advertisingId, boolean isLAT) {
							try {
								// Only get the deviceToken if advertisingId successfully got.
								String deviceToken = getDeviceToken(context, PROJECT_NUMBER);
								SLog.d(TAG, "advertisingId: " + advertisingId);
								SLog.d(TAG, "deviceToken: " + deviceToken);
								onGetStoreAccount.onSuccess(storeUserId, deviceToken, advertisingId);
							} catch (IOException e) {
								String errorMsg = "Error get device token";
								SLog.e(TAG, errorMsg, e);
								onGetStoreAccount.onError(ErrorCode.GET_DEVICE_TOKEN_ERROR, errorMsg);
							}
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							SLog.e(TAG, errorMsg);
							onGetStoreAccount.onError(errorCode, errorMsg);
						}
					});
				} catch (GoogleAuthException e) {
					String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
					SLog.e(TAG, errorMsg, e);
					onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
				} catch (IOException e) {
					String errorMsg = "GoogleAuthUtil.getAccountId error: " + e.toString();
					SLog.e(TAG, errorMsg, e);
					onGetStoreAccount.onError(ErrorCode.GET_STORE_USER_ID_ERROR, errorMsg);
				}
			}
		}).start();
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONCREATE_METHOD_ONCREATE = "onCreate";

	/**
	 * Must run before purchase, recovery and the permission-denied exits: it creates the Handler
	 * on the calling thread and the IabHelper used by all billing calls. The AuthProvider is
	 * resolved and told onCreate first, and the IabHelper is created in both modes.
	 */
	public void onCreate(Activity activity) {
		SLog.i(TAG, "onCreate()");
		handler = new Handler();
		this.authProviderClazz = getAuthProviderClazz();
		this.authProvider = getAuthProvider(activity, extra);
		if (null != authProvider && null != authProviderClazz) {
			try {
				
				Method methodonCreate = authProviderClazz.getMethod(AUTHPROVIDER_ACTIVITY_ONCREATE_METHOD_ONCREATE, Activity.class);
				methodonCreate.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.w(TAG, "AuthProvider" + ' ' + AUTHPROVIDER_ACTIVITY_ONCREATE_METHOD_ONCREATE + ' ' + "error.", e);
			}
		}
		SLog.d(TAG, "Creating IAB helper.");
		// Built from the key read in the constructor; setup itself starts later, in purchase.
		mHelper = new IabHelper(activity, BASE64_ENCODED_PUBLIC_KEY);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONRESUME_METHOD_ONRESUME = "onResume";

	/**
	 * Forwards onResume(Activity) to the AuthProvider in grafted mode only.
	 */
	public void onResume(Activity activity) {
		SLog.i(TAG, "onResume()");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				Method methodonResume = authProviderClazz.getMethod(AUTHPROVIDER_ACTIVITY_ONRESUME_METHOD_ONRESUME, Activity.class);
				methodonResume.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onResume error." + e.toString(), e);
			}
		}
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONDESTROY_METHOD_ONDESTROY = "onDestroy";

	/**
	 * The AuthProvider is told first, then the helper is disposed and nulled; pending billing
	 * callbacks check for null and report errors instead of using it.
	 */
	public void onDestroy(Activity activity) {
		SLog.i(TAG, "onDestroy()");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				Method methodonDestroy = authProviderClazz.getMethod(AUTHPROVIDER_ACTIVITY_ONDESTROY_METHOD_ONDESTROY, Activity.class);
				methodonDestroy.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONCONFIGURATIONCHANGED_METHOD_ONCONFIGURATIONCHANGED = "onConfigurationChanged";

	/**
	 * Forwards onConfigurationChanged to the AuthProvider with the activity as the only argument.
	 */
	public void onConfigurationChanged(Activity activity, Configuration newConfig) {
		SLog.i(TAG, "onConfigurationChanged()");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				Method methodonConfigurationChanged = authProviderClazz.getMethod(
						AUTHPROVIDER_ACTIVITY_ONCONFIGURATIONCHANGED_METHOD_ONCONFIGURATIONCHANGED, Activity.class);
				methodonConfigurationChanged.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONREQUESTPERMISSIONRESULT_METHOD_ONREQUESTPERMISSIONRESULT = "onRequestPermissionsResult";

	/**
	 * Forwards to the AuthProvider's onRequestPermissionsResult, looked up with an Activity as its
	 * only parameter.
	 */
	public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		SLog.i(TAG, "onRequestPermissionsResult()");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				Method methodonRequestPermissionsResult = authProviderClazz.getMethod(
						AUTHPROVIDER_ACTIVITY_ONREQUESTPERMISSIONRESULT_METHOD_ONREQUESTPERMISSIONRESULT, Activity.class);
				methodonRequestPermissionsResult.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
	}

	private static final String AUTHPROVIDER_ACTIVITY_ONACTIVITYRESULT_METHOD_ONACTIVITYRESULT = "onActivityResult";

	/**
	 * Every result goes to the AuthProvider first in grafted mode; after that, 9001 finishes the
	 * Google consent flow and 9002 is handed to IabHelper, and other codes are ignored here.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		SLog.i(TAG, "onActivityResult(). requestCode: " + requestCode + "; resultCode: " + resultCode);
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式
		} else {
			try {
				Method methodonActivityResult = authProviderClazz.getMethod(AUTHPROVIDER_ACTIVITY_ONACTIVITYRESULT_METHOD_ONACTIVITYRESULT, Activity.class, int.class,
						int.class, Intent.class);
				methodonActivityResult.invoke(authProvider, activity, requestCode, resultCode, data);
			} catch (Exception e) {
				SLog.e(TAG, "No method" + ' ' + AUTHPROVIDER_ACTIVITY_ONACTIVITYRESULT_METHOD_ONACTIVITYRESULT + ' ' + "found." + '\n' + e.toString(), e);
			}
		}

		switch (requestCode) {
		case REQUEST_CODE_RECOVER_FROM_AUTH_ERROR:
			// 当try getToken时,提示need authorization.然后在REQUEST_CODE_RECOVER_FROM_AUTH_ERROR返回结果中,重新尝试getToken.
			if (data == null) {
				// The data returned from the user was null.
				String error = "Unknown error,resultData is null.";
				SLog.w(TAG, error);
				// A null result counts as an auth error; mOnGetCredential is non-null here only if
				// the consent screen was started by doGoogleAuthTask.
				mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
				break;
			}

			if (resultCode == Activity.RESULT_OK) {
				// Consent granted: the token request is repeated with the same account and
				// listener, and may start the consent screen again if Google still requires it.
				SLog.d(TAG, "result ok,try again.");
				doGoogleAuthTask(mActivity, email, mOnGetCredential);

			} else if (resultCode == Activity.RESULT_CANCELED) {
				// If Activity's result was RESULT_CANCELED.
				String error = "User rejected authorization.";
				SLog.w(TAG, error);
				mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
			} else {
				// the result was a failure for some other reason.
				String error = "Unknown error.";
				SLog.w(TAG, error);
				mOnGetCredential.onError(ErrorCode.STORE_AUTH_ERROR, error);
			}
			break;
		case REQUEST_CODE_PURCHASE:
			// After onDestroy there is no helper to finish the purchase, so the result is dropped.
			if (mHelper == null)
				break;
			// Pass on the activity result to the helper for handling
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				// not handled by IabHelper, nothing to do here.
			} else {
				// handled by IabHelper, the purchase finished listener may be called soon.
				SLog.d(TAG, "onActivityResult handled by IABUtil.");
			}
			// When IabHelper handles the result, the purchase listener in doPurchase delivers the
			// outcome.
			break;
		default:
			break;

		}
	}

	/**
	 * The extra argument is only logged; the call resends stored error tracks keyed by the current
	 * credential.
	 */
	public void storeTrack(final Activity activity, String extra) {
		SLog.d(TAG, "storeTrack(). extra=" + extra);
		checkLocalErrorTracks(mCredential);
	}

	/**
	 * Returns the first Google account's name, or null when GET_ACCOUNTS is not granted or no
	 * Google account exists; callers treat null as "no account signed in".
	 */
	private String getFirstAccountEmail(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = null;
		SLog.d(TAG, "getFirstAccountEmail");
		if (PermissionUtils.checkPermission(context, "android.permission.GET_ACCOUNTS")) {
			SLog.d(TAG, "has permission: " + "android.permission.GET_ACCOUNTS");
			accounts = accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);

			if (0 < accounts.length) {
				Account account = accounts[0];
				SLog.d(TAG, "Google account email got");
				return account.name;
			}
		}
		return null;

	}

	/* package */boolean verifyDeveloperPayload(Purchase p) {
		// The developer payload is not verified; every purchase is accepted.
		return true;
	}

	/**
	 * Null on either side counts as "", so a null expected payload matches an empty one, while
	 * "abc" against "abd" fails.
	 */
	private boolean verifyDeveloperPayload(Purchase p, String expectedPayload) {
		String actual = p.getDeveloperPayload();
		String expected = expectedPayload == null ? "" : expectedPayload;
		return verifyDeveloperPayload(p) && TextUtils.equals(expected, actual == null ? "" : actual);
	}

	/*
	 * return the payinfo in json format , if failure refer genFinalFailureResult , else refer 
	 * the raw purchase info.
	 * */
	private JSONObject genFinalSuccessResult(JSONObject payResult) {
		try {
			// Adds payType to the given object and returns that same object.
			payResult.put("payType", GOOGLE);
		} catch (JSONException e) {
			SLog.e(TAG, "Generate final success result JSONObject error", e);
		}
		return payResult;
	}

	/**
	 * Produces {"payType":"google","errorMsg":errorMsg}; callers send its toString() as the error
	 * message.
	 */
	private JSONObject genFinalFailureResult(String errorMsg) {
		JSONObject result = new JSONObject();
		try {
			result.put("payType", GOOGLE);
			result.put("errorMsg", errorMsg);
		} catch (JSONException e) {
			SLog.e(TAG, "Generate final failure result JSONObject error", e);
		}
		return result;
	}

	/**
	 * Receives the result of each IabHelper setup started by purchase and uses the last stored
	 * wrapper and item. Success always continues into doIab. A failure is reported only while a
	 * purchase is ongoing and the setup was started by purchase; any other failure is just logged.
	 */
	class LCMOnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

		private OnPurchaseWrapper mOnPurchaseWrapper;
		private Activity activity;
		private JSONObject jo;

		public LCMOnIabSetupFinishedListener(Activity activity) {
			// Logs the listener's identity to show that one instance is reused across purchases.
			SLog.d(TAG, ", object: " + this);
			this.activity = activity;
		}

		public void setOnPurchaseWrapperAndJo(OnPurchaseWrapper onPurchaseWrapper, JSONObject jo) {
			mOnPurchaseWrapper = onPurchaseWrapper;
			this.jo = jo;
		}

		public void onIabSetupFinished(IabResult result) {
			SLog.d(TAG, "Setup finished. isPurchaseOnGoing: " + mOnPurchaseWrapper.isPurchaseOnGoing + ", object: " + this);
			if (result.isSuccess()) {
				// Hooray, IAB is fully set up. Now, let's get an inventory of
				// stuff we own.
				Log.d(TAG, "IabHelper setup successful.");
				// Proceeds with the item and wrapper stored by the latest purchase call.
				doIab(activity, jo, mOnPurchaseWrapper);
			} else if (mOnPurchaseWrapper.isPurchaseOnGoing && isInPurchaseStartSetup) {
				String errorMsg;
				int errorCode = ErrorCode.PURCHASE_FAILURE;
				// As in doIab, billing unavailable with no readable Google account becomes 5555;
				// with an account it stays 1001 with a note in the message.
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
					String email = getFirstAccountEmail(activity);
					if (email == null) {
						errorMsg = "Maybe no google account during iab setup. IABSetupMsg: " + result.getMessage();
						errorCode = ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN;
					} else {
						errorMsg = "Google account is exist. IABSetupMsg: " + result.getMessage();
					}
				} else {
					errorMsg = result.getMessage();
				}
				mOnPurchaseWrapper.onError(errorCode, genFinalFailureResult(errorMsg).toString());
			} else {
				// not during purchasing
				String errorMsg = "Not during purchasing, onIabSetupFinishedListener maybe triggered by user removing google account, do nothing.  IABSetupMsg: " + result.getMessage();
				// A setup failure outside a purchase is only logged, with no callback.
				SLog.w(TAG, errorMsg);
			}
			// Cleared after every outcome, so only the setup started by the latest purchase can
			// report failures.
			isInPurchaseStartSetup = false;
		}
	}

	/**
	 * Last token received from either path, or null before any has arrived.
	 */
	public static String getCredential() {
		return mCredential;
	}

	/**
	 * Kept so a repeated quit dismisses the previous dialog before showing a new one.
	 */
	private AlertDialog quitConfirmDialog;

	/**
	 * Values written to thirdPartyRecoveryResult in each recovery entry.
	 */
	public static class RecoveryResult {
		public static final int RESULT_SUCCESS = 1;
		public static final int RESULT_FAILED = 0;
	}

	/**
	 * 错误追踪.
	 * */
	private void checkLocalErrorTracks(String credential) {
		// With no credential nothing is sent. Tracks are read from preferences under "lcm_track"
		// plus the credential, so credential "abc" reads "lcm_trackabc"; mActivity must already be
		// set.
		SLog.d(TAG, "=======>checkLocalErrorTracks()");
		if (TextUtils.isEmpty(credential)) {
			return;
		}

		PreferencesUtils pUtil = new PreferencesUtils(mActivity);
		String name = "lcm_track" + credential;
		Set<String> trackSet = pUtil.getCommonStringSet(name);

		if (null == trackSet || 0 >= trackSet.size()) {
			SLog.d(TAG, "No local error tracks need to be tracked");
			return;
		}
		
		SLog.d(TAG, "====================== LOCAL_ERROR_TRACKS START ======================");
		outputStringSet(trackSet);
		SLog.d(TAG, "====================== LOCAL_ERROR_TRACKS END ======================");

		// The whole stored set is handed to TrackTask in one call.
		TrackTask.getInstance(mActivity, mLDomain).track(true, trackSet);
	}

	/**
	 * Logs each stored track on its own line; an empty or null set writes nothing.
	 */
	private static void outputStringSet(Set<String> set) {
		if (null == set || set.isEmpty()) {
			return;
		}
		for (String str : set) {
			SLog.d(TAG, str);
		}
	}
		
	private static final String AUTHPROVIDER_LOGOUT_METHOD = "logout";
	
	/*
	 * logout 清空google登陆状态
	 * */
	public void logout(Activity activity){
		// In non-grafted mode logout only forgets the account name and calls the stored listener
		// with null; in grafted mode it forwards logout, and the listener runs only if the
		// AuthProvider calls the proxy registered by setOnLogoutListener.
		SLog.i(TAG, "logout");
		if (null == authProviderClazz || null == authProvider) {
			SLog.w(TAG, "logout has nothing to do when store is Google");
			// if google, clean email
			this.email = null;
			// invoker onLogout
			if (mOnLogoutListener != null) 
			{
				mOnLogoutListener.onLogout(null);
			}
		} else {
			try {
				Method methodlogout = authProviderClazz.getMethod(AUTHPROVIDER_LOGOUT_METHOD, Activity.class);
				methodlogout.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "logout from authProvider error.", e);
			}
		}
	}
	
	/**
	 * Non-grafted mode keeps the listener for logout. Grafted mode wraps it in a proxy registered
	 * with the AuthProvider and does not store it, so a later local logout would not find it.
	 */
	public void setOnLogoutListener(Activity activity, final OnLogoutListener onLogoutListener) {
		SLog.i(TAG, "setOnLogoutListener");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式,不需处理
			mOnLogoutListener = onLogoutListener;
		} else {
			try {
				ClassLoader loader = activity.getClassLoader();
				Class<?> interfazz = loader.loadClass(AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME);
				Object clazzInstance = Proxy.newProxyInstance(loader, new Class[] { interfazz }, new InvocationHandler() {

					@Override
					public Object invoke(Object obj, Method method, Object[] args) throws Throwable {
						if (method.getName().equals(AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT)) {
							SLog.d(TAG, AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_CLASSNAME + '.' + AUTHPROVIDER_SETONLOGOUTLISTENER_CALLBACK_METHOD_ONLOGOUT);
							// The AuthProvider's onLogout passes a single String extra through to
							// the caller.
							String extra = (String) args[0];
							onLogoutListener.onLogout(extra);
						} else {
							return method.invoke(obj, args);
						}
						return null;
					}
				});
				// regist
				Method methodsetOnLogoutListener = authProviderClazz.getMethod("setOnLogoutListener",Activity.class, interfazz);
				methodsetOnLogoutListener.invoke(authProvider, activity, clazzInstance);
			} catch (Exception e) {
				SLog.e(TAG, "setOnLogoutListener from authProvider error.", e);
			}
		}
	}

	private static final String AUTHPROVIDER_SHOWMENUBAR_METHOD = "showMenubar";
	/**
	 * Forwards to the AuthProvider; in non-grafted mode there is no menu bar and nothing happens.
	 */
	public void showMenubar(Activity activity) {
		SLog.i(TAG, "showMenubar(activity)");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式,不需处理
		} else {
			try {
				Method methodshowMenubar = authProviderClazz.getMethod(AUTHPROVIDER_SHOWMENUBAR_METHOD, Activity.class);
				methodshowMenubar.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
	}
	/**
	 * The lookup uses Integer.class, so the AuthProvider method must take an Integer, not an int.
	 */
	public void showMenubar(Activity activity, Integer position) {
		SLog.i(TAG, "showMenubar(activity, position)");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式,不需处理
		} else {
			try {
				Method methodshowMenubar = authProviderClazz.getMethod(AUTHPROVIDER_SHOWMENUBAR_METHOD, Activity.class, Integer.class);
				methodshowMenubar.invoke(authProvider, activity, position);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
	}
	
	private static final String AUTHPROVIDER_HIDEMENUBAR_METHOD = "hideMenubar";
	/**
	 * Forwards to the AuthProvider only; in non-grafted mode nothing happens.
	 */
	public void hideMenubar(Activity activity) {
		SLog.i(TAG, "hideMenubar(activity)");
		if (null == authProviderClazz || null == authProvider) {
			// 未使用嫁接方式,不需处理
		} else {
			try {
				Method methodhideMenubar = authProviderClazz.getMethod(AUTHPROVIDER_HIDEMENUBAR_METHOD, Activity.class);
				methodhideMenubar.invoke(authProvider, activity);
			} catch (Exception e) {
				SLog.e(TAG, "AuthProvider onDestroy error." + e.toString(), e);
			}
		}
	}

	/**
	 * Shows the confirmation dialog in both modes; the AuthProvider is not consulted.
	 */
	public void quit(Activity activity, OnQuitListener onQuitListener) {
		SLog.i(TAG, "quit");
		showQuitConfirmDialog(activity, onQuitListener);
	}
	
	private void showQuitConfirmDialog(Activity activity, final OnQuitListener onQuitListener) {
		
		// Closing an open dialog first keeps only one on screen.
		if (quitConfirmDialog != null && quitConfirmDialog.isShowing()) {
			quitConfirmDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Texts come from LCMResource by key, so those string resources must exist.
		builder.setMessage(LCMResource.getInstance(activity).getString("gpstore_quit_message"));
		// Not cancelable, so only the two buttons close the dialog.
		builder.setCancelable(false);
		
		builder.setPositiveButton(LCMResource.getInstance(activity).getString("gpstore_quit_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The host learns about the confirmed quit through onQuitComplete(null) and
				// decides what quitting means.
				if (onQuitListener != null) {
					dialog.dismiss();
					onQuitListener.onQuitComplete(null);
				}
			}
		});
		
		builder.setNegativeButton(LCMResource.getInstance(activity).getString("gpstore_quit_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling only closes the dialog; the listener is not told.
				dialog.dismiss();
			}
		});
		
		quitConfirmDialog = builder.create();
		quitConfirmDialog.show();
	}
}
