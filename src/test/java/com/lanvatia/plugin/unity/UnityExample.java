package com.lanvatia.plugin.unity;

import com.lanvatia.stubs.AdServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: starts MainActivity under Robolectric beside the ad server stand-in and
 * does Unity's part, calling the plugin's methods by name, then prints what reached Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer(Launcher.SERVER_PORT, Launcher.SERVER_FILES).start();
		try {
			MainActivity activity = Launcher.launch().get();
			Launcher.unityCall(activity, "setGameObjectForCallback", "GameManager");
			Launcher.unityCall(activity, "showOfferwall");
			Launcher.unityCall(activity, "dropIcon");
			System.out.println("Messages that reached Unity: " + UnityPlayer.sentMessages);
		} finally {
			server.stop();
		}
	}
}
