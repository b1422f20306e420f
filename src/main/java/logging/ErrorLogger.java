package logging;

import android.util.Log;

/**
 * Writes errors that the views catch and carry on from to the platform log.
 */
public final class ErrorLogger {

	private static final String TAG = "ErrorLogger";

	private ErrorLogger() {
	}

	public static void log(Throwable e) {
		// A throwable without a message logs the text "null".
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
