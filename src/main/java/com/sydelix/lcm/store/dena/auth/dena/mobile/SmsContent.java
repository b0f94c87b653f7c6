package com.sydelix.lcm.store.dena.auth.dena.mobile;

/**
 * The verification code that the store account server last said it sent by text message.
 */
public class SmsContent {
    private static String sVerifyCode;

    public static void setVerifyCode(String verifyCode) {
        sVerifyCode = verifyCode;
    }
}
