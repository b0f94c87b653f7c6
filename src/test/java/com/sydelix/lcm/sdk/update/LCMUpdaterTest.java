package com.sydelix.lcm.sdk.update;

import static com.obtarel.lcm.Game.awaitCalled;
import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obtarel.lcm.Game;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LCMUpdaterTest {
	private Game game;
	private LCMUpdateDialog dialog;
	private byte[] patch;

	@Before
	public void device() throws Exception {
		game = new Game();
		// The flag is static, so it is cleared before every test; a value left by an earlier test
		// would otherwise carry over.
		DownloaderThread.isAlive = false;
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Builds content that does not repeat by appending the index after each copy of text. For
	 * example, bytes("x", 3) gives "x0x1x2", and the repeat count sets the size.
	 */
	private static byte[] bytes(String text, int repeat) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < repeat; i++) {
			sb.append(text).append(i);
		}
		return sb.toString().getBytes("UTF-8");
	}

	/**
	 * Masking to 0..255 gives two uppercase hex digits per byte, so a byte of -1 prints as FF. The
	 * offers carry fileMd5 and patchMd5 in this form.
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	private JSONObject offer(int urlType, boolean canSkip, byte[] apk) throws Exception {
		return new JSONObject().put("targetAppVersion", "2.0").put("urlType", urlType).put("canSkip", canSkip)
				.put("description", "Version 2.0 is out").put("fileMd5", md5(apk))
				.put("downloadUrl", game.server.file("game.apk", apk));
	}

	private View view(String name) {
		return dialog.findViewById(game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName()));
	}

	/** Launches with the update offered and waits for its dialog. */
	private void launchWithOffer(JSONObject offer) throws Exception {
		game.server.updateOffer = offer;
		game.launch();
		// The offer arrives asynchronously after launch, so this polls until the newest dialog is
		// a showing LCMUpdateDialog. The description check then confirms that the offer's fields
		// reached the dialog.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof LCMUpdateDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		dialog = (LCMUpdateDialog) ShadowDialog.getLatestDialog();
		assertEquals("Version 2.0 is out", ((TextView) view("update_dialog_msg")).getText().toString());
	}

	/** The host's part: Android starts the download service the updater asked for. */
	private void runDownloadService() throws Exception {
		// Robolectric only records startService calls, so the test takes the recorded intent,
		// builds DownloadService from it and delivers one start command itself.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game.activity).peekNextStartedService() != null;
			}
		});
		Intent intent = shadowOf(game.activity).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	private Intent awaitStarted() throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(game.activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(game.activity).getNextStartedActivity();
	}

	@Test
	public void aFullApkIsDownloadedCheckedAndInstalled() throws Exception {
		byte[] apk = bytes("full apk ", 5000);
		launchWithOffer(offer(1, false, apk));
		// With canSkip false, the skip button is hidden entirely.
		assertEquals(View.GONE, view("update_button_negative").getVisibility());
		view("update_button_positive").performClick();
		runDownloadService();
		Intent install = awaitStarted();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installed file must equal the served bytes exactly. The dialog must also end at 100%
		// with its install section visible.
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertEquals("100%", ((TextView) view("update_dialog_percent")).getText().toString());
		assertEquals(View.VISIBLE, view("update_install_parent").getVisibility());
	}

	/** Offers a patch from the installed APK (old bytes, as the package manager names it) to apk. */
	private JSONObject patchOffer(byte[] apk) throws Exception {
		// The installed APK is faked by writing the old bytes to a temp file and pointing the
		// application's sourceDir at it. The patch is the bsdiff from those bytes to apk. The
		// offer keeps the full-APK fields too, which the wrong-md5 patch case relies on for its
		// fallback.
		byte[] old = bytes("old apk ", 4000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Diff.diff(old, apk, out);
		patch = out.toByteArray();
		File installed = File.createTempFile("installed", ".apk");
		installed.deleteOnExit();
		Files.write(installed.toPath(), old);
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = installed.getPath();
		return offer(1, false, apk).put("patchMd5", md5(patch)).put("patchUrl", game.server.file("game.patch", patch));
	}

	/** Where the updater keeps version 2.0's file with the given ending. */
	private File download(String ending) {
		// mkdirs lets a test place leftover files before the updater has created its download
		// folder.
		File file = new File(game.activity.getFilesDir(), "download/" + MD5.encode2Hex(game.activity.getPackageName())
				+ "_2.0" + ending);
		file.getParentFile().mkdirs();
		return file;
	}

	@Test
	public void aPatchIsAppliedToTheInstalledApkAndChecked() throws Exception {
		byte[] apk = bytes("new apk ", 4000);
		launchWithOffer(patchOffer(apk));
		view("update_button_positive").performClick();
		runDownloadService();
		Intent install = awaitStarted();
		assertEquals(download("_patched.apk").getPath(), install.getData().getPath());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		// No request for the full APK reached the server, so the install file came from the patch
		// alone.
		assertEquals(0, game.requests("/files/game.apk"));
	}

	@Test
	public void aCompleteEarlierPatchIsAppliedWithoutDownloadingAgain() throws Exception {
		launchWithOffer(patchOffer(bytes("new apk ", 4000)));
		// A complete patch with the right md5 is in place before the click. The install then
		// starts without any service, so the updater checks existing files before downloading.
		Files.write(download(".patch").toPath(), patch);
		view("update_button_positive").performClick();
		assertEquals(download("_patched.apk").getPath(), awaitStarted().getData().getPath());
		assertNull(shadowOf(game.activity).getNextStartedService());
	}

	@Test
	public void anEarlierPatchOfTheRightSizeButAnotherMd5GivesWayToTheFullApk() throws Exception {
		byte[] apk = bytes("new apk ", 4000);
		launchWithOffer(patchOffer(apk));
		byte[] broken = patch.clone();
		// Flipping the low bit of the last byte keeps the patch's size but changes its md5. The
		// updater is expected to delete it, download the full APK and install from the .apk path.
		broken[broken.length - 1] ^= 1;
		Files.write(download(".patch").toPath(), broken);
		view("update_button_positive").performClick();
		runDownloadService();
		Intent install = awaitStarted();
		assertEquals(download(".apk").getPath(), install.getData().getPath());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(download(".apk").toPath())));
		assertFalse(download(".patch").exists());
	}

	@Test
	public void aWrongMd5IsNotInstalled() throws Exception {
		byte[] apk = bytes("full apk ", 100);
		launchWithOffer(offer(1, false, apk).put("fileMd5", md5(bytes("other", 1))));
		view("update_button_positive").performClick();
		runDownloadService();
		// Waits for the install section to show, then sleeps and idles the looper so that any late
		// install start would be recorded; none may be.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view("update_install_parent").getVisibility() == View.VISIBLE;
			}
		});
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(game.activity).getNextStartedActivity());
	}

	@Test
	public void aCompleteEarlierDownloadIsInstalledWithoutDownloadingAgain() throws Exception {
		byte[] apk = bytes("full apk ", 100);
		launchWithOffer(offer(1, false, apk));
		File target = download(".apk");
		Files.write(target.toPath(), apk);
		view("update_button_positive").performClick();
		assertEquals(target.getPath(), awaitStarted().getData().getPath());
		assertNull(shadowOf(game.activity).getNextStartedService());
	}

	@Test
	public void aLargerEarlierFileIsDownloadedAgain() throws Exception {
		byte[] apk = bytes("full apk ", 100);
		launchWithOffer(offer(1, false, apk));
		File target = download(".apk");
		// The leftover is longer than the served APK, so it is not reused. The download must
		// overwrite it, and the file then equals the APK exactly.
		Files.write(target.toPath(), bytes("corrupted and longer ", 100));
		view("update_button_positive").performClick();
		runDownloadService();
		Intent install = awaitStarted();
		assertTrue(Arrays.equals(apk, Files.readAllBytes(target.toPath())));
		assertEquals(target.getPath(), install.getData().getPath());
	}

	@Test
	public void aStoreUpdateGoesToTheMarket() throws Exception {
		launchWithOffer(offer(0, false, bytes("x", 1)));
		// A store update opens the market details URI for the package. A resolver is registered
		// for that intent so the updater finds an app to handle it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + game.activity.getPackageName()));
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store.app";
		store.activityInfo.name = "StoreActivity";
		shadowOf(game.activity.getPackageManager()).addResolveInfoForIntent(market, store);
		view("update_button_positive").performClick();
		assertEquals(market.getData(), awaitStarted().getData());
	}

	@Test
	public void skippingGoesOnToLogin() throws Exception {
		launchWithOffer(offer(1, true, bytes("x", 1)));
		view("update_button_negative").performClick();
		// With canSkip true, the negative button closes the dialog and the launch goes on to the
		// call awaited here.
		awaitCalled("SendLcmLid ");
		assertFalse(dialog.isShowing());
	}
}
