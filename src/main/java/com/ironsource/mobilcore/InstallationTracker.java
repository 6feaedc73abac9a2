package com.ironsource.mobilcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fires two minutes after an offer's app was sent to the store: reports whether the app is now
 * installed ("I") or not ("NI"), with the extras the tracking was scheduled with.
 */
public class InstallationTracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getStringExtra(MCUtils.EXTRA_PACKAGE);
		boolean installed = packageName != null && MCUtils.checkAlreadyInstalled(context, packageName);
		Logger.log("InstallationTracker | " + packageName + " installed: " + installed, 55);

		Intent report = new Intent(context, LanvaTiaReport.class);
		report.putExtras(intent);
		report.putExtra(MCUtils.EXTRA_REPORT_TYPE, 99);
		report.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_result", installed ? "I" : "NI");
		context.startService(report);
	}
}
