package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorvonor.mmeeting.soap.LoginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logging in from the screen is LoginActivityTest's; this keeps the rule the conference records
 * rest on: the last user stays their owner after logout and restart.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginControlTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSession.start();
	}

	@Test
	public void theLastUserIdOutlivesLogoutAndRestart() throws Exception {
		LoginResponse response = (LoginResponse) TestSession.login("13800138000", "123456");
		assertEquals(200, response.getCode());

		LoginControl.getInstance().logout();
		LoginControl.init(context);
		assertNull(LoginControl.getLoginSession());
		assertEquals(response.getProfile().getUserID(), LoginControl.getInstance().getLastUserId());
	}
}
