/*
 * Helpers for handing an APK file to the system installer, reading external storage state, free
 * bytes on external and internal storage, and removing reserved file-name characters from a
 * string.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class PackageUtil {

    private static final String TAG = "PackageUtil";
    
    public static String illegal_chars = "\\/:?*<>|\"";
    
	public static void installPackage(Context ctx, String filePath) throws FileNotFoundException, Exception {

		File file = new File(filePath);
		// Checking first makes a missing path fail with FileNotFoundException instead of starting
		// the installer on nothing.
		if (!file.exists()) {
			throw new FileNotFoundException("File is not exists filePath = "
					+ filePath);
		}
		Intent it = new Intent(Intent.ACTION_VIEW);
		// The new-task flag is required when ctx is not an activity, for example the application
		// context.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The file URI plus the package-archive MIME type routes the intent to the package
		// installer.
		it.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		ctx.startActivity(it);
	}

	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		Log.d(TAG, "getExternalStorageState = " + state);
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	 /**
     * 获取 sdcard 存储的可用容量 单位为字节
     * 
     * @return sdcard 存储的可用容量
     */
    public static long getExternalStoragetAvailableSize() {
    	File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Free bytes = available blocks × block size in long arithmetic, e.g. 1000 blocks of 4096
        // bytes gives 4,096,000.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize;
        Log.d(TAG, "sdcard available size: " + availableSize);
        return availableSize;
    }

    /**
     * 获取 内部 存储的可用容量 单位为字节
     * 
     * @return 内部 存储的可用容量
     */
    public static long getInternalStorageAvailableSize() {
    	 File path = Environment.getDataDirectory();
         StatFs stat = new StatFs(path.getPath());
         // Same block arithmetic as the external storage method, applied to the data directory.
         long blockSize = stat.getBlockSize();
         long availableBlocks = stat.getAvailableBlocks();
         long availableSize = availableBlocks * blockSize;
         Log.d(TAG, "Internal storage available size: " + availableSize);
         return availableSize;
    }
    
    /**
     * Drops every character found in illegal_chars and keeps the rest in order, e.g. "a/b?c"
     * becomes "abc". Null returns null, and empty returns empty.
     */
    public static String clearIllegalChar(String str) {

        if(str == null){
        	return null;
        }
        
        int strLength = str.length();
        StringBuffer newStr = new StringBuffer();
        
        for (int i=0; i<strLength; i++) {
            char c = str.charAt(i);
            if(illegal_chars.indexOf(c) == -1){
                newStr.append(c);
            }
        }
        return newStr.toString();
    }
}
