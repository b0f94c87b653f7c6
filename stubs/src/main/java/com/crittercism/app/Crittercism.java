package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Crittercism crash-reporting library, which is not served. It sends nothing:
 * it keeps the app id and config it was initialized with, and the breadcrumbs left since.
 */
public class Crittercism {
	private static String sAppId;
	private static JSONObject sConfig;
	private static final List<String> sBreadcrumbs = new ArrayList<String>();

	public static synchronized void init(Context context, String appId, JSONObject config) {
		sAppId = appId;
		sConfig = config;
	}

	public static synchronized void leaveBreadcrumb(String breadcrumb) {
		sBreadcrumbs.add(breadcrumb);
	}

	public static synchronized String getAppId() {
		return sAppId;
	}

	public static synchronized JSONObject getConfig() {
		return sConfig;
	}

	public static synchronized List<String> getBreadcrumbs() {
		return new ArrayList<String>(sBreadcrumbs);
	}
}
