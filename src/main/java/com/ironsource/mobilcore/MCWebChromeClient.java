package com.ironsource.mobilcore;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The offerwall page's bridge. The page calls prompt() with {"method": name, "args": [...]}; the
 * call goes to Utils and its answer back to the page. The web view waits hidden in the activity
 * until the page shows itself; the back key closes it with BACK.
 */
class MCWebChromeClient extends WebChromeClient {

	private final Utils mUtils;

	public MCWebChromeClient(String token, Activity activity, String baseURL, WebView webView, ConfirmationResponse listener) {
		mUtils = new Utils(token, activity, webView, listener);
		webView.setVisibility(View.GONE);
		activity.addContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					return false;
				}
				if (event.getAction() == KeyEvent.ACTION_UP) {
					mUtils.close(ConfirmationResponse.TYPE.BACK);
				}
				return true;
			}
		});
	}

	public Utils getUtils() {
		return mUtils;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
		try {
			JSONObject call = new JSONObject(message);
			JSONArray args = call.optJSONArray("args");
			result.confirm(mUtils.call(call.getString("method"), args != null ? args : new JSONArray()));
			return true;
		} catch (Exception e) {
			MCUtils.reportError(view.getContext(), MCWebChromeClient.class.getName(), e);
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}
	}
}
