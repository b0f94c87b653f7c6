/*
 * Robolectric tests of PermissionUtils' asynchronous permission checks and device-id readers. Each
 * test starts a request whose Callback records into a shared list, then drives the shadowed
 * activity through dialogs, permission results and settings returns, and compares the recorded
 * answers in order. PermissionUtils holds its state in static fields, so freshState resets them
 * reflectively before every test. It also builds a new activity whose telephony shadow serves
 * fixed IMEI and IMSI values.
 */
package com.sydelix.lcm.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.obtarel.lcm.Game;
import com.sydelix.lcm.permission.async.Callback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {
	private Activity activity;
	/**
	 * Every recorder appends here in call order, so the toString comparisons also check the order
	 * in which callbacks fire. An error adds "name error message" instead of "name=value", so an
	 * unexpected failure shows up in the assertion text.
	 */
	private final List<String> answers = new ArrayList<String>();

	/**
	 * Tags the callback with name, so several requests can share one answers list and still be
	 * told apart.
	 */
	private <T> Callback<T> record(final String name) {
		return new Callback<T>() {
			public void onResult(T result) {
				answers.add(name + "=" + result);
			}

			public void onError(Exception e) {
				answers.add(name + " error " + e.getMessage());
			}
		};
	}

	/** PermissionUtils keeps its ids, managers and queue in statics: start each test afresh. */
	@Before
	public void freshState() throws Exception {
		// Only static, non-final fields are touched, so constants stay as they are.
		for (Field field : PermissionUtils.class.getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				field.setAccessible(true);
				Object value = field.get(null);
				// Collections are emptied in place rather than nulled, so the class keeps its own
				// instances. Maps are emptied too, except permissionRequestCodeMap: it fails all
				// three conditions and keeps its entries. Every other reference-typed static is
				// set to null, and primitive statics keep their values.
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (value instanceof Map && !field.getName().equals("permissionRequestCodeMap")) {
					((Map<?, ?>) value).clear();
				} else if (!field.getType().isPrimitive() && !(value instanceof Map)) {
					field.set(null, null);
				}
			}
		}
		// A new, fully set-up activity per test, so started-activity and requested-permission
		// records from an earlier test cannot leak into the assertions.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The later assertions expect getIMEI and getIMSI to answer with exactly these values once
		// READ_PHONE_STATE is granted.
		shadowOf(tm).setDeviceId("imei-1");
		shadowOf(tm).setSubscriberId("imsi-1");
	}

	/**
	 * Idles the main looper first, so dialogs shown by posted work exist before the most recent
	 * AlertDialog is fetched.
	 */
	private AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aGrantedPermissionAnswersAtOnce() {
		// The permission is granted before the request, so the callback fires inside start itself,
		// with no dialog and no permission request.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		PermissionUtils.hasGetAccountsPermission(activity).<Boolean>start(record("accounts"));
		assertEquals("[accounts=true]", answers.toString());
	}

	@Test
	public void theOverlayPermissionIsAnsweredOnReturnFromItsSettings() {
		// With overlays refused, the request opens the overlay settings screen for a result and
		// answers nothing yet. The answer comes only when onActivityResult is fed, and it reflects
		// canDrawOverlays at that moment, which is why the flag is flipped to true before the
		// call.
		ShadowSettings.setCanDrawOverlays(false);
		PermissionUtils.hasAlertWindowPermission(activity).start(this.<Boolean>record("overlay"));
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		ShadowSettings.setCanDrawOverlays(true);
		PermissionUtils.onActivityResult(activity, 1003, Activity.RESULT_OK, null);
		assertEquals("[overlay=true]", answers.toString());
	}

	@Test
	public void queuedRequestsAreExplainedAskedRefusedHelpedAndAnsweredTogether() {
		// Both requests need the same permission and are queued together. The expected text names
		// phone state once in each list, so the explanation dialog merges the two instead of
		// showing one dialog per request.
		PermissionUtils.getIMEI(activity).start(this.<String>record("imei"));
		PermissionUtils.getIMSI(activity).start(this.<String>record("imsi"));
		AlertDialog before = dialog();
		assertEquals("The game asks for these permissions: 「phone state」. Without these it cannot run: 「phone state」.",
				shadowOf(before).getMessage().toString());
		before.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Manifest.permission.READ_PHONE_STATE,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The request code is read from what was actually requested, so the test does not depend
		// on the value PermissionUtils picks. The same code is reused for the return from settings
		// below.
		int code = shadowOf(activity).getLastRequestedPermission().requestCode;

		// refused: the help dialog, whose OK leads to the app's settings
		PermissionUtils.onRequestPermissionsResult(code, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog help = dialog();
		assertEquals("The permission for phone state was refused. Please allow it to go on.",
				shadowOf(help).getMessage().toString());
		// A refusal on its own answers nothing: both callbacks stay pending while the user is sent
		// to the app's settings.
		assertTrue(answers.isEmpty());
		help.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// granted in the settings: both queued requests are answered
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Returning from the app details settings with the same request code re-checks the
		// permission. It is now granted, so both queued callbacks receive their values in the
		// order they were queued.
		PermissionUtils.onActivityResult(activity, code, Activity.RESULT_OK, null);
		assertEquals("[imei=imei-1, imsi=imsi-1]", answers.toString());
	}

	@Test
	public void deviceIdsAreReadOnceGranted() throws Exception {
		// All permissions the five readers need are granted up front, so none of them shows a
		// dialog or waits.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-1");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("02:00:00:00:00:01");
		shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
		shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// Game.onWifi is called only after the wifi shadow holds this connection info, so the mac
		// and ip readers below see these values.
		Game.onWifi(activity);

		PermissionUtils.getIMEI(activity).start(this.<String>record("imei"));
		PermissionUtils.getIMSI(activity).start(this.<String>record("imsi"));
		PermissionUtils.getMacAddress(activity).start(this.<String>record("mac"));
		PermissionUtils.getAndroidId(activity).start(this.<String>record("androidId"));
		PermissionUtils.getIp(activity).start(this.<String>record("ip"));
		// Every reader answers synchronously, so the list holds the five results in the order the
		// requests were started.
		assertEquals("[imei=imei-1, imsi=imsi-1, mac=02:00:00:00:00:01, androidId=android-1, ip=192.0.2.7]",
				answers.toString());
	}
}
