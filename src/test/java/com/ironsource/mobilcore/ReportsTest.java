/*
 * Drives LanvaTiaReport and the install tracker under Robolectric. A report's extras reach the
 * AdServer unchanged, and a report with no server running is logged as dropped. Monitored installs
 * are checked by alarms two minutes on. An unreadable token on the first LanvaTiaOffer is reported
 * as type 70. Reports are found through Launcher.reports, which filters the services started so
 * far by their type extra.
 */
package com.ironsource.mobilcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lanvatia.plugin.unity.Launcher;
import com.lanvatia.stubs.AdServer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	private void report(Intent intent) {
		// The service is built, created and given one start command directly, so the test runs its
		// start handling without the framework starting it.
		Robolectric.buildService(LanvaTiaReport.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void aReportReachesTheServerWithItsExtrasAsTheyAre() throws Exception {
		AdServer server = new AdServer(Launcher.SERVER_PORT, Launcher.SERVER_FILES).start();
		try {
			Intent intent = new Intent(mApp, LanvaTiaReport.class);
			intent.putExtra(MCUtils.EXTRA_TOKEN, "T0K");
			intent.putExtra(MCUtils.EXTRA_REPORT_TYPE, 27);
			intent.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offers", "[{\"title\":\"A\"}]");
			report(intent);

			JSONObject received = new JSONObject(server.reports.poll(10, TimeUnit.SECONDS));
			// Exactly three keys means the server got the three extras and nothing added; the
			// offers string is compared as text, not re-parsed.
			assertEquals(3, received.length());
			assertEquals("T0K", received.getString(MCUtils.EXTRA_TOKEN));
			assertEquals(27, received.getInt(MCUtils.EXTRA_REPORT_TYPE));
			assertEquals("[{\"title\":\"A\"}]", received.getString("com.ironsource.mobilcore.LanvaTiaReport_extra_offers"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void withTheServerDownAReportIsDroppedAndLogged() throws Exception {
		// Debug logging is switched on before the report, and no AdServer runs in this test, so
		// the report has nowhere to go and the wait looks for the error line under the LanvaTia
		// tag.
		Logger.setLogType(LanvaTia.LOG_TYPE.DEBUG);
		report(new Intent(mApp, LanvaTiaReport.class).putExtra(MCUtils.EXTRA_REPORT_TYPE, 70));
		Launcher.waitFor(() -> ShadowLog.getLogsForTag("LanvaTia").stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.contains("report dropped")));
	}

	@Test
	public void theTrackerFiresTwoMinutesOnAndReportsWhetherTheAppIsInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.installed";
		shadowOf(mApp.getPackageManager()).installPackage(installed);
		AlarmManager alarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		MCUtils.getSharedPrefs(mApp).edit().putString(MCUtils.PREF_TOKEN, "T0K").commit();
		LanvaTiaOffer offer = new LanvaTiaOffer(Robolectric.buildActivity(Activity.class).setup().get());

		// Each package is watched twice: through monitorInstall under its own name and through
		// trackInstallationFromMarket under its name plus ".market", giving four alarms and so
		// four type-99 reports.
		for (String packageName : new String[] { "com.example.installed", "com.example.missing" }) {
			MCUtils.monitorInstall(mApp, "T0K", "Slider", packageName, null, 3, "{}", 1, "OfferWall", -1);
			offer.trackInstallationFromMarket(true, packageName + ".market");
		}
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Each alarm must be due 120000 ms from now within five seconds; sending its
			// PendingIntent fires the check at once instead of waiting.
			assertTrue(Math.abs(alarm.getTriggerAtMs() - System.currentTimeMillis() - 2 * 60 * 1000) < 5000);
			alarm.operation.send();
		}
		Launcher.waitFor(() -> Launcher.reports(mApp, 99).size() == 4);
		Map<String, String> results = new HashMap<String, String>();
		for (Intent report : Launcher.reports(mApp, 99)) {
			assertEquals("T0K", report.getStringExtra(MCUtils.EXTRA_TOKEN));
			results.put(report.getStringExtra(MCUtils.EXTRA_PACKAGE), report.getStringExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_result"));
		}
		// Only the installed name gets "I"; no ".market" name is installed, so even the installed
		// app's market twin gets "NI".
		assertEquals(Map.of("com.example.installed", "I", "com.example.missing", "NI",
				"com.example.installed.market", "NI", "com.example.missing.market", "NI"), results);
	}

	@Test
	public void aFirstOfferThatCantReadTheTokenReportsTheError() throws Exception {
		// exIntent is cleared and the token is stored as an int, so the constructor's read of it
		// fails; the reported exception text must begin with the class and "###".
		LanvaTiaOffer.exIntent = null;
		MCUtils.getSharedPrefs(mApp).edit().putInt(MCUtils.PREF_TOKEN, 7).commit();
		new LanvaTiaOffer(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue(Launcher.reports(mApp, 70).get(0).getStringExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_ex")
				.startsWith(LanvaTiaOffer.class + "###"));
	}
}
