/*
 * Makes the activity's content a FrameLayout that holds the inflated layout, a hidden scrolling
 * menu on the left and a toggle button. The menu's widgets come from the "widgets" array in
 * slider.json; each is created by its type and built from its own JSON. openSlider and closeSlider
 * change the menu's visibility and pass the new state to every widget. Both do nothing until
 * setContentViewWithSlider has run.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The slider menu: the activity's layout with a side menu over it, opened and closed by a handle
 * at the screen's left edge. The menu holds the widgets listed in assets/slider.json.
 */
public class MCSlider {

	private static final String SLIDER_JSON = "slider.json";

	/**
	 * Cleared and refilled on each setContentViewWithSlider call, so only the widgets of the
	 * latest call get visibility notices.
	 */
	private final List<MCBaseWidget> mWidgets = new ArrayList<MCBaseWidget>();
	private View mMenu;

	/**
	 * Inflates the layout into a container with the side menu and sets it as the content view.
	 */
	public void setContentViewWithSlider(Activity activity, int layoutId) {
		FrameLayout container = new FrameLayout(activity);
		activity.getLayoutInflater().inflate(layoutId, container, true);

		MCSliderStyle style = new MCSliderStyle(activity);
		LinearLayout widgetsHolder = new LinearLayout(activity);
		widgetsHolder.setOrientation(LinearLayout.VERTICAL);
		// The read is inside the try, so a missing file or bad JSON is reported and the menu shows
		// whatever widgets were built before the failure, possibly none.
		mWidgets.clear();
		try {
			InputStream in = activity.getAssets().open(SLIDER_JSON);
			// With \A as the delimiter, Scanner returns the whole stream as one token. An empty
			// file makes next throw, which lands in the catch.
			JSONArray widgets = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("widgets");
			in.close();
			for (int i = 0; i < widgets.length(); i++) {
				JSONObject widgetJson = widgets.getJSONObject(i);
				// An unknown or missing type gives null and is skipped, e.g. type "foo" adds
				// neither a view nor a separator.
				MCBaseWidget widget = createWidget(activity, style, widgetJson.optString("type"));
				if (widget != null) {
					widget.buildFromJSON(widgetJson);
					mWidgets.add(widget);
					widgetsHolder.addView(widget.getWidgetView());
					// A separator follows every added widget, including the last one.
					style.addMiniSeparatorToViewGroup(widgetsHolder);
				}
			}
		} catch (Exception e) {
			MCUtils.reportError(activity, MCSlider.class.getName(), e);
		}

		ScrollView menu = new ScrollView(activity);
		menu.setBackgroundColor(Color.rgb(40, 40, 48));
		menu.addView(widgetsHolder);
		menu.setVisibility(View.GONE);
		// The menu is 260dp wide, e.g. 780px at density 3, over the full height at the left edge.
		container.addView(menu, new FrameLayout.LayoutParams(MCAndroidGraphicsUtils.dpToPx(activity, 260),
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
		mMenu = menu;

		Button handle = new Button(activity);
		handle.setText("Menu");
		handle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The handle toggles on the menu's current visibility, so taps alternate between
				// open and closed.
				if (mMenu.getVisibility() == View.VISIBLE) {
					closeSlider();
				} else {
					openSlider();
				}
			}
		});
		container.addView(handle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));

		activity.setContentView(container);
	}

	private MCBaseWidget createWidget(Activity activity, MCSliderStyle style, String type) {
		if ("lineButton".equals(type)) {
			return new MCLineButtonWidget(activity, style);
		} else if ("ironsourceInlineApps".equals(type)) {
			return new MCInlineAppsWidget(activity, style);
		}
		return null;
	}

	public void openSlider() {
		setMenuState(View.VISIBLE, EVisiblityState.VISIBLE);
	}

	public void closeSlider() {
		setMenuState(View.GONE, EVisiblityState.HIDDEN);
	}

	private void setMenuState(int visibility, EVisiblityState state) {
		// Before setContentViewWithSlider there is no menu, so the call is ignored and widgets
		// keep their state.
		if (mMenu != null) {
			mMenu.setVisibility(visibility);
			for (MCBaseWidget widget : mWidgets) {
				widget.notifyVisibilityState(state);
			}
		}
	}
}
