/*
 * Keys one conference by a string ID plus an int sub-conference ID, and exposes both to the Pxm
 * serializer as indexed properties. The serializer calls getPropertyCount, then getProperty for
 * indices 0 and 1, and writes back through setProperty with the same index order. A new field
 * therefore needs a case in both methods and a higher count.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

/**
 *	唯一标识一个会议
 */
public class ConferenceKey implements PxmSerializable {
	private String conferenceID = null;	// 会议ID
	private int subConferenceID = 0;	// 子会议ID

	public String getConferenceID() {
		return conferenceID;
	}
	
	public void setConferenceID(String conferenceID) {
		this.conferenceID = conferenceID;
	}
	
	public int getSubConferenceID() {
		return subConferenceID;
	}
	
	public void setSubConferenceID(int subConferenceID) {
		this.subConferenceID = subConferenceID;
	}

	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		switch (index)
		{
		case 0 : 
			pxmPropertyInfo.setName ("conferenceID");
			pxmPropertyInfo.setValue (conferenceID);
		 	pxmPropertyInfo.setType  (1);
			break;
		case 1 : 
			pxmPropertyInfo.setName ("subConferenceID");
			pxmPropertyInfo.setValue (subConferenceID);
		 	pxmPropertyInfo.setType  (2);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch(index)
		{
		case 0 : 
			conferenceID = value.toString();
			break;

		case 1 : 
			// Parses the value's text, so non-numeric input throws NumberFormatException and a
			// null value throws NullPointerException.
			subConferenceID = Integer.valueOf(value.toString());
			break;
		}
	}
}
