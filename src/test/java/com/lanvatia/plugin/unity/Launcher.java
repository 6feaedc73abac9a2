package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as Robolectric starts it and does Unity's part: calls the activity's
 * methods by name. Shared by the tests and the README's example.
 */
public class Launcher {

	public static final int SERVER_PORT = 8089;
	public static final File SERVER_FILES = new File("stubs/adserver");
	public static final String REPORT_TYPE = "s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr";

	/** Forgets the SDK's singletons, which outlive one test in the same class loader. */
	public static void resetSdk() throws Exception {
		for (String name : new String[] { "OfferWallManager", "DownloadManagerHandler" }) {
			Field instance = Class.forName("com.ironsource.mobilcore." + name).getDeclaredField("sInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		UnityPlayer.sentMessages.clear();
	}

	/** Creates, starts and resumes MainActivity and waits until its first-launch work is done. */
	public static ActivityController<MainActivity> launch() throws Exception {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return controller.get().findViewById(id(controller.get(), "layout")) != null;
			}
		});
		return controller;
	}

	/** Starts the app afresh as launch() does, with Unity's game object GameManager set. */
	public static MainActivity launchWithGameObject() throws Exception {
		resetSdk();
		MainActivity activity = launch().get();
		unityCall(activity, "setGameObjectForCallback", "GameManager");
		return activity;
	}

	/** Calls a method of the activity by name, as Unity does. */
	public static void unityCall(MainActivity activity, String method, Object... args) throws Exception {
		for (Method m : MainActivity.class.getDeclaredMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				m.invoke(activity, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static int id(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/** The prefs file the SDK keeps its token and offerwall state in. */
	public static SharedPreferences sdkPrefs(Context context) {
		return context.getSharedPreferences("1%dss#gfs#ge1%dr1%dps#g_s#gds#ge1%drs#gas#ghs#gSs#g_s#ge1%dr1%dos#gCs#ge1%dls#gis#gb1%do1%dm", Context.MODE_PRIVATE);
	}

	/** The first text view under root that shows the given text, or null. */
	public static TextView viewWithText(View root, String text) {
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = viewWithText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The offerwall pages in the activity, as the bridge adds them. */
	public static List<WebView> offerwalls(Activity activity) {
		List<WebView> pages = new ArrayList<WebView>();
		ViewGroup content = activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++) {
			if (content.getChildAt(i) instanceof WebView) {
				pages.add((WebView) content.getChildAt(i));
			}
		}
		return pages;
	}

	/** Sends a call of the offerwall page to its bridge, as the page's prompt() does; gives the answer. */
	public static String page(WebView view, String method, Object... args) throws Exception {
		return prompt(view, new JSONObject().put("method", method).put("args", new JSONArray(Arrays.asList(args))).toString());
	}

	/** Hands a page's prompt() message to the page's bridge; gives the answer. */
	public static String prompt(WebView view, String message) {
		JsPromptResult result = new JsPromptResult(r -> { });
		assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), message, "", result));
		shadowOf(Looper.getMainLooper()).idle();
		return result.getStringResult();
	}

	/** The reports started so far with the given type. */
	public static List<Intent> reports(Context context, int type) {
		List<Intent> reports = new ArrayList<Intent>();
		for (Intent intent : shadowOf((Application) context.getApplicationContext()).getAllStartedServices()) {
			if (intent.getIntExtra(REPORT_TYPE, -1) == type) {
				reports.add(intent);
			}
		}
		return reports;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
