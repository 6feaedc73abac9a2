package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		Launcher.resetSdk();
	}

	@Test
	public void firstLaunchUnpacksAssetsAndStartsUnityWithTheSlider() throws Exception {
		ActivityController<MainActivity> controller = Launcher.launch();
		MainActivity activity = controller.get();
		File files = activity.getFilesDir();
		File assets = new File(files, "offerwall_assets");

		assertTrue(new File(files, "agreement.html").isFile());
		assertTrue(new File(assets, "offerwall.zip").isFile());
		assertEquals(new String(Files.readAllBytes(new File(Launcher.SERVER_FILES, "offerwall_flow.html").toPath())),
				new String(Files.readAllBytes(new File(assets, "offerwall_flow.html").toPath())));
		Launcher.waitFor(() -> new File(assets, "offerwall/icon_red.png").isFile());

		ViewGroup layout = activity.findViewById(id(activity, "layout"));
		View linear = activity.findViewById(id(activity, "linearLayout"));
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
		assertEquals(linear, layout.getChildAt(layout.getChildCount() - 1));
		assertTrue(((UnityPlayer) layout.getChildAt(0)).calls.contains("init"));
	}

	private static int id(MainActivity activity, String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
