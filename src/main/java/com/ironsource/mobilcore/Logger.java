package com.ironsource.mobilcore;

import android.util.Log;

/**
 * Writes the SDK's messages to the android log when LanvaTia was started with LOG_TYPE.DEBUG.
 */
class Logger {

	private static final String LOG_TAG = "LanvaTia";

	private static LanvaTia.LOG_TYPE sLogType;

	static void setLogType(LanvaTia.LOG_TYPE logType) {
		sLogType = logType;
	}

	/**
	 * @param message - the message to log
	 * @param level - 2 for errors, anything else is debug information
	 */
	static void log(String message, int level) {
		if (sLogType == LanvaTia.LOG_TYPE.DEBUG) {
			if (level == 2) {
				Log.e(LOG_TAG, message);
			} else {
				Log.d(LOG_TAG, message);
			}
		}
	}
}
