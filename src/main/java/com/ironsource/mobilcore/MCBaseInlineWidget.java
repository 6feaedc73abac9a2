/*
 * Lays out an inline widget as a vertical, horizontally centred column with the icon above the
 * title. The base constructor calls setupRootView first, and buildFromJSON calls setupViews later,
 * so the root exists when the children are added. Only the title takes the style's text colour,
 * and the null background leaves the unpressed state transparent.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An inline widget: its icon over its title.
 */
abstract class MCBaseInlineWidget extends MCBaseWidgetWithBasicUI {

	public MCBaseInlineWidget(Context context, MCSliderStyle style) {
		super(context, style);
	}

	@Override
	protected void setupRootView() {
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		mRootWidgetView = root;
	}

	@Override
	protected void setupViews() {
		mIconIV = new ImageView(mContext);
		mMainTV = new TextView(mContext);
		mMainTV.setGravity(Gravity.CENTER);
		LinearLayout root = (LinearLayout) mRootWidgetView;
		root.addView(mIconIV);
		root.addView(mMainTV);
		addBackgroudAndTextViewsAndOnClickEffect(null, mStyle.getItemTextColor(), mMainTV);
	}
}
