/*
 * Keeps app-wide purchase state for the game in one lazily created instance, and drives store
 * purchases and server-side coin spends. purchaseItem starts a purchase through VCBundle. It keeps
 * a pending flag set until the callback arrives, then reports the outcome to the game's script by
 * setting its purchase status. The first spend overload posts the sku and order id to the coin
 * service, and a failure stores that pair in the lost-bundle list. The second overload retries a
 * stored pair and drops it from the list once the server accepts it.
 */
package com.obtarel.lcm;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.net.http.LCMJsonObjectRequest;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.bank.Wallet;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.user.IdBean;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class LcmPurchaseMgr {
	
	private String TAG = "LcmPurchaseMgr";
	/**
	 * Built by the first getInstance call and returned unchanged by every later call.
	 */
	private static LcmPurchaseMgr instance;
	
	public static LcmPurchaseMgr getInstance(){
		if(instance == null){
			instance = new LcmPurchaseMgr();
		}
		return instance;
	}
	
	/**
	 * Read once when the singleton is constructed; purchaseItem, the retry overload of spend and
	 * updateBalance use this value, while the first spend overload fetches the activity again on
	 * each call.
	 */
	private final GameJSActivity activity = GameJSActivity.getActivity();
	
	private List<SocialInfo> mLinkInfo;
	/**
	 * True from the start of purchaseItem until its callback runs, whether the purchase succeeded
	 * or failed; callers read it through getPurchasePending.
	 */
	private boolean bPending = false;
	private List<IdBean> mIdBeanList;

	public List<SocialInfo> getmLinkInfo() {
		return mLinkInfo;
	}

	public boolean getPurchasePending() {
		return bPending;
	}

	public List<IdBean> getmIdBeanList() {
		return mIdBeanList;
	}

	public void setmIdBeanList(List<IdBean> mIdBeanList) {
		this.mIdBeanList = mIdBeanList;
	}

	public void setLinkInfo(List<SocialInfo> mLinkInfo) {
		this.mLinkInfo = mLinkInfo;
	}

	private List<VCBundle> vcBundleList;
	
	public List<VCBundle> getVcBundleList() {
		return vcBundleList;
	}

	public void setVcBundleList(List<VCBundle> vcBundleList) {
		this.vcBundleList = vcBundleList;
	}

	/**
	 * Orders whose first spend request failed; stays null until the first failure, is filled by
	 * the first spend overload and is drained by the retry overload on success.
	 */
	private List<LostVCBundle> lostVcBundleList;
	
	public List<LostVCBundle> getLostVcBundleList() {
		return lostVcBundleList;
	}

	public void setLostVcBundleList(List<LostVCBundle> lostVcBundleList) {
		this.lostVcBundleList = lostVcBundleList;
	}
	
	/**
	 * Sets the pending flag and hands the purchase to the bundle's own flow with a fixed memo; the
	 * result reaches the game only through the callback below.
	 */
	public void purchaseItem(VCBundle vcBundle) {
		bPending = true;
		String memo = "memo";
		vcBundle.purchase(activity, memo, new VCBundle.PurchaseCallback() {
			
			@Override
			public void onComplete(Wallet wallet, JSONObject payInfo, String memo,
					LCMError error) {
				// Cleared before any branch, so the flag drops even if the handling below throws.
				bPending = false;
				try {
					if (error != null) {
						String msg = "Purchase error. \nerror: " + error;
						Log.e(TAG, msg);
						// The game script's purchase status becomes 2 on error and 3 on success;
						// after an error, a dialog shows the localized message for the SDK error
						// code.
						NgJNI.GameRunJSString("Capabilities.lcm_purchase_status = 2;");	
						LcmUtils.showPurchaseDialogOnUiThread(activity,error);		
					} else {
						String orderId = null;
						// When payInfo is null, the order id in the log line stays null.
						if (payInfo != null) {
							orderId = payInfo.optString("orderId");
							payInfo.optString("payType");
						}
						String msg = "Purchase success. \npaidBalance: " + wallet.getPaidBalance() + "\nfreeBalance: "
								+ wallet.getFreeBalance() + "\ncurrency: " + wallet.getCurrency() + "\norderId: "
								+ orderId;
						Log.d(TAG,msg);				
						NgJNI.GameRunJSString("Capabilities.lcm_purchase_status = 3;");
					}
				} catch (Exception e) {
					// Any exception from the logging or script calls is printed and swallowed
					// here, so nothing escapes the SDK callback.
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Posts a JSON body with the sku, the order id and a quantity of "1" as a string. On success
	 * it asks for a fresh balance; on failure it keeps the bundle and order id so the request can
	 * be retried later.
	 */
	public void spend(final VCBundle vcBundle, final String orderId) {
		GameJSActivity activity = GameJSActivity.getActivity();
		String url = "https://coin-service.example/users/coin/purchase";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sku", vcBundle.getSku());
		params.put("order_id", orderId);
		params.put("quantity_num", "1");
		JSONObject json = new JSONObject(params);
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(
				Request.Method.POST, url, json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LcmPurchaseMgr.this.updateBalance();
						Toast.makeText(activity, "spend success, resp: " + response, Toast.LENGTH_LONG).show();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(activity, "spend error, error: " + error.getMessage(), Toast.LENGTH_LONG).show();
						// The list is created lazily, so getLostVcBundleList returns null until
						// some spend has failed.
						if (lostVcBundleList == null) {
							lostVcBundleList = new ArrayList<LostVCBundle>();
						}
						lostVcBundleList.add(new LostVCBundle(vcBundle, orderId));
					}
				});
		VolleyManager.getInstance(activity).onRunHttp(request);
	}

	/**
	 * Retries a spend recorded after a failure, with the same request body. On success it removes
	 * that entry; on failure the entry stays in the list for another attempt.
	 */
	public void spend(final LostVCBundle lostVCBundle) {
		String url = "https://coin-service.example/users/coin/purchase";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sku", lostVCBundle.vcBundle.getSku());
		params.put("order_id", lostVCBundle.orderId);
		params.put("quantity_num", "1");
		JSONObject json = new JSONObject(params);
		LCMJsonObjectRequest request = new LCMJsonObjectRequest(
				Request.Method.POST, url, json,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Toast.makeText(activity, "spend success, resp: " + response, Toast.LENGTH_LONG).show();
						// LostVCBundle does not override equals, so removal matches by identity
						// and the caller must pass an object taken from the list itself.
						lostVcBundleList.remove(lostVCBundle);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(activity, "spend error, error: " + error.getMessage(), Toast.LENGTH_LONG).show();
					}
				});
		VolleyManager.getInstance(activity).onRunHttp(request);
	}
	
	/**
	 * Requests the current wallet balance from the SDK after a successful first spend.
	 */
	private void updateBalance() {
		Wallet.getCurrentBalance(activity, new Wallet.WalletCallback() {
			
			@Override
			public void onComplete(Wallet wallet, LCMError error) {
			}

			public void onComplete(Wallet wallet, JSONObject payInfo, String memo,
					LCMError error) {
			}
			
		});
	}
	
	/**
	 * Pairs a bundle with the order id of a failed spend, so the retry can rebuild the same
	 * request body.
	 */
	private class LostVCBundle {
		private VCBundle vcBundle;
		private String orderId;
		
		public LostVCBundle(VCBundle vcBundle, String orderId) {
			this.vcBundle = vcBundle;
			this.orderId = orderId;
		}
	}
}
