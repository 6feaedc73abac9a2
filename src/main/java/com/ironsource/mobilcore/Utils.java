/*
 * Dispatches the calls an offerwall page sends through its bridge to OfferWallManager, MCUtils and
 * the hosting activity, and answers each with a string. call is the single entry point, and
 * openOffer and close run from it. close is also package-visible to other closers. mIsShowing is
 * set only by setOfferWallIsShowing and lets close reset the manager's showing flag once.
 * mListener gets AGREED after an offer is opened or DECLINE after the page's close.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * What the offerwall page can ask for through its bridge (MCWebChromeClient).
 */
class Utils {

	/**
	 * Both names go into the click report and into the install monitor call, so a click and its
	 * later install check carry the same flow values.
	 */
	private static final String FLOW = "OfferWall";
	private static final String FLOW_NAME = "offerWall";

	private final String mToken;
	private final Activity mActivity;
	private final WebView mWebView;
	private final ConfirmationResponse mListener;
	/**
	 * Read back by the page through shouldDownloadOfferwallAssets as "true" or "false"; it is
	 * false until the setter runs.
	 */
	private boolean mShouldDownloadOfferwallAssets;
	private boolean mIsShowing;

	Utils(String token, Activity activity, WebView webView, ConfirmationResponse listener) {
		mToken = token;
		mActivity = activity;
		mWebView = webView;
		mListener = listener;
	}

	public void setShouldDownloadOfferwallAssets(boolean shouldDownloadOfferwallAssets) {
		mShouldDownloadOfferwallAssets = shouldDownloadOfferwallAssets;
	}

	/**
	 * Runs one call of the page.
	 *
	 * @return the answer for the page, "" for calls that give none
	 */
	String call(String method, JSONArray args) throws JSONException {
		OfferWallManager manager = OfferWallManager.getInstance();
		// Calls that answer return early and the other known calls fall through to the shared ""
		// return; an unknown name throws JSONException, so the bridge gets a failure rather than
		// an empty answer.
		if (method.equals("shouldDownloadOfferwallAssets")) {
			return String.valueOf(mShouldDownloadOfferwallAssets);
		} else if (method.equals("getServerUrl")) {
			return MCUtils.getServerUrl(mActivity);
		} else if (method.equals("downloadAndStoreFile")) {
			// getString throws JSONException when the first two entries are missing; the third is
			// read with optBoolean, so a missing flag counts as false.
			manager.downloadAndStoreFile(args.getString(0), args.getString(1), args.optBoolean(2));
		} else if (method.equals("notifyRequstedAllAssets")) {
			manager.notifyRequstedAllAssets();
		} else if (method.equals("getOfferwallJson")) {
			return manager.getOfferwallJson(false);
		} else if (method.equals("setOfferWallIsShowing")) {
			// Records that this instance raised the manager's flag, so close lowers it again; the
			// view turns visible and takes focus only on this call.
			mIsShowing = true;
			manager.setOfferWallIsShowing(true);
			mWebView.setVisibility(View.VISIBLE);
			mWebView.requestFocus();
		} else if (method.equals("openOffer")) {
			openOffer(args.getString(0));
		} else if (method.equals("close")) {
			close(ConfirmationResponse.TYPE.DECLINE);
		} else {
			throw new JSONException("unknown call " + method);
		}
		return "";
	}

	/**
	 * Opens the offer the user picked in the store, reports it, monitors its install and closes
	 * the wall with AGREED.
	 */
	private void openOffer(String clickUrl) {
		// The offer is looked up in a fresh parse of the current feed; a click url absent from the
		// feed gives an empty offer JSON, yet the report is sent and the store still opens.
		OfferEntity offer = OffersList.currentOffers(mActivity).getOffer(clickUrl);
		String offerJson = offer != null ? offer.asJson() : "";
		String packageName = MCUtils.extractPackageFromMarketUrl(clickUrl);

		Intent report = new Intent(mActivity, LanvaTiaReport.class);
		report.putExtra(MCUtils.EXTRA_REPORT_TYPE, 99);
		report.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_flow", FLOW);
		report.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type", FLOW_NAME);
		report.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_result", "S");
		report.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offer", offerJson);
		report.putExtra(MCUtils.EXTRA_TOKEN, mToken);
		mActivity.startService(report);

		// Install monitoring starts only for a package not yet installed, while the "S" report
		// above is sent either way.
		if (!MCUtils.checkAlreadyInstalled(mActivity, packageName)) {
			MCUtils.monitorInstall(mActivity, mToken, FLOW_NAME, packageName, null, 3, offerJson, LanvaTiaOffer.FROM_MARKET, FLOW, -1);
		}
		// The store intent starts before close, so the listener hears AGREED only after the
		// activity was asked to open the url.
		mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
		close(ConfirmationResponse.TYPE.AGREED);
	}

	/**
	 * Takes the page off the screen and gives the listener, if any, the user's answer.
	 */
	void close(ConfirmationResponse.TYPE answer) {
		// Each step is guarded, so a second close on a detached page removes nothing and leaves
		// the manager's flag alone, while the listener is still called again.
		if (mWebView.getParent() != null) {
			((ViewGroup) mWebView.getParent()).removeView(mWebView);
		}
		if (mIsShowing) {
			mIsShowing = false;
			OfferWallManager.getInstance().setOfferWallIsShowing(false);
		}
		if (mListener != null) {
			mListener.onConfirmation(answer);
		}
	}
}
