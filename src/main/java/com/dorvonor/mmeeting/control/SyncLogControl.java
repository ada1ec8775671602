/*
 * Stores and reads sync log entries through SyncLogDao. insertSyncLog stamps the current time and
 * sets the log type from the ContactManager action before storing.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;

import com.chinamobile.icloud.im.sync.platform.ContactManager;
import com.dorvonor.mmeeting.db.SyncLogDao;
import com.dorvonor.mmeeting.entity.SyncLog;

import java.util.Calendar;
import java.util.List;

/**
 * Holds no state; init ignores its context.
 */
public class SyncLogControl {
	private static SyncLogControl instance;

	public static void init(Context context) {
		instance = new SyncLogControl();
	}

	public static SyncLogControl getInstance() {
		return instance;
	}

	/**
	 * 获取同步日志，最新的在前
	 * 
	 */
	public List<SyncLog> getSyncLog(Context context) {
		return SyncLogDao.getAllSyncLog(context);
	}

	/**
	 * 保存同步日志：记下当前时间，并把同步动作（5 下载，4 上传，2 合并）转为日志类型
	 * 
	 */
	public void insertSyncLog(Context context, SyncLog syncLog, int action) {
		// Any time the caller set is replaced by the current time.
		syncLog.setTime(Calendar.getInstance());
		switch (action) {
		case ContactManager.CONTACT_DOWNLOAD:
			syncLog.setType(SyncLog.TYPE_DOWNLOAD);
			break;
		case ContactManager.CONTACT_UPLOAD:
			syncLog.setType(SyncLog.TYPE_UPLOAD);
			break;
		case ContactManager.CONTACT_SYNC1:
			syncLog.setType(SyncLog.TYPE_MERGE);
			break;
		// Any other action leaves the type that the caller set.
		default:
			break;
		}
		SyncLogDao.insert(context, syncLog);
	}
}
