/*
 * Maps urls to locally cached files, pairing CacheDataBase records with files in a "myCache"
 * folder under the app cache directory. updateCache either writes given text to a new file on a
 * background thread or records a file the caller already has, after dropping any live record for
 * the url; expiry is passed in seconds and stored as absolute millis. findUrl resolves a record to
 * a full path and returns null when it is expired, missing or empty. reset removes expired rows
 * and deletes their files on another thread, while resetAll clears every row and top-level file.
 * The static isCache flag, when false, turns updates and lookups into no-ops.
 */
package com.dorvonor.mmeeting.util.loader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class CachedUrlManager {
	private static CachedUrlManager mSingleInstance=null;
	/**
	 * Static and set by the constructor; the reset and delete methods check it for null because
	 * the constructor swallows its own errors.
	 */
	private static CacheDataBase cdb=null;
	private Context mContext=null;
	/**
	 * Only updateCache and the find methods check this; reset, resetAll and delCache run
	 * regardless.
	 */
	public static boolean isCache=true;
	private String cachepath=null;
	public CachedUrlManager(Context con) {
		mContext=con.getApplicationContext();	
		try{
			// After this and the "/" appended below, cachepath reads like <cacheDir>/myCache/, so
			// stored relative names can be appended directly.
			cachepath=con.getCacheDir()+"/"+"myCache";
			mkdir(cachepath);
			cachepath+="/";
			cdb=CacheDataBase.getDefault(mContext);
			cdb.createMycacheDataBase();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}	
	/**
	 * Created once under the class lock; only the context of the first call is used.
	 */
	public static CachedUrlManager getDefault(Context con){
		synchronized(CachedUrlManager.class) {
			if (mSingleInstance==null){
				mSingleInstance=new CachedUrlManager(con);
			}
			return mSingleInstance;
		}
	}
	/**
	 * existtime is in seconds and url must not be null, since it is trimmed; the method returns
	 * before the data is written because the write runs on its own thread.
	 */
	public void updateCache(String url,long existtime,String data){
		if (isCache == false) {
			return;
		}
		url=url.trim();
		// findUrl ignores expired or empty entries, so their files are not deleted here.
		CachedUrlItem item=findUrl(url);
		if (item!=null){
			File cachefile=new File(item.mFileName);
			if (cachefile.exists()){
				cachefile.delete();
			}
			cdb.delCache(url);
		}		
		try{
			goThreadupdata(url,existtime,data);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/**
	 * localfile is recorded as given: a name starting with '/' is later used as an absolute path,
	 * anything else is taken relative to cachepath. Example: existtime 60 stores now plus 60000
	 * millis.
	 */
	public void updateCache(String url,String localfile,long existtime){
		if (isCache == false) {
			return;
		}
		url=url.trim();
		CachedUrlItem item=findUrl(url);
		if (item!=null){
			File cachefile=new File(item.mFileName);
			if (cachefile.exists()){
				cachefile.delete();
			}
			cdb.delCache(url);
		}		
		try{		
			cdb.addCache(url,System.currentTimeMillis()+existtime*1000,localfile);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	public static class CachedUrlItem{
		public String mUrl=null;
		public long mExpiredTime=0;
		public String mFileName=null;
	}
	/**
	 * Returns the record even when its file is gone; null when caching is off, no row exists or
	 * the row has expired. A non-numeric stored expiry throws NumberFormatException to the caller.
	 */
	public CachedUrlItem findUrlNotCheckExist(String url){
		if (isCache == false) {
			return null;
		}
		CachedUrlItem item=null;
		String[] info=cdb.getCache(url);
		if (info!=null) {
			item=new CachedUrlItem();
			item.mUrl=info[0];
			item.mExpiredTime=Long.parseLong(info[1]);
			int index=info[2].indexOf('/');
			if (index==0){
				item.mFileName=info[2];
			}else{
				item.mFileName=cachepath+info[2];	
			}			
			// Strictly less than, so an expiry equal to the current millis still counts as live.
			if (item.mExpiredTime<System.currentTimeMillis()){
				item=null;
			}
		}
		return item;
	}
	public CachedUrlItem findUrl(String url){
		if (isCache == false) {
			return null;
		}
		CachedUrlItem cui = null;
		cui=findUrlNotCheckExist(url);
		if (cui != null) {
			File cachefile = new File(cui.mFileName);
			// A zero-length file is treated as a miss, the same as a missing one.
			if (cachefile.exists() == false || cachefile.length() == 0) {
				cui = null;
			}
		}
		return cui;
	}

	/**
	 * Synchronized like the write task in goThreadupdata, so it cannot clear files while a write
	 * is in progress. Only plain files directly under cachepath are removed; subfolders and
	 * absolute-path files elsewhere stay.
	 */
	public synchronized void resetAll() {
		if (cdb!=null){
			cdb.resetCache();
			File cp=new File(cachepath);
			File[] filelist = cp.listFiles();
			if (filelist != null) {
				for (File f : filelist) {
					if (f.isFile()) {
						f.delete();
					}
				}
			}
		}		
	}
	
	public synchronized void reset() {
		if (cdb!=null){
			// Rows are deleted while holding the lock; the files go afterwards on a separate
			// thread outside it.
			Vector<String> vec=cdb.resetCache(System.currentTimeMillis());
			deleteFilesBackground(vec);
		}		
	}
	
	/**
	 * Removes only the row; the cached file stays on disk.
	 */
	public synchronized void delCache(String url){
		if (cdb!=null){
			cdb.delCache(url);
		}		
	}
	private void deleteFilesBackground(final Vector<String> files) {
		int size = files.size();
		if (size == 0) {
			return;
		}
		Thread thread = new Thread() {
			public void run() {
				int size = files.size();
				for (int i = 0; i < size; i++) {
					File file = null;
					try {
						String filename=files.get(i);
						// Names are resolved as in findUrlNotCheckExist: "/a/b.html" is used as
						// is, "123.html" becomes cachepath plus "123.html".
						int index=filename.indexOf('/');
						if (index==0){
							file = new File(filename);
						}else{
							file = new File(cachepath + files.get(i));
						}						
						if (file.exists()) {
							file.delete();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
	/**
	 * A null url or null data does nothing. The task locks this manager, so it runs one at a time
	 * with reset, resetAll and delCache. It reuses the stored file name if a row still exists and
	 * names a file under cachepath, otherwise it uses the current millis plus ".html".
	 */
	private void goThreadupdata(final String url,final long existtime,final String cachefile){
		if (url == null || cachefile == null) {
			return;
		}
		try {
			Runnable task = new Runnable() {
				public void run() {
					synchronized (CachedUrlManager.this) {
						try {							
							String filename=getRandomName()+".html";
							String[] info=cdb.getCache(url);
							if (info!=null){
								// An absolute name was recorded for a file kept elsewhere.
								if (info[2]!=null && info[2].indexOf('/')!=0){
									filename=info[2];
								}
							}
							saveFile(cachepath,filename,cachefile);
							// existtime is in seconds, so 30 stores the current millis plus 30000.
							cdb.addCache(url,existtime*1000+System.currentTimeMillis(),filename);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			};
			final Thread thread = new Thread(task);
			// Low priority keeps background cache writes from competing with more urgent threads.
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private String getRandomName(){
		return String.valueOf(System.currentTimeMillis());
	}
	/**
	 * Writes the text as UTF-8; FileOutputStream truncates an existing file, so a reused name is
	 * overwritten.
	 */
	private void saveFile(String path,String filename,String data){
		OutputStream outputStream = null;
		try{

			File file = new File(path+filename);
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Copies in 4096-byte chunks; a read error stops the copy but both streams are still closed,
	 * including the caller's input stream.
	 */
	private void saveFile(String path,String filename,InputStream zin) {

		OutputStream outputStream = null;
		try{
			File file = new File(path+filename);
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			byte[] b = new byte[4096];
			int r=0;
			try{
				while(true){
					r=zin.read(b);
					if (r==-1){
						break;
					}
					outputStream.write(b,0,r);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			zin.close();
			outputStream.close();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns true only when the directories were just created; an existing directory gives false.
	 */
	private boolean mkdir(String mkdirName) {
		boolean bok = false;
		try {
			File uploaddir = new File(mkdirName);
			if (!uploaddir.exists()) {
				try {
					return uploaddir.mkdirs();
				} catch (Exception err) {
					bok = false;
					err.printStackTrace();
				}
			}
		} catch (Exception err) {
			err.printStackTrace();
			bok = false;
		}
		return bok;
	}
}
