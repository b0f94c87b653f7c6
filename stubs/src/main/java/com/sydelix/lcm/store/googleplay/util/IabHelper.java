package com.sydelix.lcm.store.googleplay.util;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Google Play billing client (in-app billing needs the Play Store, which is not
 * here). It answers unpaid: setup (on a device with a Google account) and inventory queries
 * succeed, a new purchase never goes through, and the inventory holds no purchase unless a test
 * itself places an owned one in OWNED; consuming an owned purchase succeeds and removes it.
 * Answers arrive on the main thread, as the real client's do.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	/** The purchases the device owns and has not consumed. */
	static final Inventory OWNED = new Inventory();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mSetupDone = false;
	private boolean mDisposed = false;

	private final Context mContext;

	/**
	 * The key is ignored in this stub, so no purchase signature is ever checked; the sample
	 * billing helper uses it to verify each purchase it reports.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	public void enableDebugLogging(boolean enable) {
	}

	private void checkUsable() {
		if (mDisposed) {
			throw new IllegalStateException("IabHelper was disposed of.");
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		checkUsable();
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		// billing needs a Google account on the device
		final IabResult result = AccountManager.get(mContext).getAccountsByType("com.google").length == 0
				? new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.")
				: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
		mSetupDone = result.isSuccess();
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	public void queryInventoryAsync(boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		checkUsable();
		final Inventory inventory = new Inventory();
		synchronized (OWNED) {
			for (String sku : moreSkus) {
				if (OWNED.hasPurchase(sku)) {
					inventory.addPurchase(OWNED.getPurchase(sku));
				}
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
						inventory);
			}
		});
	}

	/**
	 * This stub ignores the activity, sku, request code and payload and always answers with an
	 * error and no purchase, whereas the sample helper opens the Play Store's purchase screen.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String payload) {
		checkUsable();
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR,
						"Purchase not completed: no Play Store here (unpaid)."), null);
			}
		});
	}

	/**
	 * Always false in this stub; the sample helper returns true and completes the purchase when
	 * the request code matches its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private IabResult consume(Purchase purchase) {
		synchronized (OWNED) {
			if (!OWNED.hasPurchase(purchase.getSku())) {
				return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Item not owned: " + purchase.getSku());
			}
			OWNED.erasePurchase(purchase.getSku());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkUsable();
		final IabResult result = consume(purchase);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		checkUsable();
		final List<IabResult> results = new ArrayList<IabResult>();
		for (Purchase purchase : purchases) {
			results.add(consume(purchase));
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeMultiFinished(purchases, results);
			}
		});
	}

	public void dispose() {
		mDisposed = true;
	}
}
