/*
 * Helpers shared by tests that need a logged-in user and conferences on the servers from the
 * standin package. The start method brings up StandInServer. The loginNewUser method adds a fresh
 * account to ConferenceServer and logs it in through LoginControl. The conference method builds a
 * ConferenceInfo, and create sends it through ConferenceControl. Each asynchronous call reports
 * through a listener into an AtomicReference, and UiWait.result hands back the reply.
 */
package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;


import com.dorvonor.mmeeting.UiWait;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ScheduleConferenceResponse;

import java.util.concurrent.atomic.AtomicReference;

import standin.ConferenceServer;
import standin.StandInServer;

/**
 * Starts the stand-ins, logs users in through LoginControl and gives them conferences.
 */
public final class TestSession {

	/**
	 * This counter only grows, so every call to loginNewUser in one run gets a distinct account.
	 */
	private static int accounts = 0;

	private TestSession() {
	}

	public static void start() throws Exception {
		StandInServer.start();
	}

	public static Response login(String name, String password) throws Exception {
		// Both callbacks fill the same holder: success stores a LoginResponse and failure a plain
		// Response. The caller therefore always gets a reply and checks its code itself.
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
		return UiWait.result(result);
	}

	/** Adds a new account to the conference server stand-in and logs it in; gives its number. */
	public static String loginNewUser() throws Exception {
		accounts++;
		// This is a numeric offset, not a string append. The first call gives 13600001001 with
		// password "pw1", the second 13600001002 with "pw2".
		String name = String.valueOf(13600001000L + accounts);
		ConferenceServer.getInstance().addAccount(name, "pw" + accounts);
		// A code of 200 marks a successful login. Any other code fails the calling test here
		// instead of at a later step.
		assertEquals(200, login(name, "pw" + accounts).getCode());
		return name;
	}

	/** A conference of the user as chair and the others; a start time of 0 makes it immediate. */
	public static ConferenceInfo conference(long startTime, String... numbers) {
		ConferenceInfo conference = new ConferenceInfo();
		conference.setSubject("周会");
		conference.setStartTime(startTime);
		conference.setLength(3600000L);
		// The size equals the number of attendees given. For example, a chair and one other give a
		// size of 2.
		conference.setSize(numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			AddressEntry address = new AddressEntry();
			address.setAddress(numbers[i]);
			Attendee attendee = new Attendee();
			attendee.setAttendeeName("成员" + i);
			// Only the first number is the chair; every later one is a general attendee.
			attendee.setConferenceRole(i == 0 ? ConferenceRole.chair : ConferenceRole.general);
			attendee.setAddressEntry(address);
			conference.addAttendees(attendee);
		}
		return conference;
	}

	/** Creates it as ConferenceEditActivity does: on success the reply's conference is saved. */
	public static ScheduleConferenceResponse create(ConferenceInfo conference) throws Exception {
		final AtomicReference<Response> result = new AtomicReference<Response>();
		ConferenceControl.getInstance().createConference(conference,
				new ConferenceControl.ScheduleConferenceListener() {
					@Override
					public void onScheduleConferenceSuccess(ScheduleConferenceResponse response) {
						// The conference from the reply is saved, not the one passed in, so the
						// stored copy holds what the server answered with.
						ConferenceControl.getInstance().saveConference(response.getScheduleConferenceInfo());
						result.set(response);
					}

					@Override
					public void onScheduleConferenceFail(Response response) {
						result.set(response);
					}
				});
		// The cast holds when the success callback ran. A failure reply of another Response type
		// makes it throw ClassCastException, which fails the calling test.
		return (ScheduleConferenceResponse) UiWait.result(result);
	}
}
