package com.sydelix.lcm.store.googleplay;

import org.json.JSONObject;

/**
 * Passes a purchase's answer on; the purchase is going on until it has answered.
 */
public class OnPurchaseWrapper implements OnPurchase {
	public boolean isPurchaseOnGoing = true;
	private final OnPurchase mOnPurchase;

	public OnPurchaseWrapper(OnPurchase onPurchase) {
		mOnPurchase = onPurchase;
	}

	@Override
	public void onSuccess(JSONObject payInfo) {
		isPurchaseOnGoing = false;
		mOnPurchase.onSuccess(payInfo);
	}

	@Override
	public void onError(int errorCode, String errorMsg) {
		isPurchaseOnGoing = false;
		mOnPurchase.onError(errorCode, errorMsg);
	}
}
