/*
 * Asks Android for runtime permissions and reads device and network values once the needed
 * permission is held. Each public AsyncJob getter first checks a static cache, then the
 * permission, and otherwise asks for it, either at once through requestPermission or through the
 * queue that runs queuePermissionRequest, requestNextQueuedPermission and requestQueuedPermission.
 * All state is static and shared: one pending listener with currentPermission, per-permission
 * flags in SharedPreferences, the queue, and the map used by registerPermissions. The host
 * Activity must forward onRequestPermissionsResult and onActivityResult to the methods of the same
 * name, because they are the only paths that finish a pending request. Dialogs built from
 * LCMResource strings explain a request before it is made and, after a refusal, offer a retry or
 * an exit.
 */
package com.sydelix.lcm.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.sydelix.lcm.permission.async.AsyncJob;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.permission.async.Func;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

/**
 * Every member is static, so all state here is shared by the whole process and the class is used
 * without instances.
 */
public class PermissionUtils {
    private static final String TAG = PermissionUtils.class.getSimpleName();

    /**
     * Fixed codes passed to requestPermissions or startActivityForResult. The pending listener
     * does not match results by code, and getRequestCode maps only the five codes put into
     * permissionRequestCodeMap back from permission names.
     */
    private static final int REQUEST_CODE_PERMISSION_READ_PHONE_STATE = 1000;
    private static final int REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE = 1001;
    private static final int REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE = 1002;
    private static final int REQUEST_CODE_PERMISSION_SYSTEM_ALERT_WINDOW = 1003;
    private static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 1004;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 1005;
    private static final int REQUEST_CODE_PERMISSION_READ_SMS = 1006;
    private static final int REQUEST_CODE_PERMISSION_GET_ACCOUNTS = 1007;
    private static final int REQUEST_CODE_PERMISSION_ACCOUNT_MANAGER = 1008;

    private static final int QUEUE_CAPACITY = 5;
    /**
     * Pending callbacks per permission for the queuePermissionRequest queue. Lists are created on
     * first use and emptied when the permission is granted.
     */
    private static Map<String, List<Callback>> requestCallbackMap = new HashMap<>();
    /**
     * Permissions waiting in the queuePermissionRequest chain. An empty list means no chain is
     * running.
     */
    private static List<String> permissionList = new ArrayList<>();
    /**
     * Names of the permissions the app declares, filled lazily by getPermissionList through
     * reflection. While the set is empty, each getManifestPermissionList call tries to load it
     * again.
     */
    private static Set<String> manifestPermissionList = new HashSet<>();
    /**
     * Maps a permission name to its request code. The static block fills some entries, and
     * getRequestCode adds a generated code for any other permission the first time it is asked
     * for.
     */
    private static Map<String, Integer> permissionRequestCodeMap = new HashMap<>();

