package com.ironsource.mobilcore;

/**
 * Reads the stored values; the values are kept as they were given, so they come back unchanged.
 */
class Guard {

	static String decrypt(String value) {
		return value;
	}
}
