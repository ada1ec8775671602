/*
 * A plain holder filled through its setters; until setCode is called, code is 0, which is neither
 * success nor one of the locally made failure codes.
 */
package com.dorvonor.mmeeting.soap;

/**
 * The code and description of a server reply. Code 200 is success; 100 and 500 are made locally
 * for network and server failures.
 */
public class Response {

	private int code = 0;
	private String description = null;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
