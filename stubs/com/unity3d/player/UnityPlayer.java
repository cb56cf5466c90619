// Stand-in for the Unity engine (not rebuilt here): the player's current activity, and the engine's
// native side of the Muse plug-in (stubs/native/unity_engine.c), which hands each Muse callback
// to received, where the game reads it.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Each callback as "type params", in the order the engine got them.
	 */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	static {
		System.loadLibrary("unityengine");
	}

	static void onMuseCallback(int type, String params) {
		received.add(type + " " + params);
	}
}
