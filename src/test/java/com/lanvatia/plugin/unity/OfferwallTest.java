/*
 * Runs the offerwall end to end under Robolectric against an AdServer. At launch the update page
 * fetches the feed and the zip into temp_offerwall_assets and replaces the fallback files; a
 * failed fetch moves nothing, and with no server the fallback stays. Other tests show the wall,
 * pick an offer, run both pages' script in Rhino with a small browser shim, and close the wall by
 * page call or back key. Pages are driven through Launcher.page. mServer and mFiles are set by
 * startUpdate, and tearDown stops any server.
 */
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
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfferwallTest {

	/**
	 * Extra holding a report's outcome letter; opening an offer writes "S".
	 */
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

	private File mFiles;
	private WebView mPage;

	/** Starts the server and the app, and takes the update page once it was downloaded and run. */
	private MainActivity startUpdate() throws Exception {
		// The server must be up before launch, because the update page is fetched during launch; a
		// WebView appears only once it was downloaded.
		mServer = new AdServer(Launcher.SERVER_PORT, Launcher.SERVER_FILES).start();
		MainActivity activity = Launcher.launch().get();
		mFiles = activity.getFilesDir();
		Launcher.waitFor(() -> !Launcher.offerwalls(activity).isEmpty());
		mPage = Launcher.offerwalls(activity).get(0);
		// The update page runs from the temp folder, apart from the offerwall_assets files in use.
		assertTrue(shadowOf(mPage).getLastLoadedUrl().endsWith("/temp_offerwall_assets/offerwall_flow.html"));
		// The update page gets "true" here while a wall shown to the user gets "false", so one
		// page can tell the two runs apart.
		assertEquals("true", Launcher.page(mPage, "shouldDownloadOfferwallAssets"));
		return activity;
	}

	/** The page asks for a file of the server, as the update page does. */
	private void request(String file, String storeAs, boolean isFeed) throws Exception {
		// The URL is built from the bridge's own getServerUrl answer, so each request goes where
		// the SDK is pointed; the last argument marks the feed.
		Launcher.page(mPage, "downloadAndStoreFile", Launcher.page(mPage, "getServerUrl") + "/" + file, storeAs, isFeed);
	}

	@Test
	public void updateFromTheServerReplacesTheFallbackFiles() throws Exception {
		MainActivity activity = startUpdate();
		request("offerwall_feed_json.json", "offerwall_feed_json.json", true);
		request("offerwall.zip", "offerwall.zip", false);
		Launcher.page(mPage, "notifyRequstedAllAssets");
		// The temp folder disappears once every file was moved into offerwall_assets, so its
		// removal ends the update.
		Launcher.waitFor(() -> !new File(mFiles, "temp_offerwall_assets").exists());

		JSONObject ad = new JSONObject(Launcher.page(mPage, "getOfferwallJson")).getJSONArray("ads").getJSONObject(0);
		assertEquals("Ocean Quest", ad.getString("title"));
		assertTrue(ad.getString("img").startsWith("file://" + mFiles.getPath() + "/offerwall_assets/"));
		assertTrue(new File(ad.getString("img").substring("file://".length())).isFile());
		assertTrue(new File(mFiles, "offerwall_assets/offerwall/icon_red.png").isFile());
		// A completed update sends a type-99 report with flow type OfferWallTimer.
		assertEquals("OfferWallTimer", Launcher.reports(activity, 99).get(0)
				.getStringExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type"));
	}

	@Test
	public void aFailedFileMovesNothingAndANameLeavingTheTempFolderIsRefused() throws Exception {
		MainActivity activity = startUpdate();
		// A storeAs name with ../ would leave the temp folder, so nothing may appear under files/.
		request("offerwall_feed_json.json", "../escaped.json", true);
		assertFalse(new File(mFiles, "escaped.json").exists());

		request("offerwall_feed_json.json", "offerwall_feed_json.json", true);
		request("missing.png", "missing.png", false);
		Launcher.page(mPage, "notifyRequstedAllAssets");
		File temp = new File(mFiles, "temp_offerwall_assets");
		// Waiting until four png files are in the temp folder, then sleeping and idling, gives the
		// failed update time to finish before the checks.
		Launcher.waitFor(() -> temp.list((dir, name) -> name.endsWith(".png")).length == 4);
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		// Because missing.png failed, the temp folder stays, the feed in use still lists the
		// fallback's Star Runner, and no type-99 report was sent.
		assertTrue(temp.isDirectory());
		assertTrue(Launcher.page(mPage, "getOfferwallJson").contains("Star Runner"));
		assertTrue(Launcher.reports(activity, 99).isEmpty());
	}

	@Test
	public void withTheServerDownTheFallbackStaysInUse() throws Exception {
		MainActivity activity = Launcher.launch().get();
		// Without a server the launch ends in a type-70 report; no page was added and the fallback
		// feed still holds Star Runner.
		Launcher.waitFor(() -> !Launcher.reports(activity, 70).isEmpty());
		assertTrue(Launcher.offerwalls(activity).isEmpty());
		String feed = new String(Files.readAllBytes(new File(activity.getFilesDir(), "offerwall_assets/offerwall_feed_json.json").toPath()));
		assertTrue(feed.contains("Star Runner"));
	}

	@Test
	public void pickingAnOfferOpensTheStoreReportsMonitorsAndAnswersAgreed() throws Exception {
		MainActivity activity = Launcher.launchWithGameObject();
		Launcher.unityCall(activity, "showOfferwall");
		WebView page = Launcher.offerwalls(activity).get(0);
		// showOfferwall loads the page from files/offerwall_assets and keeps it GONE until the
		// page calls setOfferWallIsShowing.
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/files/offerwall_assets/offerwall_flow.html"));
		assertEquals(View.GONE, page.getVisibility());

		assertEquals("false", Launcher.page(page, "shouldDownloadOfferwallAssets"));
		JSONArray ads = new JSONObject(Launcher.page(page, "getOfferwallJson")).getJSONArray("ads");
		Launcher.page(page, "setOfferWallIsShowing", true);
		assertEquals(View.VISIBLE, page.getVisibility());
		// Opening the first ad starts the store activity, sends an "S" report with the offer's
		// JSON, schedules one install alarm, answers AGREED and removes the page.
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

	/** What the pages' script needs of a browser: prompt() to the page's bridge and a list-only DOM. */
	private static final String BROWSER = "var els = {};"
			+ "function element() { return { children: [], appendChild: function (child) { this.children.push(child); } }; }"
			+ "var document = { createElement: element, createTextNode: function (text) { return { text: text }; },"
			+ "  getElementById: function (id) { return els[id] = els[id] || element(); } };"
			+ "function prompt(message) { var answer = Launcher.prompt(page, message); return answer == null ? null : String(answer); }";

	/** Runs the script of an offerwall page for the shown page's bridge, then clicks the row of the ad with the title. */
	private static int runPageAndClick(WebView page, File html, String title) throws Exception {
		// Only the text between the first <script> and the first </script> is evaluated; adding 8
		// skips the opening tag's eight characters.
		String source = new String(Files.readAllBytes(html.toPath()));
		org.mozilla.javascript.Context js = org.mozilla.javascript.Context.enter();
		try {
			// Level -1 makes Rhino interpret the script instead of compiling it to classes.
			js.setOptimizationLevel(-1);
			Scriptable scope = js.initStandardObjects();
			// page and Launcher become script globals, so the shim's prompt() calls
			// Launcher.prompt for this WebView.
			ScriptableObject.putProperty(scope, "page", org.mozilla.javascript.Context.javaToJS(page, scope));
			ScriptableObject.putProperty(scope, "Launcher", new NativeJavaClass(scope, Launcher.class));
			js.evaluateString(scope, BROWSER, "browser", 1, null);
			js.evaluateString(scope, source.substring(source.indexOf("<script>") + 8, source.indexOf("</script>")), html.getName(), 1, null);
			ScriptableObject.putProperty(scope, "title", title);
			// els.ads is the element the page script filled through getElementById("ads"); the row
			// whose second child's text equals the title is clicked, and the row count is the
			// script's value.
			return ((Number) js.evaluateString(scope, "els.ads.children.filter(function (row) { return row.children[1].text == title; })[0].onclick();"
					+ "els.ads.children.length", "click", 1, null)).intValue();
		} finally {
			org.mozilla.javascript.Context.exit();
		}
	}

	@Test
	public void bothPagesListAnAdWithoutAPictureAndOpenIt() throws Exception {
		MainActivity activity = Launcher.launchWithGameObject();
		File feed = new File(activity.getFilesDir(), "offerwall_assets/offerwall_feed_json.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(feed.toPath())));
		// An ad with no img field is appended to the fallback feed, making six ads, which each
		// page must list and open.
		json.getJSONArray("ads").put(new JSONObject().put("title", "No Picture").put("click", "market://details?id=org.mine.nopicture").put("type", "Market"));
		Files.write(feed.toPath(), json.toString().getBytes());

		for (File html : new File[] { new File(feed.getParentFile(), "offerwall_flow.html"), new File(Launcher.SERVER_FILES, "offerwall_flow.html") }) {
			// Two seconds pass before each showing because a second wall within 2 s is dropped, as
			// the last test checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			UnityPlayer.sentMessages.clear();
			Launcher.unityCall(activity, "showOfferwall");
			assertEquals(6, runPageAndClick(Launcher.offerwalls(activity).get(0), html, "No Picture"));
			assertEquals("market://details?id=org.mine.nopicture", shadowOf(activity).getNextStartedActivity().getDataString());
			assertEquals(Collections.singletonList("GameManager.OnConfirmation(AGREED)"), UnityPlayer.sentMessages);
		}
	}

	@Test
	public void closeAndBackAnswerUnityOnlyWithAGameObjectAndASecondWallWithin2sIsDropped() throws Exception {
		MainActivity activity = Launcher.launch().get();
		Launcher.unityCall(activity, "showOfferwall");
		// Without a game object close still removes the page, but nothing is sent to Unity.
		Launcher.page(Launcher.offerwalls(activity).get(0), "close");
		assertTrue(UnityPlayer.sentMessages.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Launcher.unityCall(activity, "setGameObjectForCallback", "GameManager");
		// Two showOfferwall calls in a row leave one page, because the second comes within 2 s and
		// is dropped.
		Launcher.unityCall(activity, "showOfferwall");
		Launcher.unityCall(activity, "showOfferwall");
		assertEquals(1, Launcher.offerwalls(activity).size());
		Launcher.page(Launcher.offerwalls(activity).get(0), "close");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Launcher.unityCall(activity, "showOfferwall");
		WebView page = Launcher.offerwalls(activity).get(0);
		// The back key as a down and up pair closes the page with BACK, after the DECLINE from the
		// earlier close.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList("GameManager.OnConfirmation(DECLINE)", "GameManager.OnConfirmation(BACK)"), UnityPlayer.sentMessages);
		assertTrue(Launcher.offerwalls(activity).isEmpty());
	}
}
