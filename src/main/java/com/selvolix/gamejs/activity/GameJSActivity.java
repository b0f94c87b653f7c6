package com.selvolix.gamejs.activity;

import android.os.Bundle;

import com.selvolix.gamejs.NgCrashReporter;
import com.selvolix.gamejs.NgEngine;
import com.selvolix.gamejs.SplashScreen;
import com.selvolix.gamejs.gl.GameJSView;

/**
 * The launcher activity: the game view under a splash, its game thread and GL thread.
 */
public class GameJSActivity extends JSActivity {
	private static final int GLES_CLIENT_VERSION = 2;
	private static GameJSActivity sActivity;
	private GameJSView mView;

	public static GameJSActivity getActivity() {
		return sActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		NgCrashReporter.initialize(this);
		mView = new GameJSView(this);
		getRootLayout().addView(mView);
		SplashScreen.attach(getRootLayout());
		NgEngine.getInstance().setView(mView);
		mView.initialize();
		startNgCore();
	}

	/** Starts the game core: the view's GL thread takes over the game loop. */
	public void startNgCore() {
		mView.activateGLThread(GLES_CLIENT_VERSION, false);
	}

	public GameJSView getView() {
		return mView;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
	}

	@Override
	protected void onDestroy() {
		mView.onDestroy();
		super.onDestroy();
	}
}
