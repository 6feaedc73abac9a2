/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which no registry
 * serves. It is a plain view with the members MainActivity calls; UnitySendMessage prints what
 * Unity would receive and keeps it for the example and the tests to read.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer extends FrameLayout {

	public static Activity currentActivity;

	/** Every message sent to Unity, as "gameObject.method(message)". */
	public static final List<String> sentMessages = new CopyOnWriteArrayList<String>();

	/** Every lifecycle call that reached the player, by name. */
	public final List<String> calls = new CopyOnWriteArrayList<String>();

	private final Bundle mSettings = new Bundle();

	public UnityPlayer(Activity activity) {
		super(activity);
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println("Unity receives: " + line);
		sentMessages.add(line);
	}

	public Bundle getSettings() {
		return mSettings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		calls.add("init");
	}

	public void quit() {
		calls.add("quit");
	}

	public void pause() {
		calls.add("pause");
	}

	public void resume() {
		calls.add("resume");
	}

	public void configurationChanged(Configuration newConfig) {
		calls.add("configurationChanged");
	}

	public void windowFocusChanged(boolean hasFocus) {
		calls.add("windowFocusChanged");
	}
}
