/*
 * Lists the kinds of contact address an attendee can have and takes part in Pxm serialization as
 * one property whose value is the constant's name, whatever index is asked for.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum AddressType implements PxmSerializable
{
	
    /**
     * 电子邮箱地址
     * 
     */
    email,

    /**
     * 短消息地址
     * 
     */
    sms,

    /**
     * IM联系地址
     * 
     */
    im,

    /**
     * 固定电话或手机
     * 
     */
    phone,

    /**
     * 左主手机号码
     * 
     */
    leftPhone,

    /**
     * 右主手机号码
     * 
     */
    rightPhone;

    public String value() {
        return name();
    }

    /**
     * Parses with valueOf, so text matching no constant throws IllegalArgumentException and null
     * throws NullPointerException.
     */
    public static AddressType fromValue(String v) {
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
