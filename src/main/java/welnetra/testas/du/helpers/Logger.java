package welnetra.testas.du.helpers;

import android.util.Log;

/**
 * The app's log, written to android.util.Log under one tag unless a caller gives its own.
 */
public class Logger {
	protected static final String TAG = "MyDivingLog";

	public static void logMessage(String message) {
		logMessageWithTag(TAG, message);
	}

	public static void logWarning(String message) {
		logWarningWithTag(TAG, message);
	}

	public static void logMessageWithTag(String tag, String message) {
		Log.i(tag, String.valueOf(message));
	}

	public static void logWarningWithTag(String tag, String message) {
		Log.w(tag, String.valueOf(message));
	}
}
