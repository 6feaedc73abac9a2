/*
 * Robolectric tests of the sliding menu that MainActivity shows over the Unity player, driven the
 * way a user would drive it. Each test starts from a freshly launched activity, and the helpers
 * find views by their text, click the nearest clickable ancestor and read shadow state. The tests
 * then check layout, the messages sent to Unity, started activities, toasts, dialogs, scheduled
 * alarms and the report intents that Launcher.reports collects, reading each report's extras by
 * the two keys below.
 */
package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvatia.stubs.AdServer;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SliderTest {

	/**
	 * Extra key whose string lists the offers a report carries; the tests only check that it
	 * contains a given app name.
	 */
	private static final String OFFERS = "com.ironsource.mobilcore.LanvaTiaReport_extra_offers";
	/**
	 * Extra key of a report's result string, compared against "S" and "AI" below.
	 */
	private static final String RESULT = "com.ironsource.lanvatia.LanvaTiaReport_extra_result";

	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		mActivity = Launcher.launchWithGameObject();
	}

	/** Clicks the widget that shows the text. */
	private void click(String text) throws Exception {
		View view = find(text);
		// The matched view is often a text child of the clickable row, so this climbs the parents
		// until it reaches one with a click listener.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		Launcher.waitFor(() -> true);
	}

	private View find(String text) {
		return Launcher.viewWithText(mActivity.getWindow().getDecorView(), text);
	}

	private boolean menuOpen() {
		// The menu container sits four parents above the "Daily bonus" text, and the menu counts
		// as open only while that container is VISIBLE.
		return ((View) find("Daily bonus").getParent().getParent().getParent().getParent()).getVisibility() == View.VISIBLE;
	}

	private List<?> alarms() {
		return shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void theHandleOpensAndClosesTheMenuOfWidgetsWhichReportTheirOffers() throws Exception {
		for (String text : new String[] { "Daily bonus", "Collect your free coins", "3", "Leaderboard", "About", "More free games" }) {
			assertNotNull(text, find(text));
		}
		LinearLayout firstApp = (LinearLayout) find("Star Runner").getParent();
		assertNotNull(((ImageView) firstApp.getChildAt(0)).getDrawable());
		assertNotNull(find("Word Hunt"));
		// Gem Miner is in the feed but gets no widget, yet the report checked after the menu opens
		// still lists it.
		assertNull(find("Gem Miner"));
		assertFalse(menuOpen());

		click("Menu");
		assertTrue(menuOpen());
		View badge = find("3");
		// The badge must end exactly at its parent's right padding edge, and each line below must
		// end no further right than the badge's left edge.
		assertEquals(((View) badge.getParent()).getWidth() - ((View) badge.getParent()).getPaddingRight(), badge.getRight());
		for (String text : new String[] { "Daily bonus", "Collect your free coins" }) {
			assertTrue(text, find(text).getWidth() > 0 && ((View) find(text).getParent()).getRight() <= badge.getLeft());
		}
		assertTrue(Launcher.reports(mActivity, 27).get(0).getStringExtra(OFFERS).contains("Gem Miner"));
		click("Menu");
		assertFalse(menuOpen());
		assertTrue(Launcher.reports(mActivity, 30).get(0).getStringExtra(OFFERS).contains("Star Runner"));
	}

	@Test
	public void aFeedWithoutAdsShowsTheAppsWidgetEmpty() throws Exception {
		// Overwriting the cached feed with an empty JSON object and relaunching leaves the apps
		// widget in place with no app rows.
		Files.write(new File(mActivity.getFilesDir(), "offerwall_assets/offerwall_feed_json.json").toPath(), "{}".getBytes());
		mActivity = Launcher.launchWithGameObject();
		assertNotNull(find("More free games"));
		assertNull(find("Star Runner"));
	}

	@Test
	public void aLineButtonClickReachesUnityOnlyWithACallbackId() throws Exception {
		click("Menu");
		click("Daily bonus");
		click("About");
		// About is also clicked but sends nothing, so the list holds only the Daily bonus message.
		assertEquals(Arrays.asList("GameManager.OnWidgetClick(daily_bonus)"), UnityPlayer.sentMessages);
	}

	@Test
	public void aMarketOfferClosesTheSliderOpensTheStoreReportsAndMonitors() throws Exception {
		click("Menu");
		click("Star Runner");
		assertFalse(menuOpen());
		assertEquals("market://details?id=com.example.starrunner", shadowOf(mActivity).getNextStartedActivity().getDataString());
		assertEquals("S", Launcher.reports(mActivity, 99).get(0).getStringExtra(RESULT));
		// Star Runner was clicked, so it is missing from the offers reported when the menu closes.
		assertFalse(Launcher.reports(mActivity, 30).get(0).getStringExtra(OFFERS).contains("Star Runner"));
		assertEquals(1, alarms().size());
	}

	@Test
	public void aPlayUrlOfAnInstalledAppIsReportedAsInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.puzzlebox";
		shadowOf(mActivity.getPackageManager()).installPackage(installed);
		click("Menu");
		click("Puzzle Box");
		assertEquals("market://details?id=com.example.puzzlebox", shadowOf(mActivity).getNextStartedActivity().getDataString());
		// The assertion reads the second collected report, the first with index 0 being a
		// different one, and expects the installed-app result and no alarm.
		assertEquals("AI", Launcher.reports(mActivity, 99).get(1).getStringExtra(RESULT));
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void anApkOfferIsDownloadedOnceAndOfferedForInstall() throws Exception {
		AdServer server = new AdServer(Launcher.SERVER_PORT, Launcher.SERVER_FILES).start();
		try {
			click("Menu");
			click("Tiny Farm");
			assertEquals("The app will be downloaded to your device shortly", ShadowToast.getTextOfLatestToast());
			click("Tiny Farm");
			assertEquals("Already downloading apk", ShadowToast.getTextOfLatestToast());
			Launcher.waitFor(() -> shadowOf(mActivity.getApplication()).peekNextStartedActivity() != null);
			Intent install = shadowOf(mActivity.getApplication()).getNextStartedActivity();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// Comparing lengths checks that the whole served APK reached the file the install
			// intent points at.
			assertEquals(new File(Launcher.SERVER_FILES, "tinyfarm.apk").length(), new File(install.getData().getPath()).length());
			assertEquals(1, alarms().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anyOtherUrlShowsTheLoadingDialog() throws Exception {
		click("Menu");
		click("Word Hunt");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading...", shadowOf(dialog).getMessage());
	}
}
