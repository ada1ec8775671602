/*
 * Turns a sync result string of key:number tokens into a SyncLog, reading a result flag and the
 * local and server counts of added, updated and deleted items. Each pattern is searched on its
 * own, so token order does not matter and only the first match of each key is used.
 */
package com.dorvonor.mmeeting.util;

import com.dorvonor.mmeeting.entity.SyncLog;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CytxlSyncResultParser {

	/**
	 * Only 0 or 1 is accepted as the flag; matching is case-sensitive, so "add:" does not match
	 * inside "serverAddIds:".
	 */
	private static final Pattern REGEXP_MATCH_RESULT = Pattern
			.compile("result:([01])");
	private static final Pattern REGEXP_MATCH_LOCAL_ADDED = Pattern
			.compile("add:(\\d+)");
	private static final Pattern REGEXP_MATCH_LOCAL_UPDATED = Pattern
			.compile("replace:(\\d+)");
	private static final Pattern REGEXP_MATCH_LOCAL_DELETED = Pattern
			.compile("delete:(\\d+)");
	private static final Pattern REGEXP_MATCH_CLOUD_ADDED = Pattern
			.compile("serverAddIds:(\\d+)");
	private static final Pattern REGEXP_MATCH_CLOUD_UPDATED = Pattern
			.compile("serverUpdateIds:(\\d+)");
	private static final Pattern REGEXP_MATCH_CLOUD_DELETED = Pattern
			.compile("serverDeleteIds:(\\d+)");

	public static final SyncLog parse(String syncResult, boolean fillTime) {
		SyncLog syncLog = new SyncLog();

		Matcher mResult = REGEXP_MATCH_RESULT.matcher(syncResult);
		Matcher mLocalAdded = REGEXP_MATCH_LOCAL_ADDED.matcher(syncResult);
		Matcher mLocalUpdated = REGEXP_MATCH_LOCAL_UPDATED.matcher(syncResult);
		Matcher mLocalDeleted = REGEXP_MATCH_LOCAL_DELETED.matcher(syncResult);
		Matcher mCloudAdded = REGEXP_MATCH_CLOUD_ADDED.matcher(syncResult);
		Matcher mCloudUpdated = REGEXP_MATCH_CLOUD_UPDATED.matcher(syncResult);
		Matcher mCloudDeleted = REGEXP_MATCH_CLOUD_DELETED.matcher(syncResult);

		// When fillTime is set, the log is stamped with the current time at parse.
		if (fillTime) {
			syncLog.setTime(Calendar.getInstance());
		}

		// A missing flag, or one other than 0 or 1, leaves result at 0; for the counts, a missing
		// key leaves that SyncLog field untouched.
		if (mResult.find() && mResult.groupCount() > 0) {
			syncLog.setResult(Integer.parseInt(mResult.group(1), 10));
		} else {
			syncLog.setResult(0);
		}

		// A digit run too long for an int makes parseInt throw NumberFormatException out of parse.
		// Example: "result:1 add:3 serverDeleteIds:2" gives result 1, localAdded 3 and
		// cloudDeleted 2.
		if (mLocalAdded.find() && mLocalAdded.groupCount() > 0) {
			syncLog.setLocalAdded(Integer.parseInt(mLocalAdded.group(1), 10));
		}

		if (mLocalUpdated.find() && mLocalUpdated.groupCount() > 0) {
			syncLog
					.setLocalUpdated(Integer.parseInt(mLocalUpdated.group(1),
							10));
		}

		if (mLocalDeleted.find() && mLocalDeleted.groupCount() > 0) {
			syncLog
					.setLocalDeleted(Integer.parseInt(mLocalDeleted.group(1),
							10));
		}

		if (mCloudAdded.find() && mCloudAdded.groupCount() > 0) {
			syncLog.setCloudAdded(Integer.parseInt(mCloudAdded.group(1), 10));
		}

		if (mCloudUpdated.find() && mCloudUpdated.groupCount() > 0) {
			syncLog.setCloudUpdated(Integer.parseInt(mCloudUpdated.group(1),
					10));
		}

		if (mCloudDeleted.find() && mCloudDeleted.groupCount() > 0) {
			syncLog
					.setCloudDeleted(Integer
							.parseInt(mCloudDeleted.group(1), 10));
		}

		return syncLog;
	}

}
