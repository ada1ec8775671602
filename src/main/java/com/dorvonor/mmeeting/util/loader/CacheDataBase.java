/*
 * Stores url-to-file cache records as rows of the SQLite table "urlcache", each holding a url, an
 * absolute expiry time in millis kept as a string, and a file name. Every method builds its own
 * DatabaseHelper, takes a writable database and closes the helper in finally, so no connection is
 * held between calls. addCache removes the url's earlier row before inserting, so a url added
 * through it replaces its old record. resetCache(long) returns the file names of expired rows
 * after deleting those rows, leaving the file removal to the caller.
 */
package com.dorvonor.mmeeting.util.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.dorvonor.mmeeting.db.DatabaseHelper;

import java.util.Vector;

public class CacheDataBase {
	private Context mContext=null;
	/**
	 * Shared instance handed out by getDefault; it is replaced when the stored pid differs from
	 * the current one.
	 */
	private static CacheDataBase mCacheDataBaseInstance=null;
	private int mMyPid=0;
	public CacheDataBase(Context con){
		// Only the application context is kept, so this long-lived object does not hold a
		// shorter-lived context such as an Activity.
		mContext=con.getApplicationContext();
		mMyPid=android.os.Process.myPid();
	}
	/**
	 * Creates a new instance when none exists or when mMyPid differs from the calling process's
	 * pid, otherwise returns the stored one.
	 */
	public static CacheDataBase getDefault(Context con){
		int mypid=android.os.Process.myPid();
		if (mCacheDataBaseInstance==null || mypid!=mCacheDataBaseInstance.mMyPid){
			mCacheDataBaseInstance=new CacheDataBase(con);
		}
		return mCacheDataBaseInstance;
	}
	public void createMycacheDataBase() {

	}	
	/**
	 * expiredTime is an absolute time in millis, written as a string and later read back with
	 * Long.parseLong; insert errors are not caught here and reach the caller after the helper is
	 * closed.
	 */
	public void addCache(String url,long expiredTime,String filename) {
		delCache(url);
		ContentValues cv = new ContentValues();
		cv.put(CacheList_DataSheet.mUrl, url);
		cv.put(CacheList_DataSheet.mFileName, filename);
		cv.put(CacheList_DataSheet.mExpiredTime, String.valueOf(expiredTime));
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.insert("urlcache",null, cv);
		} finally {
			dbHelper.close();
		}
	}
	public void delCache(String url) {
		if (url==null) {
			return;
		}
		Cursor cursor = null;
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// The query only checks for a row; the delete below uses the same exact url match.
			cursor = db.query("urlcache", null, CacheList_DataSheet.mUrl + "=?",new String[] { url },null, null, null,null);
			if (cursor != null) {
				if (cursor.getCount()>0){
					db.delete("urlcache", CacheList_DataSheet.mUrl + "=?",new String[] { url });
				}
			}
		} catch (Exception ex) {
			// Errors are printed and swallowed, so a failed delete leaves the row in place without
			// telling the caller.
			ex.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
	}	
	/**
	 * Example: currenttime 1000 with rows expiring at 900 and 1500 returns the 900 row's file name
	 * and deletes that row; an expiry equal to currenttime is kept, and rows whose expiry fails to
	 * parse are skipped and stay.
	 */
	public Vector<String> resetCache(long currenttime) {
		Vector<String> vec=new Vector<String>();
		Cursor cursor = null;
		long exptime;
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("urlcache", null, null, null, null, null,null, null);
			if (cursor != null && cursor.getCount()>0) {
				int size=cursor.getCount();
				for(int i=0;i<size;i++){
					cursor.moveToPosition(i);
					try{
						String extime=cursor.getString(cursor.getColumnIndex(CacheList_DataSheet.mExpiredTime));
						exptime=Long.parseLong(extime);
						if (currenttime>exptime){
							vec.add(cursor.getString(cursor.getColumnIndex(CacheList_DataSheet.mFileName)));
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
			int vecsize=vec.size();
			for(int i=0;i<vecsize;i++){
				String filename=vec.get(i);
				// Rows are removed by file name rather than url, so any row naming the same file
				// is removed too.
				db.delete("urlcache", CacheList_DataSheet.mFileName + "=?", new String[]{filename});
			}
		}finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return vec;
	}
	
	/**
	 * Drops every row; the cached files themselves are left alone.
	 */
	public void resetCache() {
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("urlcache", null, null);
		} finally {
			dbHelper.close();
		}
	}
	/**
	 * Returns {url, expiry string, file name} from the first matching row, or null when no row
	 * matches or an error occurs.
	 */
	public String[] getCache(String url){
		Cursor cursor = null;
		String[] result=null;
		DatabaseHelper dbHelper = new DatabaseHelper(mContext);
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			cursor = db.query("urlcache", null, CacheList_DataSheet.mUrl + "=?",new String[] { url }, null, null, null,null);
			if (cursor != null && cursor.getCount() > 0) {
				result = new String[3];
				cursor.moveToFirst();
				result[0] = cursor.getString(cursor.getColumnIndex(CacheList_DataSheet.mUrl));
				result[1] = cursor.getString(cursor.getColumnIndex(CacheList_DataSheet.mExpiredTime));
				result[2] = cursor.getString(cursor.getColumnIndex(CacheList_DataSheet.mFileName));
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dbHelper.close();
		}
		return result;
	}
	/**
	 * Column names of the urlcache table; BaseColumns adds the standard _ID and _COUNT names.
	 */
	public static final class CacheList_DataSheet implements BaseColumns {
	    public static final String mUrl = "_Url";
	    public static final String mExpiredTime = "_ExpiredTime";
	    public static final String mFileName = "_FileName";
	}	
}
