package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorvonor.mmeeting.application.AndroidApplication;
import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.control.UpdateControl;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

import standin.ConferenceServer;
import standin.StandInServer;
import standin.UpdateServer;

/**
 * J2 log in, J3 register by SMS, J4 forgotten password, and J20's update prompt at login, driven
 * on the login screen against the conference and update stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private AndroidApplication app;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		// Logging out clears any session or account left over, so each test starts with no saved
		// account.
		LoginControl.getInstance().logout();
		app = (AndroidApplication) RuntimeEnvironment.getApplication();
	}

	private static LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	private static EditText field(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	@Test
	public void theRightPasswordOpensTheTabsAndSavesTheAccountAsChosen() throws Exception {
		LoginActivity login = open();
		field(login, R.id.userNameEdit).setText("13800138000");
		field(login, R.id.passwordEdit).setText("123456");
		// Not keeping the password also turns auto-login off.
		login.findViewById(R.id.savePasswrodCb).performClick();
		login.findViewById(R.id.loginBtn).performClick();

		Intent next = SplashActivityTest.nextStarted(login);
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals("13800138000", PhoneGolbal.loginProfile.getAccount().getName());
		SharedPreferences prefs = app.getSharedPreferences("com.dorvonor.mmeeting.perf", 0);
		assertFalse(prefs.getBoolean("savePassword", true));
		assertFalse(prefs.getBoolean("autoLogin", true));
		// The account is saved after the switch to the tabs, so the test waits for it before
		// reading it back.
		UiWait.until("the account to be saved", new Callable<Boolean>() {
			public Boolean call() {
				return LoginControl.getInstance().getAccount() != null;
			}
		});
		// The name is kept; the password the user chose not to keep is not.
		assertEquals("", LoginControl.getInstance().getAccount().getPassword());

		// A new login screen fills its fields from the saved account and preferences.
		LoginActivity again = open();
		assertEquals("13800138000", field(again, R.id.userNameEdit).getText().toString());
		assertEquals("", field(again, R.id.passwordEdit).getText().toString());
		assertFalse(((CheckBox) again.findViewById(R.id.autoLoginCb)).isChecked());
	}

	@Test
	public void anEmptyFieldIsRefusedAndAWrongPasswordShowsTheServersText() throws Exception {
		LoginActivity login = open();
		login.findViewById(R.id.loginBtn).performClick();
		// Each empty field is refused with its own dialog, the user name before the password.
		UiWait.click(UiWait.dialogShowing(login.getString(R.string.empty_login_name)), R.id.dialogRightBtn);

		field(login, R.id.userNameEdit).setText("13800138000");
		login.findViewById(R.id.loginBtn).performClick();
		UiWait.click(UiWait.dialogShowing(login.getString(R.string.empty_password)), R.id.dialogRightBtn);

		field(login, R.id.passwordEdit).setText("wrong");
		login.findViewById(R.id.loginBtn).performClick();
		Dialog failed = UiWait.dialogShowing("用户名或密码错误");
		// The server's error text and the login_fail text must be shown in the same dialog.
		assertSame(failed, UiWait.dialogShowing(login.getString(R.string.login_fail)));
		assertNull(PhoneGolbal.loginProfile);
		assertFalse(login.isFinishing());
	}

	@Test
	public void registeringSendsTheSmsAndTheReplyFillsInTheCredentials() throws Exception {
		LoginActivity login = open();
		login.findViewById(R.id.registerText).performClick();
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent)
				.setup().get();
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());

		// Without the protocol box ticked, activating only shows a warning and sends no SMS.
		register.findViewById(R.id.activate_btn).performClick();
		UiWait.click(UiWait.dialogShowing(register.getString(R.string.activate_warning)),
				R.id.dialogRightBtn);
		assertNull(sms.getLastSentTextMessageParams());

		register.findViewById(R.id.agree_protocol_cb).performClick();
		register.findViewById(R.id.activate_btn).performClick();
		UiWait.click(UiWait.dialogShowing(register.getString(R.string.register_comfirm_msg)),
				R.id.dialogRightBtn);
		assertEquals("10086", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(register.getString(R.string.register_msg_content),
				sms.getLastSentTextMessageParams().getText());
		assertTrue(register.isFinishing());

		// Once the register screen's result reaches the login screen, that screen handles the SMS
		// reply broadcast below.
		shadowOf(login).receiveResult(request.intent, shadowOf(register).getResultCode(), null);
		Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The pdus extra is an array with one raw PDU per message part; here a single part carries
		// the whole text.
		received.putExtra("pdus", new Object[] {
				deliverPdu("10086", "您已开通MMeeting，用户名13912345678，密码654321，请妥善保管。") });
		app.sendBroadcast(received);
		// Idling delivers the broadcast and runs the work it posts, so the fields are filled
		// before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("13912345678", field(login, R.id.userNameEdit).getText().toString());
		assertEquals("654321", field(login, R.id.passwordEdit).getText().toString());
	}

	/** A GSM SMS-DELIVER PDU from the sender, its text in UCS-2. */
	private static byte[] deliverPdu(String sender, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The sender length counts digits, not bytes.
		pdu.write(new byte[] { 0x00, 0x04, (byte) sender.length(), (byte) 0x81 });
		// An odd number of digits is padded with F so the digits can be packed in pairs.
		String digits = sender.length() % 2 == 0 ? sender : sender + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair is written with its digits swapped, one per nibble: "12345" becomes
			// "12345F" and is written as 0x21, 0x43, 0xF5.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		// Protocol 0, UCS-2, time stamp 2024-01-01 00:00:00.
		pdu.write(new byte[] { 0x00, 0x08, 0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00 });
		byte[] body = text.getBytes("UTF-16BE");
		// The length byte is the body's byte count. It fits in one byte only while the text stays
		// under 128 UTF-16 units; this text is well under that.
		pdu.write(body.length);
		pdu.write(body);
		return pdu.toByteArray();
	}

	@Test
	public void aForgottenPasswordIsSentAndTheLoginScreenSaysSo() throws Exception {
		ConferenceServer.getInstance().addAccount("13700007002", "forgotten");
		LoginActivity login = open();
		field(login, R.id.userNameEdit).setText("13700007002");
		login.findViewById(R.id.forgetPasswordBtn).performClick();
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		ForgetPasswordActivity forget = Robolectric
				.buildActivity(ForgetPasswordActivity.class, request.intent).setup().get();
		// The user name typed on the login screen is carried over into the forgotten-password
		// screen.
		assertEquals("13700007002", field(forget, R.id.userNameEdit).getText().toString());

		forget.findViewById(R.id.submitBtn).performClick();
		UiWait.click(UiWait.dialogShowing(forget.getString(R.string.temp_password_sent)),
				R.id.dialogRightBtn);
		assertTrue(forget.isFinishing());

		shadowOf(login).receiveResult(request.intent, shadowOf(forget).getResultCode(), null);
		UiWait.dialogShowing(login.getString(R.string.get_password_success_msg));
		String temporary = ConferenceServer.getInstance().sentPassword("13700007002");
		assertEquals(200, TestSession.login("13700007002", temporary).getCode());
	}

	@Test
	public void aNewerReleaseFoundAtLaunchIsOfferedOnTheLoginScreenOnce() throws Exception {
		UpdateServer.setLatestRelease(11, "1.1", false, "修复了已知问题", 1000);
		// The launch check runs in the background and stores what it finds in app.updateEntity, so
		// the test waits for that before opening the login screen.
		UpdateControl.getInstance().startCheckUpdate();
		UiWait.until("the launch check", new Callable<Boolean>() {
			public Boolean call() {
				return app.updateEntity != null;
			}
		});

		LoginActivity login = open();
		Dialog offer = UiWait.dialogShowing("修复了已知问题");
		UiWait.click(offer, R.id.update_later_btn);
		assertFalse(offer.isShowing());
		// Choosing later records version code 11, so the same release is not offered again.
		assertEquals(11, app.getSharedPreferences("com.dorvonor.mmeeting.perf", 0)
				.getInt("checkVersionCode", -1));
		assertFalse(login.isFinishing());
	}
}
