/*
 * Feeds a GMCCListAppsResponseParser with failures and records what it hands to its
 * HttpResponseListener. A request whose error is set before doParse gets a null response and
 * stream. A request answered with status 500 has a valid body. Each case must produce exactly one
 * response with a non-zero code.
 */
package com.dorvonor.mmeeting.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

	/**
	 * This collects every listener call, so the test can count how many reports one parse
	 * produced.
	 */
	private final List<HttpResponseEntity> responses = new ArrayList<HttpResponseEntity>();

	private final ResponseParser parser = new GMCCListAppsResponseParser(new HttpResponseListener() {
		@Override
		public void onResponse(HttpResponseEntity response) {
			responses.add(response);
		}
	});

	private void parse(int status, String body) throws Exception {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, "");
		InputStream in = new ByteArrayInputStream(body.getBytes("UTF-8"));
		// The URL and the "system=x" parameters are passed through as the request that produced
		// this reply.
		parser.doParse("http://apps.portal.example/tryme/getBoutiques.do", response, in, "system=x");
	}

	@Test
	public void aFailedRequestIsReportedOnceAsAFailure() throws Exception {
		// As UrlLoader does when the connection fails: the error is set, then doParse gets nothing.
		parser.setError(-1, "连接服务器超时");
		// A null response and stream are what doParse gets after a connection failure. The error
		// set just above must be what gets reported.
		parser.doParse("http://apps.portal.example/tryme/getBoutiques.do", null, null, "system=x");
		assertEquals(1, responses.size());
		assertNotEquals(0, responses.get(0).getCode());

		// This empties the list so the second case counts only its own reports.
		responses.clear();
		// Even with a well-formed body, status 500 must be reported as a failure, and only once.
		parse(500, "{\"results\":[]}");
		assertEquals(1, responses.size());
		assertNotEquals(0, responses.get(0).getCode());
	}

}
