/*
 * Forwards each touch and key on the GL view to the engine as a runnable queued through NgEngine,
 * which holds it until the view can take events. Both handlers consume every event.
 */
package com.selvolix.gamejs.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.NgJNI;

/**
 * Passes touches and keys to the engine, through the engine's event queue.
 */
public class InputListener {

	public static class ForGLView extends GLSurfaceView implements View.OnTouchListener,
			View.OnKeyListener {

		public ForGLView(Context context) {
			super(context);
		}

		/**
		 * Must run before a renderer is set, as GLSurfaceView requires for the client version to
		 * take effect.
		 */
		public void init(int clientVersion) {
			setEGLContextClientVersion(clientVersion);
		}

		public void setSize(int width, int height) {
			getHolder().setFixedSize(width, height);
		}

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			final int action = event.getActionMasked();
			// For a pointer down or up, the index names the finger that changed; for moves it is
			// 0, so only the first pointer's position is sent.
			final int index = event.getActionIndex();
			final int pointerId = event.getPointerId(index);
			// Values are copied into finals because the runnable runs later, when the MotionEvent
			// may already be reused.
			final float x = event.getX(index);
			final float y = event.getY(index);
			NgEngine.getInstance().queueEvent(new Runnable() {
				public void run() {
					NgJNI.touchEvent(action, pointerId, x, y);
				}
			});
			return true;
		}

		@Override
		public boolean onKey(View view, final int keyCode, KeyEvent event) {
			final int action = event.getAction();
			NgEngine.getInstance().queueEvent(new Runnable() {
				public void run() {
					NgJNI.keyEvent(action, keyCode);
				}
			});
			return true;
		}
	}
}
