/*
 * Stores, reads and removes the address rows that belong to one attendee, keyed by attendee id.
 * insert writes the address, the type as its toString text and the attendee id, and
 * loadAllByAttendeeID turns that type text back through AddressType.fromValue, so the two forms
 * must agree. Each method opens its own DatabaseHelper and closes it in finally, and exceptions
 * are printed rather than rethrown, so callers see no error.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.AddressType;

import java.util.HashSet;
import java.util.Set;

public class AddressEntryDao {

	public static void insert(Context context, AddressEntry addressEntry) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			String sql = String.format("insert into %s (%s,%s,%s) values(?,?,?)", 
					DatabaseHelper.DATABASE_TABLE_ADDRESS_ENTRY, AddressEntry.AddressEntryColumns.ADDRESS,
					AddressEntry.AddressEntryColumns.TYPE, AddressEntry.AddressEntryColumns.ATTENDEE_ID);
			// The argument array is built before execSQL runs, so a null type throws here, is
			// caught below and inserts nothing.
			db.execSQL(
					sql, 
					new Object[] {
							addressEntry.getAddress(), addressEntry.getType().toString(), addressEntry.getAttendee_id() });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbhelper.close();
		}

	}

	public static Set<AddressEntry> loadAllByAttendeeID(Context context, int attendee_id) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		Cursor cursor = null;
		// Created before the try, so the caller gets an empty set, never null, when no rows match
		// or the query fails.
		Set<AddressEntry> addressEntrys = new HashSet<AddressEntry>();
		try {
			SQLiteDatabase db = dbhelper.getReadableDatabase();
			String sql = String.format("select %s,%s,%s,%s from %s where %s=?", 
					BaseColumns._ID,
					AddressEntry.AddressEntryColumns.ADDRESS,
					AddressEntry.AddressEntryColumns.TYPE,
					AddressEntry.AddressEntryColumns.ATTENDEE_ID,
					DatabaseHelper.DATABASE_TABLE_ADDRESS_ENTRY,
					AddressEntry.AddressEntryColumns.ATTENDEE_ID);
			// The id goes in as a bound parameter; for example, attendee 7 becomes the argument
			// "7" for the where clause.
			cursor = db.rawQuery(sql, new String[] { String.valueOf(attendee_id) });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					AddressEntry addressEntry = new AddressEntry();
					addressEntry.setId(cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
					addressEntry.setAddress(cursor.getString(cursor.getColumnIndex(AddressEntry.AddressEntryColumns.ADDRESS)));
					addressEntry.setType(AddressType.fromValue(cursor.getString(cursor.getColumnIndex(AddressEntry.AddressEntryColumns.TYPE))));
					addressEntry.setAttendee_id(cursor.getInt(cursor.getColumnIndex(AddressEntry.AddressEntryColumns.ATTENDEE_ID)));
					addressEntrys.add(addressEntry);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbhelper.close();
		}
		return addressEntrys;
	}

	public static void delete(Context context, int attendee_id) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			String sql = String.format("delete from %s where %s=?", DatabaseHelper.DATABASE_TABLE_ADDRESS_ENTRY,
					AddressEntry.AddressEntryColumns.ATTENDEE_ID);
			// Removes every entry for the attendee; if there are none, nothing changes and no
			// error is raised.
			db.execSQL(sql, new Object[] { attendee_id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbhelper.close();
		}

	}

}
