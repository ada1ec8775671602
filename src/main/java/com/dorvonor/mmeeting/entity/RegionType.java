/*
 * Separates the two region kinds; getProperty gives the constant's name for any index, and
 * fromValue restores it, throwing IllegalArgumentException for unknown names.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum RegionType implements PxmSerializable{
	openRegion,		//公开区
	secretRegion,	//保密区
	;
	
    public String value() {
        return name();
    }

    public static RegionType fromValue(String v) {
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
