/*
 * Shows a group's "header" text in a single TextView that is itself the root view, built in
 * setupRootView with the style's colour, 14sp size and side padding. Its buildFromJSON only sets
 * the text and never calls the base version, so no callback id is read and the header gets no
 * click listener. getWidgetType returns null.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A title line over a group of widgets, from the group's "header".
 */
class MCGroupHeaderWidget extends MCBaseWidget {

	public MCGroupHeaderWidget(Context context, MCSliderStyle style) {
		super(context, style);
	}

	@Override
	public String getWidgetType() {
		return null;
	}

	@Override
	public void buildFromJSON(JSONObject jsonObject) throws JSONException {
		((TextView) mRootWidgetView).setText(jsonObject.optString("header"));
	}

	@Override
	protected void setupRootView() {
		TextView title = new TextView(mContext);
		title.setTextColor(mStyle.getItemTextColor());
		MCAndroidGraphicsUtils.setTVTextSizeInSP(title, 14);
		title.setPadding(mStyle.getWidgetSideMargins(), 0, mStyle.getWidgetSideMargins(), 0);
		mRootWidgetView = title;
	}

	@Override
	protected void setupViews() {
	}

	@Override
	protected void populateUIWithContent() {
	}
}
