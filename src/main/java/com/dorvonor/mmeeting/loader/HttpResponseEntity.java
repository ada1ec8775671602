/*
 * A mutable code and object pair. The parsers set code 0 with the parsed entry on success, or -1
 * with no object on failure.
 */
package com.dorvonor.mmeeting.loader;

/**
 * The result handed to an HttpResponseListener: code 0 is success, any other code a failure.
 */
public class HttpResponseEntity {
	private int code;
	private Object responseObject;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public Object getResponseObject() {
		return responseObject;
	}

	public void setResponseObject(Object responseObject) {
		this.responseObject = responseObject;
	}
}
