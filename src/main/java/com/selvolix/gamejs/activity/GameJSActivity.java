package com.selvolix.gamejs.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;

import com.obtarel.lcm.LcmController;
import com.obtarel.lcm.LcmEventHandler;
import com.sydelix.lcm.sdk.LCMSDK;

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
	private static LcmEventHandler sLcmEventHandler;
	private GameJSView mView;

	public static GameJSActivity getActivity() {
		return sActivity;
	}

	public static LcmEventHandler getLcmEventHandler() {
		return sLcmEventHandler;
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
		// the handler reads the current activity when it is built
		sLcmEventHandler = new LcmEventHandler();
		LcmController.initLCMSdk(sLcmEventHandler);
	}

	/** Starts the game core (after login): the view's GL thread takes over the game loop. */
	public void startNgCore() {
		mView.activateGLThread(GLES_CLIENT_VERSION, false);
	}

	public GameJSView getView() {
		return mView;
	}

	/** The game ends. */
	public void onExit() {
		finish();
	}

	@Override
	public void onBackPressed() {
		LCMSDK.quit(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mView.onPause();
		LCMSDK.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		LCMSDK.onResume(this);
	}

	@Override
	protected void onDestroy() {
		mView.onDestroy();
		LCMSDK.onDestroy(this);
		super.onDestroy();
		// the engine's and the SDK's state live in the process: a finished game ends it, so
		// opening the game again starts afresh
		if (isFinishing()) {
			Process.killProcess(Process.myPid());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LCMSDK.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		LCMSDK.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LCMSDK.onConfigurationChanged(this, newConfig);
	}
}
