package com.sydelix.lcm.store.googleplay;

/**
 * Answers the store credential: the extension and the credential JSON, or an error.
 */
public interface OnGetCredential {
	void onGetToken(String extension, String token);

	void onError(int errorCode, String errorMsg);
}
