/*
 * Forwards d, i and w to LogUtils unchanged, so null messages are handled there. h writes every
 * header at debug level.
 */
package com.dorvonor.mmeeting.util;

import org.apache.http.Header;

/**
 * Log wrapper used by the image loaders. It delegates to LogUtils and adds a dump of HTTP headers.
 */
public final class SaraLog {

	private SaraLog() {
	}

	public static void d(String tag, String msg) {
		LogUtils.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		LogUtils.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		LogUtils.w(tag, msg);
	}

	/**
	 * Logs one line per header, as "label: name=value".
	 */
	public static void h(String tag, String label, Header[] headers) {
		if (headers == null) {
			LogUtils.d(tag, label + ": no headers");
			return;
		}
		for (int i = 0; i < headers.length; i++) {
			Header header = headers[i];
			// Null entries are skipped. An empty array writes nothing, while a null array writes
			// the "no headers" line.
			if (header != null) {
				LogUtils.d(tag, label + ": " + header.getName() + "=" + header.getValue());
			}
		}
	}
}
