/*
 * Tests NgCrashReporter's one-time initialization with the crash-reporting library. Launching
 * GameJSActivity initializes reporting with the app id resource, and breadcrumbs pass through only
 * once reporting is enabled. An empty id leaves reporting disabled, and a later initialize call
 * does not retry.
 */
package com.selvolix.gamejs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.crittercism.app.Crittercism;
import com.selvolix.gamejs.activity.GameJSActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class NgCrashReporterTest {

	@Before
	public void notYetInitialized() throws Exception {
		// Both static flags are reset by reflection so that no earlier initialize call leaves
		// reporting already set up or enabled.
		for (String name : new String[] { "s_initialized", "s_enabled" }) {
			Field field = NgCrashReporter.class.getDeclaredField(name);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
	}

	@Test
	public void launchInitializesCrashReportingAndBreadcrumbsFollow() throws Exception {
		// Before initialization, breadcrumbs are dropped instead of being passed to the library.
		NgCrashReporter.leaveBreadcrumb("before launch");
		assertFalse(Crittercism.getBreadcrumbs().contains("before launch"));

		// Launching the activity runs the initialization, which must hand the _CrittercismAppId
		// string and the installNdk option to the library.
		GameJSActivity activity = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		assertEquals(activity.getString(activity.getResources().getIdentifier("_CrittercismAppId", "string",
				activity.getPackageName())), Crittercism.getAppId());
		assertTrue(Crittercism.getConfig().getBoolean("installNdk"));
		NgCrashReporter.leaveBreadcrumb("after launch");
		assertTrue(Crittercism.getBreadcrumbs().contains("after launch"));
		// Finishes the activity and destroys its view so the launch does not leave the view
		// running after the test.
		activity.finish();
		activity.getView().onDestroy();
	}

	@Test
	public void anEmptyIdLeavesReportingOffForGood() {
		Context app = RuntimeEnvironment.getApplication();
		final Resources real = app.getResources();
		// These resources return an empty string for every id, so the app id read during
		// initialize is empty.
		final Resources emptyId = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public String getString(int id) {
				return "";
			}
		};
		// Wraps the application context so that only getResources is replaced.
		NgCrashReporter.initialize(new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return emptyId;
			}
		});
		assertFalse(NgCrashReporter.isEnabled());
		// the id is looked up once only: a later call with the real id does not retry
		NgCrashReporter.initialize(app);
		assertFalse(NgCrashReporter.isEnabled());
		// Reporting stays off, so this breadcrumb never reaches the library.
		NgCrashReporter.leaveBreadcrumb("dropped");
		assertFalse(Crittercism.getBreadcrumbs().contains("dropped"));
	}
}
