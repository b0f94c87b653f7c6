package com.sydelix.lcm.store.googleplay.util;

import org.json.JSONException;

/**
 * Test helper: places an owned, unconsumed purchase in the billing stand-in's inventory, as if
 * the device had paid for it before. Only tests do this.
 */
public class Owned {
	public static void place(String sku, String orderId, String payload) throws JSONException {
		synchronized (IabHelper.OWNED) {
			IabHelper.OWNED.addPurchase(new Purchase("{\"productId\":\"" + sku + "\",\"orderId\":\"" + orderId
					+ "\",\"packageName\":\"tw.ralnevan.g23000014\",\"purchaseTime\":1,\"purchaseState\":0,"
					+ "\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token-" + orderId + "\"}"));
		}
	}
}
