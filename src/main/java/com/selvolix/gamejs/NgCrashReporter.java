/*
 * Sets up Crittercism crash reporting once, using an app id looked up by name from the string
 * resources, and turns on its NDK crash option. The s_enabled flag records a successful setup, and
 * breadcrumbs are forwarded only after one.
 */
package com.selvolix.gamejs;

import android.content.Context;

import com.crittercism.app.Crittercism;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It supports crash reporting.
 *
 */
public class NgCrashReporter {
	private static boolean s_enabled = false;
    private static boolean s_initialized = false;

    public static void initialize(Context context) {
        if (!s_initialized) {
            // The flag is set before the lookup, so later calls never retry, even when the id is
            // empty or the lookup throws.
            s_initialized = true;

            // Integrate with Crittercism crash reporting, bail if we can't get the appId
            String crittercismId = context.getString(context.getResources().getIdentifier("_CrittercismAppId", "string", context.getPackageName()));
            if (null != crittercismId && 0 != crittercismId.length()) {
                JSONObject crittercismJSON = new JSONObject();

                try {
                    // Turn on NDK crash reporting
                    crittercismJSON.put("installNdk", true);
                } catch (JSONException ex) {
                    Log.e("NgCrashReporter", "Exception in toggling Crittercism NDK feature");
                }
                Crittercism.init(context.getApplicationContext(), crittercismId, crittercismJSON);
                // This stays false when the id is empty, which makes leaveBreadcrumb a no-op.
                s_enabled = true;
            }
        }
    }

	// contextual log
	public static void leaveBreadcrumb(String description) {
		if(isEnabled()) {
			Crittercism.leaveBreadcrumb(description);
		}
	}

    public static boolean isEnabled() {
        return s_enabled;
    }

}
