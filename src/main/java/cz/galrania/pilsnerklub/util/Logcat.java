package cz.galrania.pilsnerklub.util;

import android.util.Log;

/**
 * Error-level logging under the app's tag, or under a tag of the caller's.
 */
public class Logcat {

	private static final String TAG = "PilsnerKlub";

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
