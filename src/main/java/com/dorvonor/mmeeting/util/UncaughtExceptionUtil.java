/*
 * Installs a process-wide default handler for uncaught exceptions. On a crash it builds a report
 * of the device maker and model, the app version name and code, a revision string read from the
 * assets, and the full stack trace. It hands that report to UncaughtExceptionService through an
 * Intent, then passes the crash on to the handler that was active before, or exits. init must run
 * first, with an Activity, because getInstance returns null until then.
 * installUncaughtExceptionHandler saves the earlier handler, and unInstallUncaughtExceptionHandler
 * puts it back.
 */
package com.dorvonor.mmeeting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/*******************************************************************
 * 全局的异常捕捉器
 *
 *******************************************************************/

public class UncaughtExceptionUtil {
	/**
	 * Each init call replaces this instance; it is null until init has run.
	 */
	private static UncaughtExceptionUtil instance = null;
	
	private Context mContext;
	/**
	 * The handler that was default before installation; crashes are forwarded to it and unInstall
	 * restores it.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private UncaughtExceptionUtil(Context context) {
		mContext = context;
	}

	public static void init(Activity curActivity) {
		instance = new UncaughtExceptionUtil(curActivity);
	}

	public static UncaughtExceptionUtil getInstance() {
		return instance;
	}

	public void installUncaughtExceptionHandler() {
		Thread.UncaughtExceptionHandler unhandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// Skips the install when our handler is already the default, so a second call does not
		// record our own handler as the one to forward to.
		if (unhandler == null
				|| !(unhandler instanceof MyUncaughtExceptionHandler)) {
			mDefaultHandler = unhandler;
			Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler());
		}
	}

	public void unInstallUncaughtExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(mDefaultHandler);
	}

	/**********************************************************************
	 * 内部的异常捕捉器
	 * 
	 **********************************************************************/
	private class MyUncaughtExceptionHandler implements
			Thread.UncaughtExceptionHandler {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			String stackTrace = sw.toString();
			
			// These defaults stay when the package lookup fails: an empty name and code 0.
			String versionName = "";
			int versionCode = 0;
			try {
				PackageInfo pinfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				versionName = pinfo.versionName;
				versionCode = pinfo.versionCode;
			} catch(PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			InputStream is = null;
			// Stays "UNKNOWN" when the asset is missing or unreadable, because that exception is
			// swallowed.
			String rev = "UNKNOWN";
			try {
				is = mContext.getAssets().open("revision.txt");
				rev = Utils.getInputStreamText(is, "UTF-8");
			} catch (Exception e) {
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			StringBuffer sb = new StringBuffer();
			// Gives one header line such as "maker_model, versionName: 1.2, versionCode: 5,
			// revision: r" followed by a newline and the stack trace.
			sb.append(Build.MANUFACTURER)
				.append("_").append(Build.MODEL)
				.append(", versionName: ").append(versionName)
				.append(", versionCode: ").append(versionCode)
				.append(", revision: ").append(rev)
				.append("\n").append(stackTrace);
			
			Intent intent = new Intent(mContext, UncaughtExceptionService.class);
			intent.putExtra("stackTrace", sb.toString());
			mContext.startService(intent);

			// Lets the earlier handler finish handling the crash; with no earlier handler the
			// process ends with status -1.
			if (mDefaultHandler != null) {
				mDefaultHandler.uncaughtException(thread, ex);
			} else {
				Runtime.getRuntime().exit(-1);
			}
		}
		
	}

}
