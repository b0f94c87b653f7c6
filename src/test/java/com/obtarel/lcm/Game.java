package com.obtarel.lcm;

import static com.selvolix.gamejs.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: the device (a Google account, GET_ACCOUNTS granted), the stand-in server, and the
 * game launched on them, as Android starts it.
 */
public class Game {
	public final StandInServer server;
	public ActivityController<GameJSActivity> controller;
	public GameJSActivity activity;

	public Game() throws Exception {
		server = new StandInServer().start();
		System.setProperty(VolleyManager.SERVER_PROPERTY, server.url());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** A new process: the once-only statics start afresh. */
	public GameJSActivity launch() throws Exception {
		setStatic(LcmController.class, "_init", false);
		setStatic(LcmPurchaseMgr.class, "instance", null);
		NgJNI.clear();
		controller = Robolectric.buildActivity(GameJSActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	/** Where the engine stand-in was told a call starting so, or -1. */
	public static int called(String prefix) {
		int i = 0;
		for (String call : NgJNI.calls()) {
			if (call.startsWith(prefix)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	public static void awaitCalled(final String prefix) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return called(prefix) >= 0;
			}
		});
	}

	public GameJSActivity launchAndLogin() throws Exception {
		launch();
		awaitCalled("SendLcmLid ");
		return activity;
	}

	/** How many requests the server got on the path. */
	public int requests(String path) {
		int n = 0;
		for (String request : server.requests()) {
			if (request.startsWith("POST " + path + " ") || request.startsWith("GET " + path + " ")) {
				n++;
			}
		}
		return n;
	}

	public void stop() {
		if (activity != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		System.clearProperty(VolleyManager.SERVER_PROPERTY);
		server.stop();
	}
}
