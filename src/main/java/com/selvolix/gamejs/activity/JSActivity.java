/*
 * Builds one UILayout in onCreate and makes it the content view, so subclasses add their views to
 * getRootLayout() after calling super.onCreate.
 */
package com.selvolix.gamejs.activity;

import android.app.Activity;
import android.os.Bundle;

import com.selvolix.gamejs.ui.widgets.UILayout;

/**
 * An activity whose content is one root layout.
 */
public class JSActivity extends Activity {
	private UILayout mRootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mRootLayout = new UILayout(this);
		setContentView(mRootLayout);
	}

	public UILayout getRootLayout() {
		return mRootLayout;
	}
}
