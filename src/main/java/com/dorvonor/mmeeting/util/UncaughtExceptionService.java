package com.dorvonor.mmeeting.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Emails the stack trace passed in the "stackTrace" extra, then stops itself.
 */
public class UncaughtExceptionService extends Service {
	private static final String TAG = "UncaughtExceptionService";
	
	/**
	 * Binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent pIntent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// get error message
		String stackTrace = intent.getStringExtra("stackTrace");
		
		
		final Mail mail = new Mail("sender@mail.example", "PASSWORD_PLACEHOLDER"); 
        String[] toArr = { "recipient@mail.example"}; 
        mail.setTo(toArr); 
        mail.setFrom("reporter@mail.example"); 
        mail.setSubject("MMeeting Exception Report!"); 
        mail.setBody(stackTrace); 
		
        // The mail goes out on its own thread, since the platform refuses network use on the
        // main thread. A failed send is only logged. The service still stops below.
        new Thread() {
        	@Override
        	public void run() {
		        try {
		        	Log.d(TAG, "Send error email");
		            mail.send(); 
		        	Log.d(TAG, "Send error email success");
		        } catch (Exception e) { 
		        	Log.d(TAG, "Send error email fail");
		            e.printStackTrace(); 
		        } 
		        
		        // Runs after every attempt, whether it succeeded or failed.
		        stopSelf();
        	}
        }.start();
	}
}
