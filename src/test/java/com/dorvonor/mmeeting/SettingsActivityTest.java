/*
 * Each test logs a new user in through TestSession, opens the settings screen and drives one of
 * its entries. Logout is confirmed in a dialog and must clear PhoneGolbal.loginProfile and start
 * LoginActivity. Clearing saves two conferences through ConferenceControl and expects only the
 * newer one to survive a one-month cut-off. Sharing must start an SMS composer intent, and the
 * update check runs twice against UpdateServer: first ending in the no-update dialog, then
 * downloading a release whose package is handed to the installer.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceKey;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.UpdateServer;

/**
 * J6 log out, J19 clearing old conference records and sharing by SMS, J20 the manual update
 * check, all from the settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000. The L suffix makes DAY long, so 40 *
	 * DAY (3,456,000,000) is computed in long arithmetic instead of overflowing int.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	private SettingsActivity settings;

	@Before
	public void setUp() throws Exception {
		TestSession.start();
		TestSession.loginNewUser();
		// The screen is built after the login, so it starts with a user logged in.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void logoutClearsTheProfileAndOpensTheLoginScreen() throws Exception {
		Button button = (Button) settings.findViewById(R.id.st_logout);
		assertEquals(settings.getString(R.string.logout), button.getText());
		button.performClick();
		UiWait.click(UiWait.dialogShowing(settings.getString(R.string.logout_msg)), R.id.dialogRightBtn);

		assertNull(PhoneGolbal.loginProfile);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	/**
	 * Stores a conference with only an id, a subject and a start time, which is all the clearing
	 * test needs.
	 */
	private static void save(String id, long startTime) {
		ConferenceKey key = new ConferenceKey();
		key.setConferenceID(id);
		ConferenceInfo conference = new ConferenceInfo();
		conference.setConferenceKey(key);
		conference.setSubject("周会");
		conference.setStartTime(startTime);
		ConferenceControl.getInstance().saveConference(conference);
	}

	@Test
	public void clearingRemovesTheRecordsOlderThanTheChosenTime() throws Exception {
		// At 40 days old, record "1" falls before a one-month cut-off, while record "2" at 10 days
		// falls after it, so only "1" should go.
		save("1", System.currentTimeMillis() - 40 * DAY);
		save("2", System.currentTimeMillis() - 10 * DAY);

		settings.findViewById(R.id.st_clear_conf_record).performClick();
		Dialog picker = UiWait.dialogShowing(settings.getString(R.string.clear_conf_record));
		ListView options = (ListView) picker.findViewById(R.id.dialogListView);
		// "one month"
		options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
		UiWait.click(picker, R.id.dialogRightBtn);

		// The message is formatted with the count 1, the number of records expected to be removed.
		UiWait.dialogShowing(String.format(settings.getString(R.string.clear_conference_msg), 1));
		List<ConferenceInfo> left = ConferenceControl.getInstance().getAllConferences();
		assertEquals(1, left.size());
		assertEquals("2", left.get(0).getConferenceKey().getConferenceID());
	}

	@Test
	public void sharingOpensTheSmsComposerWithTheText() {
		settings.findViewById(R.id.st_share).performClick();
		Intent sms = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(settings.getString(R.string.content_sharing), sms.getStringExtra("sms_body"));
	}

	@Test
	public void aManualCheckSaysNoUpdateOrDownloadsTheReleaseForTheInstaller() throws Exception {
		// With this release on UpdateServer, the check must end in the no-update dialog, which is
		// dismissed with its right button.
		UpdateServer.setLatestRelease(10, "1.0", false, "", 1000);
		settings.findViewById(R.id.st_update_mmeeting).performClick();
		UiWait.click(UiWait.dialogShowing(settings.getString(R.string.no_update)), R.id.dialogRightBtn);

		// The second check runs with external storage reported as mounted and with StatFs figures
		// registered for its directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		UpdateServer.Release release = UpdateServer.setLatestRelease(12, "1.2", false, "新增会议录音", 300000);
		settings.findViewById(R.id.st_update_mmeeting).performClick();
		// The release notes text identifies the new release's dialog; update_now_btn starts the
		// download, which must end in the download-completed dialog.
		UiWait.click(UiWait.dialogShowing("新增会议录音"), R.id.update_now_btn);
		UiWait.click(UiWait.dialogShowing(settings.getString(R.string.download_completed)),
				R.id.dialogRightBtn);

		Intent install = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer intent must point at a file whose bytes equal the release's apk, so the
		// whole package was written.
		assertArrayEquals(release.apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
