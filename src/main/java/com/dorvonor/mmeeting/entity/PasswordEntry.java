/*
 * Pairs a conference role with a password and an autoMake flag, defaulting to the general role, a
 * null password and autoMake off; unlike the Pxm entities it has no serialization methods.
 */
package com.dorvonor.mmeeting.entity;

public class PasswordEntry {
	private ConferenceRole conferenceRole = ConferenceRole.general;
	private String password = null;
	private boolean autoMake = false;

	public ConferenceRole getConferenceRole() {
		return conferenceRole;
	}

	public void setConferenceRole(ConferenceRole conferenceRole) {
		this.conferenceRole = conferenceRole;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isAutoMake() {
		return autoMake;
	}

	public void setAutoMake(boolean autoMake) {
		this.autoMake = autoMake;
	}
}
