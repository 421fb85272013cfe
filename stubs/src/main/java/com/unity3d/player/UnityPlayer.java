/*
 * Records and prints each message instead of delivering it to a Unity game object, as the real
 * player does.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player class, which is not rebuilt here: it keeps and prints
 * each message a Java plug-in sends to a game object.
 */
public class UnityPlayer {
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		sentMessages.add(line);
		System.out.println("UnitySendMessage " + line);
	}
}
