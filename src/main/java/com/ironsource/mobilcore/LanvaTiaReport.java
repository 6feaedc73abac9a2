package com.ironsource.mobilcore;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends each report it is started with to the ad server: the intent's extras, keys and values as
 * they are, as one JSON object posted to SERVER/report.
 */
public class LanvaTiaReport extends Service {

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		final String serverUrl = MCUtils.getServerUrl(this);
		new Thread(new Runnable() {

			@Override
			public void run() {
				send(serverUrl, intent.getExtras());
			}
		}).start();
		return START_NOT_STICKY;
	}

	private void send(String serverUrl, Bundle extras) {
		try {
			JSONObject report = new JSONObject();
			if (extras != null) {
				for (String key : extras.keySet()) {
					report.put(key, JSONObject.wrap(extras.get(key)));
				}
			}
			HttpPost post = new HttpPost(serverUrl + "/report");
			post.setEntity(new StringEntity(report.toString(), ContentType.APPLICATION_JSON));
			EntityUtils.consume(MCUtils.getHttpClient().execute(post).getEntity());
		} catch (Exception e) {
			Logger.log("LanvaTiaReport | report dropped: " + e, 2);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
