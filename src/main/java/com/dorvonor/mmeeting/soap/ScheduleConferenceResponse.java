/*
 * Reply holder that adds the conference parsed from a successful schedule call to the base code
 * and description.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.ConferenceInfo;

public class ScheduleConferenceResponse extends Response{

	private ConferenceInfo scheduleConferenceInfo = null;

	public ConferenceInfo getScheduleConferenceInfo() {
		return scheduleConferenceInfo;
	}

	public void setScheduleConferenceInfo(ConferenceInfo scheduleConferneceInfo) {
		this.scheduleConferenceInfo = scheduleConferneceInfo;
	}
	
}
