/*
 * Holds the session, user id, account and purview ids from a login reply. purviewIDs has only a
 * setter.
 */
package com.dorvonor.mmeeting.entity;

import java.io.Serializable;

/**
 * The profile the server returns on login. session and userID are set by name from the reply's
 * elements, so the field names must stay as they are.
 */
public class Profile implements Serializable {
	/**
	 * Because Profile is Serializable, the Account it holds must be Serializable too, which
	 * Account is.
	 */
	private static final long serialVersionUID = 1L;

	private String session = null;
	private String userID = null;
	private Account account = null;
	private String purviewIDs = null;

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void setPurviewIDs(String purviewIDs) {
		this.purviewIDs = purviewIDs;
	}
}
