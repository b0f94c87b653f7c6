/*
 * Tests the connect-progress dialog and the failure alert that replaces it. Setup shows the
 * progress dialog on a plain Activity and checks its title and text. Each test then cancels it, by
 * a call or by the back key. The shared check confirms that a new alert replaced the progress
 * dialog and carries the canceled-by-user message.
 */
package com.selvolix.gamejs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsUXTest {
	private Activity activity;
	private ProgressDialog progress;

	@Before
	public void showProgress() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		DiagnosticsUX.showConnectProgress(activity);
		shadowOf(Looper.getMainLooper()).idle();
		progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("Connecting to builder", shadowOf(progress).getTitle().toString());
		assertEquals("Waiting for the builder to connect…", shadowOf(progress).getMessage().toString());
	}

	/**
	 * assertNotSame guards against the progress dialog itself being taken for the failure.
	 * ProgressDialog extends AlertDialog, so both can be the latest alert dialog.
	 */
	private AlertDialog failureShown() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(progress, failure);
		assertFalse(progress.isShowing());
		assertTrue(failure.isShowing());
		assertEquals("Connection failed", shadowOf(failure).getTitle().toString());
		assertEquals("Unable to connect to the builder: canceled by the user",
				shadowOf(failure).getMessage().toString());
		return failure;
	}

	@Test
	public void cancellingShowsTheFailureAndContinueKeepsTheGame() {
		progress.cancel();
		AlertDialog failure = failureShown();
		// The negative button is labelled Cancel, while the positive button keeps the game:
		// clicking it dismisses the alert and leaves the activity running.
		assertEquals("Cancel", failure.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(failure.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyShowsTheFailureOnce() {
		// The dialog must consume the back key, returning true, and that alone must lead to the
		// failure alert.
		assertTrue(progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		failureShown();
		int alerts = 0;
		// ProgressDialog is itself an AlertDialog, so it is excluded. A count of exactly 1 shows
		// the back key did not produce a second failure alert.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				alerts++;
			}
		}
		assertEquals(1, alerts);
	}
}
