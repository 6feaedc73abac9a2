/*
 * Exercises the activity's dropIcon call, which Launcher invokes by name as Unity would. Agree in
 * the agreement dialog broadcasts an install-shortcut intent for the first offer not yet installed
 * and sends a type-99 report. Decline and cancel answer without a shortcut, and with
 * agreement.html missing no dialog opens. Answers are read from UnityPlayer.sentMessages.
 */
package com.lanvatia.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DropIconTest {

	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		// Each test starts from reset SDK singletons with GameManager as the callback object, so
		// sentMessages holds only this test's answers.
		mActivity = Launcher.launchWithGameObject();
	}

	private Dialog dropIcon() throws Exception {
		Launcher.unityCall(mActivity, "dropIcon");
		return ShadowDialog.getLatestDialog();
	}

	private void click(Dialog dialog, String button) throws Exception {
		Launcher.viewWithText(dialog.getWindow().getDecorView(), button).performClick();
		// A condition that is already true still idles the main looper once, which runs the work
		// the click posted.
		Launcher.waitFor(() -> true);
	}

	/** The shortcut the last Agree dropped. */
	private Intent shortcut() {
		Intent dropped = null;
		// The last matching broadcast wins, so after several drops this gives the newest shortcut;
		// null means none was broadcast.
		for (Intent intent : shadowOf(mActivity.getApplication()).getBroadcastIntents()) {
			if (intent.getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
				dropped = intent;
			}
		}
		return dropped;
	}

	@Test
	public void agreeDropsAShortcutForTheFirstOfferAndAnswersAgreed() throws Exception {
		click(dropIcon(), "Agree");
		Intent shortcut = shortcut();
		assertEquals("Star Runner", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("market://details?id=com.example.starrunner",
				((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
		assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
		assertEquals("shortcut", Launcher.reports(mActivity, 99).get(0)
				.getStringExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_icon_type"));
		assertEquals(Arrays.asList("GameManager.OnConfirmation(AGREED)"), UnityPlayer.sentMessages);
	}

	@Test
	public void anInstalledFirstOfferIsPassedOver() throws Exception {
		// With Star Runner marked installed, the shortcut must go to Puzzle Box, so the installed
		// first offer is skipped.
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.starrunner";
		shadowOf(mActivity.getPackageManager()).installPackage(installed);
		click(dropIcon(), "Agree");
		assertEquals("Puzzle Box", shortcut().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	@Test
	public void declineAndBackAnswerWithoutAShortcut() throws Exception {
		click(dropIcon(), "Decline");
		// Cancelling the second dialog, as the back key does, answers BACK after the earlier
		// DECLINE.
		dropIcon().cancel();
		Launcher.waitFor(() -> true);
		assertNull(shortcut());
		assertEquals(Arrays.asList("GameManager.OnConfirmation(DECLINE)", "GameManager.OnConfirmation(BACK)"), UnityPlayer.sentMessages);
	}

	@Test
	public void withoutTheAgreementFileNoDialogOpens() throws Exception {
		new File(mActivity.getFilesDir(), "agreement.html").delete();
		assertNull(dropIcon());
	}
}
