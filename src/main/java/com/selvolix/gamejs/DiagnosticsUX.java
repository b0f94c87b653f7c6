package com.selvolix.gamejs;

import android.app.Activity;
import android.app.ProgressDialog;

import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;

/**
 * The dialogs shown while the engine connects to the builder. The runnables DiagnosticsUX$1 (the
 * connect progress) and DiagnosticsUX$3 (the failure alert) read the fields below.
 */
public class DiagnosticsUX {
	static final String TAG = "DiagnosticsUX";
	static Activity sAct;
	static ProgressDialog sConDiag;
	static UIAlertDialogBuilder sConFailedDiag;

	public static void showConnectProgress(Activity activity) {
		sAct = activity;
		sAct.runOnUiThread(new DiagnosticsUX$1());
	}

	public static void showFailureDialog(int reasonStringId) {
		sAct.runOnUiThread(new DiagnosticsUX$3(reasonStringId));
	}
}
