package com.selvolix.gamejs.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An alert whose choices are its buttons: the first is the positive one, the second the negative.
 */
public class UIAlertDialogBuilder extends AlertDialog.Builder {

	public UIAlertDialogBuilder(Context context) {
		super(context);
	}

	public UIAlertDialogBuilder setChoices(String[] choices, DialogInterface.OnClickListener listener) {
		if (choices.length > 0) {
			setPositiveButton(choices[0], listener);
		}
		if (choices.length > 1) {
			setNegativeButton(choices[1], listener);
		}
		return this;
	}

	public AlertDialog showDialog() {
		return show();
	}
}
