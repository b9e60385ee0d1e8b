/*
 * Stand-in for the bridge into the game's script engine, which is not part of this project.
 * A message that the Java side hands to the game is written to the log under the tag
 * "AndroidNDKHelper" as "<name> <params>", so that a run or a test reads what reached the game.
 */
package com.easyndk.classes;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
	public static final String TAG = "AndroidNDKHelper";

	public static void SendMessageWithParameters(String name, JSONObject params, Activity activity) {
		Log.i(TAG, name + " " + params);
	}
}
