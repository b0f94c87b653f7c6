package com.sydelix.lcm.store.dena.auth.dena;

import static com.obtarel.lcm.Game.awaitCalled;
import static com.selvolix.gamejs.Host.await;
import static com.selvolix.gamejs.Host.awaitDialog;
import static com.selvolix.gamejs.Host.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obtarel.lcm.Game;
import com.sydelix.lcm.server.StandInServer;
import com.sydelix.lcm.store.dena.auth.dena.common.DenaStoreTimerManager;
import com.sydelix.lcm.store.dena.auth.dena.common.Utils;
import com.sydelix.lcm.store.dena.auth.dena.forgotpassword.ForgotPasswordDialog;
import com.sydelix.lcm.store.dena.auth.dena.mobile.MobileLoginDialog;
import com.sydelix.lcm.store.dena.auth.dena.mobile.SmsContent;
import com.sydelix.lcm.store.dena.auth.dena.ui.LoginMethodPickerDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AuthProviderTest {
	private static final String PHONE = "0987654321";
	private Game game;

	@Before
	public void device() throws Exception {
		game = new Game();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private int id(String name) {
		return game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName());
	}

	/**
	 * Dialogs are shown from asynchronous work, so this polls until the newest dialog is of the
	 * given class and showing, then returns it cast to that class.
	 */
	private <T extends Dialog> T awaitShown(final Class<T> type) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return type.isInstance(dialog) && dialog.isShowing();
			}
		});
		return type.cast(ShadowDialog.getLatestDialog());
	}

	/** The picker's mobile button opens the mobile login dialog. */
	private MobileLoginDialog pickMobile() throws Exception {
		// The mobile button is taken as the first child of the picker's login layout. The picker
		// must be closed before the mobile dialog opens.
		LoginMethodPickerDialog picker = awaitShown(LoginMethodPickerDialog.class);
		((ViewGroup) picker.findViewById(id("dena_store_tw_login_layout"))).getChildAt(0).performClick();
		assertFalse(picker.isShowing());
		return awaitShown(MobileLoginDialog.class);
	}

	private void logInWith(MobileLoginDialog mobile, String code) {
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_verification_et"))).setText(code);
		mobile.findViewById(id("dena_store_tw_auth_mobile_id_login_tv")).performClick();
	}

	@Test
	public void aFirstLoginGoesThroughThePickerAndAMobileCode() throws Exception {
		// With no saved token, launch must go through the picker.
		Utils.saveSsoToken(RuntimeEnvironment.getApplication(), null);
		game.launch();
		MobileLoginDialog mobile = pickMobile();
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_mobile_et"))).setText(PHONE);
		final TextView obtain = (TextView) mobile.findViewById(id("dena_store_tw_auth_mobile_id_verification_obtain_tv"));
		obtain.performClick();
		awaitToast("The code was sent.");
		// After a send, the obtain button must show a countdown starting "Resend (5" and stay
		// disabled while it runs.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return obtain.getText().toString().startsWith("Resend (5") && !obtain.isEnabled();
			}
		});
		// the answer hands the client no code: the server checks it at login
		Field sent = SmsContent.class.getDeclaredField("sVerifyCode");
		sent.setAccessible(true);
		assertEquals("", sent.get(null));

		logInWith(mobile, StandInServer.verifyCode(PHONE, 886));
		awaitCalled("SendLcmLid ");
		assertEquals(StandInServer.ssoToken(PHONE), Utils.getSsoToken(game.activity));
		assertEquals("mobile", DenaAuth.loginMethod);
		// the menubar is added: it asks for the overlay permission and takes the server's list
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(game.activity).getNextStartedActivityForResult().intent.getAction());
		game.awaitServerMenubarList();
	}

	@Test
	public void theMenubarHearsPermissionAnswersAndLeavesWithTheDestroyedGame() throws Exception {
		// Overlays are allowed, so the bar is added without a trip to the settings screen.
		ShadowSettings.setCanDrawOverlays(true);
		game.launchAndLogin();
		final View bar = Game.menubarView();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return bar.getParent() != null;
			}
		});
		// A permission result with empty arrays must pass through without trouble. The loop below
		// fails on any log line that starts with AuthProvider.
		game.activity.onRequestPermissionsResult(1, new String[0], new int[0]);
		// Taking the activity through pause, stop and destroy must detach the bar view from its
		// window.
		game.controller.pause().stop().destroy();
		assertNull(bar.getParent());
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.startsWith("AuthProvider"));
		}
	}

	@Test
	public void aWrongCodeOrAServerErrorIsAStoreCredentialErrorWhoseRetryBringsThePickerBack() throws Exception {
		Utils.saveSsoToken(RuntimeEnvironment.getApplication(), null);
		game.launch();
		MobileLoginDialog mobile = pickMobile();
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_mobile_et"))).setText(PHONE);
		// Picks a six-digit code certain to differ from the expected one: 000000, or 111111 if
		// 000000 happens to be right.
		logInWith(mobile, "000000".equals(StandInServer.verifyCode(PHONE, 886)) ? "111111" : "000000");
		// Retry on the error dialog brings the picker back, and pickMobile below waits for it.
		awaitDialog("Auth error. Retry?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// This time the code is right but the server fails the store login. The same error dialog
		// appears, and a negative called result means SendLcmLid was never reached.
		game.server.failStoreLogin = true;
		mobile = pickMobile();
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_mobile_et"))).setText(PHONE);
		logInWith(mobile, StandInServer.verifyCode(PHONE, 886));
		awaitDialog("Auth error. Retry?");
		assertTrue(Game.called("SendLcmLid ") < 0);
	}

	@Test
	public void theMobileDialogChecksTheNumberAndCodeFirst() throws Exception {
		Utils.saveSsoToken(RuntimeEnvironment.getApplication(), null);
		game.launch();
		MobileLoginDialog mobile = pickMobile();
		View obtain = mobile.findViewById(id("dena_store_tw_auth_mobile_id_verification_obtain_tv"));
		// The checks come in order: empty number, malformed number, empty code and a code that is
		// not six digits. Each shows its own toast, keeps the dialog open and sends no login
		// request.
		obtain.performClick();
		assertEquals("Please enter your mobile number.", ShadowToast.getTextOfLatestToast());
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_mobile_et"))).setText("12-34");
		obtain.performClick();
		assertEquals("This mobile number is not valid.", ShadowToast.getTextOfLatestToast());
		((EditText) mobile.findViewById(id("dena_store_tw_auth_mobile_id_mobile_et"))).setText(PHONE);
		logInWith(mobile, "");
		assertEquals("Please enter the verification code.", ShadowToast.getTextOfLatestToast());
		logInWith(mobile, "12a");
		assertEquals("The verification code has 6 digits.", ShadowToast.getTextOfLatestToast());
		assertTrue(mobile.isShowing());
		assertEquals(0, game.requests("/tw/account/login"));

		// a second code within the interval is refused and the countdown ends
		obtain.performClick();
		awaitToast("The code was sent.");
		awaitCountdown((TextView) obtain, "Resend (5");
		// The button is enabled by hand to send again within the interval. The server refuses, and
		// the countdown must end, showing "Send code" again.
		obtain.setEnabled(true);
		obtain.performClick();
		awaitToast("Please wait before asking for another code.");
		awaitCountdown((TextView) obtain, "Send code");
	}

	private void awaitCountdown(final TextView obtain, final String prefix) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return obtain.getText().toString().startsWith(prefix);
			}
		});
	}

	@Test
	public void theSavedTokenLogsInWithoutThePickerAndARejectedOneFallsBackToIt() throws Exception {
		// The first launch logs in once through the server with no picker. The second launch
		// carries a forged saved token, which must be rejected so that the picker shows.
		game.launchAndLogin();
		assertFalse(ShadowDialog.getLatestDialog() instanceof LoginMethodPickerDialog);
		assertEquals(1, game.requests("/tw/account/login"));

		Utils.saveSsoToken(RuntimeEnvironment.getApplication(), "sso-0900000000-forged");
		game.launch();
		awaitShown(LoginMethodPickerDialog.class);
	}

	@Test
	public void verifyEmailAndPasswordResetAnswerPerStatus() throws Exception {
		game.launchAndLogin();
		AuthTask task = AuthTask.getInstance(game.activity);
		// closeTimer runs after every case, so the next send starts with the timer stopped.
		DenaStoreTimerManager timer = new DenaStoreTimerManager(new android.os.Handler(), 0, 1000, 60);
		Object[][] cases = { { null, "player@example.com", "Sent. Please check your messages." },
				{ null, "no-at-sign", "This email address is not valid." },
				{ 500, "player@example.com", "Server error. Please try again later." },
				{ 418, "player@example.com", "Unknown error.\nStatus code: 418" } };
		for (Object[] one : cases) {
			game.server.verifyEmailStatus = (Integer) one[0];
			task.sendVerifyEmail(timer, game.activity, (String) one[1]);
			awaitToast((String) one[2]);
			timer.closeTimer();
		}
		// With the verify endpoint set to null, the send must show the same server-error toast as
		// a 500.
		game.server.endpoint("/tw/user/email/verify", null);
		task.sendVerifyEmail(timer, game.activity, "player@example.com");
		awaitToast("Server error. Please try again later.");

		final StringBuilder answers = new StringBuilder();
		ForgotPasswordDialog.OnSetPwdCallback callback = new ForgotPasswordDialog.OnSetPwdCallback() {
			public void onSuccess() {
				answers.append("ok;");
			}

			public void onFailed(DStoreError error) {
				answers.append("failed ").append(error.getErrorCode()).append(";");
			}
		};
		// Two resets run at once: with a password the server answers success, and without one it
		// fails with 400. Callbacks may arrive in either order, so the test waits for two answers
		// and checks that both are present.
		task.submit2GetPassword(game.activity, new JSONObject().put("phone", PHONE).put("password", "s3cret"), callback);
		task.submit2GetPassword(game.activity, new JSONObject().put("phone", PHONE), callback);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return answers.toString().split(";").length == 2;
			}
		});
		assertTrue(answers.toString(), answers.toString().contains("ok;") && answers.toString().contains("failed 400;"));
	}
}
