// Stand-in, not the real code: see the class comment and README.md.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity host: the Activity it runs in, and the messages the plug-in sends to the game's scripts.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	/** Each message sent, as "gameObject.method(message)", in order. */
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		messages.add(line);
	}
}
