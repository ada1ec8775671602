/*
 * Lists the terminal kinds an attendee can be and serializes as one Pxm property holding the
 * constant's name; fromValue reads that name back with valueOf, which throws
 * IllegalArgumentException for unknown text.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum AttendeeType implements PxmSerializable {
	
	   /**
     * 普通的参会者
     * 
     */
    normal,

    /**
     * CTS-1000或CTS-3000
     * 
     */
    telepresence,

    /**
     * 单屏CISCO TP 
     * 
     */
    singleCiscoTP,

    /**
     * 3屏CISCO TP 
     * 
     */
    threeCiscoTP,

    /**
     * 透传
     * 
     */
    h323;

    public String value() {
        return name();
    }

    public static AttendeeType fromValue(String v) {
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
