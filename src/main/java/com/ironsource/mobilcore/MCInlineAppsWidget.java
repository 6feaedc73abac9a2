/*
 * Builds a slider widget that shows a header and up to four app offers in a two-by-two grid,
 * filled from the offer-wall JSON. buildFromJSON parses the "ads" array into two offer lists and
 * hands the entries at indices 0 to 3 to the single-app widgets through an index map. A tap
 * reaches one shared listener. Store links open the market app and send reports, "ApkDownload"
 * offers start a download, and any other URL loads in an offscreen WebView until it redirects to a
 * store link. Going visible reports every offer, and going hidden reports the offers not opened
 * through a store link.
 */
package com.ironsource.mobilcore;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.ironsource.mobilcore.MCInlineSingleAppWidget.IOnSingleAppWidgetClickedListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MCInlineAppsWidget extends MCBaseWidget {

	private static final String DEFAULT_LOADING_TEXT = "Loading...";
	
	private static final String FLOW_NAME = "Slider";	
	private static final String FLOW = "OfferWall";	
	
	private MCGroupHeaderWidget mHeaderWidget;	
	
	private MCInlineSingleAppWidget mApp1Widget;
	private MCInlineSingleAppWidget mApp2Widget;	
	private MCInlineSingleAppWidget mApp3Widget;
	private MCInlineSingleAppWidget mApp4Widget;
	
	private SparseArray<MCInlineSingleAppWidget> mSingleAppWidgetsMap;	
	
	/**
	 * mOffersOriginal keeps every parsed offer for lookups by click URL. mOffersFinalReport is
	 * reset to a clone of it on each VISIBLE change and loses an offer each time that offer opens
	 * through a store link, so the HIDDEN report lists only the rest.
	 */
	private OffersList mOffersOriginal = new OffersList();
	private OffersList mOffersFinalReport = new OffersList();
	
	private String mLoadingText;	
	private String mToken;	
	
	public MCInlineAppsWidget(Context context, MCSliderStyle style) {		
		super(context, style);		
		// The token is read from shared preferences, with an empty default when the key is absent,
		// and passed through Guard.decrypt. It is attached to every report intent and passed to
		// install monitoring.
		mToken = Guard.decrypt(MCUtils.getSharedPrefs(context).getString("1%dns#ge1%dk1%do1%dts#g_1%dss#gfs#ge1%dr1%dp", ""));
	}

	@Override
	public String getWidgetType() {
		return "ironsourceInlineApps";
	}

	@Override
	public void buildFromJSON(JSONObject jsonObject) throws JSONException {
		super.buildFromJSON(jsonObject, true);		
		
		mLoadingText = jsonObject.optString("progressText", DEFAULT_LOADING_TEXT);
		mHeaderWidget.buildFromJSON(jsonObject);
		
		// If this JSON fails to parse, the exception is caught and printed, so the header stays
		// built and the layout params below are still applied.
		String offersJsonStr = OfferWallManager.getInstance().getOfferwallJson(false);
		try {
			JSONObject offersJsonObj = new JSONObject(offersJsonStr);
			JSONArray offersJsonArray = offersJsonObj.optJSONArray("ads");
			mOffersOriginal.parseJsonOffers(offersJsonArray);
			mOffersFinalReport.parseJsonOffers(offersJsonArray);
			
			// The null check in the loop condition skips the loop when "ads" is missing. Offers
			// past index 3 still go into both lists but have no widget, and a widget with no
			// matching offer is left unbuilt.
			for (int i=0; offersJsonArray != null && i < offersJsonArray.length(); i++) {
				JSONObject singleAppWidgetJson = offersJsonArray.getJSONObject(i);
				if (singleAppWidgetJson != null) {
					MCInlineSingleAppWidget singleAppWidget = mSingleAppWidgetsMap.get(i);
					if (singleAppWidget != null) {
						singleAppWidget.buildFromJSON(singleAppWidgetJson);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The cast inside this helper to LinearLayout.LayoutParams holds because setupViews added
		// each app view to a horizontal LinearLayout. Weight 1 on each view splits a row evenly
		// between its two widgets.
		setupAppWidgetLayoutParams(mApp1Widget, mApp2Widget, mApp3Widget, mApp4Widget);
	}	
	
	@Override
	public void notifyVisibilityState(EVisiblityState state) {
		// Reports fire only while the root view is visible and only on a real state change, so a
		// repeated notification of the same state sends no duplicate report.
		if (mRootWidgetView.getVisibility() == View.VISIBLE) {
			Logger.log("MCinlineAppsWidget | notifyVisibilityState() | old state " + getState().toString() + " new state: " + state.toString(), 55);
			if (getState() != state) {
				switch (state) {
				case VISIBLE:
					mOffersFinalReport = (OffersList) mOffersOriginal.clone();
					report(27,mOffersOriginal);
					break;
				case HIDDEN: 
					report(30,mOffersFinalReport);					
					break;					
				default:
					break;
				}
				// The base class is updated only after reporting, so the getState() comparison
				// above still sees the old state.
				super.notifyVisibilityState(state);					
			}
		}		
	}

	@Override
	protected void setupRootView() {
		mRootWidgetView = new LinearLayout(mContext);
		((LinearLayout)mRootWidgetView).setOrientation(LinearLayout.VERTICAL);
	}

	@Override
	protected void setupViews() {
		mHeaderWidget = new MCGroupHeaderWidget(mContext, mStyle);		
		
		final IOnSingleAppWidgetClickedListener listener = new IOnSingleAppWidgetClickedListener() {
			
			@Override
			public void onSingleAppWidgetClicked(String onClickUrl) {
				// An empty or null click URL is ignored. The same URL serves as both the target
				// and the key for finding the offer to report.
				if (!TextUtils.isEmpty(onClickUrl)) {
					boolean gotFromGooglePlay = handleUrlForGooglePlay(onClickUrl, onClickUrl);
					if (!gotFromGooglePlay) {
						Logger.log("slider ow_url: " + onClickUrl, 55);		
							// The offer is looked up in the full list by its click URL, so its
							// name and type decide between the download path and the WebView path.
							OfferEntity offer = mOffersOriginal.getOffer(onClickUrl);
							if (DownloadManagerHandler.getInstance().isDownloadingApp(offer.getName())) {
								Toast.makeText(mContext, "Already downloading apk", Toast.LENGTH_LONG).show();
							}
							else {
								if((onClickUrl != null) && (offer.getType().equals("ApkDownload"))) {
									Toast.makeText(mContext, "The app will be downloaded to your device shortly", Toast.LENGTH_LONG).show();
									DownloadManagerHandler.getInstance().downloadFileToInternalStorage(onClickUrl, offer.getName(),offer.getImgPath(),offer.asJson() , FLOW, -1, true,FLOW_NAME);
									}
									else{	
										openAppUrl(onClickUrl);
									}
								}	
							}
				
				}
			}
		};
		
		mApp1Widget = new MCInlineSingleAppWidget(mContext, mStyle, listener);
		mApp2Widget = new MCInlineSingleAppWidget(mContext, mStyle, listener);
		mApp3Widget = new MCInlineSingleAppWidget(mContext, mStyle, listener);
		mApp4Widget = new MCInlineSingleAppWidget(mContext, mStyle, listener);
		
		// Keys 0 to 3 match positions in the "ads" array, which is how buildFromJSON pairs offers
		// with widgets.
		mSingleAppWidgetsMap = new SparseArray<MCInlineSingleAppWidget>();
		mSingleAppWidgetsMap.put(0, mApp1Widget);
		mSingleAppWidgetsMap.put(1, mApp2Widget);
		mSingleAppWidgetsMap.put(2, mApp3Widget);
		mSingleAppWidgetsMap.put(3, mApp4Widget);
		
		LinearLayout row1 = new LinearLayout(mContext);
		row1.setOrientation(LinearLayout.HORIZONTAL);
		row1.addView(mApp1Widget.getWidgetView());
		row1.addView(mApp2Widget.getWidgetView());
		
		LinearLayout row2 = new LinearLayout(mContext);
		row2.setOrientation(LinearLayout.HORIZONTAL);
		row2.addView(mApp3Widget.getWidgetView());
		row2.addView(mApp4Widget.getWidgetView());
		
		// Children are stacked vertically as header, separator, first row, separator, second row.
		ViewGroup rootViewGroup = (ViewGroup) mRootWidgetView;
		rootViewGroup.addView(mHeaderWidget.getWidgetView());
		mStyle.addMiniSeparatorToViewGroup(rootViewGroup);
		rootViewGroup.addView(row1);
		mStyle.addMiniSeparatorToViewGroup(rootViewGroup);
		rootViewGroup.addView(row2);
	}
	
	@Override
	protected void populateUIWithContent() {
	}
	
	private void setupAppWidgetLayoutParams(MCInlineSingleAppWidget...appWidgets) {
		for (int i=0; i < appWidgets.length; i++) {
			View appWidgetView = appWidgets[i].getWidgetView();
			LayoutParams params = (LayoutParams) appWidgetView.getLayoutParams();
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;
			params.weight = 1;
			appWidgetView.setLayoutParams(params);
		}
	}

	private boolean handleUrlForGooglePlay(String fURL, final String urlToReport){    	
    	boolean ans = true;
    	String finalUrl = fURL;

    	if (finalUrl.contains("//play.google.com")) {
    		int indexOfID = fURL.indexOf("id=");
    		String packageNameFromBrowserMarketUrl = finalUrl.substring(indexOfID + 3);
    		finalUrl = "market://details?id=" + packageNameFromBrowserMarketUrl;
    	}
    	
		if ((finalUrl != null) && (finalUrl.startsWith("market://"))) {						  
			// Each lookup uses urlToReport, the URL the user tapped, rather than a redirect
			// target, so a WebView redirect still resolves to the tapped offer. The offer is
			// removed from the hide report, an "S" report is sent, then install monitoring starts
			// if the package is absent, or an "AI" report is sent if it is already installed.
			removeOfferReport(urlToReport);
			closeSliderIfNeeded();
			int index = findOfferbyUrl(urlToReport);
			String offerJson = mOffersOriginal.get(index).asJson();
			openReport("S", offerJson);
			String packageName = MCUtils.extractPackageFromMarketUrl(finalUrl);
			if(!MCUtils.checkAlreadyInstalled(mContext, packageName)) {					 
				index = findOfferbyUrl(urlToReport);
				String reportOfferJson = mOffersOriginal.get(index).asJson();
				MCUtils.monitorInstall(mContext, mToken, FLOW_NAME, packageName, null, 3, reportOfferJson,LanvaTiaOffer.FROM_MARKET, FLOW, -1);
			}
			else {
				openReport("AI", mOffersOriginal.get(findOfferbyUrl(urlToReport)).asJson());
			}
			
			final String finalUrl2 = finalUrl;			
			// The market intent is posted to the parent activity's UI thread.
			mParentActivity.runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					mParentActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl2)));
				}
			});
		}
		else {
			ans = false;
		}
		return ans;
    }	
	
	/**
	 * A progress dialog shows mLoadingText while the URL loads in a WebView that is never attached
	 * to the layout. Each redirect is passed to handleUrlForGooglePlay together with the tapped
	 * URL. Once a redirect yields a store link, the dialog closes and returning true stops the
	 * WebView from loading it. Other redirects keep loading, and a load error shows a toast and
	 * closes the dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void openAppUrl(final String url) {
		
		final ProgressDialog dialog = new ProgressDialog(mParentActivity);																						
		dialog.setMessage(mLoadingText);
		dialog.show();	
		
		WebView webView = new WebView(mContext);
		webView.clearCache(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setNeedInitialFocus(false);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url2) {
				boolean gotFromGooglePlay = handleUrlForGooglePlay(url2, url);
				boolean ans = false;				
				if (gotFromGooglePlay) {
					dialog.dismiss();
					ans = true;
				}
				return ans;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(mParentActivity, "You must have an internet connection to see offers", Toast.LENGTH_LONG).show();
				dialog.dismiss();
			};
		});	
		
		webView.loadUrl(url);
	}	
	
	/**
	 * Sends one offer-list event to the LanvaTiaReport service, tagged with the flow and flow
	 * type. If the list cannot be turned into a JSON array, an error report goes out first and
	 * this report is still sent without offers.
	 */
	private void report(int eventType, OffersList offerList){		
		Intent i = new Intent(mContext, LanvaTiaReport.class);
		i.putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr",eventType);
		i.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_flow",FLOW);
		i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type", FLOW_NAME);		
		try{			
			JSONArray ja = new JSONArray(offerList.toString());
			i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offers",ja.toString());
	
		} catch(Exception ex){
			StackTraceElement ste = ex.getStackTrace()[0];
			reportError(Utils.class.getName() + "###" + ex.getMessage() + "###" + ste.getFileName() + "##" + ste.getMethodName() + ":" + ste.getLineNumber());
		}
		i.putExtra("1%dns#ge1%dk1%do1%dt",mToken);
		mContext.startService(i);
		
	}
	
	/**
	 * Sends the error text as event 70 with the token.
	 */
	private void reportError(String error){
		Intent i = new Intent(mContext, LanvaTiaReport.class);
		i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_ex",error);
		i.putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr",70);		
		i.putExtra("1%dns#ge1%dk1%do1%dt",mToken);
		mContext.startService(i);
	}
	
	/**
	 * Sends event 99 for a single offer, with a result code such as "S" or "AI" and that offer's
	 * JSON.
	 */
	public void openReport(String result,String offerJson){
			Intent i = new Intent(mContext, LanvaTiaReport.class);
			i.putExtra("s#ge1%dp1%dys#gT1%dt1%dr1%do1%dps#ge1%dr",99);			
			i.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_flow",FLOW);
			i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_flow_type", FLOW_NAME);	
			i.putExtra("com.ironsource.lanvatia.LanvaTiaReport_extra_result",result);
			i.putExtra("com.ironsource.mobilcore.LanvaTiaReport_extra_offer", offerJson);
			i.putExtra("1%dns#ge1%dk1%do1%dt",mToken);
			mContext.startService(i);

		}
	
	private int findOfferbyUrl(String url){
		return mOffersOriginal.findOffer(url);

	}
	
	private void removeOfferReport(String url){
		mOffersFinalReport.removeOffer(url);
	}
	
}
