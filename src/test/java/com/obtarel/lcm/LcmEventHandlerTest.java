/*
 * Robolectric tests that launch the game on the device and server that Game sets up, then drive
 * its flow: init, terms, login, session errors, announcements, remote messages, activation, quit
 * and logout. Each test gets a fresh Game beforehand and stops it afterwards. Calling launch again
 * within a test starts the game the way a new process would, so one test can check what a second
 * start remembers.
 */
package com.obtarel.lcm;

import static com.obtarel.lcm.Game.awaitCalled;
import static com.obtarel.lcm.Game.called;
import static com.selvolix.gamejs.Host.await;
import static com.selvolix.gamejs.Host.awaitDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.selvolix.gamejs.Host;
import com.selvolix.gamejs.NgJNI;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.user.User;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LcmEventHandlerTest {
	/**
	 * Replaced before each test, so server flags and recorded requests do not carry over.
	 */
	private Game game;

	@Before
	public void device() throws Exception {
		game = new Game();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Idling the main looper runs whatever the click posted before the caller asserts on its
	 * outcome.
	 */
	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initFindsTheStoreAccountAndGoesOnToLogin() throws Exception {
		game.launchAndLogin();
		assertEquals(1, game.requests("/v1/init"));
		// The first request the server received carries a storeUserId field, so the store account
		// was found before init was sent.
		assertTrue(game.server.requests().get(0).contains("\"storeUserId\":\""));
	}

	@Test
	public void anInitErrorAsksToRetry() throws Exception {
		game.server.failInit = true;
		game.launch();
		// Clearing failInit before the positive click lets the retried init succeed.
		AlertDialog retry = awaitDialog("Network unavailable. Retry?");
		game.server.failInit = false;
		click(retry, DialogInterface.BUTTON_POSITIVE);
		awaitCalled("SendLcmLid ");
		// Two init requests: the failed one and the retried one.
		assertEquals(2, game.requests("/v1/init"));

		// A second launch starts afresh, so the failing init is asked about again, and declining
		// ends the game.
		game.server.failInit = true;
		game.launch();
		click(awaitDialog("Network unavailable. Retry?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void termsAreAgreedToOnceBeforeLoginAndDecliningEnds() throws Exception {
		game.server.agreement = "The terms of play";
		game.launch();
		Dialog terms = awaitDialogShowing(id("agreement_dialog_msg"), "The terms of play");
		View agree = terms.findViewById(id("agreement_button_positive"));
		assertTrue(!agree.isEnabled());
		((CheckBox) terms.findViewById(id("agreement_dialog_cb"))).setChecked(true);
		agree.performClick();
		awaitCalled("SendLcmLid ");

		game.launchAndLogin();
		// Agreed terms are remembered across launches, so the same text is not shown again, while
		// changed terms are.
		assertEquals(null, shownWith(id("agreement_dialog_msg"), "The terms of play"));

		game.server.agreement = "New terms";
		game.launch();
		awaitDialogShowing(id("agreement_dialog_msg"), "New terms").findViewById(id("agreement_button_negative"))
				.performClick();
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void loginSendsTheLidKeepsTheBundlesSchedulesAndStartsTheCore() throws Exception {
		game.launchAndLogin();
		// The lid is the text after the prefix of the first SendLcmLid call.
		String lid = NgJNI.calls().get(called("SendLcmLid ")).substring("SendLcmLid ".length());
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Bundles, announcement and link info load asynchronously, so the test polls until
				// all three are done.
				return LcmPurchaseMgr.getInstance().getVcBundleList() != null && game.requests("/v1/announcement") == 1
						&& game.requests("/v1/user/linkinfo") == 1;
			}
		});
		// The server saw the same user id that was sent to the engine as the lid.
		assertTrue(game.server.requests().toString().contains("\"userId\":" + lid));
		assertEquals(2, LcmPurchaseMgr.getInstance().getVcBundleList().size());
		AlarmManager alarms = (AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		// The engine's renderer exists once login has gone through.
		assertNotNull(Host.renderer(game.activity.getView()));

		// back from the background: the session is renewed, not logged in anew
		game.controller.pause().resume();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return game.requests("/v1/login") == 2;
			}
		});
		// Idling lets anything the renewed login posted run before the counts are checked: login
		// was sent twice, but link info and the store account login only once.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, game.requests("/v1/user/linkinfo"));
		assertEquals(1, game.requests("/tw/account/login"));
	}

	@Test
	public void largeUserIdsAreMappedToTheirLid() throws Exception {
		game.launchAndLogin();
		LcmEventHandler handler = com.selvolix.gamejs.activity.GameJSActivity.getLcmEventHandler();
		handler.onSessionUpdate("token", new User(4294967295L));
		handler.onSessionUpdate("token", new User(4294967296L));
		handler.onSessionUpdate("token", new User(12345678901L));
		// These are prefix matches: an id up to 4294967295 is sent unchanged, while 4294967296 and
		// 12345678901 are expected as 7296 and 78901.
		assertTrue(called("SendLcmLid 4294967295") >= 0);
		assertTrue(called("SendLcmLid 7296") >= 0);
		assertTrue(called("SendLcmLid 78901") >= 0);
	}

	@Test
	public void sessionErrorsShowTheirDialogs() throws Exception {
		game.server.loginRefusal = "occupied";
		game.launch();
		// An occupied session shows its exit dialog, and OK finishes the game.
		click(awaitDialog("Another device has logged on.\nClick OK to exit."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());

		game.server.loginRefusal = "freeze_temporary";
		game.launch();
		AlertDialog frozen = awaitDialog("This account is frozen for a while.");
		// The temporary freeze dialog is left open; the next launch starts over.
		assertEquals("Account frozen", shadowOf(frozen).getTitle().toString());
		game.server.loginRefusal = "freeze_permanent";
		game.launch();
		click(awaitDialog("This account is frozen for good."), DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());

		// any other refusal may be retried
		game.server.loginRefusal = "refused";
		game.launch();
		AlertDialog retry = awaitDialog("Network unavailable. Retry?");
		game.server.loginRefusal = null;
		click(retry, DialogInterface.BUTTON_POSITIVE);
		awaitCalled("SendLcmLid ");
		// A session error raised after login shows an auth retry dialog, and declining it finishes
		// the game.
		com.selvolix.gamejs.activity.GameJSActivity.getLcmEventHandler().onSessionError(
				new LCMError(LCMError.ErrorType.AUTH_STORE_CREDENTIAL_ERROR, "no credential"));
		click(awaitDialog("Auth error. Retry?"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(game.activity.isFinishing());
	}

	/**
	 * Returns the first shown dialog that is still showing and holds the view with exactly this
	 * text, or null; dialogs shown earlier in the test are scanned too.
	 */
	private Dialog shownWith(int textId, String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog.findViewById(textId) != null
					&& text.equals(((TextView) dialog.findViewById(textId)).getText().toString())) {
				return dialog;
			}
		}
		return null;
	}

	private Dialog awaitDialogShowing(final int textId, final String text) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shownWith(textId, text) != null;
			}
		});
		// Scans again after the wait, since await only reports that such a dialog appeared.
		return shownWith(textId, text);
	}

	/**
	 * Resolves an id by name in the game's package, so it needs a launched activity.
	 */
	private int id(String name) {
		return game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName());
	}

	@Test
	public void announcementsBeforeAndAfterLogin() throws Exception {
		game.server.announcementBeforeLogin = new JSONObject().put("title", "Welcome").put("content", "Before login");
		game.server.announcement = new JSONObject().put("title", "Event").put("content", "After login");
		game.launchAndLogin();
		Dialog after = awaitDialogShowing(id("announcement_dialog_msg"), "After login");
		after.findViewById(id("announcement_button_positive")).performClick();
		// The after-login announcement is dismissed while the before-login one is still showing.
		assertTrue(!after.isShowing());
		assertNotNull(shownWith(id("announcement_dialog_msg"), "Before login"));

		// none, or a failed check, is only logged
		int shown = ShadowDialog.getShownDialogs().size();
		game.server.announcement = null;
		LCMSDK.checkAnnouncement();
		game.server.endpoint("/v1/announcement", null);
		LCMSDK.checkAnnouncement();
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Three requests: the one at login and the two checks.
				return game.requests("/v1/announcement") == 3;
			}
		});
		// The sleep and idle give a late answer time to be delivered and shown before the dialogs
		// are counted.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aRemoteMessageIsToasted() throws Exception {
		game.launchAndLogin();
		game.activity.sendBroadcast(new Intent(LCMSDK.ACTION_REMOTE_MESSAGE).putExtra("message", "Gift")
				.putExtra("extras", "{\"coins\":5}"));
		shadowOf(Looper.getMainLooper()).idle();
		// The toast puts the message and the extras on two lines.
		assertEquals("message: Gift\nextras: {\"coins\":5}", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void activationBlocksResumeTakesTheCodeAndLoginGoesOn() throws Exception {
		game.server.activationCode = "ABC123";
		game.launch();
		Dialog activation = awaitDialogShowing(id("activate_dialog_msg"), "Please enter your activation code.");
		// while activating, coming back to the game does not log in again
		game.controller.pause().resume();
		// The wait gives a wrongly started login time to reach the server before the count is
		// checked.
		Thread.sleep(200);
		assertEquals(1, game.requests("/v1/login"));

		((EditText) activation.findViewById(id("activate_code_input"))).setText("WRONG");
		activation.findViewById(id("activate_button_positive")).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Activation failed");
			}
		});
		// A wrong code leaves the dialog open for another try.
		assertTrue(activation.isShowing());
		((EditText) activation.findViewById(id("activate_code_input"))).setText("ABC123");
		activation.findViewById(id("activate_button_positive")).performClick();
		awaitCalled("SendLcmLid ");
		assertTrue(!activation.isShowing());
	}

	@Test
	public void quitAndLogoutReachTheGamesExit() throws Exception {
		game.launchAndLogin();
		game.activity.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(quit).getMessage().toString());
		click(quit, DialogInterface.BUTTON_POSITIVE);
		assertTrue(game.activity.isFinishing());
		// the finished game ends its process, so opening it again starts afresh
		game.controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// After the kill, the relaunch logs in afresh before logout is tried.
		game.launchAndLogin();
		LCMSDK.logout(game.activity);
		assertTrue(game.activity.isFinishing());
	}
}
