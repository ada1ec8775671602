package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvonor.mmeeting.Await;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;

import java.util.concurrent.atomic.AtomicReference;

import standin.ConferenceServer;
import standin.StandInServer;

/**
 * Starts the stand-ins and this layer as AndroidApplication.onCreate does, and logs users in
 * through LoginControl.
 */
public final class TestSession {

	private static int accounts = 0;

	private TestSession() {
	}

	public static void start(Context context) throws Exception {
		StandInServer.start();
	}

	public static Response login(String name, String password) throws InterruptedException {
		final AtomicReference<Response> result = new AtomicReference<Response>();
		LoginControl.getInstance().login(name, password, new LoginControl.LoginListener() {
			@Override
			public void onLoginSuccess(LoginResponse loginResponse) {
				result.set(loginResponse);
			}

			@Override
			public void onLoginFail(Response response) {
				result.set(response);
			}
		});
		return Await.result(result);
	}

	/** Adds a new account to the conference server stand-in and logs it in; gives its number. */
	public static String loginNewUser() throws Exception {
		accounts++;
		String name = String.valueOf(13600001000L + accounts);
		ConferenceServer.getInstance().addAccount(name, "pw" + accounts);
		assertEquals(200, login(name, "pw" + accounts).getCode());
		return name;
	}
}
