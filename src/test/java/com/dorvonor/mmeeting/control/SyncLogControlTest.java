package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;

import com.dorvonor.mmeeting.entity.SyncLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncLogControlTest {

	@Test
	public void syncActionsAreLoggedAsTheTypesTheLogScreenShows() {
		Application app = RuntimeEnvironment.getApplication();
		// BackupActivity's actions: 5 download, 4 upload, 2 merge; its logs come without a time.
		int[] actions = { 5, 4, 2 };
		for (int i = 0; i < actions.length; i++) {
			SyncLog log = new SyncLog();
			log.setResult(SyncLog.SYNC_SUCCEEDED);
			log.setCloudAdded(actions[i]);
			SyncLogControl.getInstance().insertSyncLog(app, log, actions[i]);
		}

		List<SyncLog> logs = SyncLogControl.getInstance().getSyncLog(app);
		assertEquals(3, logs.size());
		Map<Integer, Integer> typeByAction = new HashMap<Integer, Integer>();
		for (SyncLog log : logs) {
			assertNotNull(log.getTime());
			typeByAction.put(log.getCloudAdded(), log.getType());
		}
		assertEquals(Integer.valueOf(SyncLog.TYPE_DOWNLOAD), typeByAction.get(5));
		assertEquals(Integer.valueOf(SyncLog.TYPE_UPLOAD), typeByAction.get(4));
		assertEquals(Integer.valueOf(SyncLog.TYPE_MERGE), typeByAction.get(2));
	}
}
