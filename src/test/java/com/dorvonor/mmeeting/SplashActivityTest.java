/*
 * Launches SplashActivity from the package's launcher intent and follows the screen it starts.
 * setUp fixes the release UpdateServer reports and installs a default uncaught-exception handler
 * that only prints. The first test walks the first-run guide to the main tabs, waits for the
 * update check to store its result, then launches again. The second stores an account with
 * auto-login on and expects a logged-in session before the tabs.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.dorvonor.mmeeting.application.AndroidApplication;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.Account;


import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.UpdateServer;

/**
 * J1: the launcher's splash leads to the first-run guide once, and to the main tabs after that,
 * logging in first when auto-login is on and an account is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// The stand-in's release is static, and other tests set their own.
		UpdateServer.setLatestRelease(11, "1.1", false, "修复了已知问题", 1000);
		// The splash installs the crash reporter, which hands a crash on to the handler before it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				ex.printStackTrace();
			}
		});
		app = RuntimeEnvironment.getApplication();
	}

	private SplashActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Checks that the manifest still names SplashActivity as the launcher, then builds the
		// activity from that very intent.
		assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
	}

	/** Runs the main looper until the activity starts another one. */
	static Intent nextStarted(final Activity activity) throws Exception {
		// A one-element array, because the anonymous Callable can only write into a holder that is
		// itself final.
		final Intent[] started = new Intent[1];
		UiWait.until("a screen started", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	@Test
	public void firstLaunchGoesThroughTheGuideAndLaterLaunchesStraightToTheTabs() throws Exception {
		SplashActivity splash = launch();
		Intent guide = nextStarted(splash);
		assertEquals(FirstGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		FirstGuideActivity guideActivity = Robolectric.buildActivity(FirstGuideActivity.class, guide)
				.setup().get();
		ViewPager pager = (ViewPager) guideActivity.findViewById(R.id.viewpager);
		// Pages 1 to 3 must not end the guide; moving to page 4 does, and it must start
		// MainTabActivity.
		for (int page = 1; page < 4; page++) {
			pager.setCurrentItem(page);
			assertFalse(guideActivity.isFinishing());
		}
		pager.setCurrentItem(4);
		assertEquals(MainTabActivity.class.getName(),
				shadowOf(guideActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guideActivity.isFinishing());

		// The launch checked for an update with the stand-in, which has a newer release.
		long deadline = System.currentTimeMillis() + 20000;
		// Polls the application field every 20 ms for up to 20 seconds of wall time; the stored
		// version code must be the 11 set in setUp.
		while (((AndroidApplication) app).updateEntity == null) {
			assertTrue("no update entry stored", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
		assertEquals("11", ((AndroidApplication) app).updateEntity.getVersionCode());

		// The second launch, in the same test and the same application, must skip the guide and go
		// straight to the tabs.
		Intent next = nextStarted(launch());
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void autoLoginLogsInBeforeTheTabs() throws Exception {
		// commit() writes before returning, so both flags are in place when the splash is built.
		app.getSharedPreferences("com.dorvonor.mmeeting.perf", 0).edit()
				.putBoolean("pref_first_guide", false).putBoolean("autoLogin", true).commit();
		Account account = new Account();
		account.setName("13800138000");
		account.setPassword("123456");
		LoginControl.getInstance().saveAccount(account);

		Intent next = nextStarted(launch());
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		// Both the login flag and a session must already be set by the time the tabs are started.
		assertTrue(LoginControl.getInstance().isLogin());
		assertNotNull(LoginControl.getLoginSession());
	}
}
