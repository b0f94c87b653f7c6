/*
 * Shows a non-cancelable dialog that asks for an activation code and posts it with the stored
 * credential to /v1/activate through LCMSDK.request. On success it closes the dialog, reports the
 * code to the callback and starts SDK login again. A failed request only shows a toast and leaves
 * the dialog open, so the user can try again. The negative button instead closes the dialog,
 * reports null and finishes the activity.
 */
package com.sydelix.lcm.sdk.activation;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform wants an activation code before this user may play. The default UI asks for the
 * code, has the platform check it, and then login goes on.
 */
public class LCMActivation {

    /**
     * Reports how the dialog closed: the accepted code, or null when the user declined.
     */
    public interface ActivationCallback {
        void onDismiss(String code);
    }

    private final Activity activity;
    /**
     * Sent alongside each entered code in the /v1/activate body.
     */
    private final String credential;

    public LCMActivation(Activity activity, String credential) {
        this.activity = activity;
        this.credential = credential;
    }

    /**
     * Builds the dialog inside runOnUiThread, so it may be called from any thread;
     * setCancelable(false) leaves the two buttons as the only way out.
     */
    public void showDefaultUI(final ActivationCallback callback) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final LCMResource r = LCMResource.getInstance(activity);
                final Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(r.getLayoutForId("lcm_activation_dialog"));
                dialog.setCancelable(false);
                final EditText input = (EditText) dialog.findViewById(r.getId("activate_code_input"));
                dialog.findViewById(r.getId("activate_button_positive")).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Whitespace is trimmed, and an empty code is still sent.
                        activate(dialog, input.getText().toString().trim(), callback);
                    }
                });
                dialog.findViewById(r.getId("activate_button_negative")).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dialog.dismiss();
                        callback.onDismiss(null);
                        activity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

    private void activate(final Dialog dialog, final String code, final ActivationCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("code", code);
            body.put("credential", credential);
        } catch (JSONException e) {
            // JSONObject.put throws only for a null key or a non-finite number, neither of which
            // can occur here, so the checked exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        LCMSDK.request(activity, "/v1/activate", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                callback.onDismiss(code);
                // These run after the callback, so the caller sees the code before login starts
                // again.
                LCMSDK.shouldBlockResume(false);
                LCMSDK.login();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showLongToast(activity, "Activation failed: " + error);
            }
        });
    }

    @Override
    public String toString() {
        return "LCMActivation{}";
    }
}
