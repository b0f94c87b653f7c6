package com.selvolix.gamejs.ui.widgets;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The activity's root layout: the game view, and the splash over it.
 */
public class UILayout extends RelativeLayout {
	public UILayout(Context context) {
		super(context);
	}
}
