/*
 * Downloads an offer's APK on a background thread into the app's files directory, then, on the
 * main thread, opens the install prompt and schedules install monitoring. Every caller shares one
 * lazily created instance. init must run before any download, because the file path, the install
 * intent and the package lookup all use the stored application context. A name counts as
 * downloading from the call until the main-thread callback, whether the download succeeds or
 * fails.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the APK of an "ApkDownload" offer into the app's files, then offers its install and
 * monitors it.
 */
class DownloadManagerHandler {

	private static DownloadManagerHandler sInstance;

	/**
	 * Names of apps being downloaded. The caller's thread and the main-thread callback both change
	 * it, so every access holds this object's lock. Duplicate names collapse, so when two
	 * downloads of one name overlap, the first to finish clears the mark for both.
	 */
	private final Set<String> mDownloadingApps = new HashSet<String>();
	private Context mContext;

	static synchronized DownloadManagerHandler getInstance() {
		if (sInstance == null) {
			sInstance = new DownloadManagerHandler();
		}
		return sInstance;
	}

	void init(Context context) {
		mContext = context.getApplicationContext();
	}

	synchronized boolean isDownloadingApp(String name) {
		return mDownloadingApps.contains(name);
	}

	void downloadFileToInternalStorage(final String url, final String name, String imgPath, final String offerJson,
			final String flow, final int offerIndex, boolean showProgress, final String flowName) {
		synchronized (this) {
			mDownloadingApps.add(name);
		}
		// The file is named after the app, e.g. name "game" gives files/game.apk; a second
		// download of the same name writes over it.
		final File apkFile = new File(mContext.getFilesDir(), name + ".apk");
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean success = false;
				try {
					HttpResponse response = MCUtils.getHttpClient().execute(new HttpGet(url));
					// Only a 200 response writes the file; any other status leaves success false,
					// so no install is offered and no error is reported.
					if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
						FileOutputStream out = new FileOutputStream(apkFile);
						response.getEntity().writeTo(out);
						out.close();
						success = true;
					}
				} catch (Exception e) {
					MCUtils.reportError(mContext, DownloadManagerHandler.class.getName(), e);
				}
				final boolean downloaded = success;
				// The set update runs in this posted callback whatever the outcome, so a failed
				// download also clears its mark; the install intent is started only after a
				// success.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						synchronized (DownloadManagerHandler.this) {
							mDownloadingApps.remove(name);
						}
						if (downloaded) {
							offerInstall(apkFile, offerJson, flow, offerIndex, flowName);
						}
					}
				});
			}
		}).start();
	}

	private void offerInstall(File apkFile, String offerJson, String flow, int offerIndex, String flowName) {
		Intent install = new Intent(Intent.ACTION_VIEW);
		install.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(install);

		// The package name is read from the downloaded archive. If the archive can't be parsed,
		// the install prompt has still been shown, but nothing is monitored.
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
		if (info != null) {
			// Tracker key 3 and install source 2 go to monitorInstall as they stand, and it puts
			// the tracker key in the tracker's intent.
			MCUtils.monitorInstall(mContext, MCUtils.getToken(mContext), flowName, info.packageName, apkFile.getPath(), 3, offerJson, 2, flow, offerIndex);
		}
	}
}
