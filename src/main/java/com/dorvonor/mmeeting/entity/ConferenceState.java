/*
 * Gives a conference's lifecycle states; getProperty returns the constant's name whatever the
 * index, and fromValue maps a name back, throwing IllegalArgumentException if none matches.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum ConferenceState implements PxmSerializable{
	Schedule,	//已预约
	Creating,	//创建中
	Created,	//已创建
	Destroyed,	//已结束
	;
	
    public String value() {
        return name();
    }

    public static ConferenceState fromValue(String v) {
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
