package com.dorvonor.mmeeting.util;

import android.database.Cursor;

/**
 * Reads rows of the contacts Data table. The cursor must be queried with queryColumns(), because
 * the getters read by column index.
 */
public interface ContactDataRetriever {
	public String[] queryColumns();
	
	// Retrieve the contact ID
    public long getContactId(Cursor c);

    // Retrieve the MIME-type associated with the data 
    public String getMIMEType(Cursor c);
    
    // Retrieve an string representing the data
    public String getData1(Cursor c);
    
    // Retrieve an integer value representing the data 
    public long getData1AsLong(Cursor c);
    
    public long getRowId(Cursor c);
    
    public int getVersion(Cursor c);
    
    public String getSortKey(Cursor c);
}
