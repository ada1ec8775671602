/*
 * Drives the conference detail screen under Robolectric, checking each action on the
 * ConferenceServer record and in the local store reached through ConferenceControl and the DAOs.
 * setUp logs in a new user before every test, and create puts a conference on the server for that
 * user. detail copies the stored conference into PhoneGolbal.editConference and then builds the
 * activity, which reads it during setup. Dialogs are answered through ConferenceSteps, and
 * UiWait.until polls while the duration is loaded.
 */
package com.dorvonor.mmeeting;

import static com.dorvonor.mmeeting.ConferenceSteps.confirm;
import static com.dorvonor.mmeeting.ConferenceSteps.dialogMessage;
import static com.dorvonor.mmeeting.ConferenceSteps.text;
import static com.dorvonor.mmeeting.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.db.AttendeeDao;
import com.dorvonor.mmeeting.db.ConferenceDao;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;

import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ConferenceServer;

/**
 * J11, J12 and J13 from a conference's detail: edit a scheduled one, cancel a scheduled one and
 * delete a past one, and the real duration of one once it has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceDetailActivityTest {

	/**
	 * The user logged in for the current test; every conference here has this user and 13800138001
	 * as members, so a stored one holds two attendees.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		TestSession.start();
		user = TestSession.loginNewUser();
	}

	/** Creates a conference with one other member; a start time of 0 starts it at once. */
	private String create(long startTime) throws Exception {
		// The id is taken from the conference key in the schedule response and is used to look the
		// conference up on the server and in the local store.
		return TestSession.create(TestSession.conference(startTime, user, "13800138001"))
				.getScheduleConferenceInfo().getConferenceKey().getConferenceID();
	}

	/** Opens the detail of the stored conference, as the list hands it over. */
	private static ConferenceDetailActivity detail(String id) {
		// The activity takes its conference from this static field while it is set up, so the
		// field must be assigned before buildActivity runs.
		PhoneGolbal.editConference = ConferenceControl.getInstance().getConferenceById(id);
		return Robolectric.buildActivity(ConferenceDetailActivity.class).setup().get();
	}

	@Test
	public void editingAScheduledConferenceChangesItOnTheServerAndHere() throws Exception {
		// Starts 7200000 ms (two hours) ahead, so it is still scheduled; its length of 1800000 ms
		// is set before creation.
		ConferenceInfo halfAnHour = TestSession.conference(System.currentTimeMillis() + 7200000L, user, "13800138001");
		halfAnHour.setLength(1800000L);
		String id = TestSession.create(halfAnHour).getScheduleConferenceInfo().getConferenceKey().getConferenceID();
		ConferenceDetailActivity detail = detail(id);
		detail.findViewById(R.id.btnRight).performClick();
		// The right button starts the editor for a result, and that intent is replayed into a real
		// ConferenceEditActivity.
		Intent editing = shadowOf(detail).getNextStartedActivityForResult().intent;
		ConferenceEditActivity edit = Robolectric.buildActivity(ConferenceEditActivity.class, editing)
				.setup().get();
		((EditText) edit.findViewById(R.id.conference_subject)).setText("季度总结");
		edit.findViewById(R.id.btnRight).performClick();
		assertEquals(edit.getString(R.string.update_conference_success), dialogMessage());
		confirm();

		assertEquals(ConferenceEditActivity.ConferenceUpdateOKResultCode, shadowOf(edit).getResultCode());
		assertEquals("季度总结", ConferenceServer.getInstance().conference(id).subject);
		// The test requires the server to hold 3600000 ms after the save, not the 1800000 ms the
		// conference was created with.
		assertEquals(3600000L, ConferenceServer.getInstance().conference(id).length);
		assertEquals("季度总结", ConferenceControl.getInstance().getConferenceById(id).getSubject());
	}

	@Test
	public void aScheduledConferenceIsCancelledAndAPastOneDeletedHere() throws Exception {
		// A start time of 0 makes the second conference the past one, whose button deletes instead
		// of cancelling.
		String scheduled = create(System.currentTimeMillis() + 7200000L);
		String past = create(0);

		ConferenceDetailActivity detail = detail(scheduled);
		assertEquals(detail.getString(R.string.cancel_conference), text(detail.getWindow().getDecorView(),
				R.id.delete_conference));
		detail.findViewById(R.id.delete_conference).performClick();
		assertEquals(detail.getString(R.string.sure_cancel_conference), dialogMessage());
		// The first confirm answers the question and the second dismisses the result, after which
		// the detail finishes itself.
		confirm();
		assertEquals(detail.getString(R.string.conference_cancel_success), dialogMessage());
		confirm();
		assertTrue(detail.isFinishing());
		assertNull(ConferenceServer.getInstance().conference(scheduled));
		assertNull(ConferenceControl.getInstance().getConferenceById(scheduled));

		detail = detail(past);
		detail.findViewById(R.id.delete_conference).performClick();
		assertEquals(detail.getString(R.string.sure_delete_conference), dialogMessage());
		confirm();
		assertEquals(detail.getString(R.string.delete_success), dialogMessage());
		confirm();
		assertNull(ConferenceControl.getInstance().getConferenceById(past));
		// Deleting a past conference only drops the local copy; the server keeps its record.
		assertNotNull(ConferenceServer.getInstance().conference(past));
	}

	@Test
	public void droppingOneStoredMemberKeepsTheOthers() throws Exception {
		String id = create(System.currentTimeMillis() + 7200000L);
		ConferenceInfo stored = ConferenceControl.getInstance().getConferenceById(id);
		// Deleting whichever attendee the set yields first must leave the other one whole, with
		// its address entry still attached.
		assertEquals(2, stored.getAttendees().size());
		AttendeeDao.delete(RuntimeEnvironment.getApplication(), stored.getId(),
				stored.getAttendees().iterator().next());

		Set<Attendee> left = ConferenceControl.getInstance().getConferenceById(id).getAttendees();
		assertEquals(1, left.size());
		assertNotNull(left.iterator().next().getAddressEntry());
	}

	@Test
	public void aRunningConferenceShowsNoDurationUntilItHasEnded() throws Exception {
		String id = create(0);
		ConferenceDetailActivity running = detail(id);
		// While the conference runs, the duration field settles on the query-failure text and no
		// duration is stored, so the DAO still gives 0.
		until("no failure shown", shows(running, running.getString(R.string.query_state_fail)));
		assertEquals(0L, ConferenceDao.getDurationById(running, id));

		ConferenceServer.Conference onServer = ConferenceServer.getInstance().conference(id);
		// Destroyed with an end 600000 ms after its start, a fresh detail shows 10分0秒, which is 10
		// minutes and 0 seconds, and the DAO then stores 600000.
		onServer.state = "Destroyed";
		onServer.factEndTime = onServer.startTime + 600000L;
		ConferenceDetailActivity ended = detail(id);
		until("no duration shown", shows(ended, "10分0秒"));
		assertEquals(600000L, ConferenceDao.getDurationById(ended, id));
	}

	/**
	 * The condition polled by UiWait.until is true once the duration field's text equals the given
	 * string exactly.
	 */
	private static Callable<Boolean> shows(final ConferenceDetailActivity detail, final String duration) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return duration.equals(text(detail.getWindow().getDecorView(), R.id.conference_duration));
			}
		};
	}
}
