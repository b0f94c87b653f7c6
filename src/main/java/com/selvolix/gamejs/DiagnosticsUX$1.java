package com.selvolix.gamejs;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Displays a "waiting to connect to builder" progress bar
 */
class DiagnosticsUX$1 implements Runnable {
    @Override
    public void run() {
        // Indeterminate and cancelable; cancelling reports the user_canceled reason through the
        // failure dialog.
        DiagnosticsUX.sConDiag = ProgressDialog.show(DiagnosticsUX.sAct, DiagnosticsUX.sAct.getString(DiagnosticsUX.sAct.getResources().getIdentifier("con_to_builder", "string", DiagnosticsUX.sAct.getPackageName())),
        		DiagnosticsUX.sAct.getString(DiagnosticsUX.sAct.getResources().getIdentifier("con_to_builder_msg", "string", DiagnosticsUX.sAct.getPackageName())), true, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        DiagnosticsUX.showFailureDialog(DiagnosticsUX.sAct.getResources().getIdentifier("user_canceled", "string", DiagnosticsUX.sAct.getPackageName()));
                    }
        });
        DiagnosticsUX.sConDiag.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                // Back key, we need to pretend we got an error so the system doesn't hang
                if (i == KeyEvent.KEYCODE_BACK) {
                    // cancel() shows the failure through the OnCancelListener registered above.
                    dialogInterface.cancel();
                    // Returning true consumes the key so the dialog's default back handling does
                    // not also run.
                    return true;
                }
                
                // Other keys fall through to the dialog's default handling.
                return false;
            }
        });
    }
}
