/*
 * Checks MainActivity's startup and lifecycle under Robolectric. The first launch decodes and
 * unpacks the bundled offerwall assets, stores the developer token and clears the fallback flag,
 * and a failed copy keeps that flag set for the next launch. A later launch unpacks nothing, the
 * mcc999 configuration gets the plain layout, and lifecycle events reach the UnityPlayer.
 * installZipFromAssets flattens a zip and splits offerwall files off. resetSdk runs before each
 * test so SDK singletons do not carry over.
 */
package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Launcher.resetSdk();
	}

	@Test
	public void firstLaunchUnpacksAssetsAndStartsUnityWithTheSlider() throws Exception {
		MainActivity activity = Launcher.launch().get();
		File files = activity.getFilesDir();
		File assets = new File(files, "offerwall_assets");

		// the encoded assets are decoded: the page is the ad server's page, the feed is JSON
		assertEquals(read(new File(Launcher.SERVER_FILES, "offerwall_flow.html")), read(new File(assets, "offerwall_flow.html")));
		// Parsing succeeds only if decoding produced valid JSON; five is the ad count of the
		// bundled feed.
		assertEquals(5, new JSONObject(read(new File(assets, "offerwall_feed_json.json"))).getJSONArray("ads").length());
		// lanvatia_assets.zip: agreement.html into files/, offerwall.zip into offerwall_assets/
		assertTrue(new File(files, "agreement.html").isFile());
		// offerwall.zip is unpacked after this copy, so its icon is waited for rather than
		// asserted at once.
		assertTrue(new File(assets, "offerwall.zip").isFile());
		Launcher.waitFor(() -> new File(assets, "offerwall/icon_red.png").isFile());
		// The default of true makes this fail if the key was never written; false means the
		// fallback copy completed.
		assertFalse(activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", true));
		// The token is read from the SDK prefs file under the SDK's own key, exactly as the launch
		// stored it.
		assertEquals("DEMO_DEVELOPER_TOKEN", Launcher.sdkPrefs(activity).getString("1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp", null));

		ViewGroup layout = activity.findViewById(Launcher.id(activity, "layout"));
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
		// UnityPlayer is the first child and linearLayout the last, so the menu is drawn above the
		// player.
		assertEquals(activity.findViewById(Launcher.id(activity, "linearLayout")), layout.getChildAt(layout.getChildCount() - 1));
		assertTrue(((UnityPlayer) layout.getChildAt(0)).calls.contains("init"));
		assertTrue(Launcher.viewWithText(activity.getWindow().getDecorView(), "Menu") != null);
	}

	@Test
	public void aFirstLaunchWhoseCopyFailsStartsAndLeavesTheCopyToTheNext() throws Exception {
		// A directory at agreement.html's path makes copying that file fail, so the fallback flag
		// must stay true.
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "agreement.html").mkdirs());
		MainActivity activity = Launcher.launch().get();
		assertTrue(activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", true));
	}

	@Test
	public void secondLaunchUnpacksNothingAgain() throws Exception {
		ActivityController<MainActivity> first = Launcher.launch();
		File agreement = new File(first.get().getFilesDir(), "agreement.html");
		first.pause().stop().destroy();
		// agreement.html is deleted between launches; its staying absent shows the second launch
		// does not unpack again.
		assertTrue(agreement.delete());
		Launcher.resetSdk();

		MainActivity second = Launcher.launch().get();
		assertFalse(agreement.exists());
		ViewGroup layout = second.findViewById(Launcher.id(second, "layout"));
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void withSliderFalseSetsThePlainContentView() throws Exception {
		// The mcc999 qualifier selects the resources with the slider off, so content's first child
		// is the plain layout and no Menu text exists.
		MainActivity activity = Launcher.launch().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(Launcher.id(activity, "layout"), content.getChildAt(0).getId());
		assertEquals(null, Launcher.viewWithText(content, "Menu"));
	}

	@Test
	public void lifecycleReachesUnity() throws Exception {
		ActivityController<MainActivity> controller = Launcher.launch();
		UnityPlayer player = (UnityPlayer) ((ViewGroup) controller.get().findViewById(Launcher.id(controller.get(), "layout"))).getChildAt(0);
		controller.configurationChange(new Configuration(controller.get().getResources().getConfiguration()));
		controller.windowFocusChanged(true).pause().resume().pause().stop().destroy();
		// Each listed call must appear at least once in the player's call log; their order is not
		// checked.
		for (String call : new String[] { "configurationChanged", "windowFocusChanged", "pause", "resume", "quit" }) {
			assertTrue(call, player.calls.contains(call));
		}
	}

	@Test
	public void zipFromAssetsIsFlattenedAndOfferwallFilesSplitOff() throws Exception {
		MainActivity activity = Launcher.launch().get();
		// installZipFromAssets is private, so it is reached by reflection and called with null as
		// its third folder.
		Method install = MainActivity.class.getDeclaredMethod("installZipFromAssets", String.class, File.class, File.class);
		install.setAccessible(true);
		install.invoke(activity, "nested_assets.zip", activity.getFilesDir(), null);
		// readme.txt lands directly in files/, and offerwall_extra.txt goes to offerwall_assets,
		// which shows both the flattening and the split.
		assertEquals("read me", read(new File(activity.getFilesDir(), "readme.txt")).trim());
		assertEquals("extra", read(new File(activity.getFilesDir(), "offerwall_assets/offerwall_extra.txt")).trim());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
