/*
 * Tests LcmUtils, which turns an LCMError into text and shows it in a dialog. Mapped error types
 * give their string resource, and others give a fixed fallback. The general error dialog finishes
 * the activity when its positive button is pressed, while the purchase dialog only dismisses
 * itself. Dialogs are posted to the UI thread, so each step idles the main looper before
 * inspecting them.
 */
package com.obtarel.lcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.selvolix.gamejs.activity.GameJSActivity;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMError.ErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LcmUtilsTest {
	private Game game;
	private GameJSActivity activity;

	@Before
	public void launch() throws Exception {
		game = new Game();
		activity = game.launch();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Looks up a string resource by name so expectations match the text the app itself resolves.
	 * An unknown name yields id 0, and getString then throws Resources.NotFoundException.
	 */
	private String text(String name) {
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	@Test
	public void eachMappedCodeGivesItsText() {
		// Each row pairs an error type with the name of the string resource it must produce.
		Object[][] mapped = { { ErrorType.AUTH_STORE_CREDENTIAL_ERROR, "auth_store_credential_error" },
				{ ErrorType.AUTH_SESSION_ERROR, "auth_session_error" },
				{ ErrorType.AUTH_STORE_ACCOUNT_ERROR, "auth_store_account_error" },
				{ ErrorType.AUTH_GET_LINK_INFO_ERROR, "auth_get_link_info_error" },
				{ ErrorType.AUTH_SESSION_OCCUPIED, "auth_session_occupied" },
				{ ErrorType.BANK_CREATE_ORDER_ERROR, "bank_create_order_error" },
				{ ErrorType.BANK_GET_VCBUNDLE_ERROR, "bank_get_vcbundle_error" },
				{ ErrorType.BANK_PURCHASE_SUCCESS_WITH_NOTIFY_ERROR, "bank_purchase_success_with_notify_error" },
				{ ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_ERROR, "bank_purchase_failure_with_notify_error" },
				{ ErrorType.BANK_PURCHASE_FAILURE_WITH_NOTIFY_SUCCESS, "bank_purchase_failure_with_notify_success" },
				{ ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_ERROR, "bank_purchase_cancel_with_notify_error" },
				{ ErrorType.BANK_PURCHASE_CANCEL_WITH_NOTIFY_SUCCESS, "bank_purchase_cancel_with_notify_success" },
				{ ErrorType.BANK_GET_CURRENT_BALANCE_ERROR, "bank_get_current_balance_error" },
				{ ErrorType.UPDATE_DOWNLOAD_ERROR, "update_download_error" },
				{ ErrorType.LCM_NETWORK_ERROR, "lcm_network_error" } };
		for (Object[] one : mapped) {
			assertEquals(text((String) one[1]), LcmUtils.getLcmErrorMsg(new LCMError((ErrorType) one[0], "")));
		}
		// These types have no resource, and getLcmErrorMsg returns the literal text unknown_error
		// rather than a resource string.
		for (ErrorType unmapped : new ErrorType[] { ErrorType.AUTH_USER_FREEZE_TEMPORARY,
				ErrorType.AUTH_USER_FREEZE_PERMANENT, ErrorType.ANNOUNCEMENT_NONE, ErrorType.ANNOUNCEMENT_ERROR }) {
			assertEquals("unknown_error", LcmUtils.getLcmErrorMsg(new LCMError(unmapped, "")));
		}
	}

	@Test
	public void theErrorDialogExitsTheGameAndAnUnmappedCodeShowsNone() {
		// ANNOUNCEMENT_NONE must show no dialog at all, so the latest alert dialog stays null even
		// after the looper runs.
		LcmUtils.showDialogOnUiThread(activity, new LCMError(ErrorType.ANNOUNCEMENT_NONE, ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

		LcmUtils.showDialogOnUiThread(activity, new LCMError(ErrorType.LCM_NETWORK_ERROR, ""));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text("error"), shadowOf(dialog).getTitle().toString());
		assertEquals(text("lcm_network_error"), shadowOf(dialog).getMessage().toString());
		// Pressing the positive button of the general error dialog finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void thePurchaseDialogOnlyCloses() {
		// The purchase variant shows the same mapped message, but its button leaves the activity
		// running.
		LcmUtils.showPurchaseDialogOnUiThread(activity, new LCMError(ErrorType.BANK_CREATE_ORDER_ERROR, ""));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text("bank_create_order_error"), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}
}
