/*
 * Reads contact data rows from a cursor by fixed column positions and builds a sort key for name
 * rows by turning Han characters into pinyin. The cursor must come from a query whose projection
 * is queryColumns(), because each getter reads the index that matches that array's order. The
 * pinyin output format is set once in the constructor and reused by getSortKey.
 */
package com.dorvonor.mmeeting.util;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactDataRetriever20 implements ContactDataRetriever {
    /**
     * These positions must follow the order of DATA_COLUMNS below.
     */
    private static final int DATA_COLUMN_ROW_ID = 0;
    private static final int DATA_COLUMN_CONTACT_ID = 1;
    private static final int DATA_COLUMN_MIMETYPE = 2;
    private static final int DATA_COLUMN_DATA = 3;
    private static final int DATA_COLUMN_VERSION = 4;

    private static final String DATA_COLUMNS[] = new String[] {
        Data._ID,
        Data.CONTACT_ID, 
        Data.MIMETYPE,
        Data.DATA1,
        Data.DATA_VERSION
    };
    
    HanyuPinyinOutputFormat outputFormat = new HanyuPinyinOutputFormat();
    
    public ContactDataRetriever20() {
    	// Readings come out uppercase, without tone marks, and with ü written as v.
    	outputFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
    	outputFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    	outputFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

	@Override
	public String[] queryColumns() {
		return DATA_COLUMNS;
	}

	@Override
	public long getContactId(Cursor c) {
		return c.getLong(DATA_COLUMN_CONTACT_ID);
	}

	@Override
	public String getData1(Cursor c) {
		return c.getString(DATA_COLUMN_DATA);
	}

	@Override
	public String getMIMEType(Cursor c) {
		return c.getString(DATA_COLUMN_MIMETYPE);
	}

	@Override
	public long getData1AsLong(Cursor c) {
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
		String sortkey = null;
		String mime = getMIMEType(c);

		// Only structured-name rows get a key; every other MIME type, and a null name, give null.
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
			StringBuilder sb = new StringBuilder();
            boolean requireSpace = false;
            
            String name = getData1(c);
            if (name != null) {
	            for (int i = 0; i < name.length(); ++i) {
	            	char ch = name.charAt(i);
	            	
	            	try {
	            		String tone[] = PinyinHelper.toHanyuPinyinStringArray(ch, outputFormat);
		            	if (tone != null && tone.length >= 1) {
		            		if (requireSpace) sb.append(' ');
		            		else requireSpace = true;
		            		
		            	   // When a character has several readings, the first one is used.
		            	   // Example: the name "Bo" followed by one Han character read WANG builds
		            	   // "B", then "Bo", and then adds a space, "WANG", a space and the
		            	   // character, because the letters had already set requireSpace.
		            	   sb.append(tone[0]).append(' ').append(ch);
		            	} else {
		            		// A character with no reading is copied as is, with no space before
		            		// it, but it forces a space before the next Han character.
		            		sb.append(ch);
		            		requireSpace = true;
		            	}
					} catch (BadHanyuPinyinOutputFormatCombination e) {
					}
	            }
	            
            	sortkey = sb.toString();
            }
		}
		return sortkey;
	}
}
