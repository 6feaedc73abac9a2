/*
 * Shows one offer as a title and an icon, and passes taps to a listener along with the offer's
 * click URL. buildFromJSON reads the title, icon path and click URL, then builds and fills the
 * views and sets the click handler on the root view.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import org.json.JSONException;
import org.json.JSONObject;

class MCInlineSingleAppWidget extends MCBaseInlineWidget {
	
	private static final String FILE_PREFIX = "file://";
	private static final int ICON_WIDTH_HEIGHT_IN_PIXELS = 72;
	
	interface IOnSingleAppWidgetClickedListener {
		void onSingleAppWidgetClicked(String onClickUrl);
	}
	
	private IOnSingleAppWidgetClickedListener mListener;
	
	private String mAppIconLocalPath;	
	
	public MCInlineSingleAppWidget(Context context, MCSliderStyle style, IOnSingleAppWidgetClickedListener listener) {
		super(context, style);
		mListener = listener;
	}

	@Override
	protected boolean isRuntimeUIChangesEnabled() {
		return false;
	}

	@Override
	public String getWidgetType() {
		return null;
	}

	@Override
	public void buildFromJSON(JSONObject jsonObject) throws JSONException {
		mText = jsonObject.optString("title");
		String assetsPath = OfferWallManager.getInstance().getOfferwallAssetsPath();
		mAppIconLocalPath = jsonObject.optString("img");
		if (mAppIconLocalPath.indexOf(FILE_PREFIX) == 0) {
			mAppIconLocalPath = mAppIconLocalPath.substring(FILE_PREFIX.length());
		}
	
		if (mAppIconLocalPath.indexOf(assetsPath) != 0) {
			mAppIconLocalPath = assetsPath + "/offerwall/" + mAppIconLocalPath;
		}
		
		// The URL is captured per build, and a null listener makes the tap a no-op.
		final String onClickUrl = jsonObject.optString("click");
		setupViews();
		populateUIWithContent();
		
		mRootWidgetView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onSingleAppWidgetClicked(onClickUrl);
				}
			}
		});
	}
	
	@Override
	protected void populateUIWithContent() {
		mMainTV.setText(mText);
		
		// BitmapFactory.decodeFile returns null for an unreadable file, which leaves the icon
		// unset. A decoded icon is scaled to 72 by 72 pixels and then fitted to screen density.
		if (!TextUtils.isEmpty(mAppIconLocalPath)) {
			Bitmap appIconBitmap = BitmapFactory.decodeFile(mAppIconLocalPath);
			
			if (appIconBitmap != null) {
				appIconBitmap = Bitmap.createScaledBitmap(appIconBitmap, ICON_WIDTH_HEIGHT_IN_PIXELS, ICON_WIDTH_HEIGHT_IN_PIXELS, true);
				if (appIconBitmap != null) {
					appIconBitmap = MCAndroidGraphicsUtils.fitIconToDensity(mContext, appIconBitmap);
					mIconIV.setImageBitmap(appIconBitmap);
				}
			}		
		}
		
	}	
	
}
