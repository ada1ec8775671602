/*
 * Keeps login state in the static PhoneGolbal.loginProfile. login sets it when the server answers
 * with code 200, logout clears it, and isLogin and getLoginSession read it. init must run before
 * getInstance, which otherwise returns null. The stored account goes through AccountDao and the
 * last user ID through private preferences. Each server call sets a listener that sends code 200
 * to the success callback and any other code to the fail callback.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.db.AccountDao;
import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.entity.AccountUpdate;
import com.dorvonor.mmeeting.entity.FindUserPasswordV2;
import com.dorvonor.mmeeting.entity.LoginType;
import com.dorvonor.mmeeting.entity.Profile;
import com.dorvonor.mmeeting.soap.FindUserPasswordV2Request;
import com.dorvonor.mmeeting.soap.LoginRequest;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.ModifyPasswordRequest;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ResponseListener;
import com.dorvonor.mmeeting.util.StatisticsUtil;

/**
 * The user's login: the profile held in PhoneGolbal while logged in, the stored account, and the
 * password calls. Listener callbacks may run off the UI thread.
 */
public class LoginControl {
	private static final String PREFERENCE_NAME = "com.dorvonor.mmeeting.perf";
	private static final String LAST_USER_ID = "lastUserId";

	/**
	 * Set only by init; a second init replaces it.
	 */
	private static LoginControl instance;
	private Context mContext;

	private LoginControl(Context context) {
		this.mContext = context;
	}

	public static void init(Context context) {
		instance = new LoginControl(context);
	}

	public static LoginControl getInstance() {
		return instance;
	}

	/**
	 * The session of the logged-in user, or null while logged out.
	 */
	public static String getLoginSession() {
		Profile profile = PhoneGolbal.loginProfile;
		return profile == null ? null : profile.getSession();
	}

	public boolean isLogin() {
		return PhoneGolbal.loginProfile != null;
	}

	public Account getAccount() {
		return AccountDao.getAccount(mContext);
	}

	public void saveAccount(Account account) {
		AccountDao.saveAccount(mContext, account);
	}

	public void logout() {
		// Only the in-memory profile is cleared; the stored account and the last user ID stay.
		PhoneGolbal.loginProfile = null;
	}

	/**
	 * The user ID of the last successful login, kept across restarts.
	 */
	public String getLastUserId() {
		// Null until a login has succeeded and been saved.
		return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(
				LAST_USER_ID, null);
	}

	/**
	 * On code 200 the profile becomes the logged-in one before the listener is told.
	 */
	public void login(final String name, String password, final LoginListener listener) {
		Account account = new Account();
		account.setName(name);
		account.setPassword(password);
		// Only WEB-type accounts are built here, and the password is sent as given.
		account.setType(LoginType.WEB);

		LoginRequest loginRequest = new LoginRequest();
		loginRequest.setResponseListener(new ResponseListener() {

			@Override
			public void onResponse(Response response) {
				LoginResponse loginResponse = (LoginResponse) response;
				// Any code other than 200 is a failure: nothing is changed and the listener gets
				// the whole response.
				if (loginResponse.getCode() != 200) {
					listener.onLoginFail(loginResponse);
				} else {
					Profile profile = loginResponse.getProfile();
					// The profile, the statistics number and the last user ID are all set before
					// the listener runs, so the listener already sees isLogin as true and the new
					// getLastUserId.
					PhoneGolbal.loginProfile = profile;
					StatisticsUtil.setPhoneNumber(name);
					SharedPreferences.Editor editor = mContext.getSharedPreferences(
							PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
					editor.putString(LAST_USER_ID, profile.getUserID());
					// commit writes synchronously, so the ID is stored before onLoginSuccess runs.
					editor.commit();
					listener.onLoginSuccess(loginResponse);
				}
			}
		});
		loginRequest.request(account);
	}

	/**
	 * Changes the logged-in user's password; on success the stored account, if it is this user's
	 * and keeps a password, gets the new one.
	 */
	public void modifyPassword(String origPassword, final String newPassword,
			final ModifyPasswordListener listener) {
		// Needs a logged-in user; with loginProfile null this throws NullPointerException. The
		// account is captured now, so a logout before the answer does not change what the callback
		// compares.
		final Account account = PhoneGolbal.loginProfile.getAccount();
		AccountUpdate accountUpdate = new AccountUpdate();
		accountUpdate.setName(account.getName());
		accountUpdate.setPassword(origPassword);
		accountUpdate.setType(account.getType());
		accountUpdate.setNewPassword(newPassword);

		ModifyPasswordRequest modifyPasswordRequest = new ModifyPasswordRequest();
		modifyPasswordRequest.setSerializable(accountUpdate);
		modifyPasswordRequest.setResponseListener(new ResponseListener() {

			@Override
			public void onResponse(Response response) {
				if (response.getCode() != 200) {
					listener.onFail(response);
				} else {
					Account stored = getAccount();
					// Updated only when the stored account has the same name and a non-empty
					// password, so an account saved without a password stays without one.
					if (stored != null && stored.getName().equals(account.getName())
							&& !TextUtils.isEmpty(stored.getPassword())) {
						stored.setPassword(newPassword);
						saveAccount(stored);
					}
					listener.onSuccess(response);
				}
			}
		});
		modifyPasswordRequest.request(accountUpdate);
	}

	/**
	 * Asks the server to send the user a temporary password.
	 */
	public void getTempPassword(String userName, final GetTempPasswordListener listener) {
		FindUserPasswordV2 findUserPassword = new FindUserPasswordV2();
		findUserPassword.setAccount(userName);

		FindUserPasswordV2Request findUserPasswordRequest = new FindUserPasswordV2Request();
		findUserPasswordRequest.setSerializable(findUserPassword);
		findUserPasswordRequest.setResponseListener(new ResponseListener() {

			@Override
			public void onResponse(Response response) {
				// Code 200 is success; the listener gets the response either way.
				if (response.getCode() != 200) {
					listener.onFail(response);
				} else {
					listener.onSuccess(response);
				}
			}
		});
		findUserPasswordRequest.request(findUserPassword);
	}

	public interface LoginListener {
		void onLoginSuccess(LoginResponse loginResponse);

		void onLoginFail(Response response);
	}

	public interface ModifyPasswordListener {
		void onSuccess(Response response);

		void onFail(Response response);
	}

	public interface GetTempPasswordListener {
		void onSuccess(Response response);

		void onFail(Response response);
	}
}
