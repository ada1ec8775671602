/*
 * Serializes a ConferenceInfo into a wrapper element, named by the node field, that holds nested
 * conference key and attendee elements. CreateSoapObject queues a ConferenceKeySoapObjectComposite
 * and one AttendeeSoapObjectComposite per attendee. It then copies the conference's own non-null
 * properties of type 1, 2, 3, 4 or 6, and finally lets each child write itself into the wrapper. A
 * subclass changes the element name by assigning node.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.ArrayList;
import java.util.Iterator;

import org.ksoap2.serialization.SoapObject;

public class ScheduleConferneceInfoSoapObjectComposite extends
		SoapObjectComponent {

	/**
	 * This field is protected so a subclass can rename the element. It is read only when
	 * CreateSoapObject runs.
	 */
	protected String node = "scheduleConferneceInfo";
	private ArrayList<SoapObjectComponent> children = new ArrayList<SoapObjectComponent>();

	public ScheduleConferneceInfoSoapObjectComposite(
			PxmSerializable serializable) {
		super(serializable);
	}

	@Override
	public SoapObject CreateSoapObject(SoapObject bodySoapObject) {
		ConferenceInfo scheduleConferneceInfo = (ConferenceInfo) serializable;
		if (scheduleConferneceInfo.getConferenceKey() != null) {
			add(new ConferenceKeySoapObjectComposite(
					scheduleConferneceInfo.getConferenceKey()));
		}
		// getAttendees() is used without a null check, so the list must exist. An empty list
		// yields no attendees elements.
		Iterator<Attendee> iterator = scheduleConferneceInfo.getAttendees()
				.iterator();
		while (iterator.hasNext()) {
			add(new AttendeeSoapObjectComposite(
					iterator.next()));
		}
		SoapObject scheduleConferneceInfoObject = new SoapObject(
				"http://mediax.huawei.com/webservice/types", node);
		for (int i = 0; i < scheduleConferneceInfo.getPropertyCount(); i++) {
			PxmPropertyInfo pxmPropertyInfo = scheduleConferneceInfo
					.getProperty(i);

			switch (pxmPropertyInfo.getType()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
				if (pxmPropertyInfo.getValue() != null) {
					scheduleConferneceInfoObject.addProperty(
							pxmPropertyInfo.getName(),
							pxmPropertyInfo.getValue());
				}
				break;

			}
		}

		// Children write in insertion order: the conference key first, then the attendees in list
		// order, all after the scalar properties.
		for (SoapObjectComponent component : children) {
			component.CreateSoapObject(scheduleConferneceInfoObject);
		}

		bodySoapObject.addProperty(node, scheduleConferneceInfoObject);
		return bodySoapObject;
	}

	@Override
	protected void add(SoapObjectComponent c) {
		children.add(c);
	}
}
