package com.dorvonor.mmeeting.loader;

import android.util.Log;

import com.dorvonor.mmeeting.entity.SuggestionResponseEntry;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Parses the feedback server's JSON reply to a submitted suggestion. It reports code 0 with the
 * entry only when resultCode equals RESULT_OK, and -1 otherwise. Transport and read failures have
 * already been reported by the base doParse, so this class handles only a body that was read.
 */
public class SuggestionResponseParser extends ResponseParser {

	/** The resultCode the feedback server gives for a suggestion it has taken. */
	public static final String RESULT_OK = "0";

	public SuggestionResponseParser(HttpResponseListener listener) {
		super(listener);
	}

	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is,
			String postData) {
		super.doParse(url, httpresp, is, postData);
		if (netResult && null != strResponse) {
			Log.d(getClass().getSimpleName(), strResponse);
			SuggestionResponseEntry.Entry entry = SuggestionResponseEntry.fromJSONString(strResponse);
			if (!RESULT_OK.equals(entry.resultCode)) {
				listener.onResponse(createFailureResponse(-1));
			} else {
				HttpResponseEntity response = new HttpResponseEntity();
				response.setCode(0);
				response.setResponseObject(entry);
				response(response);
			}
		}
	}
}
