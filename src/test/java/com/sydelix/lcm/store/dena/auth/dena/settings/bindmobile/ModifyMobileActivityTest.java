/*
 * Drives the screen that changes the account's mobile number in a Robolectric app, with a
 * logged-in Game and its local server behind it. Each test opens the screen in openTheScreen with
 * the current number as the phoneNumber extra. Views are found through resource names looked up at
 * run time, and the tests check toasts, enabled states and field backgrounds after clicks. Sending
 * a code and confirming both go through the server, so their outcomes are polled with await and
 * awaitToast rather than read at once. stop tears down what launchAndLogin set up, so each test
 * starts from its own login.
 */
package com.sydelix.lcm.store.dena.auth.dena.settings.bindmobile;

import static com.selvolix.gamejs.Host.await;
import static com.selvolix.gamejs.Host.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtarel.lcm.Game;
import com.sydelix.lcm.server.StandInServer;
import com.sydelix.lcm.store.dena.auth.dena.DenaAuth;
import com.sydelix.lcm.store.dena.auth.dena.menubar.MenubarController;
import com.sydelix.lcm.store.dena.auth.dena.settings.accountinfo.AccountInfoActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ModifyMobileActivityTest {
	/**
	 * A number the screen accepts, unlike the two-digit "12" the tests use as malformed; binding
	 * it must change which number leads to the account.
	 */
	private static final String NEW_PHONE = "0922333444";
	private Game game;
	private ModifyMobileActivity activity;

	/** The phone's text messages: the newest says "Your code is 123456". */
	public static class Inbox extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Ignores the uri, projection, selection and order, so every query gets the same one-row
		 * cursor, from which the screen picks the six digits 123456.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "body" });
			cursor.addRow(new Object[] { "Your code is 123456" });
			return cursor;
		}

		/**
		 * The remaining abstract ContentProvider methods must exist but take no part in the test;
		 * they answer null or zero rows.
		 */
		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void openTheScreen() throws Exception {
		game = new Game();
		game.launchAndLogin();
		// Granted before the activity is built, so the permission is in place when the screen
		// starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
		// The phoneNumber extra is the number the screen shows as the old one; setup takes the
		// activity through create, start and resume.
		activity = Robolectric.buildActivity(ModifyMobileActivity.class,
				new Intent(game.activity, ModifyMobileActivity.class).putExtra("phoneNumber", Game.PHONE)).setup().get();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Resolves a view from its resource name through id; T is inferred from the assignment, so a
	 * wrong view type fails with a ClassCastException at the caller.
	 */
	private <T extends View> T view(String name) {
		return activity.findViewById(id(name));
	}

	private EditText number() {
		return view("id_settings_modify_mobile_new_et");
	}

	private EditText code() {
		return view("id_settings_modify_mobile_verify_code_et");
	}

	/**
	 * Reads the drawable resource the background was created from, for comparison with the ids
	 * from drawable for the normal and error field looks.
	 */
	private int background(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private int drawable(String name) {
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	/**
	 * Polls until the countdown state equals shown: the remaining-time text visible and starting
	 * with "(5", and the send label gone. With shown false it waits until any one of those three
	 * stops holding.
	 */
	private void awaitCountdown(final boolean shown) throws Exception {
		// Fetched once outside the callable, as the same child view only changes its visibility.
		final View send = ((ViewGroup) view("id_settings_modify_mobile_send_ll")).getChildAt(0);
		await(new Callable<Boolean>() {
			public Boolean call() {
				TextView remain = view("id_settings_modify_mobile_remain_tv");
				return shown == (remain.getVisibility() == View.VISIBLE && remain.getText().toString().startsWith("(5")
						&& send.getVisibility() == View.GONE);
			}
		});
	}

	private void confirm() {
		view("id_settings_modify_mobile_confirm_btn").performClick();
	}

	@Test
	public void theScreenShowsTheNumberTaiwanAndConfirmWaitsForBothFields() {
		assertEquals(Game.PHONE, ((TextView) view("id_settings_modify_mobile_old_tv")).getText().toString());
		// 886 is Taiwan's calling code, the area the spinner must preselect.
		assertEquals(886, ((AreaBean) ((Spinner) view("id_settings_modify_mobile_area_sp")).getSelectedItem()).getCode());
		View confirm = view("id_settings_modify_mobile_confirm_btn");
		// Confirm enables only once both the new number and the code hold text; their content is
		// checked only on click.
		assertFalse(confirm.isEnabled());
		number().setText(NEW_PHONE);
		assertFalse(confirm.isEnabled());
		code().setText("123456");
		assertTrue(confirm.isEnabled());
	}

	@Test
	public void sendingChecksTheNumberCountsDownAndShowsTheAnswer() throws Exception {
		View send = view("id_settings_modify_mobile_send_ll");
		send.performClick();
		// An empty number is refused on the main thread without a request, so the toast can be
		// read directly.
		assertEquals("Please enter the new mobile number.", ShadowToast.getTextOfLatestToast());
		// The empty field's frame switches to the error background.
		assertEquals(drawable("dena_store_tw_common_et_bg_error"), background(view("id_settings_modify_mobile_new_ll")));
		number().setText("12");
		send.performClick();
		assertEquals("The new mobile number is not valid.", ShadowToast.getTextOfLatestToast());

		number().setText(NEW_PHONE);
		send.performClick();
		// The number field is locked while the request is in flight and unlocked once the answer's
		// toast appears.
		assertFalse(number().isEnabled());
		awaitToast("Sent. Please check your messages.");
		assertTrue(number().isEnabled());
		// A successful send restores the normal frame.
		assertEquals(drawable("dena_store_tw_common_et_bg_normal"), background(view("id_settings_modify_mobile_new_ll")));
		awaitCountdown(true);
		assertFalse(send.isEnabled());

		// too soon: the countdown ends at once
		send.performClick();
		// View.performClick runs the listener even on a disabled view, so this request reaches the
		// server mid-countdown; the too-soon answer stops the countdown and re-enables send.
		awaitToast("Please wait before asking for another code.");
		awaitCountdown(false);
		assertTrue(send.isEnabled());

		// An unknown status from the server is shown raw in the toast, and the countdown still
		// starts, unlike the too-soon case.
		game.server.verifyCodeStatus = "7";
		send.performClick();
		awaitToast("Unknown error.\nStatus code: 7");
		awaitCountdown(true);

		// With the endpoint gone the server answers HTTP 404, which the toast reports by HTTP
		// code; no countdown runs.
		game.server.endpoint("/tw/account/verifycode", null);
		send.performClick();
		awaitToast("The request failed.\nStatus code: 404");
		awaitCountdown(false);
	}

	/**
	 * Fills both fields, confirms and waits for the toast, then checks the marks: "number" expects
	 * the number frame in error and the code normal, "code" the reverse, and "none" expects both
	 * normal. The number field must be unlocked after any answer.
	 */
	private void confirmAnswers(String phone, String code, String toast, String markedField) throws Exception {
		number().setText(phone);
		code().setText(code);
		confirm();
		awaitToast(toast);
		assertTrue(number().isEnabled());
		// For "none" the pair is chosen as for "code", and both are then expected normal.
		View other = markedField.equals("number") ? code() : view("id_settings_modify_mobile_new_ll");
		View marked = markedField.equals("number") ? view("id_settings_modify_mobile_new_ll") : code();
		assertEquals(drawable(markedField.equals("none") ? "dena_store_tw_common_et_bg_normal"
				: "dena_store_tw_common_et_bg_error"), background(marked));
		assertEquals(drawable("dena_store_tw_common_et_bg_normal"), background(other));
	}

	/** Another device logs in to the store account server with the credential: the open id reached. */
	private String logInElsewhere(JSONObject credential) throws Exception {
		// Posts straight to the game's local server, outside the app, so the binding can be
		// checked from the server's side.
		HttpURLConnection connection = (HttpURLConnection) new URL(game.server.url() + "/tw/account/login").openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		// The credential travels as a JSON string inside the body, not as a nested object.
		out.write(new JSONObject().put("credential", credential.toString()).toString().getBytes("UTF-8"));
		out.close();
		assertEquals(200, connection.getResponseCode());
		// The \A delimiter makes next() return the whole stream as one token.
		Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		return new JSONObject(in.next()).getJSONObject("userInfo").getString("openId");
	}

	/**
	 * Logs in with a number and the code the server expects for it in area 886, returning the open
	 * id that number currently leads to.
	 */
	private String mobileLogin(String phone) throws Exception {
		return logInElsewhere(new JSONObject().put("type", "mobile").put("phone", phone).put("areaId", 886)
				.put("code", StandInServer.verifyCode(phone, 886)));
	}

	/** Another store account logs in with the number, as another device would. */
	private void anotherAccountLogsInWith(String phone) throws Exception {
		// An SSO login with a number ties that number to a separate account, so binding it
		// afterwards is refused as taken.
		logInElsewhere(new JSONObject().put("type", "sso").put("ssoToken", StandInServer.ssoToken(phone)));
	}

	@Test
	public void theAccountEntryOpensTheScreenWhereTheNumberIsChangedForTheSameAccount() throws Exception {
		// Waits for the menubar list served after login; entry 1 must be Account.
		ViewGroup entries = game.awaitServerMenubarList();
		assertEquals("Account", game.menubarEntry(entries, 1));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the overlay settings of the login
		entries.getChildAt(1).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MenubarController.ACTION_ACCOUNT_INFO, open.getAction());
		// Built from the menubar's own intent, so it shows the logged-in account's number.
		AccountInfoActivity account = Robolectric.buildActivity(AccountInfoActivity.class, open).setup().get();
		TextView shown = account.findViewById(id("id_settings_account_info_mobile_tv"));
		assertEquals(Game.PHONE, shown.getText().toString());

		account.findViewById(id("id_settings_account_info_modify_mobile_btn")).performClick();
		// The account screen starts the change screen for a result, passing the number it shows.
		ShadowActivity.IntentForResult change = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(Game.PHONE, change.intent.getStringExtra("phoneNumber"));
		activity = Robolectric.buildActivity(ModifyMobileActivity.class, change.intent).setup().get();
		number().setText(NEW_PHONE);
		view("id_settings_modify_mobile_send_ll").performClick();
		awaitToast("Sent. Please check your messages.");
		// The code the server computes for the new number in area 886, so the bind succeeds.
		code().setText(StandInServer.verifyCode(NEW_PHONE, 886));
		confirm();
		awaitToast("Your mobile number was changed.");
		// Robolectric does not pass results between activities by itself, so the change screen's
		// result code and intent are handed to the account screen here, which must update its
		// shown number from them.
		shadowOf(account).receiveResult(change.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		assertEquals(NEW_PHONE, shown.getText().toString());

		// The new number now logs in to the same open id and the old one does not, so the number
		// moved within the account.
		assertEquals(DenaAuth.openId, mobileLogin(NEW_PHONE));
		assertFalse(DenaAuth.openId.equals(mobileLogin(Game.PHONE)));
	}

	/**
	 * Resolves names in the package of the activity field; the account screen's views are found
	 * with it too, as both screens are in that one package.
	 */
	private int id(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@Test
	public void confirmChecksInOrderThenBindsOrShowsWhyNot() throws Exception {
		// Local checks run in order: empty number, empty code, malformed number, malformed code;
		// each answers at once.
		confirm();
		assertEquals("Please enter the new mobile number.", ShadowToast.getTextOfLatestToast());
		number().setText(NEW_PHONE);
		confirm();
		assertEquals("Please enter the verification code.", ShadowToast.getTextOfLatestToast());
		assertEquals(drawable("dena_store_tw_common_et_bg_error"), background(code()));
		number().setText("12");
		code().setText("123456");
		confirm();
		assertEquals("The new mobile number is not valid.", ShadowToast.getTextOfLatestToast());
		number().setText(NEW_PHONE);
		code().setText("12");
		confirm();
		assertEquals("The verification code is not valid.", ShadowToast.getTextOfLatestToast());
		// None of the rejected confirms sent a bind request.
		assertEquals(0, game.requests("/tw/user/mobile/bind"));

		// the code is asked for first, in the area chosen
		number().setText(NEW_PHONE);
		view("id_settings_modify_mobile_send_ll").performClick();
		awaitToast("Sent. Please check your messages.");
		String right = StandInServer.verifyCode(NEW_PHONE, 886);
		// Picks a six-digit code sure to differ from the right one, so the server answers wrong
		// code and marks the code field.
		confirmAnswers(NEW_PHONE, right.equals("000000") ? "111111" : "000000", "Wrong verification code.", "code");
		anotherAccountLogsInWith("0955666777");
		confirmAnswers("0955666777", StandInServer.verifyCode("0955666777", 886),
				"This number is bound to another account.", "number");
		// bindCode forces the bind endpoint's status; 404, 500 and any other code each get their
		// own toast and mark no field.
		game.server.bindCode = 404;
		confirmAnswers(NEW_PHONE, right, "This account does not exist.", "none");
		game.server.bindCode = 500;
		confirmAnswers(NEW_PHONE, right, "Server error. Please try again later.", "none");
		game.server.bindCode = 418;
		confirmAnswers(NEW_PHONE, right, "Unknown error.\nStatus code: 418", "none");

		// null lets the server bind normally again.
		game.server.bindCode = null;
		number().setText(NEW_PHONE);
		code().setText(right);
		confirm();
		awaitToast("Your mobile number was changed.");
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The result targets the account screen and carries userInfo whose string form holds the
		// new phone.
		assertEquals(AccountInfoActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(result.getSerializableExtra("userInfo").toString().contains("phone=" + NEW_PHONE));
	}

	@Test
	public void backAnswersCanceled() {
		view("id_settings_modify_mobile_back_iv").performClick();
		assertTrue(activity.isFinishing());
		// Back finishes with RESULT_CANCELED and no request.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void aReceivedTextMessageFillsInTheCode() {
		Robolectric.setupContentProvider(Inbox.class, "sms");
		// A change notice on the inbox URI acts as an arriving message; the screen's observer then
		// queries Inbox.
		activity.getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		// Runs the work queued on the main looper, so the code field is filled before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("123456", code().getText().toString());
	}
}
