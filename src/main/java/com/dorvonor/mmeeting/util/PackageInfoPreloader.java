/*
 * Caches the version code of every installed package in a concurrent map, filled once on a
 * background thread and then kept current by a receiver for package added and removed broadcasts.
 * Each cache change from a broadcast notifies the registered listeners. getAppStatus compares an
 * app entry's version with the cache, and then checks the download folder, to pick one of the four
 * status constants. release empties the cache and unregisters the receiver, which lets a later
 * preLoad load again.
 */
package com.dorvonor.mmeeting.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dorvonor.mmeeting.Constants;
import com.dorvonor.mmeeting.entity.GMCCAppEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoPreloader {

	public static final int APP_STATUS_DOWNLOAD = 0;
	public static final int APP_STATUS_UPDATE = 1;
	public static final int APP_STATUS_INSTALLED = 2;
	public static final int APP_STATUS_INSTALL = 3;
	
	private static Context mContext;
	private static BroadcastReceiver mReceiver = null;
	/**
	 * Package name mapped to its installed version code.
	 */
	private static Map<String, Integer> mPackageList = new ConcurrentHashMap<String, Integer>();
	/**
	 * Synchronized list; notification iterates over a copy.
	 */
	private static List<AppStatusUpdateListener> mAppStatusUpdateListeners = Collections.synchronizedList(new ArrayList<AppStatusUpdateListener>());
	
	public static void preLoad(final Context context) {
		// Loading starts only while the cache is empty, so a call after a successful load does
		// nothing until release.
		if (mPackageList == null || mPackageList.isEmpty()) {
			new Thread() {
				@Override
				public void run() {
					preLoadInternal(context);
				}
			}.start();
		}
	}
	
	public static synchronized void release() {
		if (!mPackageList.isEmpty()) {
			mPackageList.clear();
		}
		// Both fields are cleared together, so a second release only clears the already empty map.
		if (mContext != null && mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mReceiver = null;
		}
	}
	
	private static synchronized void preLoadInternal(Context context) {
		// A load after an earlier one (whose cache stayed empty) replaces that load's receiver.
		if (mContext != null && mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
		}
		// Registering on the application context ties the receiver to the process rather than to
		// the caller's activity.
		mContext = context.getApplicationContext();
		PackageManager manager = mContext.getPackageManager();
		// The receiver is an inner class and needs an enclosing instance; notifyAppStatusUpdate on
		// that instance only reads static state.
		mReceiver = new PackageInfoPreloader().new PackageChangeReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so the filter must declare that scheme to
		// match them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		mContext.registerReceiver(mReceiver, filter);
         
		List<PackageInfo> packageInfos = null;
		try {
		    packageInfos = manager.getInstalledPackages(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// A failed or empty listing leaves the cache empty, so the next preLoad will try again;
		// the receiver registered above stays active.
		if (packageInfos == null || packageInfos.isEmpty()) {
		    return;
		}
		
		for (PackageInfo packageInfo : packageInfos) {
			mPackageList.put(packageInfo.packageName, packageInfo.versionCode);
		}
	}
	
	/**
	 * Example: cached version 5 and entry version "7" gives UPDATE, and "5" gives INSTALLED. An
	 * unparsable entry version becomes -1, so any cached version of 0 or more counts as INSTALLED.
	 * A package that is not cached but whose downloaded file exists gives INSTALL; otherwise, or
	 * for a null entry, the result is DOWNLOAD.
	 */
	public static int getAppStatus(GMCCAppEntry appEntry) {
		
		int status = APP_STATUS_DOWNLOAD;
		if (appEntry != null) {
			int versionCode = -1;
			try{
				versionCode = Integer.valueOf(appEntry.getVersionCode());
			}catch(Exception e){
				e.printStackTrace();
			}
			Integer installVersionCode = mPackageList.get(appEntry.getPkgName());
			if (installVersionCode != null) {
				LogUtils.i("TAG", appEntry.getPkgName() + " installVersionCode -->" + installVersionCode + " versionCode-->" + versionCode);
				if (installVersionCode >= versionCode) {
					status = APP_STATUS_INSTALLED;
					return status;
				} else
				if (installVersionCode < versionCode) {
					status = APP_STATUS_UPDATE;
					return status;
				}
			}
			String downloadUrl = appEntry.getDownloadUrl();
			if (!TextUtils.isEmpty(downloadUrl)) {
				String filePath = getDownloadFilePath(downloadUrl);
				if (!TextUtils.isEmpty(filePath)) {
					File file = new File(filePath);
					if (file.exists()) {
						status = APP_STATUS_INSTALL;
						return status;
					}
				}
			} 
		}
		return status;
	}
	
	/**
	 * Keeps only the text after the last slash, so "a/b/app.apk" maps to DOWNLOAD_STORE_PATH +
	 * "app.apk". No slash, or a slash only at index 0, gives null; a trailing slash gives the bare
	 * store path.
	 */
	public static String getDownloadFilePath(String downloadUrl) {

		if (!TextUtils.isEmpty(downloadUrl)) {
			int index = downloadUrl.lastIndexOf("/");
			if (index > 0) {
				return Constants.DOWNLOAD_STORE_PATH + downloadUrl.substring(index+1);
			}
		}
		return null;
	}
	/**
     * 注册更新应用状态改变Listener
     * @param appStatusUpdateListener
     */
    public static void registerAppStatusUpdateListener(
    		AppStatusUpdateListener appStatusUpdateListener) {
        mAppStatusUpdateListeners.add(appStatusUpdateListener);
    }
    
    public static void unregisterAppStatusUpdateListener(
    		AppStatusUpdateListener appStatusUpdateListener) {
        if (mAppStatusUpdateListeners != null) {
            mAppStatusUpdateListeners.remove(appStatusUpdateListener);
        }
    }
    
    /**
     * 通知appStatus改变
     */
    private void notifyAppStatusUpdate() {
        if (mAppStatusUpdateListeners != null) {
            // Iterating over a copy lets listeners register or unregister during their callback
            // without disturbing the loop.
            List<AppStatusUpdateListener> copyThreadList = new ArrayList<AppStatusUpdateListener>(
                    mAppStatusUpdateListeners);
            for (AppStatusUpdateListener appStatusUpdateListener : copyThreadList) {
                appStatusUpdateListener.onAppStatusUpdate();
            }
        }
    }
    
    private class PackageChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
       		 	// The data string is "package:<name>"; removing the prefix leaves the package name
       		 	// used as the cache key.
       		 	String packageName = intent.getDataString().replaceFirst("package:", "");
       		 	mPackageList.remove(packageName);
       		 	notifyAppStatusUpdate();
       	    } else if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
       		 	String packageName = intent.getDataString().replaceFirst("package:", "");
       		 	PackageManager packageManager = context.getPackageManager();
       		    try {
					// If the package can no longer be found, the cache is left unchanged and
					// listeners are not notified.
					PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
					mPackageList.put(packageName, packageInfo.versionCode);
					notifyAppStatusUpdate();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
       	    }
		}
    }
}
