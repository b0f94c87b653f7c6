/*
 * Checks how the Google Play store reads its settings: manifest meta-data through Util and SLog,
 * the raw appinfo JSON through Util.loadAppInfoFromRaw, and the manifest's permissions and target
 * SDK. Util keeps what it loads in static state, so setUp clears its domain by reflection and
 * reloads the shipped appinfo before each test. appinfo builds a context whose raw resources all
 * read a given JSON, so a test can swap configurations without changing the app.
 */
package com.sydelix.lcm.store.googleplay;

import static com.selvolix.gamejs.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;

import com.sydelix.lcm.permission.PermissionUtils;
import com.sydelix.lcm.store.googleplay.util.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StoreConfigTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The cached domain is static and would carry over from an earlier load; nulling it makes
		// getDomain derive it again.
		Field domain = Util.class.getDeclaredField("domain");
		domain.setAccessible(true);
		domain.set(null, null);
		Util.loadAppInfoFromRaw(activity);
	}

	/** A context whose raw/appinfo says the given JSON. */
	private Context appinfo(final String json) {
		final Resources real = activity.getResources();
		// Keeps the real assets so names still resolve, while any raw resource, whatever its id,
		// opens the given JSON.
		final Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String pkg) {
				return real.getIdentifier(name, type, pkg);
			}

			@Override
			public InputStream openRawResource(int id) {
				return new ByteArrayInputStream(json.getBytes());
			}
		};
		// Only getResources is replaced; every other call goes to the activity.
		return new ContextWrapper(activity) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void theShippedConfigIsReadAsUtilSays() {
		assertEquals("placeholder-google-project-number", Util.getMetadata(activity, "googleProjectNumber"));
		// A missing key gives the empty string, not null.
		assertEquals("", Util.getMetadata(activity, "noSuchMetaData"));
		assertEquals("live", Util.getEnv(activity));
		assertTrue(Util.getSandbox(activity));
		assertEquals("1.0.0", Util.getSDKVersion(activity));
		assertEquals("https://store-sand-ap-live.example", Util.getDomain(activity));
	}

	@Test
	public void theManifestLetsTheMenubarDrawOverAppsOnTheTargetItsWindowsFit() throws Exception {
		PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.SYSTEM_ALERT_WINDOW));
		// The manifest must target SDK 23 and request SYSTEM_ALERT_WINDOW.
		assertEquals(23, info.applicationInfo.targetSdkVersion);
	}

	@Test
	public void aWrongEnvIsLiveAndOnlyTrueIsSandboxAndTheDomainFollowsThem() {
		// An unknown env falls back to live, and "yes" does not count as sandbox.
		Util.loadAppInfoFromRaw(appinfo("{\"env\":\"prod\",\"sandbox\":\"yes\"}"));
		assertEquals("live", Util.getEnv(activity));
		assertFalse(Util.getSandbox(activity));
		// The env is lowercased and sandbox accepts "TRUE" in any case; with both, the domain
		// becomes the sand-ap-stage host.
		Util.loadAppInfoFromRaw(appinfo("{\"env\":\"Stage\",\"sandbox\":\"TRUE\"}"));
		assertEquals("stage", Util.getEnv(activity));
		assertEquals("https://store-sand-ap-stage.example", Util.getDomain(activity));
		// Unparseable JSON leaves env at live.
		Util.loadAppInfoFromRaw(appinfo("not json"));
		assertEquals("live", Util.getEnv(activity));
		Util.loadAppInfoFromRaw(appinfo("{\"env\":\"dev\",\"sandbox\":true}"));
		// A JSON boolean true counts as sandbox like the string.
		assertTrue(Util.getSandbox(activity));
	}

	private List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	@Test
	public void debugAndInfoPrintOnlyWithDebugLog() throws Exception {
		// With the shipped meta-data, SLog.init turns debug and info printing on.
		SLog.init(activity);
		SLog.d("StoreConfigTest", "debug on");
		SLog.i("StoreConfigTest", "info on");
		// without the meta-data, only warnings and errors print
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = new Bundle();
		// Re-initializing reads the now empty meta-data, so debug and info are dropped while
		// warning and error still print.
		SLog.init(activity);
		SLog.d("StoreConfigTest", "debug off");
		SLog.i("StoreConfigTest", "info off");
		SLog.w("StoreConfigTest", "warning");
		SLog.e("StoreConfigTest", "error");
		assertEquals("[debug on, info on, warning, error]", logs("StoreConfigTest").toString());
		// An empty Bundle gives the empty string for any key.
		assertEquals("", Util.getMetadata(activity, "googleProjectNumber"));
		// a manifest without any meta-data
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.applicationInfo.metaData = null;
		// A null meta-data bundle also gives the empty string.
		assertEquals("", Util.getMetadata(activity, "googleProjectNumber"));
	}

	@Test
	public void aDeniedAccountsPermissionIsToldAndBillingWithoutAnAccountIsUnavailable() throws Exception {
		final List<String> answers = new ArrayList<String>();
		GooglePlayStoreProvider provider = new GooglePlayStoreProvider(activity, "{\"domain\":\"https://platform.example\"}");
		provider.onCreate(activity);
		// Without a granted accounts permission no Google account is known, so the purchase fails
		// with the not-logged-in code.
		provider.purchase(activity, new JSONObject().put("sku", "coins_100").put("transactionId", "t"), new OnPurchase() {
			public void onSuccess(JSONObject payInfo) {
				answers.add("paid");
			}

			public void onError(int errorCode, String errorMsg) {
				answers.add("error " + errorCode);
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !answers.isEmpty();
			}
		});
		assertEquals("[error " + GooglePlayStoreProvider.ErrorCode.GET_CREDENTIAL_GOOGLE_ACCOUNT_NOT_LOGIN + "]",
				answers.toString());

		provider.getStoreAccount(activity, new OnGetStoreAccount() {
			public void onSuccess(String storeUserId, String deviceToken, String advertisingId) {
				answers.add("account");
			}

			public void onError(int errorCode, String errorMsg) {
				answers.add("account error");
			}
		});
		// Runs the permission request that getStoreAccount queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		// Feeds a denial back through PermissionUtils with the request code the activity saw.
		PermissionUtils.onRequestPermissionsResult(request, new String[] { Manifest.permission.GET_ACCOUNTS },
				new int[] { PackageManager.PERMISSION_DENIED });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("deny android.permission.GET_ACCOUNTS permission", ShadowToast.getTextOfLatestToast());
		// The list still holds only the purchase error: after the denial, neither store-account
		// callback has run.
		assertEquals(1, answers.size());
	}
}
