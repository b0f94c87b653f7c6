package com.sydelix.lcm.sdk;

/**
 * The outcome of LCMSDK.init: its error, if any, and the way on to login.
 */
public class LCMInitializer {
    private final LCMError lcmError;

    LCMInitializer(LCMError lcmError) {
        this.lcmError = lcmError;
    }

    public LCMError getLcmError() {
        return lcmError;
    }

    public void continueProcessing() {
        LCMSDK.checkAgreementAndLogin();
    }
}
