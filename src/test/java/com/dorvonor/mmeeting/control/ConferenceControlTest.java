package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.dorvonor.mmeeting.Await;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ScheduleConferenceResponse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ConferenceServer;

@RunWith(RobolectricTestRunner.class)
public class ConferenceControlTest {

	private String user;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TestSession.start(context);
		user = TestSession.loginNewUser();
	}

	/** A conference of the user as chair and the others; a start time of 0 makes it immediate. */
	static ConferenceInfo conference(long startTime, String... numbers) {
		ConferenceInfo conference = new ConferenceInfo();
		conference.setSubject("周会");
		conference.setStartTime(startTime);
		conference.setLength(3600000L);
		conference.setSize(numbers.length);
		for (int i = 0; i < numbers.length; i++) {
			AddressEntry address = new AddressEntry();
			address.setAddress(numbers[i]);
			Attendee attendee = new Attendee();
			attendee.setAttendeeName("成员" + i);
			attendee.setConferenceRole(i == 0 ? ConferenceRole.chair : ConferenceRole.general);
			attendee.setAddressEntry(address);
			conference.addAttendees(attendee);
		}
		return conference;
	}

	/** Creates it as ConferenceEditActivity does: on success the reply's conference is saved. */
	static ScheduleConferenceResponse create(ConferenceInfo conference) throws Exception {
		final AtomicReference<Response> result = new AtomicReference<Response>();
		ConferenceControl.getInstance().createConference(conference,
				new ConferenceControl.ScheduleConferenceListener() {
					@Override
					public void onScheduleConferenceSuccess(ScheduleConferenceResponse response) {
						ConferenceControl.getInstance().saveConference(response.getScheduleConferenceInfo());
						result.set(response);
					}

					@Override
					public void onScheduleConferenceFail(Response response) {
						result.set(response);
					}
				});
		return (ScheduleConferenceResponse) Await.result(result);
	}

	private static String id(ScheduleConferenceResponse response) {
		return response.getScheduleConferenceInfo().getConferenceKey().getConferenceID();
	}

	@Test
	public void immediateConferenceIsCreatedAndSavedWithItsPasswords() throws Exception {
		ScheduleConferenceResponse response = create(conference(0, user, "13800138001"));

		assertEquals(200, response.getCode());
		ConferenceServer.Conference onServer = ConferenceServer.getInstance().conference(id(response));
		assertEquals("Created", onServer.state);
		assertEquals(2, onServer.members.size());
		ConferenceInfo saved = ConferenceControl.getInstance().getConferenceById(id(response));
		assertEquals(onServer.chairPassword, saved.getChairPassword());
		assertEquals(onServer.generalPassword, saved.getGeneralPassword());
		assertEquals(1, ConferenceControl.getInstance().getAllConferences().size());
	}

	@Test
	public void ongoingQueryGivesTheStartedConferencesOnly() throws Exception {
		long inAnHour = System.currentTimeMillis() + 3600000L;
		String immediate = id(create(conference(0, user, "13800138001")));
		create(conference(inAnHour, user, "13800138002"));
		String started = id(create(conference(inAnHour, user, "13800138003")));
		ConferenceServer.getInstance().startConference(started);

		final AtomicReference<List<ConferenceInfo>> result = new AtomicReference<List<ConferenceInfo>>();
		ConferenceControl.getInstance().queryOnGoingConference(new ConferenceControl.OnGetQueryResults() {
			@Override
			public void onGetQueryResults(List<ConferenceInfo> conferences) {
				result.set(conferences);
			}
		});

		Set<String> ongoing = new HashSet<String>();
		for (ConferenceInfo conference : Await.result(result)) {
			ongoing.add(conference.getConferenceKey().getConferenceID());
		}
		assertEquals(new HashSet<String>(Arrays.asList(immediate, started)), ongoing);
	}
}
