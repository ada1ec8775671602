package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ConferenceServer;

/** J5: changing the password from its screen, against the conference stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {

	/**
	 * Fills the screen's three password fields and submits them.
	 */
	private static void type(ModifyPasswordActivity screen, String original, String fresh, String again) {
		((EditText) screen.findViewById(R.id.originalPassword)).setText(original);
		((EditText) screen.findViewById(R.id.newPassword)).setText(fresh);
		((EditText) screen.findViewById(R.id.reNewPassword)).setText(again);
		screen.findViewById(R.id.submitBtn).performClick();
	}

	@Test
	public void aMismatchIsRefusedAndTheNewPasswordIsStored() throws Exception {
		TestSession.start();
		ConferenceServer.getInstance().addAccount("13700007001", "old123");
		assertEquals(200, TestSession.login("13700007001", "old123").getCode());
		Account account = new Account();
		account.setName("13700007001");
		account.setPassword("old123");
		// The local account must hold the old password, so the check below proves the screen
		// replaces it.
		LoginControl.getInstance().saveAccount(account);
		ModifyPasswordActivity screen = Robolectric.buildActivity(ModifyPasswordActivity.class)
				.setup().get();

		// The two new passwords differ, so the change is refused and the screen stays open.
		type(screen, "old123", "new456", "new457");
		UiWait.click(UiWait.dialogShowing(screen.getString(R.string.not_same_password)),
				R.id.dialogRightBtn);
		assertFalse(screen.isFinishing());

		type(screen, "old123", "new456", "new456");
		UiWait.click(UiWait.dialogShowing(screen.getString(R.string.modify_password__success)),
				R.id.dialogRightBtn);
		assertTrue(screen.isFinishing());
		assertEquals("new456", LoginControl.getInstance().getAccount().getPassword());
		assertEquals(200, TestSession.login("13700007001", "new456").getCode());
	}
}
