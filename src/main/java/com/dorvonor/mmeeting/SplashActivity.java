/*
 * Launch screen that plays an animation, then hands off either to the first-run guide or to the
 * main tab screen, sometimes after an automatic login. On the first launch it stores
 * pref_first_guide as false and opens FirstGuideActivity after 1800 ms. With autoLogin on and a
 * stored non-empty name and password, it waits for the login callback, whatever its outcome;
 * otherwise it opens MainTabActivity after 1800 ms. Each hand-off stops the animation and finishes
 * the splash. It also installs the uncaught exception handler, starts an update check and logs a
 * statistics login.
 */
package com.dorvonor.mmeeting;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.UpdateControl;
import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.util.ConnectionDetector;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.UncaughtExceptionUtil;
import com.dorvonor.mmeeting.util.Utils;

public class SplashActivity extends BaseActivity {
	private ConnectionDetector cd;
	private AnimationDrawable mAnimationDrawable;
	// Holds the delayed moves on, so leaving the splash drops them.
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNeedCheckLoginTimeOut(false);
		cd = new ConnectionDetector(this);

		int requestOriginator = getIntent().getIntExtra(
				"requestOriginator", 1);
		if (requestOriginator == 2) {
		}
		// Android requires requestWindowFeature before setContentView; called later, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_splash);
		ImageView imageView = (ImageView) this.findViewById(R.id.animation);
		SharedPreferences preferences = this.getSharedPreferences(
				"com.dorvonor.mmeeting.perf", Activity.MODE_PRIVATE);
		boolean prefFirstGuide = preferences.getBoolean(
				"pref_first_guide", true);
		if (prefFirstGuide) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("pref_first_guide", false);
			editor.commit();
			imageView.setImageResource(R.anim.launch_animation);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					gotoFirstGuideActivity();
				}
			}, 1800);
		} else {
			boolean isAutoLoginPerf = preferences.getBoolean(
					"autoLogin", false);
			Account account = LoginControl.getInstance().getAccount();
			// Auto-login needs the preference plus a non-empty stored name and password. Both
			// callbacks open the main screen, so a failed login does not stop startup. No timer is
			// posted here, so the slow animation runs until a callback arrives.
			if (isAutoLoginPerf && account != null
					&& !TextUtils.isEmpty(account.getName())
					&& !TextUtils.isEmpty(account.getPassword())) {
				imageView.setImageResource(R.anim.launch_animation_slow);
				LoginControl.getInstance().login(account.getName(),
						account.getPassword(), new LoginControl.LoginListener() {

							@Override
							public void onLoginSuccess(LoginResponse loginResponse) {
								gotoMainTabActivity();
								StatisticsUtil.getLogAgent().onEvent("0031");
							}

							@Override
							public void onLoginFail(Response response) {
								gotoMainTabActivity();
							}
						});
			} else {
				imageView.setImageResource(R.anim.launch_animation);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gotoMainTabActivity();
					}
				}, 1800);
			}
		}
		// The drawable is read here after either branch has set it, but it is started in
		// onWindowFocusChanged, once the window can show it.
		mAnimationDrawable = (AnimationDrawable) imageView.getDrawable();

		UncaughtExceptionUtil.init(this);
		UncaughtExceptionUtil.getInstance().installUncaughtExceptionHandler();

		UpdateControl.getInstance().startCheckUpdate();
		StatisticsUtil.getLogAgent().login();
	}

	private void gotoFirstGuideActivity() {
		Intent intent = new Intent(this, FirstGuideActivity.class);
		this.startActivity(intent);

		if (mAnimationDrawable != null) {
			mAnimationDrawable.stop();
			mAnimationDrawable = null;
		}

		this.finish();
	}

	private void gotoMainTabActivity() {
		Intent mainIntent = new Intent(this, MainTabActivity.class);
		Utils.forwardRedirection(getIntent(), mainIntent);
		this.startActivity(mainIntent);

		if (mAnimationDrawable != null) {
			mAnimationDrawable.stop();
			mAnimationDrawable = null;
		}

		this.finish();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The drawable is null once a hand-off has stopped it, and the isRunning check keeps a
		// regained focus from restarting a running animation. setVisible(true, true) restarts it
		// from the first frame.
		if (mAnimationDrawable != null && !mAnimationDrawable.isRunning()){
			mAnimationDrawable.setVisible(true, true);
			mAnimationDrawable.start();
		}
	}

}
