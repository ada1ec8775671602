/*
 * Names which party a conference is billed to and serializes as a single Pxm property carrying the
 * constant's name, which fromValue reads back through a valueOf lookup.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum ChargeMode implements PxmSerializable
{
    /**
     * 计费给调度方
     * 
     */
    scheduler,

    /**
     * 计费给参加方
     * 
     */
    participator;

    public String value() {
        return name();
    }

    public static ChargeMode fromValue(String v) {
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
