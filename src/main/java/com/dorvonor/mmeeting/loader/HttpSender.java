/*
 * Turns an HttpRequest into a URL and an optional post string. Both are handed, with the parser,
 * to the shared UrlLoader, which reports back through the parser's doParse.
 */
package com.dorvonor.mmeeting.loader;

import android.content.Context;

import com.dorvonor.mmeeting.util.loader.UrlLoader;

import java.util.Map;

/**
 * Sends an HttpRequest through UrlLoader, on its own thread: a form POST of the request data
 * ("k1=v1&k2=v2", which UrlLoader encodes), or a GET when there is none. The parser gets the reply
 * on that thread.
 */
public class HttpSender {
	private Context mContext;
	private HttpRequest mRequest;
	private ResponseParser mParser;

	public HttpSender(Context context, HttpRequest request, ResponseParser parser) {
		this.mContext = context;
		this.mRequest = request;
		this.mParser = parser;
	}

	public void send() {
		String postData = null;
		Map<String, String> data = mRequest.getRequestData();
		if (data != null) {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> field : data.entrySet()) {
				// Puts the separator before every field except the first.
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(field.getKey()).append('=');
				// A null value still sends the key with an empty value, as "key=".
				if (field.getValue() != null) {
					sb.append(field.getValue());
				}
			}
			postData = sb.toString();
		}
		UrlLoader.getDefault(mContext).loadUrl(mRequest.getRequestUrl(), postData, mParser);
	}
}