    static {
        // Every other permission receives a generated code on its first lookup.
        permissionRequestCodeMap.put(Manifest.permission.READ_PHONE_STATE, REQUEST_CODE_PERMISSION_READ_PHONE_STATE);
        permissionRequestCodeMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE);
        permissionRequestCodeMap.put(Manifest.permission.READ_SMS, REQUEST_CODE_PERMISSION_READ_SMS);
        permissionRequestCodeMap.put(Manifest.permission.GET_ACCOUNTS, REQUEST_CODE_PERMISSION_GET_ACCOUNTS);
        permissionRequestCodeMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
    }


    /**
     * From API 23 the overlay grant is a special setting read through Settings.canDrawOverlays. On
     * older releases it falls back to the ordinary self-permission check.
     */
    public static boolean checkPermissionSystemAlertWindow(Activity context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return checkPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
    }

    /**
     * Opens the overlay settings screen for this package. The user's choice comes back only
     * through the Activity's onActivityResult with requestCode, not through
     * onRequestPermissionsResult, so the host must forward that result.
     */
    public static void requestPermissionSystemAlertWindow(Activity context, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Requests a single permission. When it is already granted, onResult runs at once on the
     * calling thread and the stored flag is cleared. Otherwise a listener is put in the one
     * currentPermissionListener slot, replacing any earlier pending one, and the stored flag
     * decides between the system prompt and the app settings screen. The callback fires only when
     * the host forwards onRequestPermissionsResult or onActivityResult.
     */
    public static void requestPermission(final Activity context, final int requestCode, final Callback callable, final String permission) {
        // Set before anything else so that onActivityResult can re-check this permission when the
        // user comes back from the settings screen.
        currentPermission = permission;
        boolean has = PermissionUtils.checkPermission(context, permission);
        if (has) {
            callable.onResult(null);
            removeFlag(context, permission);
        } else {
            currentPermissionListener = new RequestPermissionListener() {
                @Override
                public void onComplete(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                    // Only the first entry is read because exactly one permission is asked for.
                    // When onActivityResult is the caller, this entry holds the live
                    // checkSelfPermission value.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        callable.onResult(null);
                        // Clearing the flag after a grant means a later denial starts again from
                        // the system prompt instead of the settings screen.
                        removeFlag(context, permission);
                    } else {
                        callable.onError(new Exception("deny " + permissions[0] + " permission"));
                    }
                }
            };
            // The flag is read before setFlag overwrites it, so the choice depends on the previous
            // attempt. Trace: first request, flag 0, so the system prompt shows and 1 is stored.
            // After "don't ask again" the rationale becomes false, so flag 1 without rationale
            // opens settings and -1 is stored. From then on -1 always opens settings.
            int flag = getFlag(context, permission);
            setFlag(context, permission);
            if (flag == -1 || (flag == 1 && !ActivityCompat.shouldShowRequestPermissionRationale(context, permission))) {
                Log.i(TAG, "should to setting activity");
                openApplicationSetting(context, requestCode);
            } else {
                // The system prompt reports back through onRequestPermissionsResult, which the
                // host Activity must forward.
                ActivityCompat.requestPermissions(context, new String[]{permission}, requestCode);
            }
        }
    }

    /**
     * Adds a permission to the queue only once but appends the callback on every call. The chain
     * starts only when the queue was empty before this call; otherwise the running chain reaches
     * this permission later. The system request code comes from getRequestCode(permission), not
     * from the requestCode argument. Example: getIMEI and then getIMSI. The first call adds
     * READ_PHONE_STATE and starts the chain. The second finds it already queued and only adds its
     * callback.
     */
    public static void queuePermissionRequest(final Activity context, final int requestCode, final Callback callable, final String permission) {
        // Read before the add, because afterwards the list is never empty and the chain could not
        // tell whether it was already running.
        boolean isNeedRequest = permissionList.isEmpty();
        if (!permissionList.contains(permission)) {
            permissionList.add(permission);
        }

        List<Callback> callbackList = getRequestCallbackList(permission);
        callbackList.add(callable);
        if (isNeedRequest) {
            requestNextQueuedPermission(context);
        }
    }

    /**
     * Shows the explanation dialog for one queued permission and requests it when the user
     * confirms. An empty queue does nothing, which is how the chain ends.
     */
    public static void requestNextQueuedPermission(final Activity context) {
        if (!permissionList.isEmpty()) {
            // The newest distinct permission is taken first. Example: with queue
            // [READ_PHONE_STATE, READ_EXTERNAL_STORAGE], storage is asked for before phone state.
            final String permission = permissionList.get(permissionList.size() - 1);
            final int requestCode = getRequestCode(permission);
            // isMusts is null here, so showBeforeDialog lists this permission among the required
            // ones.
            showBeforeDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    requestQueuedPermission(context, requestCode, permission);
                }
            }, new String[]{permission}, null);
        }
    }

    /**
     * Runs one queued permission through requestPermission. A grant notifies every callback
     * waiting on that permission, drops it from the queue and moves to the next one. A denial
     * shows the help dialog, whose OK button asks for the same permission again and whose exit
     * button ends the process. The chain therefore never skips a denied permission.
     */
    private static void requestQueuedPermission(final Activity context, final int requestCode, final String permission) {
        PermissionUtils.requestPermission(context, requestCode, new Callback() {
            @Override
            public void onResult(Object obj) {
                Log.i(TAG, "callback:" + this);
                List<Callback> callbackList = getRequestCallbackList(permission);
                // Each waiter gets null. The wrappers in getIMEI, getIMSI and
                // requestReadPermission read the real value themselves.
                for (Callback callback : callbackList) {
                    callback.onResult(null);
                }
                // The permission leaves the queue only on grant. Removing it before
                // requestNextQueuedPermission runs keeps the chain from asking for it again.
                permissionList.remove(permission);
                // Logging only. It lists what is still queued after the removal.
                for (int i = 0; i < permissionList.size(); i++) {
                    Log.i(TAG, "index:" + i + "   permission:" + permissionList.get(i));

                }
                // The list is cleared after the loop so iteration is not disturbed. The emptied
                // list stays in requestCallbackMap and getRequestCallbackList reuses it.
                callbackList.clear();
                PermissionUtils.requestNextQueuedPermission(context);
            }

            @Override
            public void onError(Exception e) {
                // Denial leads to a retry loop: each OK press calls this method again with the
                // same permission and code.
                PermissionUtils.showAfterDialog(context, permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestQueuedPermission(context, requestCode, permission);
                    }
                });
            }
        }, permission);
    }

    /**
     * Resolves the device ID in one of three ways: the cached imei, a direct read when
     * READ_PHONE_STATE is held, or a queued request followed by a read. getImei stores the value
     * in the static cache for later calls.
     */
    public static AsyncJob<String> getIMEI(final Activity activity) {
        return new AsyncJob<String>() {

            @Override
            public void start(final Callback<String> callback) {
                // A non-empty cache is returned without checking the permission again.
                if (!TextUtils.isEmpty(imei)) {
                    callback.onResult(imei);
                } else if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                    callback.onResult(getImei(activity));
                } else {
                    new AsyncJob<String>() {
                        @Override
                        public void start(final Callback<String> callback) {
                            // Goes through the queuePermissionRequest queue, so IMEI and IMSI
                            // requests made together share one READ_PHONE_STATE prompt and are
                            // both notified on grant.
                            queuePermissionRequest(activity, REQUEST_CODE_PERMISSION_READ_PHONE_STATE, callback, Manifest.permission.READ_PHONE_STATE);
                        }
                    }.start(new Callback<String>() {
                        @Override
                        public void onResult(String obj) {
                            // The inner job's value is ignored, and the ID is read only after the
                            // grant has been reported.
                            callback.onResult(getImei(activity));
                        }

                        @Override
                        public void onError(Exception e) {
                            // The failure is logged and then passed to the caller unchanged.
                            e.printStackTrace();
                            Log.i(TAG, "onError");
                            callback.onError(e);
                        }
                    });
                }

            }
        };
    }

    /**
     * Same flow as getIMEI but reads the subscriber ID. Both use the same queued READ_PHONE_STATE
     * entry, so one grant resolves both jobs.
     */
    public static AsyncJob<String> getIMSI(final Activity activity) {

        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                // As in getIMEI, a non-empty cached value bypasses the permission check.
                if (!TextUtils.isEmpty(imsi)) {
                    callback.onResult(imsi);
                } else if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                    callback.onResult(getImsi(activity));
                } else {
                    new AsyncJob<String>() {
                        @Override
                        public void start(final Callback<String> callback) {
                            queuePermissionRequest(activity, REQUEST_CODE_PERMISSION_READ_PHONE_STATE, callback, Manifest.permission.READ_PHONE_STATE);
                        }
                    }.start(new Callback<String>() {
                        @Override
                        public void onResult(String s) {
                            callback.onResult(getImsi(activity));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
    }

    /**
     * Resolves the Wi-Fi MAC address. Before asking for ACCESS_WIFI_STATE it checks that the app
     * declares that permission, and fails with an error otherwise. It uses a direct
     * requestPermission call, so it does not share the queue or its dialogs.
     */
    public static AsyncJob<String> getMacAddress(final Activity activity) {
        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (!TextUtils.isEmpty(mac)) {
                    callback.onResult(mac);
                } else if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)) {
                    callback.onResult(getMacAddressStr(activity));
                } else {
                    // If reflection could not read the declared permissions, the set is empty and
                    // this branch fails even when the permission is declared.
                    if (!PermissionUtils.getManifestPermissionList(activity).contains(Manifest.permission.ACCESS_WIFI_STATE)) {
                        callback.onError(new Exception("not request permission android.permission.ACCESS_WIFI_STATE in manifest"));
                    } else {
                        new AsyncJob<String>() {
                            @Override
                            public void start(final Callback<String> callback) {
                                requestPermission(activity, REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE, callback, Manifest.permission.ACCESS_WIFI_STATE);
                            }
                        }.start(new Callback<String>() {
                            @Override
                            public void onResult(String s) {
                                callback.onResult(getMacAddressStr(activity));
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        });
                    }
                }
            }
        };
    }

    /**
     * No permission is needed. The ID is read and cached when getAndroidId itself runs, because
     * the argument to wrapper is evaluated before any job starts.
     */
    public static AsyncJob<String> getAndroidId(final Context context) {
        return AsyncJob.wrapper(getAndroidIdStr(context));
    }

    /**
     * Resolves the active network's type name. It checks the declared permissions and asks for
     * ACCESS_NETWORK_STATE directly, following the same pattern as getMacAddress.
     */
    public static AsyncJob<String> getNetworkType(final Activity activity) {
        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {

                // Once networkType is non-empty it is returned unchanged, so later network
                // switches are not reflected.
                if (!TextUtils.isEmpty(networkType)) {
                    callback.onResult(networkType);
                } else if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE)) {
                    callback.onResult(getNetworkTypeStr(activity));
                } else {
                    if (!PermissionUtils.getManifestPermissionList(activity).contains(Manifest.permission.ACCESS_NETWORK_STATE)) {
                        callback.onError(new Exception("not request permission android.permission.ACCESS_NETWORK_STATE in manifest"));
                    } else {
                        new AsyncJob<String>() {
                            @Override
                            public void start(final Callback<String> callback) {
                                requestPermission(activity, REQUEST_CODE_PERMISSION_ACCESS_NETWORK_STATE, callback, Manifest.permission.ACCESS_NETWORK_STATE);
                            }
                        }.start(new Callback<String>() {
                            @Override
                            public void onResult(String s) {
                                callback.onResult(getNetworkTypeStr(activity));
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onError(e);
                            }
                        });
                    }
                }

            }
        };
    }

    /**
     * Answers true at once when overlays are allowed. Otherwise it opens the overlay settings
     * screen and answers with whatever the overlay state is when the user comes back.
     */
    public static AsyncJob<Boolean> hasAlertWindowPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (checkPermissionSystemAlertWindow(activity)) {
                    callback.onResult(true);
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            // Coming back from the overlay settings screen reaches this listener
                            // through onActivityResult, which answers with the overlay state.
                            currentPermission = Manifest.permission.SYSTEM_ALERT_WINDOW;
                            currentPermissionListener = new RequestPermissionListener() {
                                @Override
                                public void onComplete(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
                                    // requestCode and grantResults are ignored; the answer is
                                    // always a fresh canDrawOverlays or self-permission check.
                                    callback.onResult(checkPermissionSystemAlertWindow(activity));
                                }
                            };
                            requestPermissionSystemAlertWindow(activity, REQUEST_CODE_PERMISSION_SYSTEM_ALERT_WINDOW);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            callback.onResult(aBoolean);
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
    }

    /**
     * Turns the write-storage request into a Boolean. A grant gives true and a denial gives false,
     * so the caller never receives onError from the request path.
     */
    public static AsyncJob<Boolean> requestWritePermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    callback.onResult(true);
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            requestPermission(activity, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE, callback, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            // No re-check is needed, because requestPermission calls onResult only
                            // after a grant.
                            callback.onResult(true);
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onResult(false);
                        }
                    });
                }
            }
        };
    }

    /**
     * Uses the queue, so concurrent read-storage requests share one prompt. Both outcomes answer
     * with a fresh checkPermission. Below API 16 that check treats READ_EXTERNAL_STORAGE as
     * granted.
     */
    public static AsyncJob<Boolean> requestReadPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    callback.onResult(true);
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            queuePermissionRequest(activity, REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE, callback, Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            callback.onResult(checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onResult(checkPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
                        }
                    });
                }
            }
        };
    }

    /**
     * Checks ACCESS_NETWORK_STATE, asks for it when it is missing, and then reports whether the
     * active network is Wi-Fi.
     */
    public static AsyncJob<Boolean> isWifiConnected(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE)) {
                    callback.onResult(isWifiConnectedBoolean(activity));
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            // The code sent is the Wi-Fi one, 1001. The pending listener does not
                            // compare codes, so the result still reaches this callback.
                            requestPermission(activity, REQUEST_CODE_PERMISSION_ACCESS_WIFI_STATE, callback, Manifest.permission.ACCESS_NETWORK_STATE);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            callback.onResult(isWifiConnectedBoolean(activity));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });

                }
            }
        };
    }

    /**
     * Chains two jobs with flatMap. The Wi-Fi check, along with any permission request it makes,
     * finishes first, and its answer decides whether the address comes from WifiManager or from
     * the network interfaces.
     */
    public static AsyncJob<String> getIp(final Activity activity) {
        return isWifiConnected(activity).flatMap(new Func<Boolean, AsyncJob<String>>() {
            @Override
            public AsyncJob<String> call(Boolean isWifi) {
                String ip;
                if (isWifi) {
                    ip = getIpFromWifi(activity);
                } else {
                    ip = getIpFromMobileNetwork(activity);
                }
                return AsyncJob.wrapper(ip);
            }
        });
    }

    /**
     * Asks for READ_SMS only when requestPermission would show the system prompt. The condition is
     * the exact negation of the settings-screen test in requestPermission, so when settings would
     * open, this answers false without showing anything.
     */
    public static AsyncJob<Boolean> hasReadSMSPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_SMS)) {
                    callback.onResult(true);
                } else {
                    int flag = getFlag(activity, Manifest.permission.READ_SMS);
                    // Trace: flag 0 asks; flag 1 with rationale shown asks; flag 1 without
                    // rationale or flag -1 answers false.
                    if (flag != -1 && (flag != 1 || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS))) {
                        new AsyncJob<Boolean>() {
                            @Override
                            public void start(final Callback<Boolean> callback) {
                                requestPermission(activity, REQUEST_CODE_PERMISSION_READ_SMS, callback, Manifest.permission.READ_SMS);
                            }
                        }.start(new Callback<Boolean>() {
                            @Override
                            public void onResult(Boolean aBoolean) {
                                // Both outcomes resolve to the current grant state, so callers see
                                // true or false and never an error.
                                callback.onResult(checkPermission(activity, Manifest.permission.READ_SMS));
                            }

                            @Override
                            public void onError(Exception e) {
                                callback.onResult(checkPermission(activity, Manifest.permission.READ_SMS));
                            }
                        });
                    } else {
                        Log.i(TAG, "hasReadSMSPermission should to setting activity");
                        callback.onResult(false);
                    }

                }
            }
        };
    }

    /**
     * Direct, unqueued GET_ACCOUNTS request. A grant answers with a fresh check, and a denial is
     * passed on as an error.
     */
    public static AsyncJob<Boolean> hasGetAccountsPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (checkPermission(activity, Manifest.permission.GET_ACCOUNTS)) {
                    callback.onResult(true);
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            requestPermission(activity, REQUEST_CODE_PERMISSION_GET_ACCOUNTS, callback, Manifest.permission.GET_ACCOUNTS);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            callback.onResult(checkPermission(activity, Manifest.permission.GET_ACCOUNTS));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
    }

    /**
     * Same pattern as hasGetAccountsPermission, applied to ACCOUNT_MANAGER with its own fixed
     * code.
     */
    public static AsyncJob<Boolean> hasAccountManagerPermission(final Activity activity) {
        return new AsyncJob<Boolean>() {
            @Override
            public void start(final Callback<Boolean> callback) {
                if (checkPermission(activity, Manifest.permission.ACCOUNT_MANAGER)) {
                    callback.onResult(true);
                } else {
                    new AsyncJob<Boolean>() {
                        @Override
                        public void start(final Callback<Boolean> callback) {
                            requestPermission(activity, REQUEST_CODE_PERMISSION_ACCOUNT_MANAGER, callback, Manifest.permission.ACCOUNT_MANAGER);
                        }
                    }.start(new Callback<Boolean>() {
                        @Override
                        public void onResult(Boolean aBoolean) {
                            callback.onResult(checkPermission(activity, Manifest.permission.ACCOUNT_MANAGER));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
    }

    /**
     * Reads the SIM serial without caching, so every run queries TelephonyManager. It requests
     * READ_PHONE_STATE directly rather than through the queue, so it does not share a prompt with
     * getIMEI or getIMSI.
     */
    public static AsyncJob<String> getSimSerialNum(final Activity activity) {

        return new AsyncJob<String>() {
            @Override
            public void start(final Callback<String> callback) {
                if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                    callback.onResult(getSimSerialNumStr(activity));
                } else {
                    new AsyncJob<String>() {
                        @Override
                        public void start(final Callback<String> callback) {
                            PermissionUtils.requestPermission(activity, REQUEST_CODE_PERMISSION_READ_PHONE_STATE,
                                    callback, Manifest.permission.READ_PHONE_STATE);
                        }
                    }.start(new Callback<String>() {
                        @Override
                        public void onResult(String s) {
                            callback.onResult(getSimSerialNumStr(activity));
                        }

                        @Override
                        public void onError(Exception e) {
                            callback.onError(e);
                        }
                    });
                }
            }
        };
    }

    private static String getSimSerialNumStr(Context context) {
        return getTelephonyManager(context).getSimSerialNumber();
    }

    private static String getIpFromWifi(Context context) {
        WifiManager wm = getWifiManager(context);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return String.format("%d.%d.%d.%d", (ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * Scans every interface and keeps the last non-loopback IPv4 address it finds, so enumeration
     * order decides between several matches. Returns null when nothing matches or when listing the
     * interfaces throws SocketException.
     */
    private static String getIpFromMobileNetwork(Context context) {
        String ip = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                while (enumIpAddr.hasMoreElements()) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * True only when an active network exists, is connected, and its type name equals "WIFI" in
     * any letter case. With no active network the result is false.
     */
    private static boolean isWifiConnectedBoolean(Context context) {
        boolean isConnected = false;
        ConnectivityManager cm = getConnectivityManager(context);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    /**
     * Process-wide caches for the values read above. TextUtils.isEmpty treats null and "" as
     * unset, so a device returning an empty value is queried again on each call.
     */
    private static String imei;
    private static String imsi;
    private static String mac;
    private static String androidId;
    private static String networkType;
    private static WindowManager wm;
    private static TimeZone tz;
    private static long timeZoneOffset;
    private static String timeZoneName;
    /**
     * Service handles are fetched from the first Context passed in and reused for every later
     * call.
     */
    private static TelephonyManager tm;
    private static WifiManager wifiManager;
    private static ConnectivityManager cm;
    private static PackageManager pm;
    private static ApplicationInfo ai;
    /**
     * The one dialog on screen. showBeforeDialog and showAfterDialog dismiss it if it is showing
     * before replacing it.
     */
    private static AlertDialog dialog;
    /**
     * The single pending request. requestPermission and hasAlertWindowPermission set it, and
     * notifyRequestPermissionListener takes it and sets it to null. A new request replaces one
     * that has not finished.
     */
    private static RequestPermissionListener currentPermissionListener;
    /**
     * The last permission requested. Nothing resets it, so onActivityResult re-checks it for every
     * activity result that arrives afterwards.
     */
    private static String currentPermission;

    /**
     * Reads the device ID only while the cache is unset. Callers check READ_PHONE_STATE first.
     */
    private static String getImei(Context context) {
        if (TextUtils.isEmpty(imei)) {
            imei = getTelephonyManager(context).getDeviceId();
        }
        return imei;
    }

    private static String getImsi(Context context) {
        if (TextUtils.isEmpty(imsi)) {
            imsi = getTelephonyManager(context).getSubscriberId();
        }
        return imsi;
    }

    /**
     * Takes the MAC from the current Wi-Fi connection info and caches the first non-empty value.
     */
    private static String getMacAddressStr(Context context) {
        if (TextUtils.isEmpty(mac)) {
            mac = getWifiManager(context).getConnectionInfo().getMacAddress();
        }
        return mac;
    }

    private static String getAndroidIdStr(Context context) {
        if (TextUtils.isEmpty(androidId)) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    /**
     * Stores the handle in cm directly before use. When there is no active network, networkType
     * stays null and null is returned, so the next call tries again.
     */
    private static String getNetworkTypeStr(Context context) {
        if (TextUtils.isEmpty(networkType)) {
            cm = getConnectivityManager(context);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                networkType = info.getTypeName();
            }
        }
        return networkType;
    }

    /**
     * Lazy getter: the first call fetches the system service, and later calls return the stored
     * handle whatever Context they pass. The getters below follow the same pattern.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        if (cm == null) {
            cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return cm;
    }

    private static TelephonyManager getTelephonyManager(Context context) {
        if (tm == null) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return tm;
    }

    private static WindowManager getWindowManager(Context context) {
        if (wm == null) {
            wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return wm;
    }

    private static TimeZone getTimeZone() {
        if (tz == null) {
            tz = TimeZone.getDefault();
        }
        return tz;
    }

    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }

    /**
     * Takes the PackageManager from the application context rather than from the Context passed
     * in.
     */
    private static PackageManager getPackageManager(Context context) {
        if (pm == null) {
            pm = context.getApplicationContext().getPackageManager();
        }
        return pm;
    }

    /**
     * On NameNotFoundException it logs and returns null. ai stays null, so the next call tries
     * again.
     */
    private static ApplicationInfo getApplicationInfo(Context context) {
        if (ai == null) {
            try {
                ai = getPackageManager(context).getApplicationInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Error get ApplicationInfo", e);
            }
        }
        return ai;
    }

    /**
     * Entry point the host Activity must call from its own onRequestPermissionsResult. The request
     * code is not filtered, so any permission result goes to the one pending listener.
     */
    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                  @NonNull int[] grantResults) {
        Log.i(TAG, "requestCode:" + requestCode);
        // Logs the array reference, not the permission names.
        Log.i(TAG, "permissions:" + permissions);

        notifyRequestPermissionListener(requestCode, permissions, grantResults);
    }

    /**
     * The slot is cleared before the listener runs. A listener that starts a new request, such as
     * the queue moving on or a retry, sets a fresh listener during onComplete, and clearing
     * afterwards would erase it.
     */
    private static void notifyRequestPermissionListener(int requestCode, String[] permissions, int[] grantResults) {

        if (currentPermissionListener != null) {
            RequestPermissionListener temp = currentPermissionListener;
            currentPermissionListener = null;
            temp.onComplete(requestCode, permissions, grantResults);
        }
    }

    /**
     * Entry point for the host's onActivityResult. requestCode, resultCode and data are ignored;
     * it builds a one-element result from the live checkSelfPermission of currentPermission, so
     * returning from the settings screen finishes the pending request.
     */
    public static void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult");
        if (!TextUtils.isEmpty(currentPermission)) {
            Log.i(TAG, "currentPermission:" + currentPermission);
            Log.i(TAG, "sss:" + ContextCompat.checkSelfPermission(context, currentPermission));
            // getRequestCode may generate and store a code here for permissions without a preset
            // one, such as SYSTEM_ALERT_WINDOW.
            notifyRequestPermissionListener(getRequestCode(currentPermission), new String[]{currentPermission},
                    new int[]{ContextCompat.checkSelfPermission(context, currentPermission)});
        }
    }

    /**
     * Below API 16, READ_EXTERNAL_STORAGE is reported as granted. Otherwise ContextCompat decides,
     * and before API 23 that reflects install-time grants.
     */
    public static boolean checkPermission(Context context, String permission) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                && permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Creates the list on first use and stores it, so callers add straight into the list held by
     * requestCallbackMap.
     */
    private static List<Callback> getRequestCallbackList(String permission) {
        List<Callback> list = requestCallbackMap.get(permission);
        if (list == null) {
            list = new ArrayList<>();
            requestCallbackMap.put(permission, list);
        }
        return list;
    }

    public static void onPause(Activity context) {
    }

    /**
     * A one-shot listener: notifyRequestPermissionListener calls it at most once and then drops
     * it.
     */
    private interface RequestPermissionListener {
        void onComplete(int requestCode, @NonNull String[] permissions,
                       @NonNull int[] grantResults);
    }

    // Stores 1 for a first or re-askable request, -1 once the system no longer shows the rationale
    private static void setFlag(Activity context, String permission) {
        // Flags live in the preferences file named by PERMISSION_KEY, one int per permission name.
        // commit writes synchronously, so getFlag sees the new value straight away.
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Trace: stored 0 gives 1; stored 1 with rationale shown gives 1; stored 1 without
        // rationale gives -1; stored -1 without rationale stays -1.
        int flag = 1;
        if (sharedPreferences.getInt(permission, 0) == 0) {
            flag = 1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(context, permission)) {
            flag = 1;
        } else {
            flag = -1;
        }

        editor.putInt(permission, flag);
        editor.commit();
    }

    /**
     * 0 means the permission was never requested here, or its flag was removed after a grant.
     */
    private static int getFlag(Activity context, String permission) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(permission, 0);
    }

    /**
     * Called after a grant so the permission's request history starts over.
     */
    private static void removeFlag(Activity context, String permission) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PERMISSION_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(permission);
        editor.commit();
    }

    /**
     * Opens this app's details screen in system settings. The result returns through
     * onActivityResult, which re-checks currentPermission.
     */
    private static void openApplicationSetting(Activity context, int requestCode) {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + context.getPackageName()));
        context.startActivityForResult(i, requestCode);
    }

    public static void onResume(Activity context) {

    }

    public static void onDestroy(Activity context) {
        Log.i(TAG, "onDestroy");
    }


    /**
     * Name of the preferences file shared by setFlag, getFlag and removeFlag.
     */
    private static final String PERMISSION_KEY = "lcm.dena.permission";


    /**
     * Receives the optional permissions that were denied. Required ones keep being asked for until
     * granted or until the user exits. With nothing to request, it is called with no arguments.
     */
    public interface OnRegisterPermissionListener {
        void onRegisterPermissionsComplete(String... unmatchPermissions);
    }

    /**
     * Permission name mapped to whether it is required. requestRegisteredPermission drains it one
     * entry at a time.
     */
    private static Map<String, Boolean> registerPermissionMap = new HashMap<>();

    /**
     * Skips permissions that are already granted, clearing their flags, and records the rest with
     * their required flag. It then shows one explanation dialog listing them all, and OK starts
     * the one-by-one requests. A null or empty map, or one whose permissions are all granted,
     * calls the listener at once on this thread.
     */
    public static void registerPermissions(final Activity context, Map<String, Boolean> map, final OnRegisterPermissionListener registerPermissionListener) {
        StringBuilder permissionNameBuilder = new StringBuilder();
        StringBuilder mustPermissionNameBuilder = new StringBuilder();
        final List<String> permissionTemp = new ArrayList<>();
        List<Boolean> isMustTemp = new ArrayList<>();
        Set<String> keySet = null;
        Iterator<String> it = null;
        if (null != map && !map.isEmpty()) {
            keySet = map.keySet();
        }
        if (null != keySet && !keySet.isEmpty()) {
            it = keySet.iterator();
        }

        if (null != it) {
            while (it.hasNext()) {
                String permission = it.next();
                if (checkPermission(context, permission)) {
                    removeFlag(context, permission);
                    continue;
                }
                // A key mapped to null throws NullPointerException here when the value is unboxed.
                boolean isMust = map.get(permission);
                // registerPermissionMap is static and is not cleared here, so entries left from an
                // earlier registration are requested together with these.
                registerPermissionMap.put(permission, isMust);
                isMustTemp.add(isMust);
                permissionTemp.add(permission);
                permissionNameBuilder.append("「");
                permissionNameBuilder.append(LCMResource.getInstance(context).getString(permission));
                permissionNameBuilder.append("」");
                if (isMust) {
                    mustPermissionNameBuilder.append("「");
                    mustPermissionNameBuilder.append(LCMResource.getInstance(context).getString(permission));
                    mustPermissionNameBuilder.append("」");
                }
            }
        }

        // Parallel arrays for the dialog: isMusts[i] belongs to permissions[i].
        final int length = isMustTemp.size();
        final boolean[] isMusts = new boolean[length];
        final String[] permissions = new String[length];
        for (int i = 0; i < length; i++) {
            isMusts[i] = isMustTemp.get(i);
            permissions[i] = permissionTemp.get(i);
        }

        // The check uses only this call's pending permissions, so leftover entries in
        // registerPermissionMap do not open the dialog by themselves.
        if (permissionTemp.isEmpty()) {
            registerPermissionListener.onRegisterPermissionsComplete();
        } else {

            showBeforeDialog(context, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Each confirmed run starts with an empty denied list.
                    requestRegisteredPermission(context, registerPermissionListener, new ArrayList<String>());
                }
            }, permissions, isMusts);
        }
    }

    /**
     * Recursive step. It takes the first key in HashMap order, which is not insertion order, and
     * requests it. A grant removes the key and recurses. A required denial leaves the key in place
     * and retries after the help dialog; an optional denial records the name, removes it and moves
     * on. An empty map ends the run by reporting the denied names.
     */
    private static void requestRegisteredPermission(final Activity context,
                                                final OnRegisterPermissionListener registerPermissionListener,
                                                final List<String> deniedPermissions) {
        Set<String> keySet = registerPermissionMap.keySet();
        Iterator<String> it = null;
        if (null != keySet) {
            it = keySet.iterator();
        }
        Log.i(TAG, "registerPermissionMap:" + registerPermissionMap);
        if (null != it && it.hasNext()) {
            final String permission = it.next();
            Log.i(TAG, "requestRegisteredPermission:" + permission);
            requestPermission(context, getRequestCode(permission), new Callback() {
                @Override
                public void onResult(Object obj) {
                    Log.i(TAG, "requestRegisteredPermission:onResult");
                    registerPermissionMap.remove(permission);
                    requestRegisteredPermission(context, registerPermissionListener, deniedPermissions);
                }

                @Override
                public void onError(Exception e) {
                    // The key stays in the map on a required denial, so the retry asks for the
                    // same first key again.
                    if (registerPermissionMap.get(permission)) {
                        showAfterDialog(context, permission, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                requestRegisteredPermission(context, registerPermissionListener, deniedPermissions);
                            }
                        });
                    } else {
                        deniedPermissions.add(permission);
                        registerPermissionMap.remove(permission);
                        requestRegisteredPermission(context, registerPermissionListener, deniedPermissions);
                    }
                }
            }, permission);
        } else {
            // Copies the denied names into an array for the varargs listener call.
            int length = deniedPermissions.size();
            String[] denied = new String[length];
            for (int i = 0; i < length; i++) {
                denied[i] = deniedPermissions.get(i);
            }
            registerPermissionListener.onRegisterPermissionsComplete(denied);
        }
    }

    /**
     * Returns the stored code, or generates one from 1 to 20000 (nextInt(20000) gives 0 to 19999,
     * plus 1) and stores it. The same permission therefore keeps the same code for the life of the
     * process.
     */
    private static int getRequestCode(String permission) {
        Integer storedCode = permissionRequestCodeMap.get(permission);
        int requestCode = storedCode == null ? 0 : storedCode;
        if (0 == requestCode) {
            requestCode = new Random(System.currentTimeMillis()).nextInt(20000) + 1;
            permissionRequestCodeMap.put(permission, requestCode);
        }
        return requestCode;
    }

    /**
     * Builds the explanation dialog. Each permission's display name comes from LCMResource using
     * the permission string as the key; entries without an isMusts value are treated as required.
     * The message format receives two arguments: all names and the required names. The dialog
     * cannot be cancelled and has only an OK button, which runs onClickListener.
     */
    private static void showBeforeDialog(Context context, DialogInterface.OnClickListener onClickListener, String[] permissions, boolean[] isMusts) {
        StringBuilder permissionNameBuilder = new StringBuilder();
        StringBuilder mustPermissionNameBuilder = new StringBuilder();
        if (null != permissions) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                boolean isMust = true;
                if (isMusts != null && i < isMusts.length) {
                    isMust = isMusts[i];
                }
                permissionNameBuilder.append("「");
                permissionNameBuilder.append(LCMResource.getInstance(context).getString(permission));
                permissionNameBuilder.append("」");
                if (isMust) {
                    mustPermissionNameBuilder.append("「");
                    mustPermissionNameBuilder.append(LCMResource.getInstance(context).getString(permission));
                    mustPermissionNameBuilder.append("」");
                }

            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(LCMResource.getInstance(context).getString("lcm_permission_dialog_title_text"));
        String message = LCMResource.getInstance(context).getString("lcm_permission_dialog_message", permissionNameBuilder.toString(), mustPermissionNameBuilder.toString());
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(LCMResource.getInstance(context).getString("lcm_permission_dialog_ok"), onClickListener);
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * The help dialog after a denial. OK runs the caller's retry listener. Exit finishes the
     * Activity and calls System.exit(0), which ends the whole process.
     */
    private static void showAfterDialog(final Activity context, final String permission, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(LCMResource.getInstance(context).getString("lcm_permission_dialog_help_text", LCMResource.getInstance(context).getString(permission)));
        builder.setCancelable(false);
        builder.setNegativeButton(LCMResource.getInstance(context).getString("lcm_permission_dialog_exit"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                context.finish();
                System.exit(0);
            }
        });
        builder.setPositiveButton(LCMResource.getInstance(context).getString("lcm_permission_dialog_ok"), onClickListener);
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    private static void getPermissionList(Context context) {
        try {
            Class<?> clazz = Class.forName("android.widget.AppSecurityPermissions");
            Constructor<?> constructor = clazz.getConstructor(Context.class, String.class);
            Object object = constructor.newInstance(context, context.getPackageName());
            // Reads the private mPermsList field of the platform's AppSecurityPermissions object.
            // If the field is missing, getFieldValue returns null and the iterator call throws
            // NullPointerException, which none of the catches below handles.
            List permsList = (List) getFieldValue(object, "mPermsList");
            Iterator it = permsList.iterator();
            while (it.hasNext()) {
                Object obj = it.next();
                // The permission's name is stored, since callers look the set up by name.
                String per = getFieldValue(obj, "name").toString();
                Log.i(TAG, obj + ":" + per);
                manifestPermissionList.add(per);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the field anywhere up the class chain, makes it accessible and reads it. Returns null
     * when no such field exists or the read throws.
     */
    public static Object getFieldValue(Object object, String fieldName) {
        Object o = null;
        Field field = getDeclaredField(object, fieldName);
        if (null != field) {
            field.setAccessible(true);
            try {
                o = field.get(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return o;
    }

    /**
     * Walks from the runtime class up to, but not including, Object, and returns the first class's
     * declared field with that name. A lookup failure at one level is ignored, and null means no
     * level declares it.
     */
    public static Field getDeclaredField(Object object, String fieldName) {
        Field field = null;
        Class<?> clazz = object.getClass();
        for (; clazz != Object.class; clazz = clazz.getSuperclass()) {
            try {
                field = clazz.getDeclaredField(fieldName);
                return field;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Loads the set the first time it is needed, or again while it is still empty, and returns the
     * shared static set itself rather than a copy.
     */
    public static Set<String> getManifestPermissionList(Context context) {
        if (manifestPermissionList.isEmpty()) {
            getPermissionList(context);
        }
        return manifestPermissionList;
    }
}
