package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanvatia.stubs.AdServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

	private static final String RESULT = "com.ironsource.lanvatia.LanvaTiaReport_extra_result";

	private AdServer mServer;

	@Before
	public void setUp() throws Exception {
		Launcher.resetSdk();
	}

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Starts the server and the app, and gives the update page once it was downloaded and run. */
	private WebView startUpdate(MainActivity[] activity) throws Exception {
		mServer = new AdServer(Launcher.SERVER_PORT, Launcher.SERVER_FILES).start();
		final MainActivity started = Launcher.launch().get();
		activity[0] = started;
		Launcher.waitFor(() -> !Launcher.offerwalls(started).isEmpty());
		WebView page = Launcher.offerwalls(started).get(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/temp_offerwall_assets/offerwall_flow.html"));
		assertEquals("true", Launcher.page(page, "shouldDownloadOfferwallAssets"));
		return page;
	}

	@Test
	public void updateFromTheServerReplacesTheFallbackFiles() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		WebView page = startUpdate(activity);
		File files = activity[0].getFilesDir();
		String server = Launcher.page(page, "getServerUrl");
		Launcher.page(page, "downloadAndStoreFile", server + "/offerwall_feed_json.json", "offerwall_feed_json.json", true);
		Launcher.page(page, "downloadAndStoreFile", server + "/offerwall.zip", "offerwall.zip", false);
		Launcher.page(page, "notifyRequstedAllAssets");
		Launcher.waitFor(() -> !new File(files, "temp_offerwall_assets").exists());

		JSONObject ad = new JSONObject(Launcher.page(page, "getOfferwallJson")).getJSONArray("ads").getJSONObject(0);
		assertEquals("Ocean Quest", ad.getString("title"));
		assertTrue(ad.getString("img").startsWith("file://" + files.getPath() + "/offerwall_assets/"));
		assertTrue(new File(ad.getString("img").substring("file://".length())).isFile());
		assertTrue(new File(files, "offerwall_assets/offerwall/icon_red.png").isFile());
		assertEquals("OfferWallTimer", Launcher.reports(activity[0], 99).get(0)
				.getStringExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type"));
	}

	@Test
	public void aFailedFileMovesNothingAndANameLeavingTheTempFolderIsRefused() throws Exception {
		MainActivity[] activity = new MainActivity[1];
		WebView page = startUpdate(activity);
		File files = activity[0].getFilesDir();
		String server = Launcher.page(page, "getServerUrl");
		Launcher.page(page, "downloadAndStoreFile", server + "/offerwall_feed_json.json", "../escaped.json", true);
		assertFalse(new File(files, "escaped.json").exists());

		Launcher.page(page, "downloadAndStoreFile", server + "/offerwall_feed_json.json", "offerwall_feed_json.json", true);
		Launcher.page(page, "downloadAndStoreFile", server + "/missing.png", "missing.png", false);
		Launcher.page(page, "notifyRequstedAllAssets");
		File temp = new File(files, "temp_offerwall_assets");
		Launcher.waitFor(() -> temp.list((dir, name) -> name.endsWith(".png")).length == 4);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(temp.isDirectory());
		assertTrue(Launcher.page(page, "getOfferwallJson").contains("Star Runner"));
		assertTrue(Launcher.reports(activity[0], 99).isEmpty());
	}

	@Test
	public void withTheServerDownTheFallbackStaysInUse() throws Exception {
		MainActivity activity = Launcher.launch().get();
		Launcher.waitFor(() -> !Launcher.reports(activity, 70).isEmpty());
		assertTrue(Launcher.offerwalls(activity).isEmpty());
		String feed = new String(Files.readAllBytes(new File(activity.getFilesDir(), "offerwall_assets/offerwall_feed_json.json").toPath()));
		assertTrue(feed.contains("Star Runner"));
	}

	@Test
	public void pickingAnOfferOpensTheStoreReportsMonitorsAndAnswersAgreed() throws Exception {
		MainActivity activity = Launcher.launch().get();
		Launcher.unityCall(activity, "setGameObjectForCallback", "GameManager");
		Launcher.unityCall(activity, "showOfferwall");
		WebView page = Launcher.offerwalls(activity).get(0);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/files/offerwall_assets/offerwall_flow.html"));
		assertEquals(View.GONE, page.getVisibility());

		assertEquals("false", Launcher.page(page, "shouldDownloadOfferwallAssets"));
		JSONArray ads = new JSONObject(Launcher.page(page, "getOfferwallJson")).getJSONArray("ads");
		Launcher.page(page, "setOfferWallIsShowing", true);
		assertEquals(View.VISIBLE, page.getVisibility());
		Launcher.page(page, "openOffer", ads.getJSONObject(0).getString("click"));

		assertEquals("market://details?id=com.example.starrunner", shadowOf(activity).getNextStartedActivity().getDataString());
		Intent report = Launcher.reports(activity, 99).get(0);
		assertEquals("S", report.getStringExtra(RESULT));
		assertTrue(report.getStringExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offer").contains("Star Runner"));
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		assertEquals(Collections.singletonList("GameManager.OnConfirmation(AGREED)"), UnityPlayer.sentMessages);
		assertTrue(Launcher.offerwalls(activity).isEmpty());
	}

	@Test
	public void closeAndBackAnswerUnityOnlyWithAGameObjectAndASecondWallWithin2sIsDropped() throws Exception {
		MainActivity activity = Launcher.launch().get();
		Launcher.unityCall(activity, "showOfferwall");
		Launcher.page(Launcher.offerwalls(activity).get(0), "close");
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Launcher.unityCall(activity, "setGameObjectForCallback", "GameManager");
		Launcher.unityCall(activity, "showOfferwall");
		Launcher.unityCall(activity, "showOfferwall");
		assertEquals(1, Launcher.offerwalls(activity).size());
		Launcher.page(Launcher.offerwalls(activity).get(0), "close");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Launcher.unityCall(activity, "showOfferwall");
		WebView page = Launcher.offerwalls(activity).get(0);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("GameManager.OnConfirmation(DECLINE)", "GameManager.OnConfirmation(BACK)"), UnityPlayer.sentMessages);
		assertTrue(Launcher.offerwalls(activity).isEmpty());
	}
}
