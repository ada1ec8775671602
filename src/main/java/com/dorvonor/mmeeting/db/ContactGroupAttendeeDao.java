/*
 * Stores and reads the members of contact groups in the contact_group_attendee table, one row per
 * member holding its name, its address string and the id of its group. Each static method opens
 * its own DatabaseHelper, runs one parameterised SQL statement, and closes the helper in finally.
 * Any exception is printed and swallowed, so callers get no error signal. ContactGroupDao drives
 * these methods: it inserts or replaces members after writing a group row, and loads them when it
 * reads groups.
 */
package com.dorvonor.mmeeting.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;

import java.util.HashSet;
import java.util.Set;

/**
 * 联系人组成员Dao
 */
public class ContactGroupAttendeeDao {

	/**
	 * 添加联系人组成员
	 * 
	 * @param context
	 * @param attendee
	 */
	public static void insert(Context context, Attendee attendee) {
		// A null attendee is ignored, with no row written and nothing reported.
		if (attendee == null)
			return;

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();

			String sql = String.format(
					"insert into %s (%s,%s,%s) values(?,?,?)",
					DatabaseHelper.DATABASE_TABLE_CONTACTGROUP_ATTENDEE,
					Attendee.AttendeeGroupColumns.ATTENDEE_NAME,
					Attendee.AttendeeGroupColumns.ATTENDEE_ADDRESS,
					Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID);

			// Only the address string of the attendee's AddressEntry is stored. The group id has
			// to be set beforehand, as ContactGroupDao does, or the row carries whatever id the
			// attendee already holds. If getAddressEntry() returns null, the resulting exception
			// is caught below and no row is written.
			db.execSQL(sql, new Object[] { attendee.getAttendeeName(),
					attendee.getAddressEntry().getAddress(),
					attendee.getContactGroupId() });

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}

	/**
	 * 根据联系人组ID，获取联系人组成员列表
	 * 
	 * @param context
	 * @param contactGroupId
	 * @return
	 */
	public static Set<Attendee> loadAllByContactGroupId(Context context,
			int contactGroupId) {

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;

		// Created before the try, so the caller receives an empty set when the group has no
		// members or the query fails. A failure mid-loop returns the members read so far.
		Set<Attendee> attendees = new HashSet<Attendee>();

		try {
			db = dbHelper.getReadableDatabase();

			String sql = String
					.format("select %s,%s,%s,%s from %s where %s=?",
							BaseColumns._ID,
							Attendee.AttendeeGroupColumns.ATTENDEE_NAME,
							Attendee.AttendeeGroupColumns.ATTENDEE_ADDRESS,
							Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID,
							DatabaseHelper.DATABASE_TABLE_CONTACTGROUP_ATTENDEE,
							Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID);

			// The int id is passed as a string bind argument; for example, group 7 becomes "7" and
			// matches rows whose group column holds 7.
			cursor = db.rawQuery(sql,
					new String[] { String.valueOf(contactGroupId) });

			if (null != cursor) {
				while (cursor.moveToNext()) {

					Attendee i_attendee = new Attendee();

					i_attendee.setId(cursor.getInt(cursor
							.getColumnIndex(BaseColumns._ID)));

					i_attendee
							.setAttendeeName(cursor.getString(cursor
									.getColumnIndex(Attendee.AttendeeGroupColumns.ATTENDEE_NAME)));

					// Only the address is restored into the new AddressEntry, since this table
					// stores no other field of it.
					AddressEntry i_attendeeAddresssEntry = new AddressEntry();
					i_attendeeAddresssEntry
							.setAddress(cursor.getString(cursor
									.getColumnIndex(Attendee.AttendeeGroupColumns.ATTENDEE_ADDRESS)));

					i_attendee.setAddressEntry(i_attendeeAddresssEntry);

					i_attendee
							.setContactGroupId(cursor.getInt(cursor
									.getColumnIndex(Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID)));

					// Because the result is a HashSet, it has no defined order, and members that
					// Attendee's equals/hashCode treat as equal collapse into one.
					attendees.add(i_attendee);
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

		return attendees;
	}

	/**
	 * 根据联系人组ID删除组成员
	 * 
	 * @param context
	 * @param contactGroupId
	 */
	public static void delete(Context context, int contactGroupId) {

		DatabaseHelper dbHelper = new DatabaseHelper(context);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();

			String sql = String
					.format("delete from %s where %s=?",
							DatabaseHelper.DATABASE_TABLE_CONTACTGROUP_ATTENDEE,
							Attendee.AttendeeGroupColumns.CONTACT_GROUP_ID);

			// Removes every member row of the group in one statement; an id with no members
			// deletes nothing.
			db.execSQL(sql, new Object[] { contactGroupId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHelper.close();
		}
	}
}
