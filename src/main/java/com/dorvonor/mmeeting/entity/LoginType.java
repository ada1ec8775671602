/*
 * Lists the account or login kinds; FindUserPasswordV2 sends them by name through value() and
 * restores them with fromValue, which is case-sensitive and throws on an unknown name.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

public enum LoginType implements PxmSerializable {
	ConferenceID, PhoneNumber, terminalNumber, WEB, Mobile, ChallengeAuth;

	public String value() {
		return name();
	}

	public static LoginType fromValue(String v) {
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
