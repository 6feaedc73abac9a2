package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * Helpers shared by the offerwall, the slider and the reports.
 */
class MCUtils {

	static final String EXTRA_TOKEN = "1%dns#ge1%dk1%do1%dt";
	static final String EXTRA_REPORT_TYPE = "s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr";
	static final String EXTRA_PACKAGE = "s#ge1%dms#ga1%dns#g_s#ges#ggs#ga1%dks#gcs#ga1%dps#g_s#ga1%dr1%dt1%dxs#ge";
	static final String EXTRA_TRACKER_KEY = "1%dts#ge1%dk1%drs#ga1%dms#g_1%dks#gcs#ga1%dr1%dts#g_s#ga1%dr1%dt1%dxs#ge";
	static final String PREF_TOKEN = "1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp";

	/**
	 * Returns the prefs file that LanvaTiaOffer, OfferWallManager and the widgets share.
	 */
	@SuppressLint("InlinedApi")
	static SharedPreferences getSharedPrefs(Context context) {
		return context.getSharedPreferences("1%dss#gfs#ge1%dr1%dps#g_s#gds#ge1%drs#gas#ghs#gSs#g_s#ge1%dr1%dos#gCs#ge1%dls#gis#gb1%do1%dm",
				Context.MODE_MULTI_PROCESS);
	}

	/** @return the token LanvaTia.init stored */
	static String getToken(Context context) {
		return Guard.decrypt(getSharedPrefs(context).getString(PREF_TOKEN, ""));
	}

	/**
	 * A client for the ad server's http urls. Its own connection manager keeps the client off the
	 * SSL classes, which the platform's older org.apache.http copies shadow.
	 */
	static HttpClient getHttpClient() {
		return HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
				.build();
	}

	/**
	 * The ad server's address, from the app's string resource lanvatia_server_url.
	 */
	static String getServerUrl(Context context) {
		int id = context.getResources().getIdentifier("lanvatia_server_url", "string", context.getPackageName());
		return context.getString(id);
	}

	/**
	 * @return the url of the flow page, e.g. offerWall gives SERVER/offerwall_flow.html
	 */
	static String getFlowUrl(Activity activity, String flowName) {
		return getServerUrl(activity) + "/" + flowName.toLowerCase() + "_flow.html";
	}

	/**
	 * Sends a type 70 report: clazz###message###class:line of the frame that threw.
	 */
	static void reportError(Context context, String clazz, Exception ex) {
		StackTraceElement stackTraceElement = ex.getStackTrace()[0];
		Intent i = new Intent(context, LanvaTiaReport.class);
		i.putExtra(EXTRA_TOKEN, getToken(context));
		i.putExtra(EXTRA_REPORT_TYPE, 70);
		i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_ex",
				new StringBuilder(String.valueOf(clazz))
						.append("###").append(ex.getLocalizedMessage())
						.append("###").append(stackTraceElement.getClassName())
						.append(":").append(stackTraceElement.getLineNumber()).toString());
		context.startService(i);
	}

	static String md5(String string) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the id parameter of a market url, e.g. market://details?id=com.a&b=c gives com.a
	 */
	static String extractPackageFromMarketUrl(String marketUrl) {
		int start = marketUrl.indexOf("id=");
		if (start < 0) {
			return "";
		}
		String packageName = marketUrl.substring(start + 3);
		int end = packageName.indexOf('&');
		return end < 0 ? packageName : packageName.substring(0, end);
	}

	static boolean checkAlreadyInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Schedules InstallationTracker two minutes on, as LanvaTiaOffer.trackInstallationFromMarket
	 * does, with what its report needs. The package's own request code keeps each tracked package
	 * in its own alarm, and FLAG_UPDATE_CURRENT gives it this call's extras.
	 */
	static void monitorInstall(Context context, String token, String flowType, String packageName, String apkPath,
			int trackerKey, String offerJson, int installSource, String flow, int offerIndex) {
		Intent intent = new Intent(context, InstallationTracker.class);
		intent.setAction("track_install");
		intent.putExtra(EXTRA_TOKEN, token);
		intent.putExtra(EXTRA_PACKAGE, packageName);
		intent.putExtra(EXTRA_TRACKER_KEY, trackerKey);
		intent.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_flow", flow);
		intent.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type", flowType);
		intent.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offer", offerJson);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, packageName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (2 * 60 * 1000), pendingIntent);
	}
}
