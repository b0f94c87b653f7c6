/*
 * Drives the platform SDK in one chain of steps. init gets the store account and posts it to the
 * server's init path, then reports an update, an announcement or the init result to the
 * EventHandler. LCMInitializer.continueProcessing then leads to checkAgreementAndLogin, which may
 * show the terms before login posts the store credential. All state is static and shared: the
 * activity, handler, store provider, access token and the credential pair that onResume reuses to
 * renew the session. init must run first, because several methods read sActivity, sStore or
 * sEventHandler without checking them.
 */
package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.OnGetCredential;
import com.sydelix.lcm.store.googleplay.OnGetStoreAccount;
import com.sydelix.lcm.store.googleplay.OnLogoutListener;
import com.sydelix.lcm.store.googleplay.OnQuitListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform SDK: initializes with the store and the platform server, logs in, keeps the
 * session, and joins the store to the activity's life cycle. What happens is told to the game's
 * EventHandler.
 */
public class LCMSDK {
    private static final String TAG = LCMSDK.class.getSimpleName();
    /**
     * Base of every request path, and the domain handed to the store provider in its JSON
     * configuration.
     */
    private static final String PLATFORM_DOMAIN = "https://lcm-platform.example";
    /** The broadcast that carries a remote (push) message: extras "message" and "extras". */
    public static final String ACTION_REMOTE_MESSAGE = "com.sydelix.lcm.REMOTE_MESSAGE";

    /**
     * Callbacks that follow a server reply, or a store account or credential answer, arrive on the
     * main thread. Store answers are posted there, and the request queue delivers its replies
     * there.
     */
    public interface EventHandler {
        /**
         * Success carries a null error. Failures carry AUTH_STORE_ACCOUNT_ERROR or
         * LCM_NETWORK_ERROR.
         */
        void onInitComplete(LCMInitializer lcmInitialization);

        /**
         * Sent in place of onInitComplete when the init answer holds an update, and session
         * renewal on resume is then blocked.
         */
        void onUpdate(LCMUpdater updater);

        /**
         * Sent for the first successful login after init or logout; later renewals go to
         * onSessionUpdate.
         */
        void onLoginComplete(String accessToken, User user);

        void onSessionUpdate(String accessToken, User user);

        /**
         * Either the store could not give a credential, or the login request failed; sessionError
         * picks the type in the second case.
         */
        void onSessionError(LCMError error);

        /**
         * Init passes true as the last LCMAnnouncement argument and checkAnnouncement passes
         * false. A status of 0 means there is content.
         */
        void onAnnouncement(LCMAnnouncement announcement);

        /**
         * Sent when the login answer asks for activation; no token is stored and the logged-in
         * state does not change.
         */
        void onActivation(LCMActivation activation);

        void onRemoteMessage(String message, String extras);

        void onLogoutComplete(String extra);

        void onQuitComplete(String extra);
    }

    /**
     * Bound to the main looper when the class loads, so posts run on the main thread whatever
     * thread calls.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static Activity sActivity;
    private static EventHandler sEventHandler;
    private static GooglePlayStoreProvider sStore;
    /**
     * The application context the remote-message receiver is registered with; a match means it is
     * already registered.
     */
    private static Context sRemoteMessageContext;
    private static String sAccessToken;
    /** The store's extension and credential that the session was made with. */
    private static String sExtension;
    private static String sCredential;
    /**
     * Decides between onLoginComplete and onSessionUpdate, and whether onResume renews the
     * session.
     */
    private static boolean sLoggedIn;
    /**
     * Set while an update is offered; init clears it.
     */
    private static boolean sBlockResume;
    /**
     * Terms text from the latest init answer, compared with the last text the user accepted.
     */
    private static String sAgreement;

