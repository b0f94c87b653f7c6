package com.sydelix.lcm.store.dena.auth.dena.menubar;

import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.obtarel.lcm.Game;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.server.StandInServer;
import com.sydelix.lcm.store.dena.auth.dena.AuthProvider;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MenubarControllerTest {
	private StandInServer server;
	private Activity activity;
	private MenubarView view;

	/**
	 * Reads with a null receiver, so name must be a static field of MenubarController.
	 */
	private static Object field(String name) throws Exception {
		Field field = MenubarController.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	@Before
	public void setUp() throws Exception {
		server = new StandInServer().start();
		System.setProperty(VolleyManager.SERVER_PROPERTY, server.url());
		ShadowSettings.setCanDrawOverlays(true);
		DenaAuth.domain = "https://store.example/tw";
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Game.newMenubar();
		MenubarController.init(activity);
		MenubarController.onResume(activity);
		view = (MenubarView) Game.menubarView();
	}

	@After
	public void tearDown() throws Exception {
		// Pending requests are cancelled and the bar is hidden before the server stops and the
		// property is cleared.
		Game.cancelRequests();
		MenubarController.hideMenubar(activity);
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty(VolleyManager.SERVER_PROPERTY);
		server.stop();
	}

	/**
	 * Each list row keeps its label in its second child, so these are the entry labels in display
	 * order.
	 */
	private List<String> entries() {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < view.menubarListContainer.getChildCount(); i++) {
			texts.add(((TextView) ((ViewGroup) view.menubarListContainer.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		return texts;
	}

	private WindowManager.LayoutParams window() {
		return (WindowManager.LayoutParams) view.getLayoutParams();
	}

	/**
	 * Adds the bar, then waits until the server's list has replaced the defaults, which do not
	 * start with News.
	 */
	private void addAndAwaitServerList() throws Exception {
		MenubarController.addMenubar(activity);
		view = (MenubarView) Game.menubarView();
		shadowOf(Looper.getMainLooper()).idle();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return entries().get(0).equals("News");
			}
		});
	}

	@Test
	public void addedTopLeftWithTheDefaultsThenTheServersListByPriority() throws Exception {
		// Until the server answers, the bar shows the defaults Account and Help. After the answer
		// it shows News first and Account second, by the server's priority, placed at the top left
		// corner.
		assertEquals("[Account, Help]", entries().toString());
		addAndAwaitServerList();
		assertTrue(view.getParent() != null);
		assertEquals(0, window().x);
		assertEquals(0, window().y);
		assertEquals("[News, Account]", entries().toString());
	}

	@Test
	public void addedBeforeInitItStartsItselfAndFetchesAWebIcon() throws Exception {
		Game.newMenubar();
		addAndAwaitServerList();
		assertTrue(view.getParent() != null);

		// Setting an object with an icon_url must fetch that file; the test detects this from the
		// server's request log alone.
		server.file("icon.png", new byte[] { 1 });
		new MenubarButton(activity).setMenubarObj(new JSONObject().put("icon_url", "https://store.example/files/icon.png"));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return server.requests().contains("GET /files/icon.png ");
			}
		});
	}

	@Test
	public void aTapOpensTheListToTheRightAndATapClosesIt() throws Exception {
		addAndAwaitServerList();
		// The first tap shows the list and widens the window beyond the icon's width. The second
		// tap hides the list after a delay, which is why the end is polled.
		int icon = window().width;
		view.menubarIconInner.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.menubarScrollLayout.getVisibility());
		assertTrue(window().width > icon);
		view.menubarIconInner.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view.menubarScrollLayout.getVisibility() == View.GONE;
			}
		});
	}

	/**
	 * Sends down at fromX, a move to toX 120 ms later, and up 60 ms after that, with y going from
	 * 40 to 60. The sleeps keep wall time in step with the event times.
	 */
	private void drag(float fromX, float toX) throws Exception {
		long down = SystemClock.uptimeMillis();
		view.menubarIconInner.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 40, 0));
		Thread.sleep(120);
		view.menubarIconInner.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_MOVE, toX, 60, 0));
		Thread.sleep(60);
		view.menubarIconInner.dispatchTouchEvent(MotionEvent.obtain(down, down + 180, MotionEvent.ACTION_UP, toX, 60, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDragEndsSnappedToTheNearerEdge() throws Exception {
		addAndAwaitServerList();
		int screen = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Dropped near the right edge, the bar sits at x = screen width minus its own width and
		// the stored side is RIGHT. Dropped at screen/2 - 1, just left of the middle (239 on a 480
		// screen), it snaps back to x 0 on the LEFT side.
		drag(10, screen - 20);
		assertEquals(screen - view.getWidth(), window().x);
		assertEquals(MenubarPosition.MENUBAR_POSITION_RIGHT, field("menuBtnPosition"));
		// a rotation keeps the mask with the bar on the right
		MenubarController.onConfigurationChanged(activity, activity.getResources().getConfiguration());
		// After a configuration change with the bar on the right, the mask's x must equal the
		// screen width.
		assertEquals(screen, ((WindowManager.LayoutParams) field("maskParams")).x);
		drag(screen - 20, screen / 2 - 1);
		assertEquals(0, window().x);
		assertEquals(MenubarPosition.MENUBAR_POSITION_LEFT, field("menuBtnPosition"));
		assertEquals(40, window().y);
	}

	@Test
	public void fiveSecondsUntouchedTurnItSilentAndATapBringsItBack() throws Exception {
		addAndAwaitServerList();
		int icon = window().width;
		// After more than five seconds without a touch, the bar goes silent: the inner icon is
		// hidden and the window is half as wide, so 120 would become 60. A tap on the silent icon
		// restores both the icon and the width.
		Thread.sleep(5200);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view.menubarIconSilent.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(View.GONE, view.menubarIconInner.getVisibility());
		assertEquals(icon / 2, window().width);
		view.menubarIconSilent.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, view.menubarIconInner.getVisibility());
		assertEquals(View.GONE, view.menubarIconSilent.getVisibility());
		assertEquals(icon, window().width);
	}

	@Test
	public void entriesOpenTheirScreenOrTheWebViewAndPauseLogoutTakeTheBarAway() throws Exception {
		addAndAwaitServerList();
		// a native entry with no screen for its action
		MenubarController.openNativeUI(activity, MenubarController.ACTION_CUSTOMER_SERVICE);
		assertEquals("This function is not available.", ShadowToast.getTextOfLatestToast());

		// The first entry is News from the server list. It opens the web dialog and hides the bar
		// while the dialog is showing.
		view.menubarListContainer.getChildAt(0).performClick();
		final MenubarWebViewDialog web = (MenubarWebViewDialog) ShadowDialog.getLatestDialog();
		assertTrue(web.isShowing());
		assertEquals(View.GONE, view.getVisibility());
		WebView page = null;
		// The WebView is found among the children of the layout two levels above the close button.
		ViewGroup layout = (ViewGroup) web.findViewById(id("menubar_webview_close")).getParent().getParent();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof WebView) {
				page = (WebView) layout.getChildAt(i);
			}
		}
		assertEquals(server.url() + "/tw/news?app=" + activity.getPackageName(), shadowOf(page).getLastLoadedUrl());
		// nothing to go back or forward to yet
		assertFalse(web.findViewById(id("menubar_webview_preview")).isEnabled());
		assertFalse(web.findViewById(id("menubar_webview_next")).isEnabled());
		web.findViewById(id("menubar_webview_refresh")).performClick();
		// Refresh must show the progress bar. Close must dismiss the dialog and make the bar
		// visible again.
		assertEquals(View.VISIBLE, web.findViewById(id("menubar_webview_progress_bar")).getVisibility());
		web.findViewById(id("menubar_webview_close")).performClick();
		assertFalse(web.isShowing());
		assertEquals(View.VISIBLE, view.getVisibility());
		// a new activity gets a dialog of its own
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		// getInstance for another activity must return a dialog whose base context is that
		// activity.
		assertSame(next, ((ContextWrapper) MenubarWebViewDialog.getInstance(next).getContext()).getBaseContext());

		// Pausing hides the bar and shrinks its window width to 0; resuming makes it visible
		// again.
		MenubarController.onPause(activity);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, window().width);
		MenubarController.onResume(activity);
		assertEquals(View.VISIBLE, view.getVisibility());

		// Logging out must take the bar off its window.
		AuthProvider.getInstance(activity, "{\"domain\":\"" + DenaAuth.domain + "\"}").logout(activity);
		assertNull(view.getParent());
	}

	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@Test
	public void theCountdownTicksThenClosesOnceAndACloseWhileStoppedSaysNothing() throws Exception {
		final List<String> messages = new ArrayList<String>();
		// The handler records each message as what:arg1. With these arguments the timer must send
		// three ticks (0:1, 0:2, 0:3) and then one 1:0.
		DenaStoreTimerManager timer = new DenaStoreTimerManager(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.what + ":" + msg.arg1);
			}
		}, 0, 10, 3);
		// Closing a timer that never started must post nothing.
		timer.closeTimer();
		timer.startTimer();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return messages.size() == 4;
			}
		});
		// Waits past the fourth message so that a stray extra one, or one posted by the second
		// close, would show in the list.
		Thread.sleep(50);
		timer.closeTimer();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[0:1, 0:2, 0:3, 1:0]", messages.toString());
	}
}
