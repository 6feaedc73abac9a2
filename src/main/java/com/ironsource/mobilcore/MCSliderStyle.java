package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Colours and margins of the slider menu's widgets.
 */
class MCSliderStyle {

	private final Context mContext;

	MCSliderStyle(Context context) {
		mContext = context;
	}

	int getItemTextColor() {
		return Color.WHITE;
	}

	int getWidgetSideMargins() {
		return MCAndroidGraphicsUtils.dpToPx(mContext, 12);
	}

	int getWidgetTopBottomButtonMargins() {
		return MCAndroidGraphicsUtils.dpToPx(mContext, 10);
	}

	/**
	 * Adds a thin grey line across the view group.
	 */
	void addMiniSeparatorToViewGroup(ViewGroup viewGroup) {
		View separator = new View(mContext);
		separator.setBackgroundColor(Color.GRAY);
		viewGroup.addView(separator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
	}
}