    private static void onMainThread(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    /**
     * Resets the session on each call, so init also acts as a restart; the store provider is kept
     * when the activity is the same.
     */
    public static void init(final Activity activity, EventHandler eventHandler) {
        sEventHandler = eventHandler;
        sLoggedIn = false;
        sAccessToken = null;
        sBlockResume = false;
        // Example: a second init from the same activity keeps sStore and its logout listener,
        // while a new activity gets a new provider.
        if (sStore == null || sActivity != activity) {
            sActivity = activity;
            sStore = new GooglePlayStoreProvider(activity, "{\"domain\":\"" + PLATFORM_DOMAIN + "\"}");
            sStore.onCreate(activity);
            sStore.setOnLogoutListener(activity, new OnLogoutListener() {
                public void onLogout(String extra) {
                    // Reads sEventHandler when the logout happens, so the handler of the latest
                    // init hears it.
                    sEventHandler.onLogoutComplete(extra);
                }
            });
        }
        // Registers at most once per application context.
        registerRemoteMessageReceiver(activity);
        sStore.getStoreAccount(activity, new OnGetStoreAccount() {
            public void onSuccess(final String storeUserId, final String deviceToken, final String advertisingId) {
                onMainThread(new Runnable() {
                    public void run() {
                        initOnServer(storeUserId, deviceToken, advertisingId);
                    }
                });
            }

            public void onError(final int errorCode, final String errorMsg) {
                onMainThread(new Runnable() {
                    public void run() {
                        // The message joins code and text, e.g. 3 and "failed" give "3 failed".
                        sEventHandler.onInitComplete(new LCMInitializer(new LCMError(
                                LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR, errorCode + " " + errorMsg)));
                    }
                });
            }
        });
    }

    /** One receiver for the application's life; it tells the current event handler. */
    private static void registerRemoteMessageReceiver(Activity activity) {
        // The application context keeps the receiver alive across activities.
        Context app = activity.getApplicationContext();
        if (sRemoteMessageContext == app) {
            return;
        }
        sRemoteMessageContext = app;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras arrive as null.
                sEventHandler.onRemoteMessage(intent.getStringExtra("message"), intent.getStringExtra("extras"));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_REMOTE_MESSAGE);
        // The overload with an export flag exists only from API 33, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }

    /**
     * Posts the store identity and package name; with sAccessToken cleared by init, no token is
     * added.
     */
    private static void initOnServer(String storeUserId, String deviceToken, String advertisingId) {
        JSONObject body = new JSONObject();
        try {
            body.put("storeUserId", storeUserId);
            body.put("deviceToken", deviceToken);
            body.put("advertisingId", advertisingId);
            body.put("packageName", sActivity.getPackageName());
        } catch (JSONException e) {
            // put with fixed non-null keys is not expected to fail, so a failure becomes
            // unchecked.
            throw new IllegalStateException(e);
        }
        request(sActivity, "/v1/init", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString gives "" when the field is missing, and an empty text makes
                // checkAgreementAndLogin go straight to login.
                sAgreement = response.optString("agreement");
                JSONObject announcement = response.optJSONObject("announcement");
                // An announcement can arrive together with either the update or the init result.
                if (announcement != null) {
                    sEventHandler.onAnnouncement(new LCMAnnouncement(sActivity, 0, announcement.optString("title"),
                            announcement.optString("content"), true));
                }
                JSONObject update = response.optJSONObject("update");
                if (update != null) {
                    // Blocked before onUpdate so a resume during the update flow does not renew
                    // the session; no onInitComplete follows here.
                    shouldBlockResume(true);
                    sEventHandler.onUpdate(new LCMUpdater(sActivity, update.optString("targetAppVersion"),
                            update.optString("downloadUrl"), update.optBoolean("canSkip"), update.optInt("urlType"),
                            update.optString("fileMd5"), update.optString("description"), update.optString("patchUrl"),
                            update.optString("patchMd5")));
                } else {
                    sEventHandler.onInitComplete(new LCMInitializer(null));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers both a missing connection and an error status from the server.
                sEventHandler.onInitComplete(new LCMInitializer(new LCMError(LCMError.ErrorType.LCM_NETWORK_ERROR,
                        String.valueOf(error))));
            }
        });
    }

