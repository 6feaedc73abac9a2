/*
 * Base for widgets with an icon, a main text, a secondary text and a badge. It reads those four
 * fields from the widget's JSON before the base class reads the callback and builds the views, so
 * a subclass's setupViews and populateUIWithContent can already use them. Subclasses create the
 * view fields themselves; this class gives the root view its pressed-state background and can
 * create the badge view.
 */
package com.ironsource.mobilcore;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A widget with an icon, a main text, a secondary text and a badge.
 */
abstract class MCBaseWidgetWithBasicUI extends MCBaseWidget {

	protected ImageView mIconIV;
	protected TextView mMainTV;
	protected TextView mSecondaryTextTV;
	protected TextView mBadgeTextTV;

	protected String mText;
	protected String mSecondaryText;
	protected String mBadgeText;
	protected String mBase64IconStr;

	public MCBaseWidgetWithBasicUI(Context context, MCSliderStyle style) {
		super(context, style);
	}

	protected abstract boolean isRuntimeUIChangesEnabled();

	@Override
	protected void buildFromJSON(JSONObject jsonObject, boolean buildViews) throws JSONException {
		// optString returns an empty string for a missing key, so a widget without "badge" gets ""
		// rather than null.
		mText = jsonObject.optString("text");
		mSecondaryText = jsonObject.optString("secondaryText");
		mBadgeText = jsonObject.optString("badge");
		mBase64IconStr = jsonObject.optString("icon");
		// The content fields are set before this call because super builds the views when
		// buildViews is true.
		super.buildFromJSON(jsonObject, buildViews);
	}

	protected int generateChildViewId() {
		// View.generateViewId returns an id that doesn't clash with resource ids, so relative
		// layout rules can point at the child.
		return View.generateViewId();
	}

	protected void createBadgeTextView() {
		mBadgeTextTV = new TextView(mContext);
		mBadgeTextTV.setId(generateChildViewId());
		mBadgeTextTV.setBackgroundColor(Color.rgb(200, 30, 30));
		mBadgeTextTV.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// These rules place the badge at the right end of a RelativeLayout, centred vertically;
		// they only take effect when the badge's parent is a RelativeLayout.
		badgeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		badgeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mBadgeTextTV.setLayoutParams(badgeParams);
	}

	/**
	 * Gives the root view its background, darker while pressed, and the text views their colour.
	 */
	protected void addBackgroudAndTextViewsAndOnClickEffect(Drawable background, int textColor, TextView... textViews) {
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.rgb(20, 90, 160)));
		// The empty state set matches every state, so it must come after the pressed entry,
		// because StateListDrawable uses the first entry that matches.
		states.addState(new int[0], background != null ? background : new ColorDrawable(Color.TRANSPARENT));
		mRootWidgetView.setBackground(states);
		mRootWidgetView.setClickable(true);
		for (TextView textView : textViews) {
			textView.setTextColor(textColor);
		}
	}
}
