package com.ironsource.mobilcore;

import android.content.Context;
import android.webkit.WebView;

/**
 * The web view the offerwall page runs in.
 */
class MCWebView extends WebView {

	public MCWebView(Context context) {
		super(context);
	}
}