    /** Shows the platform's terms where the user has not agreed to them yet, then logs in. */
    public static void checkAgreementAndLogin() {
        // Holds the last terms text the user accepted, under the key "agreement".
        final SharedPreferences preferences = sActivity.getSharedPreferences("lcm.sdk", Context.MODE_PRIVATE);
        // Example: the server sends text A and A is stored, so login runs; the server sends B, so
        // the dialog shows.
        if (sAgreement == null || sAgreement.isEmpty()
                || sAgreement.equals(preferences.getString("agreement", null))) {
            login();
            return;
        }
        // A fixed copy, so a later init cannot change which text is saved when the user accepts.
        final String agreement = sAgreement;
        sActivity.runOnUiThread(new Runnable() {
            public void run() {
                LCMResource r = LCMResource.getInstance(sActivity);
                final Dialog dialog = new Dialog(sActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(r.getLayoutForId("lcm_agreement_dialog"));
                // Only the two buttons close the dialog.
                dialog.setCancelable(false);
                ((TextView) dialog.findViewById(r.getId("agreement_dialog_msg"))).setText(agreement);
                final View positive = dialog.findViewById(r.getId("agreement_button_positive"));
                // Stays disabled until the checkbox is ticked, and unticking disables it again.
                positive.setEnabled(false);
                ((CheckBox) dialog.findViewById(r.getId("agreement_dialog_cb"))).setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton button, boolean checked) {
                                positive.setEnabled(checked);
                            }
                        });
                positive.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // commit writes before login, so the next start skips the dialog for the
                        // same text.
                        preferences.edit().putString("agreement", agreement).commit();
                        dialog.dismiss();
                        login();
                    }
                });
                dialog.findViewById(r.getId("agreement_button_negative")).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Declining ends the activity with no login and no event.
                        sActivity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

    /** Logs in with the store's credential: the first time onLoginComplete, later onSessionUpdate. */
    public static void login() {
        // Both store answers are moved to the main thread before the server call or the error
        // event.
        sStore.getStoreCredential(sActivity, new OnGetCredential() {
            public void onGetToken(final String extension, final String credential) {
                onMainThread(new Runnable() {
                    public void run() {
                        loginOnServer(extension, credential);
                    }
                });
            }

            public void onError(final int errorCode, final String errorMsg) {
                onMainThread(new Runnable() {
                    public void run() {
                        sEventHandler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR,
                                errorCode + " " + errorMsg));
                    }
                });
            }
        });
    }

    private static void loginOnServer(String extension, final String credential) {
        // Saved before the request, so onResume renews with the last pair tried, even one whose
        // login failed.
        sExtension = extension;
        sCredential = credential;
        JSONObject body = new JSONObject();
        try {
            body.put("credential", credential);
            body.put("extension", extension);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        request(sActivity, "/v1/login", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Activation takes the place of login: the token and sLoggedIn are left as they
                // were.
                if (response.optBoolean("activation")) {
                    sEventHandler.onActivation(new LCMActivation(sActivity, credential));
                    return;
                }
                // From here on, request adds this token to every body.
                sAccessToken = response.optString("accessToken");
                User user = new User(response.optJSONObject("user").optLong("userId"));
                // The store tracking call runs only on the first login, not on renewals.
                if (!sLoggedIn) {
                    sLoggedIn = true;
                    sEventHandler.onLoginComplete(sAccessToken, user);
                    sStore.storeTrack(sActivity, null);
                } else {
                    sEventHandler.onSessionUpdate(sAccessToken, user);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sEventHandler.onSessionError(sessionError(error));
            }
        });
    }

    /**
     * Example: a 403 reply with body {"error":"occupied"} gives AUTH_SESSION_OCCUPIED and "403
     * occupied". An unreadable body leaves the reason "", which gives AUTH_SESSION_ERROR and "403
     * ".
     */
    private static LCMError sessionError(VolleyError error) {
        // No response at all means the request never got an HTTP answer, so it is reported as a
        // network error.
        if (error.networkResponse == null) {
            return new LCMError(LCMError.ErrorType.LCM_NETWORK_ERROR, String.valueOf(error));
        }
        String reason = "";
        try {
            reason = new JSONObject(new String(error.networkResponse.data, "UTF-8")).optString("error");
        } catch (Exception e) {
            LCMLog.w(TAG, "Login error without a reason: " + e);
        }
        LCMError.ErrorType type = LCMError.ErrorType.AUTH_SESSION_ERROR;
        if (reason.equals("occupied")) {
            type = LCMError.ErrorType.AUTH_SESSION_OCCUPIED;
        } else if (reason.equals("freeze_temporary")) {
            type = LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY;
        } else if (reason.equals("freeze_permanent")) {
            type = LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT;
        }
        return new LCMError(type, error.networkResponse.statusCode + " " + reason);
    }

    /** Asks the platform for an announcement to the logged-in user. */
    public static void checkAnnouncement() {
        // The empty body still carries the access token once logged in.
        request(sActivity, "/v1/announcement", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject announcement = response.optJSONObject("announcement");
                // No announcement in the answer gives status 501 with null texts; a failed request
                // gives 502.
                sEventHandler.onAnnouncement(announcement == null
                        ? new LCMAnnouncement(sActivity, LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorCode(), null, null, false)
                        : new LCMAnnouncement(sActivity, 0, announcement.optString("title"),
                                announcement.optString("content"), false));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sEventHandler.onAnnouncement(new LCMAnnouncement(sActivity,
                        LCMError.ErrorType.ANNOUNCEMENT_ERROR.getErrorCode(), null, null, false));
            }
        });
    }

    /** While blocked, resuming the activity does not renew the session. */
    public static void shouldBlockResume(boolean block) {
        // Within this class, only init's update path sets it to true.
        sBlockResume = block;
    }

    public static void setTrackData(String type, JSONObject data) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", type);
            body.put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Nothing is done with the answer; a failure is only logged and the caller is not told.
        request(sActivity, "/v1/track", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LCMLog.w(TAG, "Track data not sent: " + error);
            }
        });
    }

    /** Posts to the platform server, with the session's access token once logged in. */
    public static void request(Context context, String path, JSONObject body, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        // Changes the caller's body object: accessToken is added, or replaced if present, whenever
        // a session token exists.
        try {
            if (sAccessToken != null) {
                body.put("accessToken", sAccessToken);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Always a POST to the platform domain through the shared queue; LCMJsonObjectRequest
        // turns off caching.
        VolleyManager.getInstance(context).onRunHttp(new LCMJsonObjectRequest(Request.Method.POST,
                PLATFORM_DOMAIN + path, body, listener, errorListener));
    }

    public static GooglePlayStoreProvider getStoreProvider() {
        return sStore;
    }

    /**
     * The store runs its quit flow; GameJSActivity calls this on the back key.
     */
    public static void quit(Activity activity) {
        sStore.quit(activity, new OnQuitListener() {
            public void onQuitComplete(String extra) {
                sEventHandler.onQuitComplete(extra);
            }
        });
    }

    public static void logout(Activity activity) {
        // Cleared before the store logout, so the next login counts as first and onResume stops
        // renewing.
        sLoggedIn = false;
        sAccessToken = null;
        sStore.logout(activity);
    }

    public static void onPause(Activity activity) {
        if (sStore != null) {
            sStore.onPause(activity);
        }
    }

    /**
     * Each life-cycle forwarder skips the store until init has made one.
     */
    public static void onResume(Activity activity) {
        if (sStore != null) {
            sStore.onResume(activity);
            // the session is renewed with the credential it was made with, without a new store login
            if (sLoggedIn && !sBlockResume) {
                // Example: logged in, an app switch and a resume post the saved extension and
                // credential again, and the handler gets onSessionUpdate.
                loginOnServer(sExtension, sCredential);
            }
        }
    }

    public static void onDestroy(Activity activity) {
        if (sStore != null) {
            sStore.onDestroy(activity);
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Permission results reach PermissionUtils even before init.
        PermissionUtils.onActivityResult(activity, requestCode, resultCode, data);
        if (sStore != null) {
            sStore.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (sStore != null) {
            sStore.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
        if (sStore != null) {
            sStore.onConfigurationChanged(activity, newConfig);
        }
    }
}
