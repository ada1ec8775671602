/*
 * Runs once when the app process starts. It loads the error-code mapping and the default response
 * spec, then hands the application context to each control and utility through its static init
 * method, and finally starts a contact preload. ConferenceControl.getInstance returns null until
 * its init here has run.
 */
package com.dorvonor.mmeeting.application;

import android.app.Application;

import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.ConferenceOperationControl;
import com.dorvonor.mmeeting.control.ContactGroupControl;
import com.dorvonor.mmeeting.control.GMCCIcloudControl;
import com.dorvonor.mmeeting.control.GMCCListAppsControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.SuggestionControl;
import com.dorvonor.mmeeting.control.SyncLogControl;
import com.dorvonor.mmeeting.control.UpdateControl;
import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;
import com.dorvonor.mmeeting.soap.GenericResponseParser;
import com.dorvonor.mmeeting.util.ContactLoader2;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.imageview.ImageViewUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class AndroidApplication extends Application {
	
	public MMeetingUpdateEntry updateEntity;
	/**
	 * Starts false; being atomic, it can be read and flipped from any thread without extra
	 * locking.
	 */
	public AtomicBoolean isShowUpdate = new AtomicBoolean();

	@Override
	public void onCreate() {
		super.onCreate();
		ErrorCodeUtils.buildErrorCodeMapping(this);
		GenericResponseParser.readDefaultResponseSpec(this);
		ConferenceControl.init(this);
		ConferenceOperationControl.init(this);
		ContactGroupControl.init(this);
		LoginControl.init(this);
		GMCCListAppsControl.init(this);
		GMCCIcloudControl.init(this);
		UpdateControl.init(this);
		ImageViewUtil.init(this);
		StatisticsUtil.init(this);
		GMCCIcloudControl.init(this);
		SyncLogControl.init(this);
		SuggestionControl.init(this);
		// Started last, after every control and utility has received the context.
		ContactLoader2.getDefaultLoader(this).preload();
	}

}
