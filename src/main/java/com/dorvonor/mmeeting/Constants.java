/*
 * Storage paths, each computed once when the class is loaded; the external storage directory is
 * read at that moment and never looked up again.
 */
package com.dorvonor.mmeeting;

import android.os.Environment;

/**
 * Storage paths. Each ends in "/", because callers append a file name directly.
 */
public final class Constants {

	/** The manifest package, which names the app's private data directory. */
	private static final String PACKAGE_NAME = "com.dorvonor.mmeeting";

	/** The app's folder on external storage, e.g. "/storage/emulated/0/mmeeting/". */
	public static final String SDCARD_STORE_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/mmeeting/";

	/**
	 * The app's internal files directory, the same folder Context.getFilesDir() gives for the
	 * primary user: "/data/data/com.dorvonor.mmeeting/files/".
	 */
	public static final String INTERNAL_STORE_PATH = Environment
			.getDataDirectory().getPath() + "/data/" + PACKAGE_NAME + "/files/";

	/** Where downloaded packages are looked for. APKDownloader saves there when storage allows. */
	public static final String DOWNLOAD_STORE_PATH = SDCARD_STORE_PATH;

	/**
	 * Never instantiated; only the static constants are used.
	 */
	private Constants() {
	}
}
