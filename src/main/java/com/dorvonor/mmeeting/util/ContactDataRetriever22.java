/*
 * Reads contact data rows from a cursor by fixed column positions and takes the sort key directly
 * from the provider's primary sort-key column instead of computing it. Cursors must be queried
 * with queryColumns() as the projection.
 */
package com.dorvonor.mmeeting.util;

import android.database.Cursor;
import android.provider.ContactsContract.Data;

public class ContactDataRetriever22 implements ContactDataRetriever {
    private static final int DATA_COLUMN_ROW_ID = 0;
    private static final int DATA_COLUMN_CONTACT_ID = 1;
    private static final int DATA_COLUMN_MIMETYPE = 2;
    private static final int DATA_COLUMN_DATA = 3;
    /**
     * The sort key is at index 4, so the version moves to 5; these indexes must follow the order
     * of DATA_COLUMNS.
     */
    private static final int DATA_COLUMN_SORT_KEY = 4;
    private static final int DATA_COLUMN_VERSION = 5;

    private static final String DATA_COLUMNS[] = new String[] {
        Data._ID,
        Data.CONTACT_ID, 
        Data.MIMETYPE,
        Data.DATA1,
        Data.SORT_KEY_PRIMARY,
        Data.DATA_VERSION
    };

	@Override
	public String[] queryColumns() {
		return DATA_COLUMNS;
	}

	@Override
	public long getContactId(Cursor c) {
		return c.getLong(DATA_COLUMN_CONTACT_ID);
	}

	@Override
	public String getMIMEType(Cursor c) {
		return c.getString(DATA_COLUMN_MIMETYPE);
	}

	@Override
	public String getData1(Cursor c) {
		return c.getString(DATA_COLUMN_DATA);
	}

	@Override
	public long getData1AsLong(Cursor c) {
		// Reads the same DATA1 column as getData1, but as a long.
		return c.getLong(DATA_COLUMN_DATA);
	}

	@Override
	public long getRowId(Cursor c) {
		return c.getLong(DATA_COLUMN_ROW_ID);
	}

	@Override
	public int getVersion(Cursor c) {
		return c.getInt(DATA_COLUMN_VERSION);
	}

	@Override
	public String getSortKey(Cursor c) {
		return c.getString(DATA_COLUMN_SORT_KEY);
	}
}
