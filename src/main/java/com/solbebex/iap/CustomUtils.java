/*
 * Writes debug text to the Android verbose log under one tag; LogUnity also forwards it to a Unity
 * object, and showLog silences both.
 */
package com.solbebex.iap;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class CustomUtils {
	static final String TAG = "freyrgames";
	public static boolean showLog = true;

	public static void Log(String msg) {
		if (showLog) {
			Log.v(TAG, msg);
		}
	}
	public static void LogUnity(String msg) {
		if (showLog) {
			Log.v(TAG, msg);
			UnityPlayer.UnitySendMessage("FrIapUtils", "EclipseLog", msg);
		}
	}
}
