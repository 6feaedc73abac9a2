/*
 * Holds the SDK's static entry points, which hand work to the OfferWallManager and
 * DownloadManagerHandler singletons and to one shared MCSlider. init stores the token in the
 * shared prefs, starts reading the agreement file and initialises both singletons, and the other
 * calls depend on it having run. showOfferWall checks and sets the manager's just-opened flag
 * before running the flow page. dropIconOffer shows an agreement dialog in which Agree, Decline
 * and cancelling report AGREED, DECLINE and BACK to the listener.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;

/**
 * The SDK's entry: init, the slider, the offerwall and the drop icon offer.
 */
public class LanvaTia {

	public enum LOG_TYPE {
		DEBUG
	}

	private static final String FILE_NAME_AGREEMENT = "agreement.html";
	private static final String ICON_TYPE = "shortcut";

	/**
	 * One slider serves the whole process, so closeSliderIfNeeded in any widget reaches the menu
	 * that setContentViewWithSlider built last.
	 */
	private static final MCSlider sSlider = new MCSlider();

	/**
	 * Stores the token, reads the agreement and sets up the offerwall.
	 */
	public static void init(Activity activity, String token, LOG_TYPE logType) {
		Logger.setLogType(logType);
		// commit writes synchronously, so the token is stored before either manager is initialised
		// below.
		MCUtils.getSharedPrefs(activity).edit().putString(MCUtils.PREF_TOKEN, token).commit();
		// The read runs on its own; its callback only logs, and nothing here waits for it to
		// finish.
		new ReadFileAsyncTask(new ReadFileAsyncTask.OnPostListener() {

			@Override
			public void onPostCalled() {
				Logger.log("LanvaTia | init | agreement read", 55);
			}
		}, activity, FILE_NAME_AGREEMENT).start();
		DownloadManagerHandler.getInstance().init(activity);
		OfferWallManager.getInstance().init(activity, token);
	}

	public static MCSlider getSlider() {
		return sSlider;
	}

	/**
	 * Opens the offerwall; a second call while the first one's 2 seconds run is dropped.
	 */
	public static void showOfferWall(Activity activity, ConfirmationResponse listener) {
		OfferWallManager manager = OfferWallManager.getInstance();
		if (manager.wasOfferwallJustOpened()) {
			Logger.log("LanvaTia | showOfferWall | an offerwall was just opened", 55);
			return;
		}
		// Because the flag is set before runFlowHtml, a second call made while the page loads
		// returns at the check above; this class never clears the flag.
		manager.setOfferwallJustOpened(true);
		manager.runFlowHtml(activity, listener);
	}

	/**
	 * Shows the agreement with Agree and Decline. Agree drops a home-screen shortcut for the first
	 * offer of the feed whose app is not installed.
	 */
	public static void dropIconOffer(final Activity activity, final ConfirmationResponse listener) {
		final LanvaTiaOffer offer = new LanvaTiaOffer(activity);

		WebView agreement = new WebView(activity);
		// Loads the same agreement file name that init reads, from the app's files directory.
		agreement.loadUrl("file://" + new File(activity.getFilesDir(), FILE_NAME_AGREEMENT).getPath());
		Button agree = new Button(activity);
		agree.setText("Agree");
		Button decline = new Button(activity);
		decline.setText("Decline");
		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(agree, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(decline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		LinearLayout dialogView = new LinearLayout(activity);
		dialogView.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the agreement all the height the button row leaves.
		dialogView.addView(agreement, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		dialogView.addView(buttons);

		offer.setView(dialogView);
		final AlertDialog dialog = offer.showDialog();
		// Without a dialog the method returns before any button is wired, so the listener is never
		// called.
		if (dialog == null) {
			return;
		}
		agree.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Dismissing, not cancelling, keeps the cancel listener from also firing, so Agree
				// reports only AGREED.
				dialog.dismiss();
				dropIcon(activity, offer);
				listener.onConfirmation(ConfirmationResponse.TYPE.AGREED);
			}
		});
		decline.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				dialog.dismiss();
				listener.onConfirmation(ConfirmationResponse.TYPE.DECLINE);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialogInterface) {
				listener.onConfirmation(ConfirmationResponse.TYPE.BACK);
			}
		});
	}

	/**
	 * Walks the current offers in order and stops after the first whose market package is not
	 * installed. If every package is installed, no shortcut is sent and nothing is reported.
	 */
	private static void dropIcon(Activity activity, LanvaTiaOffer offer) {
		OfferWallManager manager = OfferWallManager.getInstance();
		for (OfferEntity entity : OffersList.currentOffers(activity)) {
			if (!offer.isAppInstalled(MCUtils.extractPackageFromMarketUrl(entity.getClickUrl()))) {
				String imgPath = entity.getImgPath().replaceFirst("^file://", "");
				if (!imgPath.startsWith(manager.getOfferwallAssetsPath())) {
					imgPath = manager.getOfferwallAssetsPath() + "/offerwall/" + imgPath;
				}
				Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, entity.getName());
				shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(entity.getClickUrl())));
				Bitmap icon = BitmapFactory.decodeFile(imgPath);
				// When the image can't be decoded the shortcut is still sent, just without an
				// icon.
				if (icon != null) {
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
				}
				activity.sendBroadcast(shortcut);
				offer.reportIconType(99, ICON_TYPE);
				return;
			}
		}
	}
}
