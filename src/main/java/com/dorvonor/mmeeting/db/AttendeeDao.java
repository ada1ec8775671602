/*
 * Saves and loads the attendees of a conference, each with one address entry kept through
 * AddressEntryDao. insert writes the attendee row, reads the new row id and gives it to the
 * attendee's address entry before storing that entry. loadAllByConferenceID rebuilds each attendee
 * with one of its entries, and delete removes the entries and then the row. Role, type and region
 * type are stored as toString text and parsed back with fromValue.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.AttendeeType;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.entity.RegionType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AttendeeDao {

	public static void insert(Context context, Attendee attendee) {
		if (attendee != null) {
			DatabaseHelper dbhelper = new DatabaseHelper(context);
			Cursor cursor = null;
			try {
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				String sql = String.format("insert into %s (%s,%s,%s,%s,%s,%s) values(?,?,?,?,?,?)",
						DatabaseHelper.DATABASE_TABLE_ATTENDEE, Attendee.AttendeeColumns.ATTENDEE_NAME,
						Attendee.AttendeeColumns.CONFERENCE_ROLE, Attendee.AttendeeColumns.TYPE,
						Attendee.AttendeeColumns.REGION_ID, Attendee.AttendeeColumns.REGION_TYPE,
						Attendee.AttendeeColumns.CONFERENCE_ID);
				// The argument array is built before execSQL runs, so a null role, type or region
				// type throws first and no row is written.
				db.execSQL(sql, new Object[] { attendee.getAttendeeName(),
						attendee.getConferenceRole().toString(),
						attendee.getType().toString(), attendee.getRegionID(),
						attendee.getRegionType().toString(), attendee.getConference_id() });
				// execSQL returns no id, so the new id comes from last_insert_rowid, which is
				// tracked per connection and must run on this db before the helper closes.
				String sql_last_rowid = "select last_insert_rowid()";
				cursor = db.rawQuery(sql_last_rowid, null);
				if (cursor.moveToFirst()){
					int attendee_id = cursor.getInt(0);
					// The address insert opens its own helper and catches its own errors, so the
					// attendee row stays even if the address is not saved; the id is also set on
					// the caller's own AddressEntry object.
					if (attendee.getAddressEntry() != null){
						AddressEntry addressEntry = attendee.getAddressEntry();
						addressEntry.setAttendee_id(attendee_id);
						AddressEntryDao.insert(context, addressEntry);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null){
					cursor.close();
				}
				dbhelper.close();
			}
		}
	}

	public static Set<Attendee> loadAllByConferenceID(Context context, int conference_id) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		// Starts empty, so no matching rows or a failed query give an empty set, never null.
		Set<Attendee> attendees = new HashSet<Attendee>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			String sql = String.format("select %s,%s,%s,%s,%s,%s,%s from %s where %s=?", 
					BaseColumns._ID, Attendee.AttendeeColumns.ATTENDEE_NAME,
					Attendee.AttendeeColumns.CONFERENCE_ROLE, Attendee.AttendeeColumns.TYPE,
					Attendee.AttendeeColumns.REGION_ID, Attendee.AttendeeColumns.REGION_TYPE,
					Attendee.AttendeeColumns.CONFERENCE_ID, DatabaseHelper.DATABASE_TABLE_ATTENDEE,
					Attendee.AttendeeColumns.CONFERENCE_ID);
			cursor = db.rawQuery(sql, new String[]{ String.valueOf(conference_id) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					Attendee attendee = new Attendee();
					attendee.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					// One extra query per attendee row: a conference with three attendees runs
					// three address lookups while this cursor stays open.
					Set<AddressEntry> addressEntrys = AddressEntryDao.loadAllByAttendeeID(context, attendee.getId());
					if (addressEntrys.size() > 0){
						Iterator<AddressEntry> it = addressEntrys.iterator();
						// With several entries, HashSet iteration order picks the one kept, and
						// the rest are not attached.
						attendee.setAddressEntry(it.next());
					}
					attendee.setAttendeeName(cursor.getString(cursor
							.getColumnIndex(Attendee.AttendeeColumns.ATTENDEE_NAME)));
					attendee.setConferenceRole(ConferenceRole.fromValue(cursor
							.getString(cursor.getColumnIndex(Attendee.AttendeeColumns.CONFERENCE_ROLE))));
					attendee.setType(AttendeeType.fromValue(cursor
							.getString(cursor.getColumnIndex(Attendee.AttendeeColumns.TYPE))));
					attendee.setRegionID(cursor.getInt(cursor
							.getColumnIndex(Attendee.AttendeeColumns.REGION_ID)));
					attendee.setRegionType(RegionType.fromValue(cursor
							.getString(cursor.getColumnIndex(Attendee.AttendeeColumns.REGION_TYPE))));
					attendee.setConference_id(cursor.getInt(cursor.getColumnIndex(Attendee.AttendeeColumns.CONFERENCE_ID)));
					attendees.add(attendee);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null){
				cursor.close();
			}
			dbhelper.close();
		}
		return attendees;
	}

	/**
	 * A null attendee throws out of this method, because getId is called before the try.
	 */
	public static void delete(Context context, int conference_id, Attendee attendee) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		// Address entries go first, through their own helper. Both statements cover only the
		// passed attendee's id.
		AddressEntryDao.delete(context, attendee.getId());
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			// Both the conference id and _id must match; if the conference id does not, no
			// attendee row is removed, though its address entries were already deleted.
			String sql = String.format("delete from %s where %s=? and _id=?", DatabaseHelper.DATABASE_TABLE_ATTENDEE,
					Attendee.AttendeeColumns.CONFERENCE_ID);
			db.execSQL(sql, new Object[] { conference_id, attendee.getId() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbhelper.close();
		}
	}

}
