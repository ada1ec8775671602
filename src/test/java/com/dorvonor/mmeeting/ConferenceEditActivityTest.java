/*
 * Walks the conference editor from the list's create button to a created conference under
 * Robolectric. create taps create on the list, picks a type in the dialog and replays the intent
 * the list started into a real ConferenceEditActivity. Each test then fills the form and saves. It
 * checks the server record through onServer and the local store through ConferenceControl. An
 * immediate conference ends by starting ConferenceControlActivity, and a scheduled one is stored
 * among the conferences found from the current time.
 */
package com.dorvonor.mmeeting;

import static com.dorvonor.mmeeting.ConferenceSteps.confirm;
import static com.dorvonor.mmeeting.ConferenceSteps.dialog;
import static com.dorvonor.mmeeting.ConferenceSteps.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.view.MyAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ConferenceServer;

/**
 * J9 and J10: a conference started at once or scheduled from the list's create button, with its
 * subject from the suggestions and its members added by hand or picked from the contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceEditActivityTest {

	/**
	 * The logged-in user, which the scheduled test expects on the server as both phone and name of
	 * one attendee.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		TestSession.start();
		user = TestSession.loginNewUser();
	}

	/** Taps create on the list, picks the type (0 scheduled, 1 immediate) and opens the editor. */
	private static ConferenceEditActivity create(int type) throws Exception {
		ConferenceListActivity list = Robolectric.buildActivity(ConferenceListActivity.class).setup().get();
		list.findViewById(R.id.createText).performClick();
		((ListView) dialog().findViewById(R.id.dialogListView)).performItemClick(null, type, type);
		// The row picked by position and id only takes effect when the dialog is confirmed; the
		// list then starts the editor for a result, and that intent is read next.
		confirm();
		Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ConferenceEditActivity.class, edit).setup().get();
	}

	/** The server's side of a conference the app holds. */
	private static ConferenceServer.Conference onServer(ConferenceInfo conference) throws Exception {
		// Looks the conference up by the id in its key, so the argument must already carry the key
		// the server gave it.
		return ConferenceServer.getInstance().conference(conference.getConferenceKey().getConferenceID());
	}

	@Test
	public void immediateConferenceWithAMemberAddedByHandOpensItsControl() throws Exception {
		ConferenceEditActivity edit = create(1);
		MyAutoCompleteTextView subject = (MyAutoCompleteTextView) edit.findViewById(R.id.conference_subject);
		// Tapping the subject field opens its suggestions in a popup, and the test takes that list
		// from the latest popup window.
		subject.performClick();
		assertTrue(subject.isPopupShowing());
		ListView suggestions = (ListView) shadowOf(RuntimeEnvironment.getApplication())
				.getLatestPopupWindow().getContentView();
		// Row 2 of the suggestions is the subject 部门例会 that the server record must carry below.
		suggestions.performItemClick(null, 2, 2);
		edit.findViewById(R.id.add_contact_manual).performClick();
		View add = dialog();
		((EditText) add.findViewById(R.id.add_contact_number)).setText("13800138001");
		((EditText) add.findViewById(R.id.add_contact_name)).setText("李四");
		// Confirming the dialog adds 李四 at 13800138001 as the only member besides the creator,
		// which is why the server counts two members.
		confirm();

		edit.findViewById(R.id.btnRight).performClick();
		assertEquals(edit.getString(R.string.create_conference_success), dialogMessage());
		confirm();

		assertEquals(ConferenceEditActivity.ConferenceCreateOKResultCode, shadowOf(edit).getResultCode());
		Intent control = shadowOf(edit).getNextStartedActivity();
		assertEquals(ConferenceControlActivity.class.getName(), control.getComponent().getClassName());
		// The created conference is read back from PhoneGolbal.editConference, where the editor
		// leaves it.
		ConferenceServer.Conference created = onServer(PhoneGolbal.editConference);
		assertEquals("Created", created.state);
		assertEquals("部门例会", created.subject);
		assertEquals("李四", created.members.get("13800138001").name);
		assertEquals(2, created.members.size());
		assertNotNull(ConferenceControl.getInstance().getConferenceById(created.id));
	}

	@Test
	public void scheduledConferenceNeedsTwoMembersAndStartsAtThePickedTime() throws Exception {
		ConferenceEditActivity edit = create(0);
		edit.findViewById(R.id.btnRight).performClick();
		// With no member added, saving is refused with the too-few-people message, and the test
		// goes on in the same editor.
		assertEquals(edit.getString(R.string.people_too_less), dialogMessage());
		confirm();

		edit.findViewById(R.id.btn_add).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
		// The contact picker receives the current members under myContacts; 王五 is appended to that
		// list, and the list is returned as the result with code 1.
		ArrayList<MyContact> picked = pick.getParcelableArrayListExtra("myContacts");
		picked.add(new MyContact("王五", "13800138002"));
		shadowOf(edit).receiveResult(pick, 1, new Intent().putExtra("myContacts", picked));

		Calendar tomorrow = Calendar.getInstance();
		// Tomorrow at 10:30 keeps the start in the future at any time of day the test runs.
		tomorrow.add(Calendar.DATE, 1);
		edit.findViewById(R.id.start_date_layout).performClick();
		View picker = dialog();
		((DatePicker) picker.findViewById(R.id.datePicker1)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentHour(10);
		((TimePicker) picker.findViewById(R.id.timePicker1)).setCurrentMinute(30);
		confirm();
		// Only the ending " 10:30" of the start field is checked, not how the date part is
		// written.
		assertTrue(((TextView) edit.findViewById(R.id.start_date)).getText().toString().endsWith(" 10:30"));

		edit.findViewById(R.id.btnRight).performClick();
		assertEquals(edit.getString(R.string.create_conference_success), dialogMessage());
		confirm();

		// Asked from the current time with false, the store must hold exactly this one conference.
		List<ConferenceInfo> scheduled = ConferenceControl.getInstance()
				.getConferencesByTime(System.currentTimeMillis(), false);
		assertEquals(1, scheduled.size());
		ConferenceServer.Conference created = onServer(scheduled.get(0));
		assertEquals("Schedule", created.state);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(created.startTime);
		// Day of year, hour and minute must match what was picked; seconds are not compared.
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
		Set<String> members = new HashSet<String>();
		// Each attendee becomes "phone name", so the creator appears as the user string twice and
		// 王五 with the picked number.
		for (ConferenceServer.Attendee attendee : created.attendees) {
			members.add(attendee.phone + " " + attendee.name);
		}
		assertEquals(new HashSet<String>(Arrays.asList(user + " " + user, "13800138002 王五")), members);
		assertEquals(ConferenceEditActivity.ConferenceCreateOKResultCode, shadowOf(edit).getResultCode());
	}
}
