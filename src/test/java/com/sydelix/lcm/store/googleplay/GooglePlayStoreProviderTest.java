/*
 * Exercises the Google Play store provider against the game's local server and an in-memory
 * billing inventory that Owned fills. createStore builds the provider on a bare activity and
 * fetches the store account first, as the SDK's init does, so every test starts with an account in
 * place. Callbacks arrive on other threads, so they append lines to a synchronized answers list
 * that tests poll with awaitAnswers. Server-side effects are checked by counting recorded
 * purchase-track requests by action.
 */
package com.sydelix.lcm.store.googleplay;

import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.obtarel.lcm.Game;
import com.sydelix.lcm.http.VolleyManager;
import com.sydelix.lcm.server.StandInServer;
import com.sydelix.lcm.store.googleplay.util.Owned;
import com.sydelix.lcm.store.googleplay.util.PreferencesUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStoreProviderTest {
	/**
	 * The email whose GoogleAuthUtil account id the store account must equal.
	 */
	private static final String EMAIL = "player@example.com";
	private Game game;
	private StandInServer server;
	private Activity activity;
	private GooglePlayStoreProvider provider;
	private String account;
	/**
	 * Synchronized because callbacks add from worker threads while the test thread polls its size.
	 */
	private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void createStore() throws Exception {
		game = new Game();
		server = game.server;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The JSON string sets the platform domain the provider is configured with.
		provider = new GooglePlayStoreProvider(activity, "{\"domain\":\"https://platform.example\"}");
		provider.onCreate(activity);
		// as at the SDK's init: the store account first
		provider.getStoreAccount(activity, new OnGetStoreAccount() {
			public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
				answers.add(storeUserId + " [" + deviceToken + "] " + advertisingId);
			}

			public void onError(int errorCode, String errorMsg) {
				answers.add("error " + errorCode);
			}
		});
		awaitAnswers(1);
		// Removed so each test's own answers start at index 0.
		account = answers.remove(0);
	}

	@After
	public void stopServer() throws Exception {
		game.stop();
	}

	/**
	 * Waits for at least n answers, not exactly n, so extra answers pass unnoticed.
	 */
	private void awaitAnswers(final int n) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return answers.size() >= n;
			}
		});
	}

	/**
	 * Counts recorded POSTs to the track endpoint whose body holds the literal text
	 * "action":"<action>", so a body with a space after the colon would not be counted.
	 */
	private int tracks(final String action) {
		int n = 0;
		for (String request : server.requests()) {
			if (request.startsWith("POST /v1/purchase/track ") && request.contains("\"action\":\"" + action + "\"")) {
				n++;
			}
		}
		return n;
	}

	private void awaitTrack(final String action) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return tracks(action) > 0;
			}
		});
	}

	/**
	 * Records results as "paid <payInfo>" or "error <code> <message>", so tests can parse the JSON
	 * back out of the line.
	 */
	private final OnPurchase onPurchase = new OnPurchase() {
		public void onSuccess(JSONObject payInfo) {
			answers.add("paid " + payInfo);
		}

		public void onError(int errorCode, String errorMsg) {
			answers.add("error " + errorCode + " " + errorMsg);
		}
	};

	private JSONObject item(String sku, String transactionId) throws Exception {
		// The transaction id also serves as the developer payload.
		return new JSONObject().put("sku", sku).put("transactionId", transactionId).put("developerPayLoad", transactionId);
	}

	@Test
	public void storeAccountComesFromTheGoogleAccount() throws Exception {
		// The device token is empty, which gives " [] " between the account id and the advertising
		// id.
		assertEquals(GoogleAuthUtil.getAccountId(activity, EMAIL) + " [] "
				+ AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), account);
	}

	@Test
	public void aNewPurchaseIsUnpaidAndAnOwnedOneIsConsumed() throws Exception {
		provider.purchase(activity, item("coins_100", "tx-1"), onPurchase);
		awaitAnswers(1);
		// Nothing is owned for coins_100 yet, so the purchase fails; its message holds JSON,
		// parsed from the first brace, with payType google.
		assertTrue(answers.get(0), answers.get(0).startsWith("error " + GooglePlayStoreProvider.ErrorCode.PURCHASE_FAILURE));
		assertEquals("google", new JSONObject(answers.get(0).substring(answers.get(0).indexOf('{'))).get("payType"));
		// A failed purchase still tracks its inventory query.
		awaitTrack("storeQueryInventory");

		// An owned coins_100 with payload tx-2 lets the next purchase with that transaction id
		// succeed, reporting the owned order id.
		Owned.place("coins_100", "GPA.1", "tx-2");
		provider.purchase(activity, item("coins_100", "tx-2"), onPurchase);
		awaitAnswers(2);
		JSONObject payInfo = new JSONObject(answers.get(1).substring("paid ".length()));
		assertEquals("GPA.1", payInfo.get("orderId"));
		assertEquals("google", payInfo.get("payType"));
		awaitTrack("storeConsume");
	}

	@Test
	public void storeRecoveryConsumesTheOwnedPurchasesOfTheList() throws Exception {
		OnStoreRecovery onRecovery = new OnStoreRecovery() {
			public void onFinish(JSONObject result) {
				answers.add(result.toString());
			}

			public void onError(int errorCode, String errorMsg) {
				answers.add("error " + errorCode);
			}
		};
		// An empty sku list is refused synchronously, so the answer is read without waiting.
		provider.storeRecovery(activity, new ArrayList<String>(), onRecovery);
		assertEquals("error " + GooglePlayStoreProvider.ErrorCode.RECOVERY_ITEM_NOT_SET, answers.get(0));

		Owned.place("coins_100", "GPA.2", "tx-3");
		Owned.place("coins_500", "GPA.3", "tx-4");
		// coins_900 is not owned, so only two entries come back.
		provider.storeRecovery(activity, Arrays.asList("coins_100", "coins_500", "coins_900"), onRecovery);
		awaitAnswers(2);
		JSONArray list = new JSONObject(answers.get(1)).getJSONArray("recoveryList");
		assertEquals(2, list.length());
		for (int i = 0; i < 2; i++) {
			JSONObject one = list.getJSONObject(i);
			assertEquals(1, one.getJSONObject("payInfo").getInt("thirdPartyRecoveryResult"));
			// The payload placed with each owned purchase comes back as that entry's
			// transactionId.
			assertEquals(one.getJSONObject("payInfo").get("developerPayload"), one.get("transactionId"));
		}
		// consumed: a second recovery finds nothing
		provider.storeRecovery(activity, Arrays.asList("coins_100", "coins_500"), onRecovery);
		awaitAnswers(3);
		assertEquals("{\"recoveryList\":[]}", answers.get(2));
	}

	@Test
	public void aFailedTrackIsKeptAndSentAgainByStoreTrack() throws Exception {
		provider.getStoreCredential(activity, new OnGetCredential() {
			public void onGetToken(String extension, String token) {
				answers.add(token);
			}

			public void onError(int errorCode, String errorMsg) {
				answers.add("error " + errorCode);
			}
		});
		awaitAnswers(1);
		// the grafted login module's credential, from the saved sign-on
		assertEquals("sso", new JSONObject(answers.get(0)).get("loginMethod"));
		// Failed tracks are kept in shared preferences under lcm_track followed by the credential.
		final String kept = "lcm_track" + GooglePlayStoreProvider.getCredential();

		// A server started then stopped leaves a URL with nothing listening, so the track requests
		// fail.
		StandInServer down = new StandInServer().start();
		down.stop();
		// The system property redirects the provider's HTTP calls.
		System.setProperty(VolleyManager.SERVER_PROPERTY, down.url());
		provider.purchase(activity, item("coins_100", "tx-5"), onPurchase);
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Exactly one failed track is kept for this purchase.
				return new PreferencesUtils(activity).getCommonStringSet(kept).size() == 1;
			}
		});

		System.setProperty(VolleyManager.SERVER_PROPERTY, server.url());
		// With the property pointing back at the live server, storeTrack resends the kept track,
		// and the kept set empties once it goes through.
		provider.storeTrack(activity, null);
		awaitTrack("storeQueryInventory");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return new PreferencesUtils(activity).getCommonStringSet(kept).isEmpty();
			}
		});
	}

	@Test
	public void quitAsksFirstAndLogoutTellsTheListener() {
		OnQuitListener onQuit = new OnQuitListener() {
			public void onQuitComplete(String extra) {
				answers.add("quit");
			}
		};
		// quit shows a confirm dialog; the listener is called only from the positive button, and
		// the negative one just closes it.
		provider.quit(activity, onQuit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertTrue(answers.isEmpty());

		provider.quit(activity, onQuit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[quit]", answers.toString());

		provider.setOnLogoutListener(activity, new OnLogoutListener() {
			public void onLogout(String extra) {
				answers.add("logout " + extra);
			}
		});
		// logout calls the listener at once, with a null extra.
		provider.logout(activity);
		assertEquals("[quit, logout null]", answers.toString());
	}
}
