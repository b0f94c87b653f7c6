package com.sydelix.lcm.store.dena.auth.dena;

/**
 * Answers the store credential for the platform's login: the extension and the credential JSON,
 * or an error.
 */
public interface OnGetCredential {
    void onGetToken(String extension, String token);

    void onError(int errorCode, String errorMsg);
}
