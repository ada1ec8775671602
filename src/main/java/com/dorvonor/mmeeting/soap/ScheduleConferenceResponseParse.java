/*
 * Turns a schedule-conference reply into a ScheduleConferenceResponse. It always sets the code and
 * a description looked up from the action and code. Only for a 200 reply to
 * CreateScheduleConference does it walk the returned conference element. Each child property there
 * is matched by name: enum-like and nested fields get their own handling, and any other name falls
 * through to the reflective setValue of ResponseParse. Passwords, the conference key and attendees
 * are read by fixed child names, and the attendee branch loops again over its address entries.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.AddressType;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.AttendeeType;
import com.dorvonor.mmeeting.entity.ChargeMode;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.entity.ConferenceMode;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.entity.ConferenceState;
import com.dorvonor.mmeeting.entity.MediaType;
import com.dorvonor.mmeeting.entity.PasswordEntry;
import com.dorvonor.mmeeting.entity.TimeZone;
import com.dorvonor.mmeeting.entity.VoiceRecordState;
import com.dorvonor.mmeeting.entity.VoiceTopicState;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

public class ScheduleConferenceResponseParse extends ResponseParse {

	public ScheduleConferenceResponseParse(String action){
		super(action);
	}
	
	public Response parse(SoapObject body) {
		ScheduleConferenceResponse createScheduleConferenceResponse = new ScheduleConferenceResponse();
		// A non-numeric code makes Integer.valueOf throw NumberFormatException out of parse before
		// anything is set.
		int code = Integer.valueOf(body.getProperty("code").toString());
		String description = body.getProperty("description").toString();

		createScheduleConferenceResponse.setCode(code);
		// The server's description read above is replaced by the local lookup, so the stored text
		// depends only on the action and code.
		description = ErrorCodeUtils.getErrorDescription(ACTION, String.valueOf(code));
		createScheduleConferenceResponse.setDescription(description);

		// Any other code or action returns the response with no conference set, so
		// getScheduleConferenceInfo stays null.
		if (code == 200 && "CreateScheduleConference".equals(ACTION)) {
			SoapObject createScheduleConferenceBody = (SoapObject) body
					.getProperty("conference");
			ConferenceInfo scheduleConferneceInfo = new ConferenceInfo();

			// One PropertyInfo is reused for every index; getPropertyInfo refills it each time, so
			// its contents are only valid within one iteration.
			PropertyInfo tempProperty = new PropertyInfo();
			for (int i = 0; i < createScheduleConferenceBody.getPropertyCount(); i++) {
				createScheduleConferenceBody.getPropertyInfo(i, tempProperty);
				if (tempProperty.getName().equals("timeZone")) {
					// A time zone that fails to convert is printed and skipped, leaving the time
					// zone unset instead of ending the parse.
					try {
						scheduleConferneceInfo.setTimeZone(TimeZone
								.get(Integer.valueOf(tempProperty
										.getValue().toString())));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (tempProperty.getName()
						.equals("mediaTypes")) {
					scheduleConferneceInfo.setMediaTypes(MediaType
							.fromValue(tempProperty
									.getValue().toString()));
				} else if (tempProperty.getName()
						.equals("chargeMode")) {
					scheduleConferneceInfo.setChargeMode(ChargeMode
							.fromValue(tempProperty
									.getValue().toString()));
				} else if (tempProperty
						.getName().equals("conferenceState")) {
					scheduleConferneceInfo
							.setConferenceState(ConferenceState
									.fromValue(tempProperty.getValue()
											.toString()));
				}else if(tempProperty.getName().equals("conferenceMode")){
					scheduleConferneceInfo
					.setConferenceMode(ConferenceMode
							.fromValue(tempProperty
									.getValue().toString()));
				}else if(tempProperty.getName().equals("scheduserMobile")){
					// A null mobile value leaves the field unset.
					if(tempProperty.getValue() != null)
						scheduleConferneceInfo.setScheduserMobile(tempProperty.getValue().toString());
				} else if (tempProperty.getName().equals("passwords")) {
					// Each passwords element adds one PasswordEntry, so repeated elements
					// accumulate. autoMake uses Boolean.valueOf, so any text other than "true",
					// ignoring case, gives false.
					SoapObject passwordsBody = (SoapObject) tempProperty
							.getValue();
					PasswordEntry passwordEntry = new PasswordEntry();

					passwordEntry.setAutoMake(Boolean.valueOf(passwordsBody
							.getProperty("autoMake").toString()));
					passwordEntry.setConferenceRole(ConferenceRole
							.fromValue((passwordsBody
									.getProperty("conferenceRole").toString())));
					passwordEntry.setPassword(passwordsBody
							.getProperty("password").toString());

					scheduleConferneceInfo.addPasswords(passwordEntry);
				} else if (tempProperty
						.getName().equals("conferenceState")) {
					scheduleConferneceInfo
							.setConferenceState(ConferenceState
									.fromValue(tempProperty.getValue()
											.toString()));
				} else if (tempProperty
						.getName().equals("conferenceKey")) {
					// subConferenceID is parsed as an integer, so "0" gives 0; a non-numeric value
					// throws out of parse because this branch has no catch.
					SoapObject conferenceKeyBody = (SoapObject) tempProperty
							.getValue();
					ConferenceKey conferenceKey = new ConferenceKey();

					conferenceKey.setConferenceID(conferenceKeyBody
							.getProperty("conferenceID").toString());
					conferenceKey.setSubConferenceID(Integer
							.valueOf(conferenceKeyBody
									.getProperty("subConferenceID").toString()));
					scheduleConferneceInfo.setConferenceKey(conferenceKey);

				} else if (tempProperty
						.getName().equals("voiceTopicState")) {
					scheduleConferneceInfo
							.setVoiceTopicState(VoiceTopicState
									.fromValue(tempProperty.getValue()
											.toString()));
				} else if (tempProperty.getName().equals(
						"voiceRecordState")) {
					scheduleConferneceInfo
							.setVoiceRecordState(VoiceRecordState
									.fromValue(tempProperty.getValue()
											.toString()));
				} else if (tempProperty.getName().equals("attendees")) {

					// Each attendees element adds one Attendee. Name, role and type are read by
					// fixed child names before the address entries are scanned.
					SoapObject attendeesBody = (SoapObject) tempProperty
							.getValue();

					Attendee attendee = new Attendee();

					attendee.setAttendeeName(attendeesBody
							.getProperty("attendeeName").toString());
					attendee.setConferenceRole(ConferenceRole
							.fromValue(attendeesBody
									.getProperty("conferenceRole")
									.toString()));
					attendee.setType(AttendeeType.fromValue(attendeesBody
							.getProperty("type").toString()));
					PropertyInfo addressTempProperty = new PropertyInfo();
					// Children are scanned by index because an attendee may carry several
					// addressEntry elements; other child names are ignored here.
					for (int j = 0; j < attendeesBody.getPropertyCount(); j++) {
						attendeesBody.getPropertyInfo(j, addressTempProperty);
						if (addressTempProperty.getName().equals("addressEntry")) {
							SoapObject addressEntryBody = (SoapObject) addressTempProperty
									.getValue();
							AddressEntry addressEntry = new AddressEntry();

							PropertyInfo addressEntryProperty = new PropertyInfo();
							for (int k = 0; k < addressEntryBody
									.getPropertyCount(); k++) {
								addressEntryBody.getPropertyInfo(k,
										addressEntryProperty);
								if (addressEntryProperty.getName()
										.equals("address")) {
									addressEntry.setAddress(addressEntryProperty
											.getValue().toString());
								} else if (addressEntryProperty.getName()
										.equals("type")) {
									addressEntry
											.setType(AddressType
													.fromValue(addressEntryProperty
															.getValue()
															.toString()));
								}
							}
							// An entry whose type is sms is not passed to setAddressEntry, so an
							// attendee whose only entry is sms gets no address entry from this
							// loop.
							if(AddressType.sms!=addressEntry.getType())
								attendee.setAddressEntry(addressEntry);
						}
					}
					scheduleConferneceInfo.addAttendees(attendee);
				} else{
					// Names not handled above are set by reflection; a name with no matching
					// declared field or setter is printed and skipped.
					setValue(scheduleConferneceInfo, tempProperty.getName(),
							tempProperty.getValue());
				}
			}

			createScheduleConferenceResponse
					.setScheduleConferenceInfo(scheduleConferneceInfo);
		}
		return createScheduleConferenceResponse;
	}

}
