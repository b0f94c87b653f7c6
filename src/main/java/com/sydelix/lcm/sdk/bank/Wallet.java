/*
 * Wraps a balance read from a platform response. getCurrentBalance posts an empty body to
 * /v1/bank/balance and builds a Wallet from the wallet object in the answer, or reports
 * BANK_GET_CURRENT_BALANCE_ERROR with the request error as text.
 */
package com.sydelix.lcm.sdk.bank;

import android.app.Activity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONObject;

/**
 * The user's coin balance, paid and free.
 */
public class Wallet {

    public interface WalletCallback {
        void onComplete(Wallet wallet, LCMError error);
    }

    /**
     * Paid and free coins are kept apart and never summed here.
     */
    private final long paidBalance;
    private final long freeBalance;
    private final String currency;

    /**
     * Missing balances read as 0 and a missing currency as an empty string, since optLong and
     * optString don't fail on absent keys.
     */
    Wallet(JSONObject json) {
        paidBalance = json.optLong("paidBalance");
        freeBalance = json.optLong("freeBalance");
        currency = json.optString("currency");
    }

    public long getPaidBalance() {
        return paidBalance;
    }

    public long getFreeBalance() {
        return freeBalance;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * The callback gets exactly one of wallet or error; the other is null.
     */
    public static void getCurrentBalance(Activity activity, final WalletCallback callback) {
        LCMSDK.request(activity, "/v1/bank/balance", new JSONObject(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onComplete(new Wallet(response.optJSONObject("wallet")), null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onComplete(null, new LCMError(LCMError.ErrorType.BANK_GET_CURRENT_BALANCE_ERROR,
                        String.valueOf(error)));
            }
        });
    }

    @Override
    public String toString() {
        return "Wallet{paid=" + paidBalance + ", free=" + freeBalance + ", currency=" + currency + "}";
    }
}
