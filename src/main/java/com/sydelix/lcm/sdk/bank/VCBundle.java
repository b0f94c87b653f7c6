/*
 * Lists coin bundles from the platform and runs a purchase in three steps. An order on
 * /v1/bank/order yields a transaction id, the store provider takes the payment with that id as
 * payload, and /v1/bank/notify is told the outcome. notifyPlatform is the shared last step for
 * both normal and recovered purchases, and it maps the status and the notify result to a Wallet or
 * an LCMError. Listing the bundles also starts recovery of owned, unconsumed store purchases of
 * those skus, and their notifications are only logged.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMLog;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.googleplay.GooglePlayStoreProvider;
import com.sydelix.lcm.store.googleplay.OnPurchase;
import com.sydelix.lcm.store.googleplay.OnStoreRecovery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A bundle of coins on sale. A purchase is ordered on the platform, paid through the store, and
 * notified to the platform, which answers the new wallet.
 */
public class VCBundle {
    private static final String TAG = VCBundle.class.getSimpleName();

    public interface VCBundleCallback {
        void onComplete(List<VCBundle> vcBundleList, LCMError error);
    }

    /**
     * Gets a wallet only after a paid purchase was notified; otherwise wallet is null and error
     * tells which step failed. payInfo is null when the order itself failed.
     */
    public interface PurchaseCallback {
        void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error);
    }

    private final String sku;
    private final String name;
    private final String price;

    /**
     * optString yields an empty string for any missing field rather than null.
     */
    VCBundle(JSONObject json) {
        sku = json.optString("sku");
        name = json.optString("name");
        price = json.optString("price");
    }

    public String getSku() {
        return sku;
    }

    /**
     * The bundles on sale. Owned purchases of these bundles that were paid but not yet consumed
     * are recovered through the store and notified to the platform.
     */
    public static void getAsList(final Activity activity, final VCBundleCallback callback) {
        // Sends an empty JSON body; the answer carries the list under bundles.
        LCMSDK.request(activity, "/v1/bank/bundles", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                List<VCBundle> list = new ArrayList<VCBundle>();
                List<String> skus = new ArrayList<String>();
                JSONArray array = response.optJSONArray("bundles");
                // A missing bundles array gives an empty list, not an error.
                for (int i = 0; array != null && i < array.length(); i++) {
                    VCBundle bundle = new VCBundle(array.optJSONObject(i));
                    list.add(bundle);
                    skus.add(bundle.getSku());
                }
                // The callback gets the list before recovery starts, so it does not wait for the
                // store; recovery then runs on the same skus.
                callback.onComplete(list, null);
                recover(activity, skus);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onComplete(null, new LCMError(LCMError.ErrorType.BANK_GET_VCBUNDLE_ERROR, String.valueOf(error)));
            }
        });
    }

    /**
     * Each entry in the store's recoveryList is notified with status recovery and a null memo. The
     * outcome is only logged, so a failed notify reaches no caller.
     */
    private static void recover(final Activity activity, List<String> skus) {
        LCMSDK.getStoreProvider().storeRecovery(activity, skus, new OnStoreRecovery() {
            @Override
            public void onFinish(JSONObject result) {
                JSONArray recovered = result.optJSONArray("recoveryList");
                for (int i = 0; recovered != null && i < recovered.length(); i++) {
                    JSONObject one = recovered.optJSONObject(i);
                    notifyPlatform(activity, one.optString("transactionId"), "recovery", one.optJSONObject("payInfo"), null,
                            new PurchaseCallback() {
                                public void onComplete(Wallet wallet, JSONObject payInfo, String memo, LCMError error) {
                                    LCMLog.d(TAG, "Recovered purchase notified. error=" + error);
                                }
                            });
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LCMLog.w(TAG, "Store recovery failed: " + errorCode + " " + errorMsg);
            }
        });
    }

    /**
     * The memo travels with the order and is handed back unchanged in every callback, including
     * the order-failure one.
     */
    public void purchase(final Activity activity, final String memo, final PurchaseCallback callback) {
        JSONObject order = new JSONObject();
        try {
            order.put("sku", sku);
            order.put("memo", memo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        LCMSDK.request(activity, "/v1/bank/order", order, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                final String transactionId = response.optString("transactionId");
                JSONObject item = new JSONObject();
                try {
                    item.put("sku", sku);
                    item.put("transactionId", transactionId);
                    // The platform transaction id is passed as the store payload too, tying the
                    // store payment to this order.
                    item.put("developerPayLoad", transactionId);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                LCMSDK.getStoreProvider().purchase(activity, item, new OnPurchase() {
                    @Override
                    public void onSuccess(JSONObject payInfo) {
                        notifyPlatform(activity, transactionId, "success", payInfo, memo, callback);
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        JSONObject payInfo = new JSONObject();
                        try {
                            payInfo.put("errorCode", errorCode);
                            payInfo.put("errorMsg", errorMsg);
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        // Only the store's cancel code is reported as cancel, and any other store
                        // error becomes failure. Either way the platform is notified, with the
                        // code and message as payInfo.
                        boolean cancel = errorCode == GooglePlayStoreProvider.ErrorCode.PURCHASE_CANCEL;
                        notifyPlatform(activity, transactionId, cancel ? "cancel" : "failure", payInfo, memo, callback);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing was bought yet, so no store call or notify happens; wallet and payInfo
                // are null.
                callback.onComplete(null, null, memo,
                        new LCMError(LCMError.ErrorType.BANK_CREATE_ORDER_ERROR, String.valueOf(error)));
            }
        });
    }

    /** Tells the platform how the store answered: a paid one gets the wallet, others an error. */
    private static void notifyPlatform(Activity activity, String transactionId, final String status, final JSONObject payInfo,
            final String memo, final PurchaseCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("transactionId", transactionId);
            body.put("status", status);
            body.put("payInfo", payInfo);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Recovery counts as paid just like success, so a recovered purchase also gets a wallet;
        // cancel and failure are not paid.
        final boolean paid = status.equals("success") || status.equals("recovery");
        LCMSDK.request(activity, "/v1/bank/notify", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (paid) {
                    callback.onComplete(new Wallet(response.optJSONObject("wallet")), payInfo, memo, null);
                } else {
                    // The platform accepted a cancel or failure, yet the caller still gets an
                    // error. For status cancel this is BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS,
                    // with payInfo as its message.
                    callback.onComplete(null, payInfo, memo, new LCMError(status.equals("cancel")
                            ? LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS
                            : LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS, payInfo.toString()));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Success or recovery gives BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR, cancel gives
                // the cancel variant and failure gives the failure variant; payInfo is still
                // handed back with the error.
                LCMError.ErrorType type = paid ? LCMError.ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR
                        : status.equals("cancel") ? LCMError.ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR
                        : LCMError.ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR;
                callback.onComplete(null, payInfo, memo, new LCMError(type, String.valueOf(error)));
            }
        });
    }

    @Override
    public String toString() {
        return "VCBundle{sku=" + sku + ", name=" + name + ", price=" + price + "}";
    }
}
