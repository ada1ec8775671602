/*
 * Checks that events given to StatisticsUtil's log agent reach AnalyticsServer. Each test fixes
 * the network state the agent sees through ShadowConnectivityManager and logs one event. It then
 * polls until the matching logs are on the server and no ".log" file is left in the app's files
 * directory. Finally it checks the reported fields, including the network type and, after login,
 * the phone number.
 */
package com.dorvonor.mmeeting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dorvonor.mmeeting.UiWait;
import com.dorvonor.mmeeting.control.TestSession;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsUtilTest {

	/**
	 * This returns the first received log whose field equals the value, or null. A log without
	 * that key is skipped, since value.equals(null) is false.
	 */
	private static Map<String, String> received(String key, String value) {
		for (Map<String, String> log : AnalyticsServer.dailyLogs()) {
			if (value.equals(log.get(key))) {
				return log;
			}
		}
		return null;
	}

	private static int logFilesLeft(Application app) {
		int count = 0;
		// Only names ending in ".log" are counted, so other files in the directory do not hold up
		// the wait.
		for (String name : app.getFilesDir().list()) {
			count += name.endsWith(".log") ? 1 : 0;
		}
		return count;
	}

	@Before
	public void forgetTheLogsOfEarlierTests() {
		// The server's list outlives a single test. Without this, an earlier test's logs could
		// satisfy the waits below.
		AnalyticsServer.dailyLogs().clear();
	}

	@Test
	public void loggedEventsReachTheAnalyticsServerWithTheLoggedInNumber() throws Exception {
		TestSession.start();
		String user = TestSession.loginNewUser();
		Application app = RuntimeEnvironment.getApplication();
		// A phone on wifi.
		ShadowConnectivityManager network = shadowOf(
				(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		// Wi-Fi is made the active network, which is why "WIFI" is expected in the log.
		network.setActiveNetworkInfo(wifi);

		StatisticsUtil.getLogAgent().subscribe();
		StatisticsUtil.getLogAgent().onEvent("0031");

		long deadline = System.currentTimeMillis() + 15000;
		// The loop waits for three things: the event's log, a log of type "3", and no ".log" files
		// left. That last condition shows the local files were cleared after upload.
		while (received("event_id", "0031") == null || received("log_type", "3") == null
				|| logFilesLeft(app) > 0) {
			assertTrue("the event did not reach the server", System.currentTimeMillis() < deadline);
			// Idling the main looper runs tasks the agent posted there; without it they would
			// never execute and the wait would time out.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// The type "3" log must carry the number of the account logged in above.
		assertEquals(user, received("log_type", "3").get("phone_number"));
		Map<String, String> log = received("event_id", "0031");
		assertEquals("3", log.get("log_type"));
		assertEquals("mmeeting_android", log.get("app_key"));
		assertEquals("WIFI", log.get("network"));
		assertEquals("1.0", log.get("term_version"));
	}

	@Test
	public void onMobileDataWithoutWifiOrApnNameALogReachesTheServerWhole() throws Exception {
		TestSession.start();
		final Application app = RuntimeEnvironment.getApplication();
		// A phone without wifi, on mobile data whose network gives no extra info (APN name).
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);

		StatisticsUtil.getLogAgent().onEvent("0074");

		UiWait.until("the log at the server", new Callable<Boolean>() {
			public Boolean call() {
				return received("event_id", "0074") != null && logFilesLeft(app) == 0;
			}
		});
		assertEquals("GPRS", received("event_id", "0074").get("network"));
	}
}
