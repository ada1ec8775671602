/*
 * Sends user feedback to the server through HttpSender. The version name is read once when the
 * instance is created and sent with every suggestion. The parser's listener sends code 0 to
 * success and any other code to failure.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dorvonor.mmeeting.loader.HttpRequest;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.loader.HttpResponseListener;
import com.dorvonor.mmeeting.loader.HttpSender;
import com.dorvonor.mmeeting.loader.ResponseParser;
import com.dorvonor.mmeeting.loader.SuggestionResponseParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Single instance set by init; getInstance returns null before init runs.
 */
public class SuggestionControl {
	private static SuggestionControl instance;
	private Context mContext;
	private String versionName = "";

	private SuggestionControl(Context context) {
		this.mContext = context;
		// If the package lookup fails, versionName keeps its initial value and is sent as it is.
		try {
			versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void init(Context context) {
		instance = new SuggestionControl(context);
	}

	public static SuggestionControl getInstance() {
		return instance;
	}

	/**
	 * 提交意见反馈
	 * 
	 */
	public void sendSuggestion(String content, String contact,
			final OnResponseListener listener) {
		// Holds exactly three fields, so the map is sized for three.
		Map<String, String> requestData = new HashMap<String, String>(3);
		requestData.put("content", content);
		requestData.put("contact", contact);
		requestData.put("versionName", versionName);
		HttpRequest request = new HttpRequest();
		request.setRequestUrl("http://feedback.mmeeting.example/suggestion.do");
		request.setRequestData(requestData);
		ResponseParser responseParser = new SuggestionResponseParser(
				new HttpResponseListener() {

					@Override
					public void onResponse(HttpResponseEntity response) {
						// Code 0 means success here, unlike the 200 that LoginControl checks.
						if (response.getCode() != 0) {
							listener.onResponseFail(response);
						} else {
							listener.onResponseSuccess(response);
						}
					}
				});
		HttpSender sender = new HttpSender(mContext, request, responseParser);
		sender.send();
	}

	public interface OnResponseListener {
		void onResponseSuccess(HttpResponseEntity response);

		void onResponseFail(HttpResponseEntity response);
	}
}
