/*
 * Extends the code and description of Response with the Profile a login reply carries.
 */
package com.dorvonor.mmeeting.soap;

import com.dorvonor.mmeeting.entity.Profile;

/**
 * profile stays null unless the reply had code 200.
 */
public class LoginResponse extends Response {

	private Profile profile = null;

	public Profile getProfile() {
		return profile;
	}

	public void setProfile(Profile profile) {
		this.profile = profile;
	}
}
