/*
 * Returns the Firebase messaging push token and keeps the last non-empty token in the
 * notifications preferences under googledevicepushtoken, so that the cached value can stand in
 * when Firebase gives none.
 */
package com.e1c.mobile.google;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

public class DevicePushTokenGetter {
	public static String getPushToken(Context context) {
		String pushToken = null;
		try{
			// Tasks.await blocks until the token task ends; on the main thread it throws, which
			// lands in the catch and falls back to the cache.
			pushToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		// A failure or an empty token returns the cached value, which may itself be null. A fresh
		// token overwrites the cache synchronously through commit.
		if(pushToken == null || pushToken.isEmpty()){
			SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			pushToken = preferences.getString("googledevicepushtoken", null);
		}else{
			SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = preferences.edit();
        	editor.putString("googledevicepushtoken", pushToken);
			editor.commit();
		}
		return pushToken;
	}
	/**
	 * Reads only the cache, so it stays false until getPushToken has stored a token once.
	 */
	public static boolean hasPushToken(Context context){
		SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		String token = preferences.getString("googledevicepushtoken", null);
		return !(token == null || token.isEmpty());			
	}
}
