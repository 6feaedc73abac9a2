package com.ironsource.mobilcore;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The web view the offerwall page runs in. Its key listener sees each key before the page does,
 * so the back key can close the wall.
 */
class MCWebView extends WebView {

	private OnKeyListener mKeyListener;

	public MCWebView(Context context) {
		super(context);
	}

	@Override
	public void setOnKeyListener(OnKeyListener listener) {
		super.setOnKeyListener(listener);
		mKeyListener = listener;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mKeyListener != null && mKeyListener.onKey(this, event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
