/*
 * Records, clears and lists sync log entries in the sync_log table. Each entry holds a time, a
 * type, a result, and counts of items added, updated and deleted locally and in the cloud. The
 * time is stored as epoch milliseconds: insert writes Calendar.getTimeInMillis(), and
 * getAllSyncLog rebuilds a Calendar from it. Each method opens its own DatabaseHelper, closes it
 * in finally, and prints and swallows exceptions.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.entity.SyncLog;
import com.dorvonor.mmeeting.entity.SyncLog.SyncLogColumns;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 同步日志数据库操作
 */
public class SyncLogDao {
	private final static String TAG = SyncLogDao.class.getSimpleName();

	/**
	 * 保存同步日志
	 * 
	 * @param context
	 * @param syncLog
	 */
	public static void insert(final Context context, SyncLog syncLog) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;

		try {
			sqlite = dbHelper.getWritableDatabase();
			String sql = String
					.format("insert into %s (%s, %s, %s, %s, %s, %s, %s, %s, %s) values (?, ?, ?, ?, ?, ?, ?, ?, ?);",
							DatabaseHelper.DATABASE_TABLE_SYNC_LOG,
							SyncLogColumns.TIME,
							SyncLogColumns.TYPE,
							SyncLogColumns.RESULT,
							SyncLogColumns.LOCAL_ADDED,
							SyncLogColumns.LOCAL_UPDATED,
							SyncLogColumns.LOCAL_DELETED,
							SyncLogColumns.CLOUD_ADDED,
							SyncLogColumns.CLOUD_UPDATED,
							SyncLogColumns.CLOUD_DELETED);

			// Bind values follow the column order of the statement above, time first; reordering
			// either list shifts values into the wrong columns. A null time makes
			// getTime().getTimeInMillis() throw, which is caught, and no row is written.
			sqlite.execSQL(sql, new Object[] {
					syncLog.getTime().getTimeInMillis(), syncLog.getType(),
					syncLog.getResult(), syncLog.getLocalAdded(),
					syncLog.getLocalUpdated(), syncLog.getLocalDeleted(),
					syncLog.getCloudAdded(), syncLog.getCloudUpdated(),
					syncLog.getCloudDeleted() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			dbHelper.close();
		}
	}

	/**
	 * 清除同步日志
	 * 
	 * @param context
	 */
	public static void clear(final Context context) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;

		try {
			sqlite = dbHelper.getWritableDatabase();
			// Deletes all rows but keeps the table. The literal name matches
			// DATABASE_TABLE_SYNC_LOG and has to change with it.
			String sql = "delete from sync_log;";
			sqlite.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}

			dbHelper.close();
		}
	}

	/**
	 * 获取同步日志
	 * 
	 * @param context
	 * @return
	 */
	public static List<SyncLog> getAllSyncLog(final Context context) {
		List<SyncLog> syncLogList = new ArrayList<SyncLog>();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase sqlite = null;
		Cursor cursor = null;

		try {
			sqlite = dbHelper.getReadableDatabase();

			// Sorting by time descending returns the newest entry first; rows with equal times
			// come back in no guaranteed order.
			String sql = String
					.format("select %s,%s,%s,%s,%s,%s,%s,%s,%s,%s from %s order by %s desc",
							BaseColumns._ID, SyncLogColumns.TIME,
							SyncLogColumns.TYPE, SyncLogColumns.RESULT,
							SyncLogColumns.LOCAL_ADDED,
							SyncLogColumns.LOCAL_UPDATED,
							SyncLogColumns.LOCAL_DELETED,
							SyncLogColumns.CLOUD_ADDED,
							SyncLogColumns.CLOUD_UPDATED,
							SyncLogColumns.CLOUD_DELETED,
							DatabaseHelper.DATABASE_TABLE_SYNC_LOG,
							SyncLogColumns.TIME);

			cursor = sqlite.rawQuery(sql, null);
			if (null != cursor) {
				while (cursor.moveToNext()) {
					SyncLog syncLog = new SyncLog();
					// Calendar.getInstance() uses the device's current default time zone, so only
					// the instant is restored, not the zone in effect at insert time.
					Calendar time = Calendar.getInstance();
					time.setTimeInMillis(cursor.getLong(cursor
							.getColumnIndex(SyncLogColumns.TIME)));
					syncLog.setTime(time);
					syncLog.setType(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.TYPE)));
					syncLog.setResult(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.RESULT)));
					syncLog.setLocalAdded(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.LOCAL_ADDED)));
					syncLog.setLocalUpdated(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.LOCAL_UPDATED)));
					syncLog.setLocalDeleted(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.LOCAL_DELETED)));
					syncLog.setCloudAdded(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.CLOUD_ADDED)));
					syncLog.setCloudUpdated(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.CLOUD_UPDATED)));
					syncLog.setCloudDeleted(cursor.getInt(cursor
							.getColumnIndex(SyncLogColumns.CLOUD_DELETED)));

					syncLogList.add(syncLog);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != cursor) {
				cursor.close();
			}

			dbHelper.close();
		}

		// Empty when the table is empty or the query fails; holds the entries read so far if a
		// failure happens mid-loop.
		return syncLogList;
	}
}
