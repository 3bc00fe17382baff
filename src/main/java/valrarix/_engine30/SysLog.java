/*
 * Static helpers that write verbose and debug messages to the Android log under one tag.
 */
package valrarix._engine30;

import android.util.Log;

/**
 * The engine's log, under one tag.
 */
public final class SysLog {

	private static final String TAG = "engine30";

	private SysLog() {
	}

	public static void writeV(String message) {
		Log.v(TAG, message);
	}

	public static void writeD(String message) {
		Log.d(TAG, message);
	}
}
