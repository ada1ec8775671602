/*
 * Stores per-contact and per-group sync bookkeeping in a local SQLite database and exposes it
 * through a content provider. A static UriMatcher turns each request URI into one of four codes:
 * the syncstate or groupstate table, either as a whole or as one row picked by a numeric id. Every
 * entry point switches on that code to pick the table and, for row URIs, to add an _id condition.
 * All methods share the single DatabaseHelper made in onCreate. applyBatch runs its operations in
 * one transaction by calling back into insert, update and delete. Writes notify observers of the
 * changed URI.
 */
package com.chinamobile.icloud.im.sync.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncStateProvider extends ContentProvider {

    private static final String DATABASE_NAME = "note_pad.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * Column maps for SQLiteQueryBuilder, filled in the static block; each lists the columns a
     * query on that table may name.
     */
    private static HashMap<String, String> sSyncStatesProjectionMap;

    private static HashMap<String, String> sGroupStatesprojectionMap;

    /**
     * Match codes returned by sUriMatcher: odd codes are whole-table URIs, even codes are
     * single-row URIs ending in a numeric id.
     */
    private static final int SYNCSTATES = 1;

    private static final int SYNCSTATE_ID = 2;

    private static final int GROUPSTATES = 3;

    private static final int GROUPSTATE_ID = 4;

    public static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs once when the database file is first created; both tables use _id INTEGER
            // PRIMARY KEY, so SQLite assigns the row ids that insert returns.
            db.execSQL("CREATE TABLE syncstate (_id INTEGER PRIMARY KEY,raw_contact_id INTEGER,"
                    + "server_id INTEGER,version INTEGER,userid INTEGER,dirty INTEGER,deleted INTEGER);");

            db.execSQL("CREATE TABLE groupstate (_id INTEGER PRIMARY KEY,version INTEGER,"
                    + "dirty INTEGER,deleted INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Existing sync state rows are discarded rather than migrated, then onCreate runs its
            // CREATE TABLE statements again.
            db.execSQL("DROP TABLE IF EXISTS syncstate");
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened or created lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        String type;
        // Directory types for whole-table URIs, item types for single-row URIs; an unmatched URI
        // throws.
        switch (sUriMatcher.match(uri)) {
            case SYNCSTATES:
                type = "vnd.android.cursor.dir/vnd.google.note";
                break;
            case SYNCSTATE_ID:
                type = "vnd.android.cursor.item/vnd.google.note";
                break;
            case GROUPSTATES:
                type = "vnd.android.cursor.dir/vnd.groupstate.note";
                break;
            case GROUPSTATE_ID:
                type = "vnd.android.cursor.item/vnd.groupstate.note";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case SYNCSTATES:
                qb.setTables("syncstate");
                qb.setProjectionMap(sSyncStatesProjectionMap);
                break;

            case SYNCSTATE_ID:
                qb.setTables("syncstate");
                qb.setProjectionMap(sSyncStatesProjectionMap);
                // Segment 0 is the table name and segment 1 the row id; the # pattern only matches
                // digits, so e.g. syncstate/12 adds _id=12, which is ANDed with any caller
                // selection.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case GROUPSTATES:
                qb.setTables("groupstate");
                qb.setProjectionMap(sGroupStatesprojectionMap);
                break;

            case GROUPSTATE_ID:
                qb.setTables("groupstate");
                qb.setProjectionMap(sGroupStatesprojectionMap);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sort order falls back to newest-first by _id.
        if (sortOrder == null || sortOrder.length() == 0) {
            orderBy = "_id DESC";
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb
                .query(db, projection, selection, selectionArgs, null, null, orderBy);
        // Registers the cursor for change notifications on this URI, so the notifyChange calls
        // made by insert, update and delete can reach its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public ContentProviderResult[] applyBatch(
            ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // SQLiteOpenHelper hands back the same open database on each call, so the writes that
        // insert, update and delete make while operations are applied fall inside this
        // transaction.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            // Each operation receives the results gathered so far and its own index, so it can
            // back-reference ids produced by earlier operations in the same batch.
            for (int i = 0; i < numOperations; i++) {
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Reached only if every operation succeeded; if any throws, endTransaction in the
            // finally block rolls back all of the batch's writes.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        // Only whole-table URIs accept inserts; a row URI such as syncstate/5 throws.
        if (sUriMatcher.match(uri) != SYNCSTATES && sUriMatcher.match(uri) != GROUPSTATES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        ContentValues values;
        // A null argument becomes empty values, so the insert still proceeds.
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        String tablename;
        Uri uri_content;
        if (sUriMatcher.match(uri) == SYNCSTATES) {
            tablename = "syncstate";
            uri_content = SyncStateContract.SyncState.CONTENT_URI;
        } else {
            tablename = "groupstate";
            uri_content = SyncStateContract.GroupState.CONTENT_URI;
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db
                .insert(tablename, null, values);
        // SQLiteDatabase.insert returns -1 on failure; on success the new id is appended to the
        // table's contract URI, e.g. id 7 gives CONTENT_URI/7, and observers of that row URI are
        // notified.
        if (rowId > 0) {
            Uri insertUri = ContentUris.withAppendedId(uri_content, rowId);
            getContext().getContentResolver().notifyChange(insertUri, null);
            return insertUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (sUriMatcher.match(uri)) {
            case SYNCSTATES:
                count = db.update("syncstate",
                        values, where, whereArgs);
                break;
            case SYNCSTATE_ID:
                rowId = uri.getPathSegments().get(1);
                // For row URIs the id comes first and the caller's condition is wrapped in
                // parentheses, e.g. where dirty=? becomes _id=12 AND (dirty=?), with whereArgs
                // still filling the caller's placeholders.
                count = db.update("syncstate", values,
                        "_id=" + rowId
                                + (where != null && where.length() != 0 ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            case GROUPSTATES:
                count = db.update("groupstate",
                        values, where, whereArgs);
                break;
            case GROUPSTATE_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.update("groupstate", values,
                        "_id=" + rowId
                                + (where != null && where.length() != 0 ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the request URI are notified even when no rows matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        String rowId;
        switch (sUriMatcher.match(uri)) {

            case SYNCSTATES:
                count = db.delete("syncstate",
                        where, whereArgs);
                break;
            case SYNCSTATE_ID:
                rowId = uri.getPathSegments().get(1);
                // Same id-plus-caller-condition clause as in update; a null where on a whole-table
                // URI deletes every row of that table.
                count = db.delete("syncstate",
                        "_id=" + rowId
                                + (where != null && where.length() != 0 ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            case GROUPSTATES:
                count = db.delete("groupstate",
                        where, whereArgs);
                break;
            case GROUPSTATE_ID:
                rowId = uri.getPathSegments().get(1);
                count = db.delete("groupstate",
                        "_id=" + rowId
                                + (where != null && where.length() != 0 ? " AND (" + where + ')' : ""),
                        whereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private static final UriMatcher sUriMatcher;

    static {
        // Any URI not matching one of the four patterns yields NO_MATCH, which each method turns
        // into IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.chinamobile.icloud.im.sync", "syncstate", SYNCSTATES);
        sUriMatcher.addURI("com.chinamobile.icloud.im.sync", "syncstate/#",
                SYNCSTATE_ID);
        sUriMatcher.addURI("com.chinamobile.icloud.im.sync", "groupstate", GROUPSTATES);
        sUriMatcher.addURI("com.chinamobile.icloud.im.sync", "groupstate/#",
                GROUPSTATE_ID);
        sSyncStatesProjectionMap = new HashMap<String, String>();
        // Each column maps to itself, so query results keep the table's own column names; a null
        // projection selects every column in the map.
        sSyncStatesProjectionMap.put("_id", "_id");
        sSyncStatesProjectionMap.put("raw_contact_id", "raw_contact_id");
        sSyncStatesProjectionMap.put("server_id", "server_id");
        sSyncStatesProjectionMap.put("version", "version");
        sSyncStatesProjectionMap.put("userid", "userid");
        sSyncStatesProjectionMap.put("dirty", "dirty");
        sSyncStatesProjectionMap.put("deleted", "deleted");

        sGroupStatesprojectionMap = new HashMap<String, String>();
        sGroupStatesprojectionMap.put("_id", "_id");
        sGroupStatesprojectionMap.put("version", "version");
        sGroupStatesprojectionMap.put("dirty", "dirty");
        sGroupStatesprojectionMap.put("deleted", "deleted");
    }
}
