/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts; see README): a small
 * SQLite ContentProvider, in memory, holding raw contacts, their data rows and contact groups.
 * Tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
 *
 * URIs: raw_contacts[/#], data[/#], data/phones (the phone rows of data), groups[/#]. Data rows
 * are read with their contact_id (each raw contact is its own contact) and without the rows of
 * deleted raw contacts. Every change to a raw contact or its data raises the raw contact's version
 * and, unless the caller is the sync adapter (caller_is_syncadapter=true), marks it dirty; a delete
 * only marks raw contacts and groups deleted, while the sync adapter removes them for good.
 * applyBatch runs in one transaction, with back-references. Writes notify the raw_contacts, data
 * and groups URIs.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT_ID = 2;
    private static final int DATA = 3;
    private static final int DATA_ID = 4;
    private static final int PHONES = 5;
    private static final int GROUPS = 6;
    private static final int GROUP_ID = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "groups/#", GROUP_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                        + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " account_name TEXT, account_type TEXT)");
                StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY"
                        + " AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL");
                for (int i = 1; i <= 15; i++) {
                    data.append(", data").append(i);
                }
                db.execSQL(data.append(")").toString());
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS"
                        + " contact_id FROM data JOIN raw_contacts ON raw_contacts._id ="
                        + " data.raw_contact_id WHERE raw_contacts.deleted = 0");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                        + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                        + " deleted INTEGER NOT NULL DEFAULT 0,"
                        + " group_visible INTEGER NOT NULL DEFAULT 0, sourceid TEXT,"
                        + " account_name TEXT, account_type TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Always null in this stub for every URI, unlike Android's contacts provider, which gives
        // the rows' MIME type, such as RawContacts.CONTENT_TYPE for raw_contacts or
        // RawContacts.CONTENT_ITEM_TYPE for raw_contacts/#.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        String table = match == RAW_CONTACTS || match == RAW_CONTACT_ID ? "raw_contacts"
                : match == GROUPS || match == GROUP_ID ? "groups" : "view_data";
        Cursor c = helper.getReadableDatabase().query(table, projection,
                where(uri, match, selection), args(uri, match, selectionArgs), null, null,
                sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = initialValues == null ? new ContentValues()
                : new ContentValues(initialValues);
        int match = match(uri);
        Uri base;
        long id;
        if (match == DATA) {
            base = Data.CONTENT_URI;
            id = db.insertOrThrow("data", null, values);
            touchRawContacts(db, uri, "_id = ?", new String[] {String.valueOf(id)});
        } else {
            base = match == RAW_CONTACTS ? RawContacts.CONTENT_URI : Groups.CONTENT_URI;
            if (match != RAW_CONTACTS && match != GROUPS) {
                throw new IllegalArgumentException("Cannot insert into " + uri);
            }
            if (!isSyncAdapter(uri)) {
                values.put("dirty", 1);
            }
            id = db.insertOrThrow(base.getLastPathSegment(), "sourceid", values);
            if (match == RAW_CONTACTS) {
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?",
                        new Object[] {id});
            }
        }
        notifyChange(match == GROUPS ? "groups" : "raw_contacts");
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        String where = where(uri, match, selection);
        String[] args = args(uri, match, selectionArgs);
        int count;
        if (match == DATA || match == DATA_ID || match == PHONES) {
            count = db.update("data", values, where, args);
            touchRawContacts(db, uri, where, args);
            notifyChange("raw_contacts");
        } else {
            String table = touch(db, uri, match, where, args);
            // Values given explicitly (such as dirty=0 from the sync adapter) win.
            count = db.update(table, values, where, args);
            notifyChange(table);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = match(uri);
        String where = where(uri, match, selection);
        String[] args = args(uri, match, selectionArgs);
        int count;
        String table;
        if (match == DATA || match == DATA_ID || match == PHONES) {
            table = "raw_contacts";
            touchRawContacts(db, uri, where, args);
            count = db.delete("data", where, args);
        } else if (!isSyncAdapter(uri)) {
            table = touch(db, uri, match, where, args);
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            count = db.update(table, deleted, where, args);
        } else {
            table = touch(db, uri, match, where, args);
            if (table.equals("raw_contacts")) {
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE "
                        + where + ")", args);
            }
            count = db.delete(table, where, args);
        }
        notifyChange(table);
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private static int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    /** The caller's selection, narrowed to the row or the phone rows the URI names. */
    private static String where(Uri uri, int match, String selection) {
        String where = selection == null || selection.length() == 0 ? "1" : "(" + selection + ")";
        if (match == RAW_CONTACT_ID || match == DATA_ID || match == GROUP_ID) {
            where += " AND _id = ?";
        } else if (match == PHONES) {
            where += " AND mimetype = ?";
        }
        return where;
    }

    private static String[] args(Uri uri, int match, String[] selectionArgs) {
        String extra = match == RAW_CONTACT_ID || match == DATA_ID || match == GROUP_ID
                ? uri.getLastPathSegment() : match == PHONES ? Phone.CONTENT_ITEM_TYPE : null;
        if (extra == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = extra;
        return args;
    }

    /**
     * Raises the version of the raw contacts or groups selected, marking them dirty unless the
     * sync adapter asks; returns their table.
     */
    private String touch(SQLiteDatabase db, Uri uri, int match, String where, String[] args) {
        String table = match == RAW_CONTACTS || match == RAW_CONTACT_ID ? "raw_contacts"
                : "groups";
        db.execSQL("UPDATE " + table + " SET version = version + 1"
                + (isSyncAdapter(uri) ? "" : ", dirty = 1") + " WHERE " + where,
                args == null ? new Object[0] : args);
        return table;
    }

    /** The same for the raw contacts whose data rows are selected. */
    private void touchRawContacts(SQLiteDatabase db, Uri uri, String where, String[] args) {
        touch(db, uri, RAW_CONTACTS, "_id IN (SELECT raw_contact_id FROM data WHERE " + where
                + ")", args);
    }

    /** A change of raw contacts is one of their data rows too. */
    private void notifyChange(String table) {
        ContentResolver resolver = getContext().getContentResolver();
        if (table.equals("groups")) {
            resolver.notifyChange(Groups.CONTENT_URI, null, false);
        } else {
            resolver.notifyChange(RawContacts.CONTENT_URI, null, false);
            resolver.notifyChange(Data.CONTENT_URI, null, false);
        }
    }
}
