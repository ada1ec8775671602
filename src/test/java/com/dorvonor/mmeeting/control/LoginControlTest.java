package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginControlTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		TestSession.start(context);
	}

	@Test
	public void loginHoldsTheProfileAndKeepsTheUserIdAfterLogout() throws Exception {
		LoginResponse response = (LoginResponse) TestSession.login("13800138000", "123456");

		assertEquals(200, response.getCode());
		LoginControl control = LoginControl.getInstance();
		assertTrue(control.isLogin());
		assertNotNull(LoginControl.getLoginSession());
		assertEquals(response.getProfile().getSession(), LoginControl.getLoginSession());
		assertEquals("13800138000", response.getProfile().getAccount().getName());

		control.logout();
		LoginControl.init(context);
		assertFalse(LoginControl.getInstance().isLogin());
		assertNull(LoginControl.getLoginSession());
		assertEquals(response.getProfile().getUserID(), LoginControl.getInstance().getLastUserId());
	}

	@Test
	public void wrongPasswordFailsWithTheMappedDescription() throws Exception {
		LoginControl.getInstance().logout();

		Response response = TestSession.login("13800138000", "wrong");

		assertNull(((LoginResponse) response).getProfile());
		assertEquals(401, response.getCode());
		assertEquals("用户名或密码错误", response.getDescription());
		assertFalse(LoginControl.getInstance().isLogin());
	}
}
