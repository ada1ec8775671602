/*
 * Carries an account with its account type and notification type for a find-password request,
 * defaulting to a WEB account notified by SMS. getProperty sends all three as strings, with the
 * enums sent by name. setProperty parses them back with each enum's fromValue, so indices 0 to 2
 * must mean the same field in both methods.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

/*
 * 用来发送找回密码请求的类
 */
public class FindUserPasswordV2 implements PxmSerializable {
	private String account = null;
	private LoginType accountType = LoginType.WEB;
	private NotifyType notifyType = NotifyType.SMS;

	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		switch (index) {
		case 0:
			pxmPropertyInfo.setName("account");
			pxmPropertyInfo.setValue(account);
			pxmPropertyInfo.setType(1);
			break;
		case 1:
			pxmPropertyInfo.setName("accountType");
			// Sends the enum's name; a null set through setAccountType makes this throw
			// NullPointerException, as does a null notifyType below.
			pxmPropertyInfo.setValue(accountType.value());
			pxmPropertyInfo.setType(1);
			break;
		case 2:
			pxmPropertyInfo.setName("notifyType");
			pxmPropertyInfo.setValue(notifyType.value());
			pxmPropertyInfo.setType(1);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		return 3;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index) {
		case 0:
			account = value.toString();
			break;
		case 1:
			// fromValue needs the exact LoginType name, so any other text throws
			// IllegalArgumentException.
			accountType = LoginType.fromValue(value.toString());
			break;
		case 2:
			notifyType = NotifyType.fromValue(value.toString());
			break;
		}
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getAccount() {
		return this.account;
	}

	public void setAccountType(LoginType loginType) {
		this.accountType = loginType;
	}

	public LoginType getAccountType() {
		return this.accountType;
	}

	public void setNotifyType(NotifyType notifyType) {
		this.notifyType = notifyType;
	}

	public NotifyType getNotifyType() {
		return this.notifyType;
	}
}
