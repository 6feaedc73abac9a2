package com.ironsource.mobilcore;

/**
 * Receives the user's answer to an offer: the offerwall or the drop icon dialog.
 */
public interface ConfirmationResponse {

	public enum TYPE {
		AGREED, DECLINE, BACK
	}

	public void onConfirmation(TYPE status);
}
