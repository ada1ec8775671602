/*
 * Keeps one session string per conference ID in a shared singleton and fetches a missing one with
 * a login request. Callers get the shared object from getInstance and then call
 * getConferenceSession. A cached value goes to the callback at once. Otherwise a LoginRequest is
 * sent, using the conference ID as the name and the chair password, and its listener stores the
 * returned session. invalidateConferenceSession removes an entry, so the next request logs in
 * again.
 */
package com.dorvonor.mmeeting.util;

import android.app.Activity;
import android.util.Log;

import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.LoginType;
import com.dorvonor.mmeeting.soap.LoginRequest;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ResponseListener;

import java.util.HashMap;

public final class ConferenceSessionManager {
	private static ConferenceSessionManager instance = null;
	/**
	 * Keyed by conference ID; entries are added only after a login response with code 200.
	 */
	private HashMap<String, String> conferencesSession = new HashMap<String, String>();

	public interface OnResult {
		void onResult(String result);
	};

	/**
	 * Get an instance of this class.
	 */
	public static ConferenceSessionManager getInstance() {
		if (instance == null)
			instance = new ConferenceSessionManager();
		return instance;
	}

	/**
	 * Get the CM session for a conference. If none is cached, log in with the
	 * conference ID and chair password; the result is passed to the listener.
	 */
	public String getConferenceSession(final Activity activity, ConferenceInfo conference, final OnResult listener) {
		final String conferenceID = conference.getConferenceKey().getConferenceID();

		final String session = conferencesSession.get(conferenceID);

		// If a session is cached, no need to log in again.
		if (session != null) {
			Log.d("ConferenceSession", "CM session for " + conferenceID + " found.");
			// A cache hit calls the listener right away on the caller's thread, while a miss
			// reports through runOnUiThread.
			listener.onResult(session);
			return session;
		}

		Account conferenceLogin = new Account();
		conferenceLogin.setName(conferenceID);
		conferenceLogin.setPassword(conference.getChairPassword());
		conferenceLogin.setType(LoginType.ConferenceID);

		LoginRequest loginReq = new LoginRequest();

		ResponseListener loginRespListener = new ResponseListener() {
			@Override
			public void onResponse(final Response response) {
				if (response.getCode() == 200) {
					// The cache write and the callback are posted to the UI thread, so the map is
					// updated there and not inside onResponse.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LoginResponse loginResp = (LoginResponse) response;
							String session = loginResp.getProfile().getSession();
							assert session != null;
							Log.d("ConferenceSession", "CM session for " + conferenceID + " retrieved: " + session);
							conferencesSession.put(conferenceID, session);
							listener.onResult(session);
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.d("ConferenceSession", "Failed retrieving CM session for " + conferenceID);
							listener.onResult(null);
						}
					});
				}
			}
		};

		loginReq.setResponseListener(loginRespListener);
		loginReq.request(conferenceLogin);

		// On a cache miss this is still null, so the caller gets null back at once and the session
		// arrives later through the listener, or null if the login fails.
		return session;
	}

	/**
	 * Forget the cached CM session for the conference.
	 */
	public void invalidateConferenceSession(String conferenceID) {
		Log.d("ConferenceSession", "CM session for " + conferenceID + " invalidated.");
		conferencesSession.remove(conferenceID);
	}
}
