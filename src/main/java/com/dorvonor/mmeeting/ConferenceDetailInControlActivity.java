/*
 * Shows the details of a conference passed in through the static PhoneGolbal.editConference slot,
 * then clears that slot so each hand-off is read once. onCreate binds the text views and calls
 * init, which loads the saved hour interval, copies the attendees and picks the logged-in user's
 * attendee as the sponsor shown on screen. Tapping the interval label opens a selector dialog.
 * Confirming saves the new interval and logs a statistics event for it, and cancelling logs a
 * different event.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ConferenceDetailInControlActivity extends WoodHeaderActivity {

	private TextView conferenceSubject;
	private TextView sponsor;
	private TextView sponsorPassword;
	private TextView contactPassword;
	private TextView startDate;
	private List<Attendee> attendees = new ArrayList<Attendee>();
	@SuppressLint("SimpleDateFormat") private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
	private ConferenceInfo conferenceInfo;
	private TextView expect_time_interval;
	private String[] selectHourOptions;
	/**
	 * Hour count counted from 1. The dialog turns it into a zero-based preselected index by
	 * subtracting one.
	 */
	private int expectedInterval;
	private SharedPreferences preference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_conference_detail2);
		conferenceSubject = (TextView) findViewById(R.id.conference_subject);
		sponsor = (TextView) findViewById(R.id.sponsor);
		sponsorPassword = (TextView) findViewById(R.id.sponsor_password);
		contactPassword = (TextView) findViewById(R.id.contact_password);
		startDate = (TextView) findViewById(R.id.start_date);

		expect_time_interval = (TextView) findViewById(R.id.expect_time_interval);
		init();

		expect_time_interval.setOnClickListener(new SetExpectTimeListener());
	}

	private void init() {
		selectHourOptions = getResources().getStringArray(R.array.select_hours);
		preference = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
		// Defaults to 1 hour when nothing is saved under confInterval.
		expectedInterval = preference.getInt("confInterval", 1);
		// Values of 5 or more are clamped to 4, so the preselected index is at most 3. For
		// example, a stored 6 preselects index 3.
		if (expectedInterval >= 5) {
			expectedInterval = 4;
		}
		expect_time_interval.setText(preference.getInt("confInterval", 1) + getString(R.string.hour));

		conferenceInfo = PhoneGolbal.editConference;
		if (conferenceInfo != null) {
			setTitle(Utils.ellipsize(conferenceInfo.getSubject(), 5));
			conferenceSubject.setText(conferenceInfo.getSubject());
			// Copies the attendees into this activity's own list, so sortAttendees can reorder
			// that list rather than the conference's collection.
			Iterator<Attendee> iterator = conferenceInfo.getAttendees().iterator();
			while (iterator.hasNext()) {
				Attendee attendee = iterator.next();
				attendees.add(attendee);
			}

			Attendee sponsorAttendee = sortAttendees(attendees);

			// The sponsor's address is shown only when the conference has a key and a matching
			// attendee was found. Otherwise the field is left empty.
			sponsor.setText((conferenceInfo.getConferenceKey() != null && sponsorAttendee != null) ? sponsorAttendee.getAddressEntry().getAddress()
					: "");
			sponsorPassword.setText(conferenceInfo.getChairPassword());
			contactPassword.setText(conferenceInfo.getGeneralPassword());
			startDate.setText(formatDate.format(new Date(conferenceInfo.getStartTime())));

		}
		// Cleared even when it was already null, so a later launch without a new assignment leaves
		// every field unfilled.
		PhoneGolbal.editConference = null;

	}

	/**
	 * Finds the first attendee whose address equals the logged-in account name, marks it as chair
	 * and returns it at once. Returns null for a null or empty list, a missing login name, or no
	 * match.
	 */
	public static Attendee sortAttendees(List<Attendee> attendees) {
		Attendee sponsorAttendee = null;
		if (attendees != null && !attendees.isEmpty()) {
			int remindex = -1;
			for (int i = 0; i < attendees.size(); i++) {
				if (PhoneGolbal.loginProfile != null && PhoneGolbal.loginProfile.getAccount() != null
						&& PhoneGolbal.loginProfile.getAccount().getName() != null) {

					Attendee tempAttendee = attendees.get(i);
					if (tempAttendee != null && tempAttendee.getAddressEntry() != null) {
						if (PhoneGolbal.loginProfile.getAccount().getName().equals(tempAttendee.getAddressEntry().getAddress())) {
							remindex = i;
							tempAttendee.setConferenceRole(ConferenceRole.chair);
							return attendees.get(remindex);
						}
					}

				}
			}
			if (remindex > 0) {
				sponsorAttendee = attendees.remove(remindex);
				attendees.add(0, sponsorAttendee);
			}

		}

		return sponsorAttendee;
	}

	private class SetExpectTimeListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			final CustomerDialogBuilder builder = new CustomerDialogBuilder(ConferenceDetailInControlActivity.this);
			// Passes the hour options and preselects index expectedInterval - 1. For example, 2
			// hours preselects the second option.
			builder.setSelectView(R.layout.dialog_layout_selecter2, R.string.expect_time_interval, selectHourOptions, -1, expectedInterval - 1,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Turns the zero-based selection back into hours. The synchronous
							// commit stores the value before the label refresh below reads it
							// back.
							expectedInterval = builder.getItemSelectedIndex() + 1;
							preference.edit().putInt("confInterval", expectedInterval).commit();
							builder.dismiss();
							// Each confirmed interval from 1 to 4 logs its own event id, and any
							// other value logs nothing.
							switch (expectedInterval) {
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0035");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0037");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0039");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0041");
								break;
							default:
								break;
							}
							expect_time_interval.setText(preference.getInt("confInterval", 1) + getString(R.string.hour));
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							builder.dismiss();
							// Cancelling logs a separate id for the current interval, which is
							// unchanged since the dialog opened.
							switch (expectedInterval) {
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0036");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0038");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0040");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0042");
								break;
							default:
								break;
							}
						}
					}).show();

		}

	}
}
