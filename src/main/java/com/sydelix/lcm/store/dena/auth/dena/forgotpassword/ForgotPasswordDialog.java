package com.sydelix.lcm.store.dena.auth.dena.forgotpassword;

import com.sydelix.lcm.store.dena.auth.dena.DStoreError;

/**
 * The forgotten-password screen; here only its answer to a password reset.
 */
public class ForgotPasswordDialog {

    public interface OnSetPwdCallback {
        void onSuccess();

        void onFailed(DStoreError error);
    }
}
