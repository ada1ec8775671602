/*
 * Lists the roles a participant can hold; each serializes as its exact name, including the
 * spelling of VIP and sitter_in, and fromValue rejects any other spelling with
 * IllegalArgumentException.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum ConferenceRole implements PxmSerializable{
	chair,			//主席
	general,	//普通与会者
	lecturer,		//演讲者
	VIP,			//VIP
	sitter_in,	//旁听者
	;

    public String value() {
        return name();
    }

    public static ConferenceRole fromValue(String v) {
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
