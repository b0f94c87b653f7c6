/*
 * Lets a user replace the bound mobile number. It shows the current number taken from the
 * launching intent, sends a verification code to a new number with a chosen area code, and submits
 * the number and code to bind it. onCreate builds the views and a countdown timer whose handler
 * messages swap the send label for a remaining-count display and back. If READ_SMS is granted it
 * also registers an SmsContent observer, and the static setCode lets code outside any instance
 * fill the verify field. Confirm validates both fields and calls SettingsTask.bindMobile; code 200
 * finishes with RESULT_OK and the returned UserInfo, while back navigation finishes with
 * RESULT_CANCELED.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.permission.async.Callback;
import com.sydelix.lcm.store.dena.auth.dena.DStoreError;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuthLog;
import com.sydelix.lcm.store.dena.auth.dena.common.Const;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.settings.SettingsTask;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ModifyMobileActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String TAG = ModifyMobileActivity.class.getSimpleName();

    /**
     * Name-based resource lookup; every layout, id and string in this class is resolved through
     * it, so it must be assigned before setContentView and initView.
     */
    private LCMResource R;
    /**
     * Points at this instance so anonymous and inner listeners can pass the Activity as a Context
     * without qualifying this.
     */
    private ModifyMobileActivity mActivity;

    private LinearLayout newLl, sendLl;
    private TextView oldTv, remainTv;
    private EditText newEt;
    /**
     * Static so that the static setCode can reach it without an instance. It holds the field of
     * whichever instance last ran initView, until that instance is destroyed.
     */
    private static EditText verifyEt;
    private Button confirmBtn;
    private ImageView backIv;
    private Spinner areaSp;
    /**
     * Area code sent with both requests. The spinner listener sets it, and each send click sets it
     * again from the selected item; confirm uses whatever value it last held.
     */
    private int areaCode;

    /**
     * Created lazily by the first send or confirm click and reused by every later request.
     */
    private SettingsTask taskHelper;
    private String phoneNumber;
    /**
     * Non-null only when the READ_SMS check returned true, which is why onDestroy checks it before
     * unregistering.
     */
    private SmsContent smsContent;
    private DenaStoreTimerManager timer;

    /**
     * Count handed to the timer; the countdown label shows MAX_TIMES minus the tick number carried
     * in each handler message.
     */
    private static final int MAX_TIMES = 60;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // R must exist before setContentView, because the layout is resolved by name through it.
        R = LCMResource.getInstance(mActivity);
        setContentView(R.getLayoutForId("dena_store_tw_settings_modify_mobile"));
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Missing extras leave phoneNumber null, and initView then writes that null into
            // oldTv.
            phoneNumber = bundle.getString("phoneNumber");
        }
        // initView runs after phoneNumber is read because it displays it. initTimer must run
        // before any send click can reach timer.startTimer.
        initView();
        initTimer();
        // The permission result arrives through the callback. Without the permission no SMS
        // observer is registered, and the verify field is filled only by typing or by setCode.
        PermissionUtils.hasReadSMSPermission(mActivity)
                .start(new Callback<Boolean>() {
                    @Override public void onResult(Boolean result) {
                        DenaAuthLog.i(TAG, "READ_SMS permission:" + result);
                        if(result){
                            smsContent = new SmsContent(new Handler(), mActivity);
                            smsContent.register();
                        }
                    }

                    @Override public void onError(Exception e) {
                        DenaAuthLog.e(TAG,e.getMessage(),e);
                    }
                });

    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        // goBack sets RESULT_CANCELED and calls finish after the default back handling has run.
        goBack();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (smsContent != null) {
            smsContent.unRegister();
        }
        // timer is created only in initTimer, so this call relies on onCreate having got that far.
        timer.closeTimer();
        // Clearing the static reference makes setCode a no-op and stops the class from holding the
        // destroyed screen's view.
        verifyEt = null;
    }

    private void initView() {
        newLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_new_ll"));
        sendLl = (LinearLayout) findViewById(R.getId("id_settings_modify_mobile_send_ll"));
        oldTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_old_tv"));
        remainTv = (TextView) findViewById(R.getId("id_settings_modify_mobile_remain_tv"));
        newEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_new_et"));
        verifyEt = (EditText) findViewById(R.getId("id_settings_modify_mobile_verify_code_et"));
        confirmBtn = (Button) findViewById(R.getId("id_settings_modify_mobile_confirm_btn"));
        backIv = (ImageView) findViewById(R.getId("id_settings_modify_mobile_back_iv"));
        areaSp = (Spinner) findViewById(R.getId("id_settings_modify_mobile_area_sp"));
        DenaAuthLog.d(TAG, "currently bind phoneNumber: " + phoneNumber);
        oldTv.setText(phoneNumber);

        // Both fields use the same watcher logic, so typing in either one re-evaluates whether
        // confirm is enabled.
        newEt.addTextChangedListener(new TextWatcher());
        newEt.setOnFocusChangeListener(new OnFocusChangeListener());
        verifyEt.addTextChangedListener(new TextWatcher());
        verifyEt.setOnFocusChangeListener(new OnFocusChangeListener());
        // The whole send container is the click target; sendVerifyBtnSwitcher disables it while
        // the countdown runs, so it cannot be clicked twice.
        sendLl.setOnClickListener(new SendClickListener());
        confirmBtn.setOnClickListener(new ConfirmClickListener());
        backIv.setOnClickListener(new BackClickListener());

        initAreaSpinner();
    }

    private void initTimer() {
        // Handler() binds to the Looper of the thread that creates it, here the one running
        // onCreate, so handleMessage can update views.
        Handler handler = new Handler() {

            @Override public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    // arg1 carries the tick number, which decides both the first-tick switch and
                    // the remaining count.
                    int timerId = msg.arg1;
                    DenaAuthLog.d(TAG, "Timer in processing. timerId: " + timerId);
                    if (timerId == 1) { // Timer just start, so we
                                        // need to change the button text and enabled status.
                        sendVerifyBtnSwitcher();
                    }

                    // Example: arg1 of 1 shows "(59)" and arg1 of 59 shows "(1)". The remainTv
                    // null check protects against a view missing from the layout.
                    int remain = MAX_TIMES - timerId;
                    String resendDisp = "(" + remain + ")";
                    if (remainTv != null) {
                        remainTv.setText(resendDisp);
                    }
                    break;
                // what 1 ends the countdown and flips the send control back to idle, undoing the
                // flip made at tick 1.
                case 1:
                    DenaAuthLog.d(TAG, "Timer closed.");
                    sendVerifyBtnSwitcher();
                    break;
                default:
                    break;
                }

                super.handleMessage(msg);
            }
        };

        // Arguments are the handler, 0, 1000 and MAX_TIMES; the switch above treats what 0 as a
        // tick and what 1 as closing.
        timer = new DenaStoreTimerManager(handler, 0, 1000, MAX_TIMES);
    }

    /**
     * Toggles between the send button and the resend countdown.
     */
    private void sendVerifyBtnSwitcher() {
        // Relies on the layout order: child 0 of sendLl is the send label and child 1 is the
        // resend countdown container.
        if (sendLl != null) {
            View sendTv = sendLl.getChildAt(0);
            View resendLl = sendLl.getChildAt(1);
            // A visible label means idle, so it is hidden, the countdown is shown and the
            // container disabled. A gone label means counting, so all of that is reversed. An
            // INVISIBLE label or a missing child matches neither branch and only logs a warning.
            if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.VISIBLE) {
                sendTv.setVisibility(View.GONE);
                resendLl.setVisibility(View.VISIBLE);
                componentsEnable(false, sendLl);
            } else if (sendTv != null && resendLl != null && sendTv.getVisibility() == View.GONE) {
                sendTv.setVisibility(View.VISIBLE);
                resendLl.setVisibility(View.GONE);
                componentsEnable(true, sendLl);
            } else {
                DenaAuthLog.w(TAG, "sendTv or resendLl not found, check it!");
            }
        }
    }

    /**
     * Enable or disable components.
     *
     * @param enable Enable or not.
     * @param views Components.
     */
    private void componentsEnable(boolean enable, View... views) {
        // Applies one enabled state to each given view; varargs lets callers pass one view or
        // several in a single call.
        if (views != null) {
            for (View v : views) {
				v.setEnabled(enable);
            }
        }
    }

    private void goBack() {
        // RESULT_CANCELED tells the caller that no new number was bound.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Static so it can be called without an instance. Setting the text fires the TextWatcher, so a
     * filled-in code enables confirm when the number field is also non-empty.
     */
    public static void setCode(String code) {
        if (verifyEt != null) {
            verifyEt.setText(code);
        }
    }

    private class TextWatcher implements android.text.TextWatcher {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Confirm is enabled only while both fields are non-empty, as judged by
            // Utils.isEditTextEmpty; formats are checked later by the click handler.
            if (!Utils.isEditTextEmpty(newEt) && !Utils.isEditTextEmpty(verifyEt)) {
                componentsEnable(true, confirmBtn);
            } else {
                componentsEnable(false, confirmBtn);
            }
        }

        @Override public void afterTextChanged(Editable s) {
        }
    }

    private class OnFocusChangeListener implements View.OnFocusChangeListener {

        @Override public void onFocusChange(View v, boolean hasFocus) {
            // The number field is highlighted through its container newLl. The verify field is
            // highlighted itself.
            if (v == newEt) {
                v = newLl;
            }
            // Switching between the focus and normal backgrounds also replaces any error
            // background set by an earlier click check.
            if (hasFocus) {// Focused.
                Utils.changeBackgroundRes(mActivity, v, Const.STATUS_ON_FOCUS);
            } else {
                Utils.changeBackgroundRes(mActivity, v, Const.STATUS_NORMAL);
            }
        }
    }

    private class SendClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            DenaAuthLog.d(TAG, "Start to check inputs!");
            // Only the number is checked before sending. An empty or invalid number gets the error
            // background, and the verify field is reset to normal.
            if (Utils.isEditTextEmpty(newEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_ERROR);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
            } else if (!Utils.validatePhoneNumber(newEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_ERROR);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
            } else {
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                // The number field is locked while the request is in flight so the number cannot
                // change; both callbacks unlock it again.
                componentsEnable(false, newEt);
                // The countdown starts before any response arrives; status "2" or a request error
                // closes it again.
                timer.startTimer();

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                // The cast holds because the adapter is built from AreaBean items, so the area
                // code is always read from the current selection at send time.
                areaCode = ((AreaBean) areaSp.getSelectedItem()).getCode();
                String phoneNum = newEt.getText().toString().trim();
                taskHelper.sendVerifyCode(phoneNum, String.valueOf(areaCode),
                    Const.SEND_VERIFY_API_TYPE_BIND_MOBILE,
                        new SettingsTask.OnSendVerifyCode() {
                            @Override public void onSuccess(JSONObject response) {
                                if (response != null) {
                                    // status is compared as a string: "1" means sent, "2" means
                                    // the send interval has not passed. Anything else, including a
                                    // missing key read as an empty string, is shown with its
                                    // value.
                                    String status = response.optString("status");
                                    response.optString("verifyCode");
                                    response.optString("message");
                                    if ("2".equals(status)) {
                                        // No code was sent, so the countdown started on click is
                                        // ended.
                                        timer.closeTimer();
                                        DenaAuthLog.d(TAG, "Interval not reached");
                                        Utils.showShortToast(mActivity, R.getString(
                                                "settings_modify_mobile_error_send_verify_interval_not_reached"));
                                    } else if ("1".equals(status)) {
                                        DenaAuthLog.d(TAG, "Send verify code success");
                                        Utils.showShortToast(mActivity,
                                                R.getString("dena_store_tw_common_send_verify_msg_success"));
                                    } else {
                                        DenaAuthLog.d(TAG,
                                                "Send verify unknown status. status=" + status);
                                        Utils.showShortToast(mActivity,
                                                R.getString("settings_common_error_unknown_error")
                                                        + "\n"
                                                        + R.getString(
                                                        "settings_common_error_status_code")
                                                        + status);
                                    }
                                }
                                // Runs even when response is null, so every success callback
                                // unlocks the number field.
                                componentsEnable(true, newEt);
                            }

                            @Override public void onError(DStoreError dError) {
                                Utils.showShortToast(mActivity,
                                        R.getString("dena_store_tw_common_error_request_error")
                                                + "\n"
                                                + R.getString(
                                                "settings_common_error_status_code")
                                                + dError.getErrorCode());
                                timer.closeTimer();
                                componentsEnable(true, newEt);
                            }
                        });
            }
        }
    }

    private class ConfirmClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            // Checks run in this order: number empty, code empty, number format, code format. Only
            // the first failure is reported. The failing field gets the error background and the
            // other is reset to normal.
            if (Utils.isEditTextEmpty(newEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_ERROR);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
            } else if (Utils.isEditTextEmpty(verifyEt)) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_empty_code"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_ERROR);
            } else if (!Utils.validatePhoneNumber(newEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_mobile"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_ERROR);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
            } else if (!Utils.isValidVerifyCode(verifyEt.getText().toString().trim())) {
                Utils.showShortToast(mActivity,
                        R.getString("settings_modify_mobile_error_invalid_code"));
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_ERROR);
            } else {
                Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                // Both fields are locked during the bind request and unlocked first in either
                // callback, whatever the outcome.
                componentsEnable(false, newEt, verifyEt);

                DenaAuthLog.d(TAG, "All checks OK, send request!");
                if (taskHelper == null) {
                    taskHelper = new SettingsTask(mActivity);
                }
                String phoneNum = newEt.getText().toString().trim();
                String verifyCode = verifyEt.getText().toString().trim();
                // areaCode is the field value last set by the spinner listener or a send click; it
                // is not re-read from the spinner here.
                taskHelper.bindMobile(phoneNum, String.valueOf(areaCode), verifyCode,
                        new SettingsTask.OnBindMobile() {
                            @Override public void onSuccess(JSONObject response) {
                                componentsEnable(true, newEt, verifyEt);
                                // A missing code reads as -1, which falls to the default branch
                                // and is shown as the status code.
                                int code = response.optInt("code", -1);
                                response.optString("message");
                                JSONObject jUserInfo = response.optJSONObject("userInfo");
                                // userInfo is parsed before the switch but is used only by the 200
                                // branch.
                                UserInfo userInfo = UserInfo.fromJson(jUserInfo);
                                switch (code) {
                                case 200:
                                    Utils.showShortToast(mActivity,
                                            R.getString("settings_modify_mobile_msg_success"));
                                    // This intent is never started; it only carries userInfo back
                                    // to the caller as result data.
                                    Intent intent = new Intent(mActivity, AccountInfoActivity.class);
                                    intent.putExtra("userInfo", userInfo);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                    break;
                                // 403 marks only the verify field, since the code was rejected and
                                // the number is left as it was.
                                case 403:
                                    Utils.showShortToast(mActivity,
                                            R.getString("dena_store_tw_common_error_invalid_verify_code"));
                                    Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                                    Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_ERROR);
                                    break;
                                case 404:
                                    Utils.showShortToast(mActivity,
                                            R.getString("dena_store_tw_common_error_account_not_exist"));
                                    Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                                    Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                                    break;
                                // 409 marks the number field instead, because the number is
                                // already bound to another account.
                                case 409:
                                    Utils.showShortToast(mActivity,
                                            R.getString(
                                                    "settings_bind_mobile_error_bind_to_another_account"));
                                    Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_ERROR);
                                    Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                                    break;
                                case 500:
                                    Utils.showShortToast(mActivity,
                                            R.getString("dena_store_tw_common_error_server_error"));
                                    Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                                    Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                                    break;
                                default:
                                    Utils.showShortToast(mActivity,
                                            R.getString("settings_common_error_unknown_error")
                                                    + "\n"
                                                    + R.getString(
                                                    "settings_common_error_status_code")
                                                    + code);
                                    Utils.changeBackgroundRes(mActivity, newLl, Const.STATUS_NORMAL);
                                    Utils.changeBackgroundRes(mActivity, verifyEt, Const.STATUS_NORMAL);
                                    break;
                                }
                            }

                            // A transport-level failure shows the DStoreError code and leaves both
                            // field backgrounds unchanged.
                            @Override public void onError(DStoreError dError) {
                                componentsEnable(true, newEt, verifyEt);
                                Utils.showShortToast(mActivity,
                                        R.getString("dena_store_tw_common_error_request_error")
                                                + "\n"
                                                + R.getString(
                                                "settings_common_error_status_code")
                                                + dError.getErrorCode());
                            }
                        });
            }
        }
    }

    private class BackClickListener implements View.OnClickListener {

        @Override public void onClick(View v) {
            goBack();
        }
    }

    /**
     * List order fixes the spinner positions: 0 is 853, 1 is 886 and 2 is 852. initAreaSpinner
     * depends on this order.
     */
    private List<AreaBean> getAreaData() {
        List<AreaBean> dataList = new ArrayList<>();
        dataList.add(new AreaBean(853,
                R.getString("dena_store_tw_auth_mobile_text_spinner_item_MAC")));
        dataList.add(new AreaBean(886,
                R.getString("dena_store_tw_auth_mobile_text_spinner_item_TWN")));
        dataList.add(new AreaBean(852,
                R.getString("dena_store_tw_auth_mobile_text_spinner_item_HK")));

        return dataList;
    }

    private void initAreaSpinner() {
        AreaAdapter adapter = new AreaAdapter(mActivity,
                R.getLayoutForId("dena_store_tw_settings_bind_mobile_area_spinner"),
                getAreaData());

        areaSp.setAdapter(adapter);
        // Position 1 makes the 886 entry the default selection.
        areaSp.setSelection(1, true);
        areaSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                 long id) {
                AreaBean areaBean = (AreaBean) parent.getItemAtPosition(position);
                DenaAuthLog.d(TAG, "Position:" + position + "\nItem selected:" + areaBean);
                // Keeps areaCode in step with the spinner so confirm sends the chosen area even
                // when no new send click has happened.
                areaCode = areaBean.getCode();
            }

            // With nothing selected, areaCode keeps its last value.
            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system's permission results to PermissionUtils unchanged.
        PermissionUtils.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }
}
