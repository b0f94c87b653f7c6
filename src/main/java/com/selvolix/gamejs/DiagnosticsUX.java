/*
 * Shows the connection dialogs on the UI thread: a cancelable progress dialog while the engine
 * connects to the builder, then a failure alert that names a reason. showConnectProgress stores
 * the activity in static state that both runnables read, so it must run before showFailureDialog.
 * Cancelling the progress dialog, including with the back key, leads to the failure alert with the
 * user-canceled reason. In that alert, the negative choice exits the process and the positive one
 * only closes it.
 */
package com.selvolix.gamejs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;

/**
 * The dialogs shown while the engine connects to the builder. The runnables ShowConnectProgress
 * and ShowFailureDialog read the fields below.
 */
public class DiagnosticsUX {
	static final String TAG = "DiagnosticsUX";
	/**
	 * Set by showConnectProgress and read by both runnables; null until that first call.
	 */
	static Activity sAct;
	static ProgressDialog sConDiag;
	static UIAlertDialogBuilder sConFailedDiag;

	public static void showConnectProgress(Activity activity) {
		sAct = activity;
		sAct.runOnUiThread(new ShowConnectProgress());
	}

	public static void showFailureDialog(int reasonStringId) {
		sAct.runOnUiThread(new ShowFailureDialog(reasonStringId));
	}

	/**
	 * Displays a "waiting to connect to builder" progress bar
	 */
	private static class ShowConnectProgress implements Runnable {
		@Override
		public void run() {
			// Title and message are looked up by resource name at run time; the two true flags
			// make the dialog indeterminate and cancelable.
			sConDiag = ProgressDialog.show(sAct, sAct.getString(sAct.getResources().getIdentifier("con_to_builder", "string", sAct.getPackageName())),
					sAct.getString(sAct.getResources().getIdentifier("con_to_builder_msg", "string", sAct.getPackageName())), true, true, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showFailureDialog(sAct.getResources().getIdentifier("user_canceled", "string", sAct.getPackageName()));
						}
			});
			sConDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
					// Back key, we need to pretend we got an error so the system doesn't hang
					if (i == KeyEvent.KEYCODE_BACK) {
						// cancel() shows the failure through the OnCancelListener registered above.
						dialogInterface.cancel();
						return true;
					}

					return false;
				}
			});
		}
	}

	private static class ShowFailureDialog implements Runnable {
		private final int reasonStringId;

		ShowFailureDialog(int i) {
			reasonStringId = i;
		}

		@Override
		public void run() {
			// Hiding rather than dismissing leaves the same dialog object in sConDiag.
			if (sConDiag.isShowing()) {
				sConDiag.hide();
			}

			String[] choices = new String[] { sAct.getString(sAct.getResources().getIdentifier("cont", "string", sAct.getPackageName())),
					sAct.getString(sAct.getResources().getIdentifier("cancel",  "string", sAct.getPackageName()))};
			sConFailedDiag = new UIAlertDialogBuilder(sAct);
			// The message resource is a format string whose argument is filled with the reason
			// text.
			sConFailedDiag.setTitle(sAct.getResources().getIdentifier("con_failed", "string", sAct.getPackageName()))
					.setMessage(sAct.getString(sAct.getResources().getIdentifier("unable_con_msg", "string", sAct.getPackageName()), sAct.getString(reasonStringId)));
			sConFailedDiag.setChoices(choices, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Any button other than the negative one, including the positive, only lets
					// the alert close.
					switch(i) {
						default:
						case DialogInterface.BUTTON_POSITIVE:
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							// Exit the system
							Log.w(TAG, "Exiting system from diagnostics error!");
							// Ends the whole process with status 0.
							System.exit(0);
							break;

					}

				}
			});

			sConFailedDiag.showDialog();
		}
	}
}
