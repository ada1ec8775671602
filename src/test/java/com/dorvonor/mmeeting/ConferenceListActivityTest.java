/*
 * Checks how the conference list groups its rows and how often it refreshes, moving the main
 * looper's clock by hand under Robolectric. groupOf reads the rows currently laid out and reports
 * the last group header above a matching subject. The first test sees a conference move from the
 * scheduled group to the ongoing one and then closes the first-run guide. The second turns the
 * guide off and counts server requests over 30 seconds.
 */
package com.dorvonor.mmeeting;

import static com.dorvonor.mmeeting.ConferenceSteps.serverRequestsWithin;
import static com.dorvonor.mmeeting.ConferenceSteps.text;
import static com.dorvonor.mmeeting.UiWait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;

import com.dorvonor.mmeeting.control.TestSession;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.ConferenceServer;

/**
 * J8: the list shows a scheduled conference under its group and, once the server reports it
 * Created, under the ongoing ones, with the first-run guide over it.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceListActivityTest {

	/** The group a row with this subject sits under, or null. */
	private static String groupOf(ExpandableListView list, String subject) {
		// Stays null until a header row is passed, so a match above every header also gives null.
		String group = null;
		// Only the child views the list has laid out are walked, so a row that is not laid out
		// gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A header row is recognised by its group-name view; every other row is matched on its
			// conference name.
			if (row.findViewById(R.id.conferenceGroupName) != null) {
				group = text(row, R.id.conferenceGroupName);
			} else if (subject.equals(text(row, R.id.conferenceName))) {
				return group;
			}
		}
		return null;
	}

	@Test
	public void aScheduledConferenceMovesToTheOngoingGroupOnceStarted() throws Exception {
		TestSession.start();
		String user = TestSession.loginNewUser();
		String id = TestSession.create(TestSession.conference(System.currentTimeMillis() + 3600000L,
				user, "13800138001")).getScheduleConferenceInfo().getConferenceKey().getConferenceID();

		ConferenceListActivity activity = Robolectric.buildActivity(ConferenceListActivity.class).setup().get();
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.conferenceList);
		// Runs the posted work so the list has its rows before groupOf reads them.
		shadowOf(Looper.getMainLooper()).idle();
		// 周会 is the subject TestSession.conference gives; starting an hour ahead, it sits in the
		// scheduled group.
		assertEquals(activity.getString(R.string.scheduled_conference), groupOf(list, "周会"));

		ConferenceServer.getInstance().startConference(id);
		// Moving the clock ten seconds lets the list's next query see that the conference has
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		final String ongoing = activity.getString(R.string.under_going_conference);
		until("not listed as ongoing", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ongoing.equals(groupOf(list, "周会"));
			}
		});

		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(guide.isShowing());
		View overlay = guide.getContentView();
		// A touch on the overlay closes the guide and writes false to showConferenceListGuide in
		// the perf preferences.
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse(guide.isShowing());
		assertFalse(activity.getSharedPreferences("com.dorvonor.mmeeting.perf", 0)
				.getBoolean("showConferenceListGuide", true));
	}

	@Test
	public void oneQueryEveryTenSecondsShowsAConferenceStartedWhileTheListWasEmpty() throws Exception {
		TestSession.start();
		String user = TestSession.loginNewUser();
		// Writing false before the screen is built keeps the guide's popup out of this test.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvonor.mmeeting.perf", 0).edit()
				.putBoolean("showConferenceListGuide", false).commit();
		ActivityController<ConferenceListActivity> controller = Robolectric.buildActivity(ConferenceListActivity.class).setup();
		ConferenceListActivity activity = controller.get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.conferenceList);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noConference).getVisibility());
		// Pause and resume come before the count, so the bound of 2 to 4 queries also holds after
		// a resume.
		controller.pause().resume();

		TestSession.create(TestSession.conference(0, user, "13800138001"));
		int queries = serverRequestsWithin(30);
		// One query every ten seconds gives three in 30 seconds, and the range allows one more or
		// one fewer depending on where the first tick falls.
		assertTrue(queries + " queries in 30 s", queries >= 2 && queries <= 4);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.noConference).getVisibility());
		assertEquals(activity.getString(R.string.under_going_conference), groupOf(list, "周会"));
	}
}
