package com.selvolix.gamejs;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.selvolix.gamejs.ui.RelativeLayoutForSplash;
import com.selvolix.gamejs.ui.widgets.UILayout;

/**
 * The splash drawn over the game while its GL view resumes. Its listener hears once the splash
 * has been drawn.
 */
public class SplashScreen {
	private static RelativeLayoutForSplash sSplash;
	private static RelativeLayoutForSplash.Listener sListener;

	/** Puts the (hidden) splash layer on top of the root layout. */
	public static void attach(UILayout rootLayout) {
		sSplash = new RelativeLayoutForSplash(rootLayout.getContext());
		sSplash.setBackgroundColor(Color.BLACK);
		sSplash.setVisibility(View.GONE);
		rootLayout.addView(sSplash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static boolean getSplashVisible() {
		return sSplash != null && sSplash.getVisibility() == View.VISIBLE;
	}

	public static void setListener(RelativeLayoutForSplash.Listener listener) {
		sListener = listener;
		if (sSplash != null) {
			sSplash.setListener(listener);
		}
	}

	public static void showForGLResume() {
		if (sSplash == null) {
			return;
		}
		sSplash.post(new Runnable() {
			public void run() {
				sSplash.setVisibility(View.VISIBLE);
				sSplash.bringToFront();
				sSplash.invalidate();
			}
		});
	}

	public static void hide() {
		if (sSplash == null) {
			return;
		}
		sSplash.post(new Runnable() {
			public void run() {
				sSplash.setVisibility(View.GONE);
			}
		});
	}
}
