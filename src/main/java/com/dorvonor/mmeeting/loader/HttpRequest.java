/*
 * Holds the target URL and optional form fields for HttpSender. A null map sends no post data,
 * while an empty map sends empty post data. The map's iteration order fixes the field order in the
 * body.
 */
package com.dorvonor.mmeeting.loader;

import java.util.Map;

/**
 * An HTTP request for HttpSender: the URL and the form fields posted to it (GET when there are
 * none).
 */
public class HttpRequest {
	private String requestUrl;
	private Map<String, String> requestData;

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public Map<String, String> getRequestData() {
		return requestData;
	}

	public void setRequestData(Map<String, String> requestData) {
		this.requestData = requestData;
	}
}
