/*
 * Drives ConferenceControlActivity against ConferenceServer for a conference created in setUp with
 * two members, one of whose calls fails. Helpers find a member's row in the expandable list, open
 * its row of buttons and tap once the wanted label shows; each check polls through UiWait.until
 * because the screen updates from server queries. Later tests cover ending a conference the server
 * already stopped, how often the screen queries after a pause and once destroyed, and a rotation.
 * The detail screen is built from the intent the control screen starts.
 */
package com.dorvonor.mmeeting;

import static com.dorvonor.mmeeting.ConferenceSteps.confirm;
import static com.dorvonor.mmeeting.ConferenceSteps.dialog;
import static com.dorvonor.mmeeting.ConferenceSteps.dialogMessage;
import static com.dorvonor.mmeeting.ConferenceSteps.serverRequestsWithin;
import static com.dorvonor.mmeeting.ConferenceSteps.text;
import static com.dorvonor.mmeeting.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.Attendee;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ConferenceServer;

/**
 * J14: a live conference steered from its control screen against the server's members, and the
 * default length set from its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceControlActivityTest {

	private static final String ANSWERS = "13800138011";
	/**
	 * Given call result 480 before the conference is created, so this member starts absent.
	 */
	private static final String UNREACHABLE = "13800138012";

	private String id;
	private ConferenceServer.Conference onServer;
	private ActivityController<ConferenceControlActivity> controller;
	private ConferenceControlActivity activity;
	private ExpandableListView list;

	@Before
	public void setUp() throws Exception {
		TestSession.start();
		String user = TestSession.loginNewUser();
		ConferenceServer.getInstance().setCallResult(UNREACHABLE, 480);
		id = TestSession.create(TestSession.conference(0, user, ANSWERS, UNREACHABLE))
				.getScheduleConferenceInfo().getConferenceKey().getConferenceID();
		onServer = ConferenceServer.getInstance().conference(id);
		// The connectivity state the system keeps and hands to each new receiver.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(
				new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Set before the activity is built; the control screen is opened on this conference.
		PhoneGolbal.editConference = ConferenceControl.getInstance().getConferenceById(id);
		controller = Robolectric.buildActivity(ConferenceControlActivity.class).setup();
		activity = controller.get();
		list = (ExpandableListView) activity.findViewById(R.id.attendees_list);
		shows(R.id.attended_count, activity.getString(R.string.attended) + "2人");
	}

	private void shows(final int id, final String text) throws Exception {
		until(text + " not shown", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(activity.getWindow().getDecorView(), id));
			}
		});
	}

	/** The member's row of buttons, its row opened as a tap on it does. */
	private View buttonsOf(final String phone) throws Exception {
		// A one-element array lets the anonymous Callable pass the found view out.
		final View[] buttons = new View[1];
		until("no buttons for " + phone, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				for (int i = 0; i < list.getChildCount(); i++) {
					View row = list.getChildAt(i);
					if (row.getId() == R.id.control_item && phone.equals(text(row, R.id.attendeeNumber))) {
						// The child index plus the first visible position gives the flat position.
						// That position is converted to a group, and expanding the group puts its
						// buttons row right after the member's row; the buttons row is recognised
						// by an id other than control_item.
						int group = list.getPackedPositionGroup(list.getExpandableListPosition(
								list.getFirstVisiblePosition() + i));
						list.expandGroup(group);
						View next = list.getChildAt(i + 1);
						buttons[0] = next != null && next.getId() != R.id.control_item ? next : null;
						return buttons[0] != null;
					}
				}
				return false;
			}
		});
		return buttons[0];
	}

	/** Taps a member's button once it offers the given action. */
	private void tap(final String phone, final int button, final int action) throws Exception {
		until(activity.getString(action) + " not offered to " + phone, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				View found = buttonsOf(phone).findViewById(button);
				// Labels change with the member's state, so the tap waits until the button is
				// enabled and shows the wanted action.
				return found.isEnabled() && activity.getString(action).equals(text(found, button));
			}
		});
		// buttonsOf runs again because the list may have rebuilt its rows since the wait
		// succeeded.
		buttonsOf(phone).findViewById(button).performClick();
	}

	/** Picks an item of the header's menu: 0 adds a member by hand, 1 from the contacts. */
	private void menu(int item) {
		activity.findViewById(R.id.btnRight).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.expanded_menu_items)).performItemClick(null, item, item);
	}

	@Test
	public void membersAreCalledMutedShieldedHungUpAddedAndTheConferenceEnded() throws Exception {
		shows(R.id.absent_count, activity.getString(R.string.absent) + "1人");

		// Switching the result to 200 before calling again lets the new call succeed, and the
		// server's state for the member becomes 0.
		ConferenceServer.getInstance().setCallResult(UNREACHABLE, 200);
		tap(UNREACHABLE, R.id.control_hang_up, R.string.call_again);
		until("not called", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return onServer.members.get(UNREACHABLE).state == 0;
			}
		});
		tap(UNREACHABLE, R.id.control_mute, R.string.mute);
		tap(UNREACHABLE, R.id.control_shut, R.string.shield);
		until("not muted and shielded", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// After the mute and shield taps, both server flags must be true.
				return onServer.members.get(UNREACHABLE).canListen && onServer.members.get(UNREACHABLE).isMute;
			}
		});
		tap(ANSWERS, R.id.control_hang_up, R.string.hangup);
		activity.findViewById(R.id.all_mute).performClick();
		shows(R.id.all_mute, activity.getString(R.string.cancel_all_mute));
		assertTrue(onServer.members.get(ANSWERS).isMute);
		// The hung-up member ends in server state 3.
		assertEquals(3, onServer.members.get(ANSWERS).state);

		menu(0);
		((EditText) dialog().findViewById(R.id.add_contact_name)).setText("曹四");
		((EditText) dialog().findViewById(R.id.add_contact_number)).setText("13800138013");
		confirm();
		until("not added", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ConferenceServer.Member added = onServer.members.get("13800138013");
				return added != null && added.state == 0;
			}
		});
		assertEquals("曹四", onServer.members.get("13800138013").name);
		// The picker hands back the whole roster, the member added by hand included.
		menu(1);
		Intent picking = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Result code 1 hands back the picking intent's own extras; the count below shows that the
		// member added by hand appears in the attendees exactly once.
		shadowOf(activity).receiveResult(picking, 1, new Intent().putExtras(picking));
		int rows = 0;
		for (Attendee attendee : ConferenceControl.getInstance().getConferenceById(id).getAttendees()) {
			rows += "13800138013".equals(attendee.getAddressEntry().getAddress()) ? 1 : 0;
		}
		assertEquals(1, rows);

		activity.findViewById(R.id.conference_detail).performClick();
		ConferenceDetailInControlActivity detail = Robolectric.buildActivity(
				ConferenceDetailInControlActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(onServer.chairPassword, text(detail.getWindow().getDecorView(), R.id.sponsor_password));
		detail.findViewById(R.id.expect_time_interval).performClick();
		((ListView) dialog().findViewById(R.id.dialogListView)).performItemClick(null, 2, 2);
		confirm();
		assertEquals(3, detail.getSharedPreferences("com.dorvonor.mmeeting.perf", 0).getInt("confInterval", 1));

		activity.findViewById(R.id.close_conference).performClick();
		assertEquals(activity.getString(R.string.confirm_closing_conference, "周会"), dialogMessage());
		confirm();
		assertEquals(activity.getString(R.string.conference_is_closed), dialogMessage());
		// Closing the conference leaves the server's state at Destroyed.
		assertEquals("Destroyed", onServer.state);
		confirm();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void endingAConferenceTheServerNoLongerRunsShowsItsMessage() throws Exception {
		// The server already reports the conference as stopped, so closing fails and the dialog
		// shows the server's reason.
		onServer.state = "Destroyed";
		activity.findViewById(R.id.close_conference).performClick();
		confirm();
		assertEquals(activity.getString(R.string.operation_failed, activity.getString(R.string.conference_finish),
				"会议未在进行中"), dialogMessage());
	}

	@Test
	public void oneQueryEveryFiveSecondsAfterAPauseAndNoneOnceTheScreenIsGone() throws Exception {
		controller.pause().resume();
		int queries = serverRequestsWithin(30);
		// Over 30 s, one query every five seconds gives about six; the range 4 to 7 allows for
		// timing slack.
		assertTrue(queries + " queries in 30 s", queries >= 4 && queries <= 7);

		ConferenceServer.getInstance().expireConferenceSessions();
		serverRequestsWithin(10);
		// Sessions are expired and 10 s of queries drained first; after destroy, at most one query
		// may still come within 20 s.
		controller.pause().stop().destroy();
		queries = serverRequestsWithin(20);
		assertTrue(queries + " queries once gone", queries <= 1);
	}

	@Test
	public void aRotatedScreenGoesOnWithItsConference() throws Exception {
		// recreate() gives a new activity instance, which must show the same attended count.
		activity = controller.recreate().get();
		shows(R.id.attended_count, activity.getString(R.string.attended) + "2人");
	}
}
