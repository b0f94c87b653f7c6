package com.selvolix.gamejs;

import android.content.DialogInterface;

import com.selvolix.gamejs.ui.widgets.UIAlertDialogBuilder;

/**
 * Replaces the connect progress with a failure alert naming the reason; the id passed in must be a
 * string resource.
 */
class DiagnosticsUX$3 implements Runnable {
	

    private final int reasonStringId;

    DiagnosticsUX$3(int i) {
        reasonStringId = i;
    }
    
    @Override
    public void run() {
        // sConDiag must already be set by the progress runnable; it is hidden rather than
        // dismissed.
        if (DiagnosticsUX.sConDiag.isShowing()) {
            DiagnosticsUX.sConDiag.hide();
        }

        String[] choices = new String[] { DiagnosticsUX.sAct.getString(DiagnosticsUX.sAct.getResources().getIdentifier("cont", "string", DiagnosticsUX.sAct.getPackageName())),
        		DiagnosticsUX.sAct.getString(DiagnosticsUX.sAct.getResources().getIdentifier("cancel",  "string", DiagnosticsUX.sAct.getPackageName()))};
        DiagnosticsUX.sConFailedDiag = new UIAlertDialogBuilder(DiagnosticsUX.sAct);
        // The unable_con_msg string is formatted with the reason text as its argument.
        DiagnosticsUX.sConFailedDiag.setTitle(DiagnosticsUX.sAct.getResources().getIdentifier("con_failed", "string", DiagnosticsUX.sAct.getPackageName()))
                .setMessage(DiagnosticsUX.sAct.getString(DiagnosticsUX.sAct.getResources().getIdentifier("unable_con_msg", "string", DiagnosticsUX.sAct.getPackageName()), DiagnosticsUX.sAct.getString(reasonStringId)));
        DiagnosticsUX.sConFailedDiag.setChoices(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    // Unlisted buttons share the positive branch and do nothing here.
                    default:
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Exit the system
                        Log.w(DiagnosticsUX.TAG, "Exiting system from diagnostics error!");
                        // Negative ends the whole process immediately with exit status 0.
                        System.exit(0);
                        break;
                        
                }
                
            }
        });
        
        DiagnosticsUX.sConFailedDiag.showDialog();
    }
}
