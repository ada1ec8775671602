/*
 * Stores scheduled conferences in one SQLite table and rebuilds them as ConferenceInfo objects.
 * Each conference's attendees are handed to AttendeeDao, keyed by the row's local _ID. Each method
 * that touches the database opens its own DatabaseHelper and closes it in a finally block, so
 * calls share no connection or state. Writes flatten the password list into one chair column and
 * one general column, and the loaders split these back into PasswordEntry objects. The three
 * loaders use the same eleven-column projection and row mapping and differ only in their where
 * clause. Errors are mostly printed and swallowed, so callers get an empty list, null, 0, false or
 * nothing at all rather than an exception.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceInfo.ScheduleConferenceInfoColumns;
import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.entity.PasswordEntry;
import com.dorvonor.mmeeting.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds only static methods; callers pass a Context, from which every database call builds a fresh
 * DatabaseHelper.
 */
public class ConferenceDao {

	/**
	 * 插入预约会议
	 * 
	 * @param context
	 * @param scheduleConferneceInfo
	 */
	public static void insert(Context context,
			ConferenceInfo scheduleConferneceInfo) {
		// A fresh helper for this call; the finally block closes it after the cursor opened for
		// last_insert_rowid.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		Cursor cursor = null;
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();			
			// The ten placeholders are bound in the same order as the Object array passed to
			// execSQL below, so adding a column means changing the column list, the placeholders
			// and the array together.
			String sql = String.format(
					"insert into %s (%s,%s,%s,%s,%s,%s,%s,%S,%S,%s) values(?,?,?,?,?,?,?,?,?,?)",
					DatabaseHelper.DATABASE_TABLE_CONFERENCE, ScheduleConferenceInfoColumns.CONFERENCE_ID,
					ScheduleConferenceInfoColumns.INITIATOR,
					ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
					ScheduleConferenceInfoColumns.START_TIME, ScheduleConferenceInfoColumns.LENGTH,
					ScheduleConferenceInfoColumns.SIZE, ScheduleConferenceInfoColumns.SUBJECT,
					ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
					ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
					ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE);
			// A role missing from the list is stored as an empty string, which the loaders treat
			// as no password because TextUtils.isEmpty skips it.
			String chair="";
			String general="";
			if(scheduleConferneceInfo.getPasswords()!=null){
				// If several entries share a role, the last one in iteration order wins; entries
				// with any other role are ignored.
				for(PasswordEntry entry:scheduleConferneceInfo.getPasswords()){
					if(entry.getConferenceRole()==ConferenceRole.general)
						general=entry.getPassword();
					else if(entry.getConferenceRole()==ConferenceRole.chair)
						chair=entry.getPassword();
				}
			}
			// This only logs; the row is still inserted with an empty initiator, so a loader
			// filtering on a non-empty moid will not return it.
			if(scheduleConferneceInfo.getScheduserId() == null) {
				Log.w("ConferenceDao", "Initiator is null. That may cause some problem...");
			}
			// A null ConferenceKey or initiator is stored as an empty string rather than NULL; the
			// remaining values go in exactly as the getters return them.
			db.execSQL(
					sql,
					new Object[] {
							scheduleConferneceInfo.getConferenceKey() == null?"":scheduleConferneceInfo.getConferenceKey().getConferenceID(),
							scheduleConferneceInfo.getScheduserId() == null?"":scheduleConferneceInfo.getScheduserId(),
							scheduleConferneceInfo.getConferenceKey() == null?"":scheduleConferneceInfo.getConferenceKey().getSubConferenceID(),
							scheduleConferneceInfo.getStartTime(),
							scheduleConferneceInfo.getLength(),
							scheduleConferneceInfo.getSize(),
							scheduleConferneceInfo.getSubject(),
							chair,
							general,
							scheduleConferneceInfo.getAccessValidateType() });
			// last_insert_rowid() is tracked per connection, so it has to run on this same db
			// before the helper is closed to get the _ID just assigned. For example, if the new
			// row got _ID 7, every attendee is saved with conference_id 7.
			String sql_last_rowid = "select last_insert_rowid()";
			cursor = db.rawQuery(sql_last_rowid, null);
			if (cursor.moveToFirst()) {
				int conference_id = cursor.getInt(0);
				// If getAttendees() returned null, the exception would be caught below after the
				// conference row was already written, leaving that row with no attendees.
				if (scheduleConferneceInfo.getAttendees().size() > 0) {
					for (Attendee attData : scheduleConferneceInfo
							.getAttendees()) {
						attData.setConference_id(conference_id);
						// No transaction spans the conference insert and these attendee inserts,
						// so a failure partway leaves the conference with only the attendees saved
						// up to that point.
						AttendeeDao.insert(context, attData);
					}
				}
			}
		} catch (Exception e) {
			// The error is only printed, so the caller cannot tell whether the insert succeeded.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			databaseHelper.close();
		}
	}

	/**
	 * 加载所有的预约会议
	 * 
	 * @param context
	 * @return List<ConferenceInfo>
	 */
	public static List<ConferenceInfo> loadAll(Context context) {
		// With moid null, the where clause becomes the constant 1, so every row is returned.
		return loadAll(context, null);
	}
	
	/**
	 * 加载所有的预约会议
	 * 
	 * @param context
	 * @param moid 发起人，为null时不过滤
	 * @return List<ConferenceInfo>
	 */
	public static List<ConferenceInfo> loadAll(Context context, String moid) {
		// Opened for reading only and closed in finally, after the cursor.
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		List<ConferenceInfo> scheduleConferneceInfos = new ArrayList<ConferenceInfo>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// The initiator filter is a literal column name with a bound parameter. With moid
			// null, the query ends in where (1) order by start time desc, so the newest
			// conferences come first.
			String sql = String
					.format("select %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s from %s where (%s) order by %s desc",
							BaseColumns._ID, ScheduleConferenceInfoColumns.CONFERENCE_ID,
							ScheduleConferenceInfoColumns.INITIATOR,
							ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
							ScheduleConferenceInfoColumns.START_TIME,
							ScheduleConferenceInfoColumns.LENGTH, ScheduleConferenceInfoColumns.SIZE,
							ScheduleConferenceInfoColumns.SUBJECT,
							ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
							ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
							ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE,
							DatabaseHelper.DATABASE_TABLE_CONFERENCE,
							moid==null?"1":"initiator=?",
							ScheduleConferenceInfoColumns.START_TIME);
			// 查询
			cursor = db.rawQuery(sql, moid==null?null:new String[] { moid });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ConferenceInfo scheduleConferneceInfo = new ConferenceInfo();
					scheduleConferneceInfo.setId(cursor.getInt(cursor
							.getColumnIndex(BaseColumns._ID)));
					// Attendees are fetched per row by the local _ID that was just read, not by
					// the conference-id string, which matches how insert and update link them.
					Set<Attendee> attendees = AttendeeDao.loadAllByConferenceID(context, scheduleConferneceInfo.getId());
					if(attendees.size()>0){
						for (Attendee attendee : attendees) {
							scheduleConferneceInfo.addAttendees(attendee);
						}
					}
					String conferenceId = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.CONFERENCE_ID));
					String creatorId = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.INITIATOR));
					// The sub-conference id is read with getInt, so an empty string, which insert
					// stores for a null key, comes back as 0 through SQLite's type conversion.
					int subConferenceId = cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID));
					ConferenceKey conferenceKey = new ConferenceKey();
					conferenceKey.setConferenceID(conferenceId);
					conferenceKey.setSubConferenceID(subConferenceId);
					scheduleConferneceInfo.setScheduserId(creatorId);
					scheduleConferneceInfo.setConferenceKey(conferenceKey);
					scheduleConferneceInfo.setStartTime(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.START_TIME)));
					scheduleConferneceInfo.setLength(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.LENGTH)));
					scheduleConferneceInfo.setSize(cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SIZE)));
					scheduleConferneceInfo.setSubject(cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUBJECT)));
					String passwordChair = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_CHAIR));
					String passwordGeneral = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_GENERAL));
					// Empty or null password columns produce no PasswordEntry, so an empty chair
					// password saved by insert comes back as a list with no chair entry. When both
					// exist, the chair entry is added before the general one.
					if (!TextUtils.isEmpty(passwordChair)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.chair);
						entry.setPassword(passwordChair);
						scheduleConferneceInfo.addPasswords(entry);
					}
					if (!TextUtils.isEmpty(passwordGeneral)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.general);
						entry.setPassword(passwordGeneral);
						scheduleConferneceInfo.addPasswords(entry);
					}
					scheduleConferneceInfo
							.setAccessValidateType(cursor.getInt(cursor
									.getColumnIndex(ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE)));
					// The list grows row by row, so an exception in the middle of the loop returns
					// the conferences already mapped rather than an empty list.
					scheduleConferneceInfos.add(scheduleConferneceInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			databaseHelper.close();
		}
		// Never null; an empty list means either that no rows matched or that the query failed
		// before reaching the first row.
		return scheduleConferneceInfos;
	}

	/**
	 * 根据开始时间获取预约会议
	 * 
	 * @param context
	 * @param startTime
	 * @param leq 为true时取开始时间<=startTime的会议，否则取>startTime的会议
	 * @return List<ConferenceInfo>
	 */
	public static List<ConferenceInfo> loadByStartTime(Context context,
			long startTime, boolean leq) {
		// Delegates with moid null, so there is no initiator filter.
		return loadByStartTime(context, startTime, leq, null);
	}

	/**
	 * 根据会议ID查找预约
	 * 
	 * @param context
	 * @param conferenceId
	 * @return 出错时返回null
	 */
	public static ConferenceInfo loadByConferenceId(Context context, String conferenceId) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		// Stays null when no row matches. If several rows share the conference id, each pass
		// replaces the object, and the last row read is returned.
		ConferenceInfo scheduleConferneceInfo = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			String sql = String.format(
					"SELECT %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s FROM %s WHERE %s = ?",
					BaseColumns._ID,
					ScheduleConferenceInfoColumns.CONFERENCE_ID,
					ScheduleConferenceInfoColumns.INITIATOR,
					ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
					ScheduleConferenceInfoColumns.START_TIME,
					ScheduleConferenceInfoColumns.LENGTH,
					ScheduleConferenceInfoColumns.SIZE,
					ScheduleConferenceInfoColumns.SUBJECT,
					ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
					ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
					ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE,
					DatabaseHelper.DATABASE_TABLE_CONFERENCE, 
					ScheduleConferenceInfoColumns.CONFERENCE_ID);
			// 查询
			cursor = db.rawQuery(sql, new String[] { conferenceId });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					// A new object is built for each row, so data from an earlier matching row is
					// dropped rather than merged.
					scheduleConferneceInfo = new ConferenceInfo();
					scheduleConferneceInfo.setId(cursor.getInt(cursor
							.getColumnIndex(BaseColumns._ID)));
					Set<Attendee> attendees = AttendeeDao
							.loadAllByConferenceID(context,
									scheduleConferneceInfo.getId());
					if (attendees.size() > 0) {
						for (Attendee attendee : attendees) {
							scheduleConferneceInfo.addAttendees(attendee);
						}
					}
					String conferenceIdFromDB = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.CONFERENCE_ID));
					String creatorId = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.INITIATOR));
					int subConferenceId = cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID));
					ConferenceKey conferenceKey = new ConferenceKey();
					conferenceKey.setConferenceID(conferenceIdFromDB);
					conferenceKey.setSubConferenceID(subConferenceId);
					scheduleConferneceInfo.setConferenceKey(conferenceKey);
					scheduleConferneceInfo.setScheduserId(creatorId);
					scheduleConferneceInfo.setStartTime(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.START_TIME)));
					scheduleConferneceInfo.setLength(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.LENGTH)));
					scheduleConferneceInfo.setSize(cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SIZE)));
					scheduleConferneceInfo.setSubject(cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUBJECT)));
					String passwordChair = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_CHAIR));
					String passwordGeneral = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_GENERAL));
					if (!TextUtils.isEmpty(passwordChair)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.chair);
						entry.setPassword(passwordChair);
						scheduleConferneceInfo.addPasswords(entry);
					}
					if (!TextUtils.isEmpty(passwordGeneral)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.general);
						entry.setPassword(passwordGeneral);
						scheduleConferneceInfo.addPasswords(entry);
					}
					scheduleConferneceInfo
							.setAccessValidateType(cursor.getInt(cursor
									.getColumnIndex(ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception discards a partly built object, so callers get null for both "not
			// found" and "query failed".
			scheduleConferneceInfo = null;
		} finally {
			if (cursor != null)
				cursor.close();
			databaseHelper.close();
		}
		return scheduleConferneceInfo;
	}

	/**
	 * 根据会议ID获取会议时长
	 * 
	 * @param context
	 * @param conferenceId
	 * @return 会议时长，出错时返回0
	 */
	public static long getDurationById(Context context, String conferenceId) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		// Zero is returned both when no row has this conference id and when the query throws, so
		// callers cannot tell those cases from a stored duration of 0.
		long result = 0;
		Cursor cursor = null;
		String sql = String.format("select %s from %s where %s = ?",
				ScheduleConferenceInfoColumns.DURATION, DatabaseHelper.DATABASE_TABLE_CONFERENCE,
				ScheduleConferenceInfoColumns.CONFERENCE_ID);
		try {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			cursor = db.rawQuery(sql, new String[] { conferenceId });
			// If several rows share the conference id, the duration of the last row read wins.
			while (cursor.moveToNext()) {
				result = cursor.getLong(cursor
						.getColumnIndex(ScheduleConferenceInfoColumns.DURATION));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			result = 0;
		} finally {
			if (cursor != null)
				cursor.close();
			databaseHelper.close();
		}
		return result;
	}

	/**
	 * 根据会议ID更新会议时长
	 * 
	 * @param context
	 * @param conferenceId
	 * @param duration
	 */
	public static boolean updateDurationById(Context context,
			String conferenceId, long duration) {
		boolean result;
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// The table and column names are written literally here instead of through the
			// constants used elsewhere, so renaming a column constant does not update this
			// statement.
			String sql = "UPDATE conference SET duration=? WHERE conferenceId=?";
			db.execSQL(sql, new Object[] { duration, conferenceId });
			// True only means execSQL did not throw; an unknown conference id updates zero rows
			// and still returns true.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			databaseHelper.close();
		}
		return result;
	}

	/**
	 * 根据时间维度获取预约会议
	 * 
	 * @param context
	 * @param startTime
	 * @param leq 为true时取开始时间<=startTime的会议，否则取>startTime的会议
	 * @param moid 发起人，为null时不过滤
	 * @return List<ConferenceInfo>
	 */
	public static List<ConferenceInfo> loadByStartTime(Context context,
			long startTime, boolean leq, String moid) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		List<ConferenceInfo> scheduleConferneceInfos = new ArrayList<ConferenceInfo>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = databaseHelper.getReadableDatabase();
			// startTime is formatted straight into the SQL with %d, while moid stays a bound
			// parameter. For example, startTime 1000, leq true and moid "abc" give where <start
			// column> <= 1000 and (initiator=?) with "abc" bound, ordered newest first.
			String sql = String
					.format("select %s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s from %s where %s %s %d and (%s) order by %s desc",
							BaseColumns._ID, ScheduleConferenceInfoColumns.CONFERENCE_ID,
							ScheduleConferenceInfoColumns.INITIATOR,
							ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
							ScheduleConferenceInfoColumns.START_TIME,
							ScheduleConferenceInfoColumns.LENGTH, ScheduleConferenceInfoColumns.SIZE,
							ScheduleConferenceInfoColumns.SUBJECT,
							ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
							ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
							ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE,
							DatabaseHelper.DATABASE_TABLE_CONFERENCE,
							ScheduleConferenceInfoColumns.START_TIME, leq ? "<=" : ">",startTime,
								moid==null?"1":"initiator=?",
							ScheduleConferenceInfoColumns.START_TIME);
			// 查询
			cursor = db.rawQuery(sql, moid==null?null:new String[] { moid });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					ConferenceInfo scheduleConferneceInfo = new ConferenceInfo();
					scheduleConferneceInfo.setId(cursor.getInt(cursor
							.getColumnIndex(BaseColumns._ID)));
					Set<Attendee> attendees = AttendeeDao.loadAllByConferenceID(context, scheduleConferneceInfo.getId());
					if(attendees.size()>0){
						for (Attendee attendee : attendees) {
							scheduleConferneceInfo.addAttendees(attendee);
						}
					}
					String conferenceId = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.CONFERENCE_ID));
					String creatorId = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.INITIATOR));
					int subConferenceId = cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID));
					ConferenceKey conferenceKey = new ConferenceKey();
					conferenceKey.setConferenceID(conferenceId);
					conferenceKey.setSubConferenceID(subConferenceId);
					scheduleConferneceInfo.setConferenceKey(conferenceKey);
					scheduleConferneceInfo.setScheduserId(creatorId);
					scheduleConferneceInfo.setStartTime(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.START_TIME)));
					scheduleConferneceInfo.setLength(cursor.getLong(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.LENGTH)));
					scheduleConferneceInfo.setSize(cursor.getInt(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SIZE)));
					scheduleConferneceInfo.setSubject(cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.SUBJECT)));
					String passwordChair = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_CHAIR));
					String passwordGeneral = cursor.getString(cursor
							.getColumnIndex(ScheduleConferenceInfoColumns.PASSWORD_GENERAL));
					if (!TextUtils.isEmpty(passwordChair)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.chair);
						entry.setPassword(passwordChair);
						scheduleConferneceInfo.addPasswords(entry);
					}
					if (!TextUtils.isEmpty(passwordGeneral)) {
						PasswordEntry entry = new PasswordEntry();
						entry.setConferenceRole(ConferenceRole.general);
						entry.setPassword(passwordGeneral);
						scheduleConferneceInfo.addPasswords(entry);
					}
					scheduleConferneceInfo
							.setAccessValidateType(cursor.getInt(cursor
									.getColumnIndex(ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE)));
					// As in loadAll, an exception partway through returns the conferences already
					// added.
					scheduleConferneceInfos.add(scheduleConferneceInfo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			databaseHelper.close();
		}
		return scheduleConferneceInfos;
	}

	/**
	 * 更新预约会议
	 * 
	 * @param context
	 * @param scheduleConferneceInfo
	 */
	public static void update(Context context,
			ConferenceInfo scheduleConferneceInfo) {
		LogUtils.d("confernece","conference id = " + scheduleConferneceInfo.getId()); 
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// Rows are matched by the local _ID, so getId() must hold the id a loader read back.
			// The initiator is not in the set list and keeps its stored value.
			String sql = String
					.format("update %s set %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? where %s=?",
							DatabaseHelper.DATABASE_TABLE_CONFERENCE,
							ScheduleConferenceInfoColumns.CONFERENCE_ID,
							ScheduleConferenceInfoColumns.SUB_CONFERENCE_ID,
							ScheduleConferenceInfoColumns.START_TIME,
							ScheduleConferenceInfoColumns.LENGTH, ScheduleConferenceInfoColumns.SIZE,
							ScheduleConferenceInfoColumns.SUBJECT,
							ScheduleConferenceInfoColumns.PASSWORD_CHAIR,
							ScheduleConferenceInfoColumns.PASSWORD_GENERAL,
							ScheduleConferenceInfoColumns.ACCESS_VALIDATE_TYPE,
							BaseColumns._ID);
			// Passwords are flattened with the same rules as in insert: the last entry of a role
			// wins and a missing role becomes an empty string.
			String chair="";
			String general="";
			if(scheduleConferneceInfo.getPasswords()!=null){
				for(PasswordEntry entry:scheduleConferneceInfo.getPasswords()){
					if(entry.getConferenceRole()==ConferenceRole.general)
						general=entry.getPassword();
					else if(entry.getConferenceRole()==ConferenceRole.chair)
						chair=entry.getPassword();
				}
			}
			// The ConferenceKey must be non-null here; if it is null, the exception is caught
			// below and neither the row nor the attendees change.
			db.execSQL(
					sql,
					new Object[] {
							scheduleConferneceInfo.getConferenceKey().getConferenceID(),
							scheduleConferneceInfo.getConferenceKey().getSubConferenceID(),
							scheduleConferneceInfo.getStartTime(),
							scheduleConferneceInfo.getLength(),
							scheduleConferneceInfo.getSize(),
							scheduleConferneceInfo.getSubject(),
							chair,
							general,
							scheduleConferneceInfo.getAccessValidateType(),
							scheduleConferneceInfo.getId()
			});
			//更新参会人员
			// delete all old attendees for conference first and then insert new attendees.
			LogUtils.e("conference","id="+scheduleConferneceInfo.getId());
			// The stored attendees are reloaded and deleted one by one before the new set is
			// inserted, so attendees removed from the object disappear from the database too. No
			// transaction covers these steps, so a failure midway can leave a partial attendee
			// set.
			Set<Attendee> attendees = AttendeeDao.loadAllByConferenceID(
					context, scheduleConferneceInfo.getId());
			for (Attendee att : attendees) {
				AttendeeDao.delete(context, scheduleConferneceInfo.getId(), att);
			}
			
			if (scheduleConferneceInfo.getAttendees().size() > 0) {
				for (Attendee attData : scheduleConferneceInfo
						.getAttendees()) {
					// Each incoming attendee is rebound to this conference's _ID, replacing
					// whatever conference_id it carried.
					attData.setConference_id(scheduleConferneceInfo
								.getId());
					LogUtils.d("conference","attendee conferenceId "+attData.getConference_id()+" to insert");
					AttendeeDao.insert(context, attData);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}

	/**
	 * 删除预约会议
	 * 
	 * @param context
	 * @param scheduleConferneceInfo
	 */
	public static void delete(Context context,
			ConferenceInfo scheduleConferneceInfo) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		// 删除参会人员
		for (Attendee attData : scheduleConferneceInfo.getAttendees()) {
			// Only the attendees held in the passed object are deleted, not any others stored
			// under this id. This loop runs outside the try, so its exceptions reach the caller
			// before the conference row is touched.
			AttendeeDao.delete(context, scheduleConferneceInfo.getId(), attData);
		}
		try {
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			String sql = String.format("delete from %s where %s=?",
					DatabaseHelper.DATABASE_TABLE_CONFERENCE, BaseColumns._ID);
			// Deletes by local _ID; an id that matches no row does nothing and raises no error.
			db.execSQL(sql, new Object[] { scheduleConferneceInfo.getId() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			databaseHelper.close();
		}
	}
	
	/**
	 * 删除某个时间点之前的预约会议
	 * @param context
	 * @param startTime
	 * @return 删除的会议数
	 */
	public static int deleteByTimeBefore(Context context, long startTime) {
		// Delegates with moid null, so conferences from every initiator are considered.
		return deleteByTimeBefore(context, startTime, null);
	}
	
	/**
	 * 删除某个时间点之前的预约会议
	 * @param context
	 * @param startTime
	 * @param moid 发起人，为null时不过滤
	 * @return 删除的会议数
	 */
	public static int deleteByTimeBefore(Context context, long startTime, String moid) {
		// Passing leq as true makes the cutoff inclusive: with startTime 1000, a conference
		// starting at exactly 1000 is deleted and one starting at 1001 is kept.
		List<ConferenceInfo> confInfos = loadByStartTime(context, startTime, true, moid);
		for(ConferenceInfo confInfo: confInfos) {
			delete(context, confInfo);
		}
		// The count is the number of conferences found, not a confirmed number of deletions,
		// because delete swallows its own SQL errors and reports nothing back.
		return confInfos.size();
	}
}
