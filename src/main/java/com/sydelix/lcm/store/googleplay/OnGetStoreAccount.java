package com.sydelix.lcm.store.googleplay;

/**
 * Answers the store account: its user id, the device token and the advertising id, or an error.
 */
public interface OnGetStoreAccount {
	void onSuccess(String storeUserId, String deviceToken, String advertisingId);

	void onError(int errorCode, String errorMsg);
}
