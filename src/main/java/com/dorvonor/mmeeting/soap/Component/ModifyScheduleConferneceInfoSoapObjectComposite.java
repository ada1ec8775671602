/*
 * Reuses the schedule conference serialization unchanged, except that the wrapping element is
 * named scheduleConferenceInfo.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public class ModifyScheduleConferneceInfoSoapObjectComposite extends ScheduleConferneceInfoSoapObjectComposite {

	
	public ModifyScheduleConferneceInfoSoapObjectComposite(PxmSerializable serializable)
	{
		super(serializable);		
		// This runs after the base field initializer, so it replaces the inherited default name
		// before CreateSoapObject reads it.
		node = "scheduleConferenceInfo";
	}		
}
