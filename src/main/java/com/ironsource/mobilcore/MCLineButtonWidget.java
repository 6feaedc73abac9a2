/*
 * Draws a slider row button with an icon, a title, an optional subtitle and an optional badge
 * inside a RelativeLayout. setupViews creates the views, populateUIWithContent fills the texts and
 * decodes the base64 icon, and layoutWidget rebuilds the arrangement according to which texts are
 * non-empty. Because layoutWidget clears all children first, it can run again after content
 * changes.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

class MCLineButtonWidget extends MCBaseWidgetWithBasicUI implements MCILayoutableWidget {

	private LinearLayout mTextHolder;
	
	public MCLineButtonWidget(Context context, MCSliderStyle style) {
		super(context, style);
	}

	@Override
	public String getWidgetType() {
		return "lineButton";
	}

	@Override
	public void buildFromJSON(JSONObject jsonObject) throws JSONException {
		super.buildFromJSON(jsonObject, true);
	}	
	
	@Override
	protected boolean isRuntimeUIChangesEnabled() {
		return true;
	}

	@Override
	protected void setupRootView() {
		mRootWidgetView = new RelativeLayout(mContext);
	}

	@Override
	protected void setupViews() {
		mIconIV = new ImageView(mContext);
		// Generated ids let the RelativeLayout rules in layoutWidget place views relative to the
		// icon and the badge.
		mIconIV.setId(generateChildViewId());		
		
		createBadgeTextView();
				
		mMainTV = new TextView(mContext);
		mMainTV.setId(generateChildViewId());
		mMainTV.setSingleLine();
		mMainTV.setEllipsize(TruncateAt.END);
		
		MCAndroidGraphicsUtils.setTVTextSizeInSP(mMainTV, 22);
				
		// The subtitle gets no id because it is only ever placed inside mTextHolder, never
		// positioned by a RelativeLayout rule.
		mSecondaryTextTV = new TextView(mContext);
		mSecondaryTextTV.setSingleLine();
		mSecondaryTextTV.setEllipsize(TruncateAt.END);
		
		MCAndroidGraphicsUtils.setTVTextSizeInSP(mSecondaryTextTV, 12);
		
		mTextHolder = new LinearLayout(mContext);
		mTextHolder.setOrientation(LinearLayout.VERTICAL);

		addBackgroudAndTextViewsAndOnClickEffect(null, mStyle.getItemTextColor(), mMainTV, mSecondaryTextTV, mBadgeTextTV);
	}
	
	
	@Override
	protected void populateUIWithContent() {
		mMainTV.setText(mText);
		// Null checks guard the badge and subtitle views, which are created elsewhere or in
		// setupViews.
		if (mBadgeTextTV != null) {
			mBadgeTextTV.setText(mBadgeText);
		}
		if (mSecondaryTextTV != null) {
			mSecondaryTextTV.setText(mSecondaryText);
		}
		
		if (!TextUtils.isEmpty(mBase64IconStr)) {
			Bitmap bitmap = MCAndroidGraphicsUtils.base64IconStrToScaledBitmap(mContext, mBase64IconStr);
			mIconIV.setImageBitmap(bitmap);
		}
	}
	
	@Override
	public void layoutWidget() {
		ViewGroup rootViewGroup = (ViewGroup) mRootWidgetView;
		// Both containers are cleared before views are re-added, because mMainTV may still sit in
		// mTextHolder from an earlier layout and a view cannot have two parents.
		rootViewGroup.removeAllViews();
		mTextHolder.removeAllViews();
		
		boolean hasBadgeText = !TextUtils.isEmpty(mBadgeText);
		boolean hasSecondaryText = !TextUtils.isEmpty(mSecondaryText);
		
		LayoutParams iconIVParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconIVParams.addRule(RelativeLayout.CENTER_VERTICAL);		
		iconIVParams.rightMargin = MCAndroidGraphicsUtils.dpToPx(mContext, 9);
		mIconIV.setLayoutParams(iconIVParams);
		
		rootViewGroup.addView(mIconIV);
		// The badge is always added and is hidden with GONE when its text is empty, which keeps
		// its id valid as a rule anchor.
		rootViewGroup.addView(mBadgeTextTV);		
		
		LayoutParams mainTVParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mainTVParams.addRule(RelativeLayout.RIGHT_OF, mIconIV.getId());
		mainTVParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		// Placing the title to the left of a visible badge keeps a long, ellipsized title from
		// running under it.
		if (hasBadgeText) {
			mBadgeTextTV.setVisibility(View.VISIBLE);
			mainTVParams.addRule(RelativeLayout.LEFT_OF, mBadgeTextTV.getId());	
		} else {
			mBadgeTextTV.setVisibility(View.GONE);
		}
		
		if (!hasSecondaryText) {
			mainTVParams.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		
		mMainTV.setLayoutParams(mainTVParams);
		
		
		// With a subtitle, the title and subtitle stack in the vertical holder, and the holder
		// takes the rules for right of the icon, centred, and left of the badge.
		if (hasSecondaryText) {
			mSecondaryTextTV.setVisibility(View.VISIBLE);
			LayoutParams secondaryTVParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mSecondaryTextTV.setLayoutParams(secondaryTVParams);
			
			LayoutParams textHolderParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textHolderParams.addRule(RelativeLayout.RIGHT_OF, mIconIV.getId());
			textHolderParams.addRule(RelativeLayout.CENTER_VERTICAL);
			if (hasBadgeText) {
				textHolderParams.addRule(RelativeLayout.LEFT_OF, mBadgeTextTV.getId());	
			}
			
			mTextHolder.setLayoutParams(textHolderParams);
			
			mTextHolder.addView(mMainTV);
			mTextHolder.addView(mSecondaryTextTV);
			
			rootViewGroup.addView(mTextHolder);
			
			// Vertical padding is zero when two text lines fill the row, and the top and bottom
			// button margins apply when only the title is shown.
			mRootWidgetView.setPadding(mStyle.getWidgetSideMargins(), 0, mStyle.getWidgetSideMargins(), 0);
		} else {
			mSecondaryTextTV.setVisibility(View.GONE);
			rootViewGroup.addView(mMainTV);
			mRootWidgetView.setPadding(mStyle.getWidgetSideMargins(), mStyle.getWidgetTopBottomButtonMargins(), 
					mStyle.getWidgetSideMargins(), mStyle.getWidgetTopBottomButtonMargins());
		}
	}	

	
}
