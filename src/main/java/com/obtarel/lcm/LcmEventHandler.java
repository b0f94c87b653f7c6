/*
 * Receives LCM SDK callbacks and turns them into game actions: announcements, updates and
 * activation use the SDK's default UI, remote messages become toasts, and session or init errors
 * open blocking dialogs. Login and session updates pass the user id, shortened above a threshold,
 * to native code through NgJNI. Login also fetches link info and currency bundles, checks
 * announcements, schedules daily notifications and starts the game core. The retry dialog is held
 * in a field, so each new session error, update or init failure dismisses the previous one first.
 */
package com.obtarel.lcm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;

import com.sydelix.lcm.localnotification.LocalNotification;
import com.sydelix.lcm.localnotification.LocalNotificationManager;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMInitializer;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.social.SocialInfo;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.User;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;

import java.util.List;

public class LcmEventHandler implements LCMSDK.EventHandler {
	private static final String TAG = "LcmEventHandler";
	boolean isFirstOnSessionUpdateComplete = true;
	/**
	 * Activity captured when the handler is constructed; the login, logout and quit callbacks use
	 * it, while the other callbacks fetch the current activity again.
	 */
	final GameJSActivity Act = GameJSActivity.getActivity();
	private String lastOnSessionError;
	private String lastOnSessionUpdate;
	private String lastOnRemoteMessage;
	private String paid;
	private String free;
	/**
	 * The Retry dialog from the generic session-error or init-error path, replaced on each such
	 * error and closed by dismissOnSessionErrorDialog.
	 */
	private Dialog onSessionErrorDialog;

