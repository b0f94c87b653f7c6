/*
 * A RelativeLayout that calls its listener from onDraw, so the listener hears on every redraw, not
 * only the first.
 */
package com.selvolix.gamejs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

/**
 * The splash layer; tells its listener each time it has been drawn.
 */
public class RelativeLayoutForSplash extends RelativeLayout {
	public interface Listener {
		void onSplashDisplayed();
	}

	private Listener mListener;

	public RelativeLayoutForSplash(Context context) {
		super(context);
		// ViewGroups skip onDraw by default; without this the listener would never be called.
		setWillNotDraw(false);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Listener listener = mListener;
		if (listener != null) {
			listener.onSplashDisplayed();
		}
	}
}
