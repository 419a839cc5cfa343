/*
 * Debug mode is one static flag, so setDebugMode affects every caller in the process at once.
 */
package com.allarix.wp.lib.gl;

import android.util.Log;

/**
 * Logs through android.util.Log. With debug mode off only errors are logged.
 */
public class Logger {
	private static boolean sDebugMode = false;

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static void i(String tag, String msg) {
		if (sDebugMode) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (sDebugMode) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void e(String tag, Throwable t) {
		// String.valueOf turns a null message into the text "null", so exceptions without a
		// message still log.
		Log.e(tag, String.valueOf(t.getMessage()), t);
	}
}