	@Override
	public void onAnnouncement(LCMAnnouncement announcement) {
		Log.d(TAG, "onAnnouncement. announcement:" + announcement);
		// Announcements meant for before login are always shown; the others are shown only when
		// their error code is neither the none code nor the error code, which are just logged.
		if (announcement.isBeforeLoginAnnouncement()) {
			announcement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
				public void onDismiss() {
				}
			});
		} else {
			if (announcement.getErrorCode() == LCMError.ErrorType.ANNOUNCEMENT_NONE.getErrorCode()) {
				//Currently, no notice board information is required to push
				Log.d(TAG, "No "+"announcement");
			} else if (announcement.getErrorCode() == LCMError.ErrorType.ANNOUNCEMENT_ERROR.getErrorCode()) {
				Log.d(TAG,"Check announcement error");
			} else {
				announcement.showDefaultUI(new LCMAnnouncement.AnnouncementCallback() {
					public void onDismiss() {
					}
				});
			}

		}
	}

	@Override
	public void onRemoteMessage(String message, String extras) {

		final GameJSActivity Act = GameJSActivity.getActivity();

		// Kept in a field that the UI-thread Runnable reads when it eventually runs.
		lastOnRemoteMessage = "message: " + message + "\nextras: " + extras;
		Log.d(TAG, lastOnRemoteMessage);
		Act.runOnUiThread(new Runnable() {
			public void run() {
				LcmUtils.showLongToast(Act, lastOnRemoteMessage);
			}
		});
	}

	@Override
	public void onSessionError(final LCMError error) {
		final GameJSActivity Act = GameJSActivity.getActivity();
		// Closes any earlier retry dialog so it does not stay stacked under whatever this error
		// shows.
		dismissOnSessionErrorDialog();

		lastOnSessionError = "errorCode: " + error.getErrorCode()
				+ "\nerrorMsg: " + error.getErrorMsg() + "\nerrorType: "
				+ error.getErrorType();
		Log.e(TAG, lastOnSessionError);
		// Another device holds the session, so the only button is OK, which finishes the activity.
		if (error.getErrorType() == LCMError.ErrorType.AUTH_SESSION_OCCUPIED) {
			new AlertDialog.Builder(Act)
					.setTitle("Error")
					.setMessage("Another device has logged on.\nClick OK to exit.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface
										dialog, int which) {
									Act.finish();
								}
							}).create().show();
		} else if (error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_TEMPORARY
				|| error.getErrorType() == LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT) {
			// Both freeze types build the dialog from string resources looked up by name; the body
			// is freezing_txt followed by the temporary or permanent text, and the close button
			// finishes the activity.
			String remainingTime = "";
			switch (error.getErrorType()) {
				case AUTH_USER_FREEZE_TEMPORARY:
					// getIdentifier returns 0 when the name is absent, and getString then throws,
					// so these resource names must exist in the app package.
					int strId = Act.getResources().getIdentifier("freezing_temporary", "string", Act.getPackageName());
					remainingTime = Act.getString(strId);
					break;
				case AUTH_USER_FREEZE_PERMANENT:
					int freezingPermanent = Act.getResources().getIdentifier("freezing_permanent", "string", Act.getPackageName());
					remainingTime = Act.getString(freezingPermanent);
					break;
				default:
					remainingTime = Act.getString(Act.getResources().getIdentifier("freezing_temporary", "string", Act.getPackageName()));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(Act);
			String freezingMsg = Act.getString(Act.getResources().getIdentifier("freezing_message", "string", Act.getPackageName()));
			builder.setTitle(freezingMsg);
			String freezingTxt = Act.getString(Act.getResources().getIdentifier("freezing_txt", "string", Act.getPackageName()));
			freezingMsg = freezingTxt + remainingTime;

			builder.setMessage(freezingMsg);
			// Launcher icon resolved by name from the drawable resources.
			int iconId = Act.getResources().getIdentifier("ic_launcher", "drawable", Act.getPackageName());
			builder.setIcon(iconId);
			int freezingClose = Act.getResources().getIdentifier("freezing_close", "string", Act.getPackageName());
			builder.setPositiveButton(Act.getString(freezingClose),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Act.finish();
						}
					}).create().show();
		} else {
			// Any other error type shows the details as a toast, then a Retry dialog on the UI
			// thread.
			LcmUtils.showLongToastOnUiThread(Act, lastOnSessionError);
			Act.runOnUiThread(new Runnable() {
				public void run() {
					String msg = "Network unavailable. Retry?";
					// Only the credential error changes the wording; the button behaviour is the
					// same.
					if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR) {
						msg = "Auth error. Retry?";
					}
					try {
						onSessionErrorDialog = new AlertDialog.Builder(Act)
								.setTitle("Info")
								.setMessage(msg)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
																int which) {
												// Yes retries by starting a new login; No closes the
												// dialog and finishes the activity.
												LCMSDK.login();
												dialog.dismiss();
											}
										})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										Act.finish();
									}
								}).create();
						// Not cancelable, so back presses and outside taps cannot dismiss it and
						// the user must choose Yes or No.
						onSessionErrorDialog.setCancelable(false);
						onSessionErrorDialog.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onSessionUpdate(String accessToken, User user) {
		String sUser = user.toString();
		Log.d(TAG, "onSessionUpdate lcm_user=" + sUser);
		String lid = String.valueOf(user.getUserId());

		// denauserid nid lid mapping
		if (user.getUserId() >= 4.294967296E09) {
			// Ids at or above the threshold drop their first six characters, so a 10-character id
			// string sends only its last 4; smaller ids are sent whole.
			lid = lid.substring(6);
		}
		// Sends the id to native code; onLoginComplete applies the same mapping.
		NgJNI.SendLcmLid(lid);
	}


	/**
	 * Registers three local notifications that repeat every day and share one title and message
	 * from string resources. Each has its own request number (1111, 1110, 1112) and differs only
	 * in its first numeric argument (12, 18, 21).
	 */
	private void setLocalNotification(){
		GameJSActivity Act = GameJSActivity.getActivity();
		String title = LcmUtils.getStringRes("localnotifytitle");
		String msg = LcmUtils.getStringRes("localnotifymsg");
		LocalNotification localNotification1 = new LocalNotification(
				Act, 12, 0, msg, title, 0);
		LocalNotificationManager.setRepeatingEveryDay(Act, 1111,
				localNotification1);

		LocalNotification localNotification2 = new LocalNotification(
				Act, 18, 0, msg, title, 0);
		LocalNotificationManager.setRepeatingEveryDay(Act, 1110,
				localNotification2);

		LocalNotification localNotification3 = new LocalNotification(
				Act, 21, 0, msg, title, 0);
		LocalNotificationManager.setRepeatingEveryDay(Act, 1112,
				localNotification3);
	}

	/**
	 * Called when an app update is available; shows the SDK's default update UI.
	 *
	 * @param updater The LCMUpdater object for this update.
	 */
	@Override
	public void onUpdate(LCMUpdater updater) {
		Log.d(TAG, "onUpdate. updater:" + updater.toString());
		// Clears any retry dialog so it does not sit over the update UI.
		dismissOnSessionErrorDialog();
		updater.showDefaultUI();
	}

	/**
	 * Called when the user needs to activate this game; shows the SDK's
	 * default activation UI.
	 *
	 * @param activation The LCMActivation object for this activation.
	 */
	@Override
	public void onActivation(LCMActivation activation) {
		final GameJSActivity Act = GameJSActivity.getActivity();

		Log.d(TAG, "onActivation. activation:" + activation);

		// Sets the SDK's shouldBlockResume flag before the activation UI opens.
		LCMSDK.shouldBlockResume(true);

		activation.showDefaultUI(new LCMActivation.ActivationCallback() {
			public void onDismiss(String code) {
				Log.d(TAG, "ActivationCallback.onDismiss(). code:" + code);
				// On dismissal the returned activation code is shown in a long toast.
				LcmUtils.showLongToast(Act, "Activation code:" + code);
			}
		});
	}

	@Override
	public void onInitComplete(LCMInitializer lcmInitialization) {
		final GameJSActivity Act = GameJSActivity.getActivity();
		Log.d(TAG, "onInitComplete.");
		final LCMError error = lcmInitialization.getLcmError();

		// A null error means init succeeded; continueProcessing lets the SDK proceed and no dialog
		// appears.
		if (error == null) {
			lcmInitialization.continueProcessing();
			return;
		}

		// Follows the generic session-error flow, except that Yes reruns LCMSDK.init with the
		// handler held by GameJSActivity instead of logging in.
		dismissOnSessionErrorDialog();
		lastOnSessionError = "errorCode: " + error.getErrorCode()
				+ "\nerrorMsg: " + error.getErrorMsg() + "\nerrorType: "
				+ error.getErrorType();
		Log.e(TAG, lastOnSessionError);
		//Show error message
		LcmUtils.showLongToastOnUiThread(Act,lastOnSessionError);
		Act.runOnUiThread(new Runnable() {
			public void run() {
				String msg = "Network unavailable. Retry?";
				// Only the store account error switches the wording to the auth message.
				if (error.getErrorType() == LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR) {
					msg = "Auth error. Retry?";
				}

				try {
					onSessionErrorDialog = new AlertDialog.Builder(Act)
							.setTitle("Info")
							.setMessage(msg)
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											LCMSDK.init(Act,GameJSActivity.getLcmEventHandler());
											dialog.dismiss();

										}
									})
							.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											dialog.dismiss();
											Act.finish();
										}
									}).create();
					// Non-cancelable for the same reason as the session-error dialog: the user
					// must pick Retry or exit.
					onSessionErrorDialog.setCancelable(false);
					onSessionErrorDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onLoginComplete(final String accessToken, final User user) {
		Log.d(TAG , "onLoginComplete lcm_user=" + user);


		String lid = String.valueOf(user.getUserId());

		// denauserid nid lid mapping
		if (user.getUserId() >= 4.294967296E09) {
			// Same id shortening as onSessionUpdate before the id reaches native code.
			lid = lid.substring(6);
		}
		NgJNI.SendLcmLid(lid);
		// Link info is requested only to report failures; on success it is just logged.
		user.getLinkInfo(Act, new User.GetLinkInfoCallback() {
			@Override
			public void onComplete(List<SocialInfo> linkInfo,
								   LCMError error) {
				if (error != null) {
					String errorMsg = "getLinkInfo failed.\nerrorCode:" + error.getErrorCode()
							+ "\nerrorMsg:" + error.getErrorMsg();
					Log.e(TAG, errorMsg);
					LcmUtils.showLongToastOnUiThread(Act,errorMsg);
				} else {
					Log.d(TAG, "getLinkInfo success");
				}
			}
		});

		VCBundle.getAsList(Act, new VCBundle.VCBundleCallback() {
			@Override
			public void onComplete(List<VCBundle> vc_bundle_list,
								   LCMError error) {
				if (error == null) {
					// On success the bundle list goes to LcmPurchaseMgr; an error is shown as a
					// dialog and the manager's list is not touched.
					LcmPurchaseMgr.getInstance().setVcBundleList(vc_bundle_list);
				} else {
					LcmUtils.showDialogOnUiThread(Act,error);
				}
			}
		});


		// These run without waiting for the two callbacks above, so the game core can start before
		// bundles or link info arrive.
		LCMSDK.checkAnnouncement();
		setLocalNotification();
		Act.startNgCore();
	}

	@Override
	public void onLogoutComplete(String s) {
		Log.i(TAG, "onLogoutComplete:"+s);
		// Logout hands control to the activity's onExit routine, while quit simply finishes the
		// activity.
		Act.onExit();
	}

	@Override
	public void onQuitComplete(String s) {
		Act.finish();
	}

	/**
	 * Does nothing when no retry dialog exists or it is already hidden.
	 */
	private void dismissOnSessionErrorDialog() {
		if (onSessionErrorDialog != null && onSessionErrorDialog.isShowing()) {
			onSessionErrorDialog.dismiss();
		}
	}

}
