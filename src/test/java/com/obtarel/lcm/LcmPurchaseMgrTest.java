/*
 * Tests LcmPurchaseMgr's purchase, recovery and spending flows under Robolectric. Each test logs a
 * fresh Game in, waits for the bundle list to load, then calls purchaseItem or spend. It then
 * polls with Host.await, which idles the main looper between checks, until the engine receives a
 * purchase status or the server records the expected requests. A purchase counts as paid only when
 * Owned holds a record for the bundle's SKU. Setting game.server.failSpend makes spending fail on
 * the server side.
 */
package com.obtarel.lcm;

import static com.obtarel.lcm.Game.awaitCalled;
import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.store.googleplay.util.Owned;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LcmPurchaseMgrTest {
	private Game game;
	/**
	 * Assigned only in loginAndGetBundle, so every test must call that helper before touching mgr.
	 */
	private LcmPurchaseMgr mgr;

	@Before
	public void launch() throws Exception {
		game = new Game();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * The bundle list arrives asynchronously after login, so this polls until it is non-null. It
	 * then returns the first entry, which requires the list to be non-empty.
	 */
	private VCBundle loginAndGetBundle() throws Exception {
		game.launchAndLogin();
		mgr = LcmPurchaseMgr.getInstance();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return mgr.getVcBundleList() != null;
			}
		});
		return mgr.getVcBundleList().get(0);
	}

	/**
	 * Waits for an exact count, so an extra request that lands between polls means the count never
	 * equals n and the wait times out after twenty seconds.
	 */
	private void awaitRequests(final String path, final int n) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return game.requests(path) == n;
			}
		});
	}

	@Test
	public void buyingCoinsIsAnsweredUnpaid() throws Exception {
		VCBundle bundle = loginAndGetBundle();
		mgr.purchaseItem(bundle);
		// Checked straight after the call, before the looper runs, so the pending flag must be set
		// synchronously.
		assertTrue(mgr.getPurchasePending());
		awaitCalled("GameRunJSString Capabilities.lcm_purchase_status = 2;");
		assertFalse(mgr.getPurchasePending());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The purchase failed. You were not charged.", shadowOf(dialog).getMessage().toString());
		assertTrue(game.server.requests().toString().contains("\"status\":\"failure\""));
	}

	@Test
	public void anOwnedPurchaseIsPaidAndWalletUpdated() throws Exception {
		VCBundle bundle = loginAndGetBundle();
		// Placing a record for this bundle's SKU before buying makes the purchase count as paid,
		// giving status 3 and a success notify.
		Owned.place(bundle.getSku(), "GPA.7", "order");
		mgr.purchaseItem(bundle);
		awaitCalled("GameRunJSString Capabilities.lcm_purchase_status = 3;");
		assertFalse(mgr.getPurchasePending());
		assertTrue(game.server.requests().toString().contains("\"status\":\"success\""));
	}

	@Test
	public void ownedPurchasesOfTheBundlesAreRecoveredAtLogin() throws Exception {
		// The record for coins_500 exists before login, so login finds it and sends exactly one
		// notify with status recovery.
		Owned.place("coins_500", "GPA.8", "order-0-coins_500");
		loginAndGetBundle();
		awaitRequests("/v1/bank/notify", 1);
		assertTrue(game.server.requests().toString().contains("\"status\":\"recovery\""));
	}

	@Test
	public void spendingRefreshesTheBalanceAndAFailureIsKeptUntilARetrySucceeds() throws Exception {
		VCBundle bundle = loginAndGetBundle();
		mgr.spend(bundle, "order-1");
		awaitRequests("/v1/bank/balance", 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("spend success"));

		game.server.failSpend = true;
		mgr.spend(bundle, "order-2");
		await(new Callable<Boolean>() {
			public Boolean call() {
				return mgr.getLostVcBundleList() != null && mgr.getLostVcBundleList().size() == 1;
			}
		});
		List<?> lost = mgr.getLostVcBundleList();
		// The lost entry's type is not named here, so the matching spend overload is found by
		// reflection from the entry's runtime class.
		Method retry = LcmPurchaseMgr.class.getMethod("spend", lost.get(0).getClass());
		// The toast count is taken before the retry, so the wait below ends on exactly one new
		// toast rather than on an older one.
		final int toasts = ShadowToast.shownToastCount();
		retry.invoke(mgr, lost.get(0));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.shownToastCount() == toasts + 1;
			}
		});
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("spend error"));
		// This checks the list reference fetched earlier, so a failed retry must leave that same
		// entry in place, still one of one.
		assertEquals(1, lost.size());

		game.server.failSpend = false;
		retry.invoke(mgr, lost.get(0));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return mgr.getLostVcBundleList().isEmpty();
			}
		});
		// Once the server accepts the retry, the list empties, and the last request carries the
		// order id from the failed spend.
		assertTrue(game.server.requests().get(game.server.requests().size() - 1).contains("\"order_id\":\"order-2\""));
	}
}
