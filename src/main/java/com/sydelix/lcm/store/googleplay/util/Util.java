/*
 * Reads configuration from two places: manifest meta-data looked up by name, and a raw JSON
 * resource named "appinfo" that is parsed into a static string map. The env, sandbox and SDK
 * version getters load that map lazily on first use and reuse it afterwards. getDomain combines
 * env and sandbox to pick one of six base URLs and keeps the first result in a static field.
 */
package com.sydelix.lcm.store.googleplay.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sydelix.lcm.store.googleplay.SLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

	private static final String TAG = Util.class.getSimpleName();

	/**
	 * Returns "" rather than null in several cases: the package is not found, there is no
	 * meta-data bundle, or the value is missing or empty. Callers can therefore compare against
	 * "".
	 */
	public static Object getMetadata(Activity activity, String name) {
        Object value = null;
        try {
            ApplicationInfo appInfo = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(),
                            PackageManager.GET_META_DATA);
            value = appInfo.metaData == null ? null : appInfo.metaData.get(name);
        } catch (PackageManager.NameNotFoundException e) {
        	SLog.e(TAG, "application with the given package name cannot be found on the system. packageName:"
					+ activity.getPackageName(), e);
            return "";
        }
        if (value == null || "".equals(value)) {
        	SLog.e(TAG, "meta-data can not be found. name:" + name +". Please check your AndroidManifest.xml");
        	value = "";
        } else {
        	SLog.d(TAG, "get meta-data. name:" + name +", value:"+ value);
        }
        return value;
    }
	
	public static String getSDKVersion(Context context) {
        if (appInfo == null) {
            loadAppInfoFromRaw(context);
        }
        
        // This is null when the file has no "sdkVersion" key.
        return appInfo.get("sdkVersion");
     }
    
    // this map will store the raw appinfo content in the form <data key, value>
    private static Map<String, String> appInfo;
    /**
     * Each call reparses the resource and replaces the cached map, even when one is already
     * loaded.
     */
    public static Map<String, String> loadAppInfoFromRaw(Context context) {

        String appInfoStr = getAppInfoFromRaw(context);
        appInfo = jsonString2HashMap(appInfoStr);
        return appInfo;
    }
	  
    private static final String ENCODING = "utf-8";
    
    public static String getAppInfoFromRaw(Context context) {
    	
    	String res = "";
		try {
			// When no raw resource named appinfo exists, the id is 0 and openRawResource throws
			// Resources.NotFoundException, which this catch does not handle.
			int id = context.getResources().getIdentifier("appinfo", "raw",
                                       context.getPackageName());
            
            InputStream in = context.getResources().openRawResource(id);
            
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			in.close();

			res = EncodingUtils.getString(buffer, ENCODING);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException returns "", which jsonString2HashMap turns into an empty map. That
			// map is non-null, so the getters never retry the load.
			return res;
		}
		
	    return res;
    }
    
    public static String getEnv(Context context){
    	if(appInfo == null){
    		loadAppInfoFromRaw(context);
    	}
    	
    	String env = appInfo.get("env");
    	// The result is lower-cased, so "Stage" gives "stage", while a missing value or any other
    	// word, such as "qa", gives "live".
    	if (TextUtils.isEmpty(env) 
    			|| (!"live".equalsIgnoreCase(env) && !"stage".equalsIgnoreCase(env) && !"dev".equalsIgnoreCase(env))){
    		env = "live";
    	}
    	
    	return env.toLowerCase();
    }
    
    public static boolean getSandbox(Context context){
		if(appInfo == null){
			loadAppInfoFromRaw(context);
		}

		String sandBox = appInfo.get("sandbox");
		// Only "true" in any letter case counts, so "yes", "1" or a missing key all give false.
		if (TextUtils.isEmpty(sandBox) || !"true".equalsIgnoreCase(sandBox)){
			sandBox = "false";
		}else{
			sandBox = "true";
		}
		
		return Boolean.parseBoolean(sandBox);
    }
    
    private static String domain = null;
    public static String getDomain(Activity activity){
    	String env = getEnv(activity);
    	boolean isSandBox = getSandbox(activity);
    	
    	// Only the first call chooses the URL, and later calls return it even if env or sandbox
    	// would now differ. For example, sandbox true with env "dev" gives the sand dev address.
    	if(domain == null){
    		if(isSandBox){
				if("stage".equalsIgnoreCase(env)){
					domain = "https://store-sand-ap-stage.example";
				}else if("dev".equalsIgnoreCase(env)){
					domain = "https://store-sand-ap-dev.example";
				}else{
					domain = "https://store-sand-ap-live.example";
				}
			}else{
				if("stage".equalsIgnoreCase(env)){
					domain = "https://store-prod-ap-stage.example";
				}else if("dev".equalsIgnoreCase(env)){
					domain = "https://store-prod-ap-dev.example";
				}else{
					domain = "https://store-prod-ap-live.example";
				}
			}
    	}
    	return domain;
    }
    
    /* 
     * decodes a JSON string to a Map of string values
     * 
     */
    
    public static HashMap<String,String> jsonString2HashMap(String obj) {
    	HashMap<String,String> data = new HashMap<String,String>();
        try {
            // Invalid JSON, including the "" from a failed read, throws here before any entry is
            // added, so an empty map is returned.
            JSONObject jsonObject = new JSONObject(obj);
            Iterator<String> it = jsonObject.keys();
            String key;
            String value;
            while (it.hasNext()) {
                key = it.next();
                // A number or boolean is kept as its text, e.g. true gives "true".
                value = jsonObject.getString(key);
                data.put(key, value);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
