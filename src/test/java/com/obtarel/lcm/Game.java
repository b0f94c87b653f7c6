package com.obtarel.lcm;

import static com.selvolix.gamejs.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.selvolix.gamejs.NgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.server.StandInServer;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helper: the device (a Google account, its permissions granted, on Wi-Fi), the stand-in
 * server, and the game launched on them, as Android starts it. The player logged in on this
 * device before with the mobile number PHONE, so its sign-on token is saved.
 */
public class Game {
	public static final String PHONE = "0912345678";
	public final StandInServer server;
	public ActivityController<GameJSActivity> controller;
	public GameJSActivity activity;

	public Game() throws Exception {
		server = new StandInServer().start();
		System.setProperty(VolleyManager.SERVER_PROPERTY, server.url());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE);
		shadowOf(AccountManager.get(app)).addAccount(new Account("player@example.com", "com.google"));
		onWifi(app);
		Utils.saveSsoToken(app, StandInServer.ssoToken(PHONE));
	}

	/** The device's active network is a connected Wi-Fi (named so, as a real device names it). */
	public static void onWifi(Context context) throws Exception {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Field typeName = NetworkInfo.class.getDeclaredField("mTypeName");
		typeName.setAccessible(true);
		typeName.set(wifi, "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The menubar keeps its windows and state in statics: they start afresh, as in a new process. */
	public static void newMenubar() throws Exception {
		for (String name : new String[] { "mActivity", "mWindowManager", "menubarView", "layoutParams", "R" }) {
			setStatic(MenubarController.class, name, null);
		}
		for (String name : new String[] { "isInit", "isShow", "isAdded", "isPause" }) {
			setStatic(MenubarController.class, name, false);
		}
	}

	/** The menubar's view, which the menubar keeps in a static. */
	public static View menubarView() throws Exception {
		Field field = MenubarController.class.getDeclaredField("menubarView");
		field.setAccessible(true);
		return (View) field.get(null);
	}

	/** Waits until the menubar shows the stand-in server's list (News, Account); its entries. */
	public ViewGroup awaitServerMenubarList() throws Exception {
		final ViewGroup entries = (ViewGroup) menubarView().findViewById(id("menubar_list_container"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return entries.getChildCount() == 2 && "News".equals(menubarEntry(entries, 0));
			}
		});
		return entries;
	}

	/** The text of a menubar entry. */
	public String menubarEntry(ViewGroup entries, int i) {
		return ((TextView) entries.getChildAt(i).findViewById(id("dena_store_tw_menubar_button_text"))).getText()
				.toString();
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	/** A new process: the once-only statics start afresh. */
	public GameJSActivity launch() throws Exception {
		setStatic(LcmController.class, "_init", false);
		setStatic(LcmPurchaseMgr.class, "instance", null);
		newMenubar();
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

	/**
	 * Drops the requests still in flight, so that none answers into the next test (Robolectric
	 * keeps the main looper, and Volley's threads, between tests).
	 */
	public static void cancelRequests() throws Exception {
		Field instance = VolleyManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		Object manager = instance.get(null);
		if (manager == null) {
			return;
		}
		Field queue = VolleyManager.class.getDeclaredField("mQueue");
		queue.setAccessible(true);
		((RequestQueue) queue.get(manager)).cancelAll(new RequestQueue.RequestFilter() {
			public boolean apply(Request<?> request) {
				return true;
			}
		});
	}

	public void stop() throws Exception {
		cancelRequests();
		if (activity != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		System.clearProperty(VolleyManager.SERVER_PROPERTY);
		server.stop();
	}
}
