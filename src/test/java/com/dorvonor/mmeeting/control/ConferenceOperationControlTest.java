/*
 * setUp logs a new user in via TestSession, creates a conference with member 13800138011, and
 * finds it on ConferenceServer to read member and conference state. Listener answers the control's
 * invalidation callbacks by dropping the conference session from ConferenceSessionManager and
 * resending the request. It counts those rounds and records the final status code, which the tests
 * compare with the expected count and with 200 or 401.
 */
package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dorvonor.mmeeting.UiWait;
import com.dorvonor.mmeeting.ConferenceControlActivity.ConferenceAttendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.soap.RequestResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ConferenceServer;

/**
 * A per-conference session the server no longer knows is dropped and renewed once; a server that
 * keeps refusing gets one retry, not an endless loop.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceOperationControlTest {

	private Activity activity;
	private ConferenceInfo conference;
	private ConferenceServer.Conference onServer;

	@Before
	public void setUp() throws Exception {
		TestSession.start();
		String user = TestSession.loginNewUser();
		conference = TestSession.create(TestSession.conference(0, user,
				"13800138011")).getScheduleConferenceInfo();
		onServer = ConferenceServer.getInstance().conference(
				conference.getConferenceKey().getConferenceID());
		// A plain Activity is enough for the context the control calls take.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Does on 401/403 what ConferenceControlActivity's listeners do: drop the session, resend. */
	private static class Listener implements ConferenceOperationControl.ControlStateListener,
			ConferenceOperationControl.RequestResponseListener {
		/**
		 * The conference whose id names the session to drop, and which the conference-level resend
		 * is sent with.
		 */
		final ConferenceInfo conference;
		final AtomicInteger invalidations = new AtomicInteger();
		/**
		 * Null until a success or failure callback sets it; UiWait.result waits for that.
		 */
		final AtomicReference<Integer> code = new AtomicReference<Integer>();

		Listener(ConferenceInfo conference) {
			this.conference = conference;
		}

		@Override
		public void onInvalidateCMSession(int retryTimes, RequestResponse request, Subscriber subscriber) {
			invalidate();
			request.request(subscriber);
		}

		@Override
		public void onInvalidateCMSession(int retryTimes, RequestResponse request) {
			invalidate();
			request.request(conference);
		}

		private void invalidate() {
			invalidations.incrementAndGet();
			ConferenceSessionManager.getInstance().invalidateConferenceSession(
					conference.getConferenceKey().getConferenceID());
		}

		@Override
		public void onRequestSuccessed(ConferenceAttendee subscriber, boolean invited) {
			code.set(200);
		}

		@Override
		public void onRequestSuccessed() {
			code.set(200);
		}

		@Override
		public void onRequestFailed(Response response, boolean invited) {
			code.set(response.getCode());
		}

		@Override
		public void onRequestFailed(Response response) {
			code.set(response.getCode());
		}
	}

	/**
	 * The member's callID is copied from the server's record, so the request names a call the
	 * server knows.
	 */
	private Listener mute(boolean mute) throws Exception {
		ConferenceAttendee member = new ConferenceAttendee("13800138011");
		member.callID = onServer.members.get("13800138011").callID;
		Listener listener = new Listener(conference);
		ConferenceOperationControl.getInstance().setMuteSubscriber(activity, conference, listener,
				member, mute);
		assertEquals(Integer.valueOf(200), UiWait.result(listener.code));
		return listener;
	}

	@Test
	public void expiredSessionIsRenewedOnce() throws Exception {
		mute(true);
		// After the first request the server records canListen as true; the unmute below must set
		// it to false.
		assertTrue(onServer.members.get("13800138011").canListen);

		// After this the server no longer accepts the sessions it issued, so the next request must
		// need exactly one renewal.
		ConferenceServer.getInstance().expireConferenceSessions();
		Listener listener = mute(false);

		assertEquals(1, listener.invalidations.get());
		assertFalse(onServer.members.get("13800138011").canListen);
	}

	@Test
	public void refusedSessionIsRetriedOnceNotForever() throws Exception {
		// A conference the user only knows by its key (no chair password): the session login fails.
		ConferenceInfo invited = new ConferenceInfo();
		invited.setConferenceKey(conference.getConferenceKey());
		Listener listener = new Listener(invited);

		ConferenceOperationControl.getInstance().closeConference(activity, invited, listener);

		// The resent request is refused again, and the failure must be reported as 401 after one
		// invalidation, with no further round.
		assertEquals(Integer.valueOf(401), UiWait.result(listener.code));
		assertEquals(1, listener.invalidations.get());
		// The close never took effect: the conference stays in the "Created" state.
		assertEquals("Created", onServer.state);
	}
}
