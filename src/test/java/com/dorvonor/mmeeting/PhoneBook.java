/*
 * Builds the contacts that the contact and group screens read, and drives those screens' lists. A
 * test must call open() first. It installs a new ContactsProvider for the contacts authority and
 * clears the static instance fields of ContactLoader2 and ContactListAdapter, so their next
 * getDefault call builds them against the fresh provider. addGroup and add then write rows through
 * the application's ContentResolver, while row, tap and text work on any ListView the screen
 * shows.
 */
package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.util.ContactListAdapter;
import com.dorvonor.mmeeting.util.ContactLoader2;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProvider;

/**
 * The phone's contacts for the contact and group screen tests: a fresh contacts provider stand-in,
 * and the app's contact loader and adapter started anew on it, as in a new process.
 */
public final class PhoneBook {

	private PhoneBook() {
	}

	/** Registers an empty provider and drops the loader and adapter an earlier test left. */
	public static void open() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// Only the field name "instance" is needed to reach the static field; if either class
		// renames it, getDeclaredField throws NoSuchFieldException here.
		for (Class<?> type : new Class<?>[] {ContactLoader2.class, ContactListAdapter.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	public static long addGroup(String title) {
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		// The id is the last segment of the URI the insert returns, and add takes it as a group
		// id.
		return ContentUris.parseId(resolver().insert(Groups.CONTENT_URI, values));
	}

	/** Adds a phone contact with one number, a member of the groups given. */
	public static void add(String name, String number, long... groups) {
		// The raw contact row carries no values; the name, number and memberships go in as data
		// rows keyed by its id.
		long id = ContentUris.parseId(resolver().insert(RawContacts.CONTENT_URI, new ContentValues()));
		insertData(id, StructuredName.CONTENT_ITEM_TYPE, name);
		insertData(id, Phone.CONTENT_ITEM_TYPE, number);
		for (long group : groups) {
			// For a group membership, DATA1 holds the group row id, stored here as its decimal
			// text; with no group ids passed, the contact belongs to no group.
			insertData(id, GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(group));
		}
	}

	private static void insertData(long rawContactId, String mimetype, String value) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, mimetype);
		values.put(Data.DATA1, value);
		resolver().insert(Data.CONTENT_URI, values);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** The row at the position, scrolled into view and laid out. */
	public static View row(ListView list, int position) {
		list.setSelection(position);
		// Running the main looper for 50 ms lets the selection lay the list out before its
		// children are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// getChildAt counts only attached rows, so the position is made relative to the first
		// visible one; for example, position 12 with row 9 first on screen is child 3.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Taps the row at the position as a finger does. */
	public static void tap(ListView list, int position) {
		// The third argument is the adapter's id for that row, which a real tap also passes to the
		// item click listener.
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
		// idle() runs whatever the click listener posted to the main thread before the caller
		// checks the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
