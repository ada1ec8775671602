package com.dorvonor.mmeeting.loader;

import android.util.Log;

import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;

import java.io.InputStream;

import org.apache.http.HttpResponse;

/**
 * Parses the update-check JSON reply. Once the body has been read, it always reports code 0 with
 * whatever MMeetingUpdateEntry.fromJSONString returns; only transport or read failures, reported
 * by the base class, give -1.
 */
public class UpdateResponseParser extends ResponseParser {

	public UpdateResponseParser(HttpResponseListener listener) {
		super(listener);
	}

	@Override
	public void doParse(String url, HttpResponse httpresp, InputStream is,
			String postData) {
		super.doParse(url, httpresp, is, postData);
		if (netResult && null != strResponse) {
			Log.d(getClass().getSimpleName(), strResponse);
			// A null entry means no update; the callers tell it from a failure by the code.
			HttpResponseEntity response = new HttpResponseEntity();
			response.setCode(0);
			response.setResponseObject(MMeetingUpdateEntry.fromJSONString(strResponse));
			response(response);
		}
	}
}
