/*
 * Extends Account with a new password. getProperty and getPropertyCount are inherited unchanged,
 * so newPassword never becomes an indexed property.
 */
package com.dorvonor.mmeeting.entity;

/**
 * 修改密码: the account with its current password, plus the new password.
 */
public class AccountUpdate extends Account {
	private static final long serialVersionUID = 1L;

	private String newPassword = null;

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}
}
