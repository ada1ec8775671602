/*
 * Base activity that lets any screen close others by broadcast. onCreate registers one receiver
 * for two actions. closeActivity sends a class name, and every live instance whose runtime class
 * has exactly that name finishes. backToHomeActivity makes every registered activity finish unless
 * it was launched with ACTION_MAIN. backToLoginActivity starts LoginActivity first and then sends
 * the back-to-home broadcast. The receiver is unregistered at most once: either when it finishes
 * its own activity or in onDestroy, and the field is set to null so the second path skips it.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.support.v4.app.FragmentActivity;

import com.dorvonor.mmeeting.util.ContactListAdapter;
import com.dorvonor.mmeeting.util.Utils;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity {

	private IBinder mForegroundToken = null;
	private boolean needCheckLoginTimeOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter closeActivityFilter = new IntentFilter();
		closeActivityFilter.addAction("com.dorvonor.mmeeting.close.activity");
		closeActivityFilter.addAction("com.dorvonor.mmeeting.back2home.activity");
		registerReceiver(mCloseActivityReceiver, closeActivityFilter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so contact data changed while another screen was
		// open is reloaded before this one is used.
		ContactListAdapter mListAdapter = ContactListAdapter.getDefaultAdapter(this);
		mListAdapter.reloadIfNecessary();
	}

	@Override
	protected void onDestroy() {
		// The receiver may already have unregistered itself and nulled the field before finishing.
		// Unregistering it a second time would throw IllegalArgumentException.
		if (mCloseActivityReceiver != null) {
			unregisterReceiver(mCloseActivityReceiver);
			mCloseActivityReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * The name is compared with getClass().getName() of each receiving activity. It must be the
	 * fully qualified runtime class name, and subclasses of the named class are not closed.
	 */
	public void closeActivity(String className) {
		Intent intent = new Intent("com.dorvonor.mmeeting.close.activity");
		intent.putExtra("className", className);
		this.sendBroadcast(intent);
	}

	// 回到MainTab首页
	public void backToHomeActivity() {
		Intent intent = new Intent("com.dorvonor.mmeeting.back2home.activity");
		this.sendBroadcast(intent);
	}

	// 回到登录页
	public void backToLoginActivity() {
		// LoginActivity is started before the broadcast, so the stack is never left empty while
		// the other screens finish.
		Intent intent = new Intent(this, LoginActivity.class);
		this.startActivity(intent);
		backToHomeActivity();
	}

	/**
	 * 调整本进程优先级为前台进程。
	 */
	private void increaseAdj() {
		// The binder is created once and reused, so repeated calls pass the same token for this
		// process.
		if (mForegroundToken == null) {
			mForegroundToken = new Binder();
		}
		int pid = Process.myPid();
		// set proc as foreground
		Utils.setProcessForeground(mForegroundToken, pid, true);
	}

	private void restoreAdj() {
	}

	/**
	 * 用於判定当前在欲关闭各个Activity的广播接收器
	 */
	private BroadcastReceiver mCloseActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (intent.getAction().equals("com.dorvonor.mmeeting.close.activity")) {
				String className = intent.getStringExtra("className");

				// Only the activities of the named class finish.
				if (BaseActivity.this.getClass().getName().equals(className)) {
					// Unregisters before finish() and clears the field, so onDestroy does not
					// unregister again.
					if (mCloseActivityReceiver != null) {
						unregisterReceiver(mCloseActivityReceiver);
						mCloseActivityReceiver = null;
					}
					finish();
				}
			} else if ("com.dorvonor.mmeeting.back2home.activity".equals(action)) {
				Intent mainIntent = getIntent();
				String act = mainIntent.getAction();
				// The activity started with ACTION_MAIN is the one kept. Every other activity that
				// receives this broadcast finishes.
				if (!Intent.ACTION_MAIN.equals(act)) {
					if (mCloseActivityReceiver != null) {
						unregisterReceiver(mCloseActivityReceiver);
						mCloseActivityReceiver = null;
					}
					finish();
				}
			}
		}

	};

	public void setNeedCheckLoginTimeOut(boolean needCheckLoginTimeOut) {
		this.needCheckLoginTimeOut = needCheckLoginTimeOut;
	}

}
