/*
 * Exercises BackupActivity end to end against ContactsLogin, ContactBackupServer and a Robolectric
 * contacts provider. The first test walks the SMS-code login through QuickLoginActivity, hands its
 * result back to the backup screen and logs out. The second test seeds a login in the preferences
 * and runs upload, download and merge through sync(), which opens a new screen each time, confirms
 * the dialog and waits for Updata.txt to disappear; it then reads the summaries and the history
 * list. Because the waits use UiWait.until and file polling, results shown asynchronously are
 * awaited before they are read.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.chinamobile.icloud.im.sync.platform.ContactManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.CloudTokens;
import standin.ContactBackupServer;
import standin.ContactsLogin;
import standin.ContactsProvider;
import standin.StandInServer;

/**
 * J24 and J25: the contact backup screen logs in to the cloud with the code sent by SMS, shows the
 * phone's and the cloud's counts, and uploads, downloads and merges the phone's contacts, each run
 * summed up in a dialog and listed in the sync history.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	private Application app;
	private ContentResolver resolver;
	private String account;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		// The zero-padded format always yields 11 characters: a remainder of 1234 gives
		// 13900001234.
		account = String.format("139%08d", System.nanoTime() % 100000000L);
	}

	@Test
	public void logsInWithTheSentCodeShowsBothCountsAndLogsOut() throws Exception {
		contact("甲", "13800000001");
		contact("乙", "13800000002");
		BackupActivity backup = open();
		// The phone count for the two contacts; the cloud side shows the not-logged-in text until
		// a login.
		assertEquals("2条", text(backup, R.id.tel_message));
		assertEquals("未登录", text(backup, R.id.web_message));

		backup.findViewById(R.id.account).performClick();
		// The login screen is started for a result, and the test builds it from that intent.
		Intent toLogin = shadowOf(backup).getNextStartedActivityForResult().intent;
		QuickLoginActivity login = Robolectric.buildActivity(QuickLoginActivity.class, toLogin)
				.setup().get();
		((EditText) login.findViewById(R.id.quick_account)).setText(account);
		login.findViewById(R.id.quick_getpwd).performClick();
		Dialog sent = shownDialog();
		assertEquals("动态密码已发送，请查收短信", message(sent));
		sent.findViewById(R.id.dialogRightBtn).performClick();
		// The code the login server sent for this account.
		String code = ContactsLogin.sentCode(account);

		EditText password = (EditText) login.findViewById(R.id.quick_password);
		// The wrong code is chosen to differ from the real one: 222222 if the sent code is 111111,
		// otherwise 111111.
		password.setText("111111".equals(code) ? "222222" : "111111");
		login.findViewById(R.id.quick_login).performClick();
		assertEquals("动态密码错误", message(shownDialog()));
		// A wrong code shows an error and keeps the login screen open.
		assertFalse(login.isFinishing());

		password.setText(code);
		// The code is a password: nothing the app prints (the device log) may carry it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Everything printed during the login lands in this buffer; the finally block restores the
		// real stream even if the wait fails.
		System.setOut(new PrintStream(printed, true));
		try {
			login.findViewById(R.id.quick_login).performClick();
			until(login, true);
		} finally {
			System.setOut(out);
		}
		assertFalse(printed.toString(), printed.toString().contains(code));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		// The result carries the account at index 0 and, at index 1, a token that CloudTokens maps
		// back to the same account.
		String[] msg = shadowOf(login).getResultIntent().getStringArrayExtra("msg");
		assertEquals(account, msg[0]);
		assertEquals(account, CloudTokens.accountOf(msg[1]));

		// Delivers the login's result to the backup screen the way onActivityResult would.
		shadowOf(backup).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertEquals(account, text(backup, R.id.account));
		// The cloud count arrives asynchronously, so it is awaited rather than read at once.
		until(backup, R.id.web_message, "0条");

		// The login is kept: the screen opened again is still logged in.
		backup = open();
		assertEquals(account, text(backup, R.id.account));
		until(backup, R.id.web_message, "0条");
		backup.findViewById(R.id.backup_logout).performClick();
		assertEquals("立即登录", text(backup, R.id.account));
		assertEquals("未登录", text(backup, R.id.web_message));
		assertEquals(View.GONE, backup.findViewById(R.id.backup_logout).getVisibility());
		// Logging out also removes the stored token from the preferences.
		assertFalse(prefs().contains("backup_token"));
	}

	@Test
	public void uploadsDownloadsAndMergesWithASummaryAndARowInTheHistory() throws Exception {
		// Pre-seeds a login in the preferences file the screen reads, so this test skips the SMS
		// flow.
		prefs().edit().putString("backup_account", account)
				.putString("backup_token", CloudTokens.issue(account))
				.putLong("backup_time", System.currentTimeMillis()).commit();
		long jia = contact("甲", "13800000011");
		long yi = contact("乙", "13800000012");

		BackupActivity backup = sync(R.id.upload_contact, "确定上传吗？云端通讯录将与手机上的一致。");
		// The upload sends both phone contacts: 2 added.
		assertEquals("增加2条;更新0条;删除0条。", message2(ShadowDialog.getLatestDialog()));
		assertEquals(2, ContactBackupServer.cards(account).size());
		assertEquals("2条", text(backup, R.id.web_message));

		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, jia), null, null);
		contact("丙", "13800000013");
		backup = sync(R.id.download_contact, "确定下载吗？手机上的通讯录将与云端的一致。");
		// Download re-creates the contact deleted on the phone and removes the one added since: 1
		// added and 1 deleted.
		assertEquals("增加1条;更新0条;删除1条。", message2(ShadowDialog.getLatestDialog()));
		assertEquals(Arrays.asList("乙", "甲"), names());
		assertEquals("2条", text(backup, R.id.tel_message));

		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, yi), null, null);
		contact("丁", "13800000014");
		backup = sync(R.id.combine_contact, "确定合并手机与云端的通讯录吗？");
		// Merging deletes nothing. Each side gains the contact it lacks: the phone gets back the
		// one deleted here, and the cloud gets the new one. That leaves 3 on both.
		assertEquals("增加1条;更新0条;删除0条。", message(ShadowDialog.getLatestDialog()));
		assertEquals("增加1条;更新0条;删除0条。", message2(ShadowDialog.getLatestDialog()));
		assertEquals(3, ContactBackupServer.cards(account).size());
		assertEquals(Arrays.asList("丁", "乙", "甲"), names());

		backup.findViewById(R.id.btnRight).performClick();
		BackupLogActivity log = Robolectric.buildActivity(BackupLogActivity.class,
				shadowOf(backup).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) log.findViewById(R.id.backup_log);
		// Runs the pending main-looper work so the history list lays out its rows before they are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, rows.getChildCount());
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < 3; i++)
			types.add(text(rows.getChildAt(i), R.id.sync_type));
		// The history lists the newest run first: merge, download, upload.
		assertEquals(Arrays.asList("合并通讯录成功", "下载通讯录成功", "上传通讯录成功"), types);
		assertEquals("云端：增加1;修改0;删除0", text(rows.getChildAt(0), R.id.sync_status_cloud));
	}

	/**
	 * Opens the screen, taps the action, confirms and waits for the summary. ContactManager keeps
	 * its first context and stays busy for 10 s after each run: each run gets a fresh one on the
	 * screen opened for it.
	 */
	private BackupActivity sync(int action, String question) throws Exception {
		Field instance = ContactManager.class.getDeclaredField("sInstance");
		instance.setAccessible(true);
		// Cleared before open(), so no instance from an earlier run is reused.
		instance.set(null, null);
		BackupActivity backup = open();
		backup.findViewById(action).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(question, message(confirm));
		confirm.findViewById(R.id.dialogRightBtn).performClick();
		// Waits until a dialog is showing after the confirmation before polling the commit file.
		shownDialog();
		File commit = new File(app.getCacheDir(), "Updata.txt");
		long deadline = System.currentTimeMillis() + 20000;
		// The only end signal here is the disappearance of Updata.txt; the loop fails the test
		// after 20 s.
		while (commit.exists()) {
			assertTrue("the sync did not end", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		return backup;
	}

	private BackupActivity open() {
		return Robolectric.buildActivity(BackupActivity.class).setup().get();
	}

	private SharedPreferences prefs() {
		// The screen's preferences file, opened in mode 0 (Context.MODE_PRIVATE).
		return app.getSharedPreferences("com.dorvonor.mmeeting.perf", 0);
	}

	/** The latest dialog, once it shows. */
	private static Dialog shownDialog() throws Exception {
		// Repeats the check through UiWait.until until a latest dialog exists and is showing.
		UiWait.until("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return ShadowDialog.getLatestDialog();
	}

	private static void until(final Activity activity, final int id, final String text) throws Exception {
		UiWait.until(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(activity, id));
			}
		});
	}

	private static void until(final Activity activity, final boolean finishing) throws Exception {
		UiWait.until("finishing " + finishing, new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing() == finishing;
			}
		});
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String message(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialogMsgText)).getText().toString();
	}

	private static String message2(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.dialogMsgText2)).getText().toString();
	}

	private long contact(String name, String phone) {
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, id);
		v.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		v.put(Data.DATA1, name);
		resolver.insert(Data.CONTENT_URI, v);
		// The same ContentValues is reused for the phone row. RAW_CONTACT_ID carries over,
		// MIMETYPE and DATA1 are overwritten, and DATA2 adds the type 2.
		v.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		v.put(Data.DATA1, phone);
		v.put(Data.DATA2, 2);
		resolver.insert(Data.CONTENT_URI, v);
		return id;
	}

	/** The display names of the phone's contacts, sorted. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] {Data.DATA1}, Data.MIMETYPE + "=?",
				new String[] {CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null);
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		Collections.sort(names);
		return names;
	}
}
