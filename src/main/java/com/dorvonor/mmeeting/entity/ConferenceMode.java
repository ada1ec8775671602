/*
 * Names the conference modes; each serializes as one property holding the constant's name for any
 * index, and fromValue turns that name back via valueOf, throwing IllegalArgumentException for
 * unknown text.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum ConferenceMode implements PxmSerializable{
	common,			//普通模式
	Lecture,		//演讲模式
	QA,				//问答模式
	primarySecondary;//主席和子会议模式
	
    public String value() {
        return name();
    }

    public static ConferenceMode fromValue(String v) {
        return valueOf(v);
    }

	@Override
	public Object getProperty(int index) {
		return value();
	}

	@Override
	public int getPropertyCount() {
		return 1;
	}

	@Override
	public void setProperty(int index, Object value) {
		
	}
}
