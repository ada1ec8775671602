/*
 * Same three recording states and PxmSerializable form as VoiceRecordState: one property, the
 * constant's name.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum VoiceTopicState implements PxmSerializable {
	UnRecord, Recording, Recorded;
	public String value() {
		return name();
	}
	/**
	 * Unknown names throw IllegalArgumentException; null throws NullPointerException.
	 */
	public static VoiceTopicState fromValue(String v) {
		return valueOf(v);
	}
	@Override
	public Object getProperty(int index) {		
		return value();
	}
	@Override
	public void setProperty(int index, Object value) {		
		
	}
	@Override
	public int getPropertyCount() {
		return 1;
	}
}
