/*
 * A static wrapper around android.util.Log in which each level is gated by a flag. Warning and
 * error are on from the start, while debug and info stay off until init reads the boolean
 * meta-data "debugLog" from the manifest. Debug and info messages sent before init are therefore
 * dropped.
 */
package com.sydelix.lcm.store.googleplay;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class SLog {
	
	private static boolean debug = false;
	private static boolean warning = true;
	private static boolean error = true;
	private static boolean info = false;
	
	/**
	 * Init log system. You can control the debug/warning/error/info log
	 */
	public static void init(Activity activity){
		// The default is false, so a missing package or meta-data bundle leaves debug and info
		// off. Bundle.getBoolean also yields false when the key is absent.
		boolean d = false;
		try {
			ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
			if(appInfo != null && appInfo.metaData != null){
				d = appInfo.metaData.getBoolean("debugLog");
			}else{
				Log.e("GooglePlayProviderLog", "no meta-data 'debugLog' set, please check your AndroidManifest.xml");
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("GooglePlayProviderLog", "no debug log");
		}
		// Debug and info follow the same setting, and warning and error are not changed here.
		debug = d;
		info = d;
	}
	
	//debug log
	public static void d(String TAG, String msg){
		if(debug){
			Log.d(TAG, msg);
		}
	}
	public static void d(String TAG, String msg, Throwable e){
		if(debug){
			Log.d(TAG, msg, e);
		}
	}
	
	//warning log
	public static void w(String TAG, String msg){
		if(warning){
			Log.w(TAG, msg);
		}
	}
	public static void w(String TAG, String msg, Throwable e){
		if(warning){
			Log.w(TAG, msg, e);
		}
	}
	
	//error log
	public static void e(String TAG, String msg){
		if(error){
			Log.e(TAG, msg);
		}
	}
	public static void e(String TAG, String msg, Throwable e){
		if(error){
			Log.e(TAG, msg, e);
		}
	}
	
	//info log
	public static void i(String TAG, String msg){
		if(info){
			Log.i(TAG, msg);
		}
	}
	public static void i(String TAG, String msg, Throwable e){
		if(info){
			Log.i(TAG, msg, e);
		}
	}
}
