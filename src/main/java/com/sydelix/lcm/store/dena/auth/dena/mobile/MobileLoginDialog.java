/*
 * Collects an area, a phone number and a six-digit text code, checking each input locally and
 * naming any problem in a toast. Sending hands the auth task the number, area code and countdown.
 * The countdown's messages disable the obtain button and show the remaining seconds, then restore
 * it when the countdown ends or is closed. Login builds a mobile credential JSON and passes it to
 * the auth task together with the stored callback. Both login and back close the countdown and
 * dismiss the dialog, and back reopens the login picker with the same callback.
 */
package com.sydelix.lcm.store.dena.auth.dena.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.AuthTask;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.OnGetCredential;
import com.sydelix.lcm.store.dena.auth.dena.common.Const;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with a mobile number: area, number and the code sent to it by text message. Back returns
 * to the login picker.
 */
public class MobileLoginDialog extends Dialog {
    /**
     * Index-aligned with AREA_NAMES and the spinner's items: position 0 maps to 886, 1 to 852 and
     * 2 to 853.
     */
    private static final int[] AREA_CODES = { 886, 852, 853 };
    private static final String[] AREA_NAMES = { "dena_store_tw_auth_mobile_text_spinner_item_TWN",
            "dena_store_tw_auth_mobile_text_spinner_item_HK", "dena_store_tw_auth_mobile_text_spinner_item_MAC" };
    /**
     * The countdown length in ticks; at one tick a second this is 60 seconds, and it is also the
     * number the shown remainder counts down from.
     */
    private static final int MAX_TIMES = 60;
    private final Activity mActivity;
    private final OnGetCredential mOnGetCredential;
    /**
     * This field is the name-based lookup, not the generated resource class, so R.getString here
     * takes a resource name.
     */
    private final LCMResource R;
    private final Spinner mArea;
    private final EditText mPhone;
    private final EditText mCode;
    private final TextView mObtain;
    private final DenaStoreTimerManager mTimer;

    private MobileLoginDialog(Activity activity, OnGetCredential onGetCredential) {
        super(activity);
        mActivity = activity;
        mOnGetCredential = onGetCredential;
        R = LCMResource.getInstance(activity);
        // Requested before setContentView, because window features cannot be added once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.getLayoutForId("dena_store_tw_auth_mobile_login"));
        mArea = (Spinner) findViewById(R.getId("dena_store_tw_auth_mobile_id_area_sp"));
        mPhone = (EditText) findViewById(R.getId("dena_store_tw_auth_mobile_id_mobile_et"));
        mCode = (EditText) findViewById(R.getId("dena_store_tw_auth_mobile_id_verification_et"));
        mObtain = (TextView) findViewById(R.getId("dena_store_tw_auth_mobile_id_verification_obtain_tv"));
        String[] areas = new String[AREA_NAMES.length];
        for (int i = 0; i < areas.length; i++) {
            areas[i] = R.getString(AREA_NAMES[i]);
        }
        // Items are built in AREA_NAMES order, which keeps spinner positions aligned with
        // AREA_CODES for areaCode().
        mArea.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, areas));
        // The countdown runs with no delay and a 1000 ms period, so its first tick arrives at
        // once; messages reach this handler on the thread that built the dialog, so the timer
        // thread never touches views.
        mTimer = new DenaStoreTimerManager(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 0 is a tick, and any other message, in practice 1, marks the end of the
                // countdown.
                boolean counting = msg.what == 0;
                mObtain.setEnabled(!counting);
                // arg1 holds the ticks elapsed, so the label shows 60 minus it: after tick 1 it
                // reads 59, and after tick 60 the end message restores the obtain text.
                mObtain.setText(counting ? R.getString("dena_store_tw_auth_mobile_text_verification_resend") + " ("
                        + (MAX_TIMES - msg.arg1) + ")" : R.getString("dena_store_tw_auth_mobile_text_verification_obtain"));
            }
        }, 0, 1000, MAX_TIMES);
        mObtain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendCode();
            }
        });
        findViewById(R.getId("dena_store_tw_auth_mobile_id_login_tv")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.getId("dena_store_tw_auth_mobile_id_back_iv")).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing first stops ticks from updating views of a dismissed dialog; closeTimer
                // does nothing when no countdown is running.
                mTimer.closeTimer();
                dismiss();
                LoginMethodPickerDialog.show(mActivity, mOnGetCredential);
            }
        });
    }

    /**
     * Each call builds a new dialog; cancelable controls whether the back key and outside taps can
     * dismiss it.
     */
    public static void showDialog(Activity activity, OnGetCredential onGetCredential, boolean cancelable) {
        MobileLoginDialog dialog = new MobileLoginDialog(activity, onGetCredential);
        dialog.setCancelable(cancelable);
        dialog.show();
    }

    private int areaCode() {
        // Relies on the spinner position staying within the three entries of AREA_CODES.
        return AREA_CODES[mArea.getSelectedItemPosition()];
    }

    /** The phone number, or null after telling the user what is wrong with it. */
    private String phone() {
        String phone = mPhone.getText().toString().trim();
        // An input that is empty after trimming gets its own message, separate from the format
        // check.
        if (phone.isEmpty()) {
            Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_no_phone_number"));
            return null;
        }
        // Needs 8 to 10 digits on the trimmed number; the area code is sent separately and is not
        // part of it.
        if (!Utils.validatePhoneNumber(phone)) {
            Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_invalid_phone_number"));
            return null;
        }
        return phone;
    }

    private void sendCode() {
        String phone = phone();
        if (phone != null) {
            // The countdown goes along with the request, and this dialog only reacts to the
            // countdown's messages.
            AuthTask.getInstance(mActivity).sendVerificationCode(mTimer, phone, areaCode(),
                    Const.SEND_VERIFY_API_TYPE_MOBILE_QUICK_LOGIN);
        }
    }

    private void login() {
        String phone = phone();
        if (phone == null) {
            return;
        }
        String code = mCode.getText().toString().trim();
        if (code.isEmpty()) {
            Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_no_verification_code"));
            return;
        }
        // Exactly six digits are needed, so inputs such as 12345 or 12a456 are rejected.
        if (!Utils.isValidVerifyCode(code)) {
            Utils.showShortToast(mActivity, R.getString("dena_store_tw_auth_mobile_error_invalid_verification_code"));
            return;
        }
        // For example, choosing the second spinner entry puts areaId 852 into the credential next
        // to the trimmed phone and code.
        JSONObject credential = new JSONObject();
        try {
            credential.put("type", Const.LOGIN_METHOD_MOBILE);
            credential.put("phone", phone);
            credential.put("areaId", areaCode());
            credential.put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The countdown is closed and the dialog dismissed before the request, so any failure
        // reaches only the callback and this dialog does not reappear.
        mTimer.closeTimer();
        dismiss();
        // Records the method in the module's shared state before the login call.
        DenaAuth.loginMethod = Const.LOGIN_METHOD_MOBILE;
        AuthTask.getInstance(mActivity).loginAndCallbackToLSDK(Const.LOGIN_METHOD_MOBILE, credential.toString(),
                mOnGetCredential);
    }
}
