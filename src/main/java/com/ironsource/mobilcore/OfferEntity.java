package com.ironsource.mobilcore;

import org.json.JSONObject;

/**
 * One ad of the offerwall feed; it keeps the ad's JSON and is matched by its click url.
 */
class OfferEntity {

	private final JSONObject mJson;

	OfferEntity(JSONObject json) {
		mJson = json;
	}

	String getName() {
		return mJson.optString("title");
	}

	/** @return the ad's type, "ApkDownload" for an ad whose click url is an APK */
	String getType() {
		return mJson.optString("type");
	}

	String getImgPath() {
		return mJson.optString("img");
	}

	String getClickUrl() {
		return mJson.optString("click");
	}

	String asJson() {
		return mJson.toString();
	}

	@Override
	public String toString() {
		return asJson();
	}
}
