/*
 * Lists the notification kinds FindUserPasswordV2 sends by name; fromValue parses a name back and
 * throws IllegalArgumentException for an unknown one.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum NotifyType implements PxmSerializable {
	Email, SMS,All;

	public String value() {
		return name();
	}

	public static NotifyType fromValue(String v) {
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
