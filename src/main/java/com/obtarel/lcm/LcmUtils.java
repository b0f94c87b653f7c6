/*
 * Shows toasts and error dialogs for the SDK layer, and turns SDK error codes into localized
 * strings looked up by resource name. Both dialog helpers post to the UI thread and map the error
 * through getLcmErrorMsg. They show a dialog only when the code has a mapping; unmapped codes
 * yield the raw marker and no dialog. The general dialog's button calls the game activity's
 * onExit, while the purchase dialog only dismisses itself and can't be cancelled from outside.
 */
package com.obtarel.lcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.sydelix.lcm.sdk.LCMError;
import com.selvolix.gamejs.activity.GameJSActivity;

public class LcmUtils {
	/**
	 * Shows the toast on the calling thread; callers on other threads should use
	 * showLongToastOnUiThread, which posts the same toast to the UI thread.
	 */
	public static void showLongToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void showLongToastOnUiThread(final Activity activity,
			final String message) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public static void showDialogOnUiThread(final Activity activity,final LCMError error) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GameJSActivity Act = GameJSActivity.getActivity();
				String msg = getLcmErrorMsg(error);
				// The title and button texts are looked up by resource name at run time, so the
				// "error" and "ok_button" string resources must exist in the app package.
				String errorStr = Act.getString(Act.getResources().getIdentifier("error", "string", Act.getPackageName()));
				String ok_button = Act.getString(Act.getResources().getIdentifier("ok_button", "string", Act.getPackageName()));
				com.selvolix.gamejs.Log.e("LcmUtils", error.toString());
				// Code 401 returns the localized text of the unknown_error resource instead of the
				// raw marker, so it still gets a dialog unless that text equals the marker.
				if(error != null && !msg.equals("unknown_error")) {					
					new AlertDialog.Builder(Act).setTitle(errorStr).setMessage(msg).setPositiveButton(ok_button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Act.onExit();
						}
					}).create().show();
				}
			}
		});
	}
	
	public static void showPurchaseDialogOnUiThread(final Activity activity,final LCMError error) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final GameJSActivity Act = GameJSActivity.getActivity();
				String msg = getLcmErrorMsg(error);
				String errorStr = Act.getString(Act.getResources().getIdentifier("error", "string", Act.getPackageName()));
				String ok_button = Act.getString(Act.getResources().getIdentifier("ok_button", "string", Act.getPackageName()));
				if(error != null && !msg.equals("unknown_error")) {					
					// The dialog is built on the passed activity while its strings come from the
					// game activity; setCancelable(false) leaves the OK button, which only
					// dismisses, as the only way to close it.
					new AlertDialog.Builder(activity).setTitle(errorStr).setMessage(msg).setCancelable(false)
                    .setPositiveButton(ok_button,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }).show();
				}
			}
		});
	}
	
	/**
	 * Maps each known code to a string resource name and returns its localized text. Several codes
	 * share a message: 901, 902 and 903 all give lcm_network_error, 1002 gives the same text as
	 * 206, and 2200 the same as 207.
	 */
	public static String getLcmErrorMsg(LCMError error) {
		String msg = getStringRes("lcm_network_error");
		switch(error.getErrorCode()) {
		case 100: 
			msg = getStringRes("auth_store_credential_error");
			break;
		case 101:
			msg = getStringRes("auth_store_type_error");
			break;
		case 200: 
			msg = getStringRes("bank_create_order_error");
			break;
		case 208: 
			msg = getStringRes("bank_get_current_balance_error");
			break;
		case 209:
			msg = getStringRes("bank_get_pay_way_error");
			break;
		case 201:
			msg = getStringRes("bank_get_vcbundle_error");
			break;
		case 202:
			msg = getStringRes("bank_notify_error");
			break;
		case 206:
			msg = getStringRes("bank_purchase_cancel_with_notify_error");
			break;
		case 207:
			msg = getStringRes("bank_purchase_cancel_with_notify_success");
			break;
		case 204:
			msg = getStringRes("bank_purchase_failure_with_notify_error");
			break;
		case 205:
			msg = getStringRes("bank_purchase_failure_with_notify_success");
			break;
		case 203:
			msg = getStringRes("bank_purchase_success_with_notify_error");
			break;
		case 105:
			msg = getStringRes("auth_get_link_info_error");
			break;
		case 106:
			msg = getStringRes("auth_link_account_error");
			break;
		case 107:
			msg = getStringRes("auth_load_account_error");
			break;
		case 102:
			msg = getStringRes("auth_session_error");
			break;
		case 108:
			msg = getStringRes("auth_session_occupied");
			break;
		case 103:
			msg = getStringRes("auth_social_account_error");
			break;
		case 104:
			msg = getStringRes("auth_store_account_error");
			break;
		case 109:
			msg = getStringRes("auth_store_provider_error");
			break;
		case 110:
			msg = getStringRes("auth_push_message_provider_error");
			break;
		case 111:
			msg = getStringRes("auth_unlink_account_error");
			break;		
		case 904:
			msg = getStringRes("init_social_provider_error");
			break;
		case 901:
			msg = getStringRes("lcm_network_error");
			break;
		case 900:
			msg = getStringRes("parameter_error");
			break;
		case 902:
			msg = getStringRes("lcm_network_error");
			break;
		case 903:
			msg = getStringRes("lcm_network_error");
			break;
		case 112:
			msg = getStringRes("auth_get_allid_error");
			break;
		case 113:
			msg = getStringRes("auth_reset_lid_error");
			break;
		case 114:
			msg = getStringRes("auth_switch_lid_error");
			break;
		case 1002:
			msg = getStringRes("bank_purchase_cancel_with_notify_error");
			break;
		case 2200:
			msg = getStringRes("bank_purchase_cancel_with_notify_success");
			break;
		case 301:
			msg = getStringRes("update_download_error");
			break;
		case 401:
			msg = getStringRes("unknown_error");
			break;
		default:
			// Raw marker checked by the dialog helpers to suppress the dialog
			msg = "unknown_error";			
		}
		return msg;
	}
	
	/**
	 * Resolves a string by its resource name in the game activity's package; for an unknown name
	 * getIdentifier returns 0, and getString then throws Resources.NotFoundException.
	 */
	public static String getStringRes(String id) {
		final GameJSActivity Act = GameJSActivity.getActivity();
		return Act.getString(Act.getResources().getIdentifier(id, "string", Act.getPackageName()));
	}
	
}
