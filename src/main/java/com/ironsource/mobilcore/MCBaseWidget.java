package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A widget of the slider menu. The constructor builds the root view only; buildFromJSON reads the
 * widget's JSON and builds the rest.
 */
abstract class MCBaseWidget {

	static final String CALLBACK_ACTION = "com.ironsource.mcslidermenu.MCWidgetCallbackAction";

	protected Context mContext;
	protected Activity mParentActivity;
	protected MCSliderStyle mStyle;
	protected View mRootWidgetView;

	private EVisiblityState mState = EVisiblityState.HIDDEN;
	private String mCallbackId;

	public MCBaseWidget(Context context, MCSliderStyle style) {
		mContext = context;
		mParentActivity = (Activity) context;
		mStyle = style;
		setupRootView();
	}

	public abstract String getWidgetType();

	public abstract void buildFromJSON(JSONObject jsonObject) throws JSONException;

	protected abstract void setupRootView();

	protected abstract void setupViews();

	protected abstract void populateUIWithContent();

	/**
	 * Reads the fields every widget has and, when buildViews is true, builds the views. A click on
	 * the widget sends the callback broadcast with the widget's callbackId.
	 */
	protected void buildFromJSON(JSONObject jsonObject, boolean buildViews) throws JSONException {
		mCallbackId = jsonObject.optString("callbackId", null);
		if (buildViews) {
			setupViews();
			populateUIWithContent();
			if (this instanceof MCILayoutableWidget) {
				((MCILayoutableWidget) this).layoutWidget();
			}
		}
		mRootWidgetView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(CALLBACK_ACTION);
				intent.putExtra("callbackId", mCallbackId);
				mContext.sendBroadcast(intent);
			}
		});
	}

	public EVisiblityState getState() {
		return mState;
	}

	public void notifyVisibilityState(EVisiblityState state) {
		mState = state;
	}

	protected void closeSliderIfNeeded() {
		LanvaTia.getSlider().closeSlider();
	}

	public View getWidgetView() {
		return mRootWidgetView;
	}
}
