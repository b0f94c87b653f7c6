/*
 * Shows the phone number from the shared DenaAuth.userInfo and opens ModifyMobileActivity with the
 * number now on screen. When that screen ends with RESULT_OK, the user info it returns replaces
 * the shared one and the number is shown again.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.common.LCMResource;
import com.sydelix.lcm.store.dena.auth.dena.settings.UserInfo;
import com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile.ModifyMobileActivity;

/**
 * The account info screen, which the menubar's Account entry opens: the mobile number that the
 * logged-in store account is bound to, and a button to change it. The settings screens address
 * their results to it.
 */
public class AccountInfoActivity extends Activity {
    private static final int REQUEST_CODE_MODIFY_MOBILE = 1;

    /**
     * Because this field is named R, it obscures any R class in this activity, so R.getId and
     * R.getLayoutForId resolve names through LCMResource.
     */
    private LCMResource R;
    private TextView mobileTv;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        R = LCMResource.getInstance(this);
        setContentView(R.getLayoutForId("dena_store_tw_settings_account_info"));
        mobileTv = (TextView) findViewById(R.getId("id_settings_account_info_mobile_tv"));
        showMobile();
        findViewById(R.getId("id_settings_account_info_modify_mobile_btn")).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(AccountInfoActivity.this, ModifyMobileActivity.class);
                // The extra carries whatever the label shows, which is an empty string when no
                // user info is loaded.
                intent.putExtra("phoneNumber", mobileTv.getText().toString());
                startActivityForResult(intent, REQUEST_CODE_MODIFY_MOBILE);
            }
        });
    }

    private void showMobile() {
        // With no user info yet, the label is left empty rather than showing null.
        mobileTv.setText(DenaAuth.userInfo == null ? "" : DenaAuth.userInfo.getPhone());
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_MODIFY_MOBILE && resultCode == RESULT_OK) {
            // The returned userInfo extra replaces DenaAuth.userInfo for every screen that reads
            // it; if that extra is absent, the field becomes null and the label empties.
            DenaAuth.userInfo = (UserInfo) data.getSerializableExtra("userInfo");
            showMobile();
        }
    }
}
