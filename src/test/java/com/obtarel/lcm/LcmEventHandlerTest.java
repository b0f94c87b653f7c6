package com.obtarel.lcm;

import static com.obtarel.lcm.Game.awaitCalled;
import static com.obtarel.lcm.Game.called;
import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.selvolix.gamejs.Host;
import com.selvolix.gamejs.NgJNI;
import com.sydelix.lcm.sdk.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LcmEventHandlerTest {
	private Game game;

	@Before
	public void device() throws Exception {
		game = new Game();
	}

	@After
	public void stop() {
		game.stop();
	}

	private AlertDialog awaitDialog(final String message) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initFindsTheStoreAccountAndGoesOnToLogin() throws Exception {
		game.launchAndLogin();
		assertEquals(1, game.requests("/v1/init"));
		assertTrue(game.server.requests().get(0).contains("\"storeUserId\":\""));
	}

	@Test
	public void anInitErrorAsksToRetry() throws Exception {
		game.server.failInit = true;
		game.launch();
		AlertDialog retry = awaitDialog("Network unavailable. Retry?");
		game.server.failInit = false;
		click(retry, DialogInterface.BUTTON_POSITIVE);
		awaitCalled("SendLcmLid ");
		assertEquals(2, game.requests("/v1/init"));

		game.server.failInit = true;
		game.launch();
		click(awaitDialog("Network unavailable. Retry?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void loginSendsTheLidKeepsTheBundlesSchedulesAndStartsTheCore() throws Exception {
		game.launchAndLogin();
		String lid = NgJNI.calls().get(called("SendLcmLid ")).substring("SendLcmLid ".length());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return LcmPurchaseMgr.getInstance().getVcBundleList() != null && game.requests("/v1/announcement") == 1
						&& game.requests("/v1/user/linkinfo") == 1;
			}
		});
		assertTrue(game.server.requests().toString().contains("\"userId\":" + lid));
		assertEquals(2, LcmPurchaseMgr.getInstance().getVcBundleList().size());
		AlarmManager alarms = (AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		assertNotNull(Host.renderer(game.activity.getView()));

		// back from the background: the session is renewed, not logged in anew
		game.controller.pause().resume();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return game.requests("/v1/login") == 2;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, game.requests("/v1/user/linkinfo"));
	}

	@Test
	public void largeUserIdsAreMappedToTheirLid() throws Exception {
		game.launchAndLogin();
		LcmEventHandler handler = com.selvolix.gamejs.activity.GameJSActivity.getLcmEventHandler();
		handler.onSessionUpdate("token", new User(4294967295L));
		handler.onSessionUpdate("token", new User(4294967296L));
		handler.onSessionUpdate("token", new User(12345678901L));
		assertTrue(called("SendLcmLid 4294967295") >= 0);
		assertTrue(called("SendLcmLid 7296") >= 0);
		assertTrue(called("SendLcmLid 78901") >= 0);
	}
}
