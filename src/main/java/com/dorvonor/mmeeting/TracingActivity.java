/*
 * Reports to StatisticsUtil when a screen becomes active or inactive, and skips the inactive
 * report when the screen stopped after launching another activity itself.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;

import com.dorvonor.mmeeting.util.StatisticsUtil;

public class TracingActivity extends BaseActivity {

	/**
	 * Set by either start method and cleared on resume, so a stop that follows this screen's own
	 * launch is not reported.
	 */
	private boolean isStartActivity = false;
	
	@Override
	protected void onResume() {
		isStartActivity = false;
		StatisticsUtil.setToggleActivity(getComponentName().getClassName(), true);
		super.onResume();
	}

	@Override
	protected void onStop() {
		if( !isStartActivity ){
			StatisticsUtil.setToggleActivity(getComponentName().getClassName(), false);
		}
		
		super.onStop();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		isStartActivity = true;
		
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivity(Intent intent) {
		isStartActivity = true;
		
		super.startActivity(intent);
	}
}
