// Stand-in for Unity's player: prints and keeps each message sent to Unity.
package com.unity3d.player;

import java.util.ArrayList;

public class UnityPlayer {
	/**
	 * Not part of Unity's player; the tests read and clear this list.
	 */
	public static final ArrayList<String> sent = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println(line);
		sent.add(line);
	}
}
