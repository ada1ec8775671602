/*
 * Shows the update-details dialog at most once per application process, guarded by the
 * application's atomic isShowUpdate flag. It shows only when the stored update entry carries a
 * version code newer than the one saved under "checkVersionCode" in private preferences. Building
 * the dialog is posted to the activity's UI thread, so callers may run on any thread.
 */
package com.dorvonor.mmeeting.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.dorvonor.mmeeting.application.AndroidApplication;
import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;
import com.dorvonor.mmeeting.view.UpdateDetailsDialog;

public class ViewUtil {

	public static void showUpdateDialog(final Activity activity) {
		
		AndroidApplication app = (AndroidApplication)activity.getApplication();
		// getAndSet(true) lets only the first caller through, even across threads, and later calls
		// return at once even if this call then returns without showing anything.
		if(!app.isShowUpdate.getAndSet(true)){
			final MMeetingUpdateEntry update = app.updateEntity;
			if(update == null || "noUpdate".equals(update.getUpdateMode())){
				return;
			}
			SharedPreferences sp = activity.getSharedPreferences("com.dorvonor.mmeeting.perf", Activity.MODE_PRIVATE);
			int saveVersionCode = sp.getInt("checkVersionCode", -1);
			// An unparseable version code stays -1 and never beats the saved default of -1; for
			// example, with nothing saved (-1) and a version of "12", 12 > -1 and the dialog
			// shows.
			int getVersionCode = -1;
			try {
				getVersionCode = Integer.valueOf(update.getVersionCode());
			} catch(Exception e){
				e.printStackTrace();
			}

			if(getVersionCode > saveVersionCode){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						UpdateDetailsDialog udd = new UpdateDetailsDialog(activity, update, false);
						udd.show();
					}
				});
			}
		}
	}

}
