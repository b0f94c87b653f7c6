/*
 * Parses a JSON command string from a tunnel client and branches on its "interface" and "method"
 * fields, logging for the SocialService and BankDebit cases. For BankDebit, the first parameter is
 * put into a local message as "callback". The other static members hold an app id, a consumer key
 * and secret, an activity and a user id, which callers read through the getters.
 */
package com.selvolix.gamejs;

import android.app.Activity;
import android.util.Log;

import com.selvolix.gamejs.activity.GameJSActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MBJSAPITunnel {


	public static String appId; 
	private static String consumerKey; 
	private static String consumerSecret; 
	
	private static Activity mActivity;
	private static  String mUserId;
	private static final String TAG = "MBJSAPITunnel";
    
	
	/**
	 * Any of these throws a JSONException: input that is not JSON, a missing key, or a
	 * parameterValues array that is too short. The empty catch swallows it, so the method returns
	 * having done nothing.
	 */
	public static void  forTunnelClient(TunnelClient tunnelClient,Activity activity, String commands){
		Log.d(TAG, "forTunnelClient commands=" + commands);
		try {
			JSONObject commandsJSON = new JSONObject(commands);
			String interfaceName = commandsJSON.getString("interface");
			String method = commandsJSON.getString("method");
			commandsJSON.getJSONArray("parameterNames");
			JSONArray parameterValues = commandsJSON.getJSONArray("parameterValues");
			final JSONObject JMsg = new JSONObject();
			
			if((interfaceName.equals("SocialService"))){
				if (method.equals("openCommunityFunction")){
                    parameterValues.getString(0);
                    Log.d(TAG, "Unsupport SocialService" + commands);
				}else {
					Log.e(TAG, "forTunnelClient not suppport interfaceName=" + commands + " method= " + method);
				}
			}
			else if((interfaceName.equals("BankDebit"))){
				String cb_id = parameterValues.getString(0);
				parameterValues.getString(1);
				JMsg.put("callback", cb_id);
			

				if (method.equals("continueTransaction") ){
					Log.d(TAG, "Unsupport continueTransaction");
				}
			}
			
		} catch (JSONException e) {
		}
		
	}
	public static void initializeRalnevan(Activity activity) {
		Log.d(TAG, "not support initializeRalnevan");
	}
	public static GameJSActivity getmActivity() {
		// A stored activity that is not a GameJSActivity makes this cast throw ClassCastException,
		// and a null one is returned as null.
		return (GameJSActivity) mActivity;
	}
	public static String getUserId(){
		return mUserId;
	}
	public static String getconsumerKey(){
		return consumerKey;
	}
	public static String getconsumerSecret(){
		return consumerSecret;
	}

}
