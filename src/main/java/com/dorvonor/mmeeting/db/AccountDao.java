/*
 * Keeps one saved login account in the account table, with the password stored in encoded form.
 * saveAccount empties the table and then inserts the new row, and getAccount reads the first row
 * back and decodes its password. Each method opens its own DatabaseHelper and closes it in a
 * finally block, so no connection is held between calls.
 */
package com.dorvonor.mmeeting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.util.Utils;

public class AccountDao {

	/**
	 * Does nothing when account is null, its name is null or empty, or its password is null;
	 * otherwise it replaces whatever account was stored.
	 */
	public static void saveAccount(Context context, Account account) {
		// An empty password is kept as such: the name is saved without the password.
		if (account != null && !TextUtils.isEmpty(account.getName())
				&& account.getPassword() != null) {
			// Clearing first leaves one row per save, so getAccount's first-row read returns the
			// latest account.
			deleteAllAccounts(context);
			createAccount(context, account.getName(), account.getPassword());
		}
	}

	public static Account getAccount(Context context) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		Account account = null;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			cursor = db.query(DatabaseHelper.DATABASE_TABLE_ACCOUNT, new String[] { DatabaseHelper.FIELD_ACCOUNT_NAME, DatabaseHelper.FIELD_ACCOUNT_PASSWORD },
					null, null, null, null, null);
			// Only the first row is read; an empty table leaves account null, and the caller gets
			// null.
			if (null != cursor && cursor.moveToNext()) {
				account = new Account();
				account.setName(cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.FIELD_ACCOUNT_NAME)));
				account.setPassword(Utils.decodePassword(cursor.getString(cursor
						.getColumnIndex(DatabaseHelper.FIELD_ACCOUNT_PASSWORD))));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbhelper.close();
		}
		return account;
	}

	private static long createAccount(Context context, String name,
			String password) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			ContentValues initialValues = new ContentValues();
			initialValues.put(DatabaseHelper.FIELD_ACCOUNT_NAME, name);
			// The column holds the result of Utils.encodePassword, and getAccount passes it through
			// Utils.decodePassword, so both must change together.
			initialValues.put(DatabaseHelper.FIELD_ACCOUNT_PASSWORD, Utils.encodePassword(password));
			// SQLiteDatabase.insert returns the new row id, or -1 on failure; saveAccount ignores
			// the value.
			return db.insert(DatabaseHelper.DATABASE_TABLE_ACCOUNT, null, initialValues);
		} finally {
			dbhelper.close();
		}
	}

	public static void deleteAllAccounts(Context context) {
		DatabaseHelper dbhelper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = dbhelper.getWritableDatabase();
			// A null where clause removes every row.
			db.delete(DatabaseHelper.DATABASE_TABLE_ACCOUNT, null, null);
		} finally {
			dbhelper.close();
		}
	}

}
