package com.ironsource.mobilcore;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The feed's ads as entities. Its toString is a JSON array of the ads.
 */
@SuppressWarnings("serial")
class OffersList extends ArrayList<OfferEntity> {

	void parseJsonOffers(JSONArray ads) {
		clear();
		for (int i = 0; ads != null && i < ads.length(); i++) {
			add(new OfferEntity(ads.optJSONObject(i)));
		}
	}

	/**
	 * @return the ads of the offerwall feed now in use; none if it can't be read, which is reported
	 */
	static OffersList currentOffers(Context context) {
		OffersList offers = new OffersList();
		try {
			offers.parseJsonOffers(new JSONObject(OfferWallManager.getInstance().getOfferwallJson(false)).optJSONArray("ads"));
		} catch (JSONException e) {
			MCUtils.reportError(context, OffersList.class.getName(), e);
		}
		return offers;
	}

	/** @return the index of the offer with this click url, or -1 */
	int findOffer(String url) {
		for (int i = 0; i < size(); i++) {
			if (get(i).getClickUrl().equals(url)) {
				return i;
			}
		}
		return -1;
	}

	OfferEntity getOffer(String url) {
		int index = findOffer(url);
		return index < 0 ? null : get(index);
	}

	void removeOffer(String url) {
		int index = findOffer(url);
		if (index >= 0) {
			remove(index);
		}
	}
}
