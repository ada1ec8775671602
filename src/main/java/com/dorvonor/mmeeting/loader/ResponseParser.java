/*
 * Turns the raw HTTP result that UrlLoader passes to doParse into text and reports failures to the
 * listener; subclasses then build an entity from strResponse. netResult and strResponse are
 * per-call instance state, so each call to doParse overwrites what the previous call left.
 */
package com.dorvonor.mmeeting.loader;

import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.loader.UrlLoaderParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Base of the parsers HttpSender uses. doParse reads the body of a successful request into
 * strResponse and sets netResult; subclasses call it first and handle only success. A failed
 * request is reported here, once, with a failure response.
 */
public abstract class ResponseParser extends UrlLoaderParser {
	protected HttpResponseListener listener;
	protected boolean netResult;
	protected String strResponse;

	public ResponseParser(HttpResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is, String postData) {
		// Reset so a reused parser never keeps the previous body.
		strResponse = null;
		// Only HTTP 200 with a body stream counts as success. Any other status, a missing status
		// line or a null stream is a failure.
		netResult = httpresp != null && httpresp.getStatusLine() != null
				&& httpresp.getStatusLine().getStatusCode() == HttpStatus.SC_OK && is != null;
		if (netResult) {
			try {
				Header header = httpresp.getFirstHeader("Content-Encoding");
				// Matches any Content-Encoding value that contains gzip, for example "x-gzip".
				if (header != null && header.getValue().lastIndexOf("gzip") > -1) {
					is = new GZIPInputStream(is);
				}
				// An empty body is "", so the subclass still answers; a read error is null.
				strResponse = Utils.getInputStreamText(is, "UTF-8");
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A read or gzip error leaves strResponse null, which turns the result into a failure.
			netResult = strResponse != null;
		}
		if (!netResult) {
			response(createFailureResponse(-1));
		}
	}

	protected HttpResponseEntity createFailureResponse(int code) {
		HttpResponseEntity response = new HttpResponseEntity();
		response.setCode(code);
		return response;
	}

	protected void response(HttpResponseEntity response) {
		// Requires the non-null listener given to the constructor.
		listener.onResponse(response);
	}
}
