package com.selvolix.gamejs;

import com.selvolix.gamejs.gl.GameJSView;

import java.util.ArrayList;

/**
 * Hands engine events to the game view. Events queued while the view is missing or not ready to
 * queue wait in a pre-queue until processPreQueue hands them on, in order.
 */
public class NgEngine {
	private static NgEngine sInstance;
	private final ArrayList<Runnable> mPreQueue = new ArrayList<Runnable>();
	private GameJSView mView;

	public static synchronized NgEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgEngine();
		}
		return sInstance;
	}

	public synchronized void setView(GameJSView view) {
		mView = view;
	}

	public synchronized void queueEvent(Runnable event) {
		mPreQueue.add(event);
		processPreQueue();
	}

	public synchronized void processPreQueue() {
		if (mView == null || !mView.isReadyToQueueEvents()) {
			return;
		}
		while (!mPreQueue.isEmpty()) {
			mView.queueEvent(mPreQueue.remove(0));
		}
	}
}
