/*
 * Passes each tag and message straight to the matching android.util.Log level. The private
 * constructor keeps the class static-only, and the tag is never changed.
 */
package com.dorvonor.mmeeting.util;

import android.util.Log;

/**
 * Static wrappers over android.util.Log. A null message is logged as "null" instead of throwing.
 */
public final class LogUtils {

	private LogUtils() {
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
