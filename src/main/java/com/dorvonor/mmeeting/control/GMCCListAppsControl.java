/*
 * Fetches an app list from a fixed HTTP endpoint and reports success or failure through
 * OnResponseListener. It sends the device's Android version name as the system parameter. That
 * name is computed once in the constructor and kept in requestData, which every fetchAppsList call
 * reuses. init must run before getInstance.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.os.Build;

import com.dorvonor.mmeeting.loader.GMCCListAppsResponseParser;
import com.dorvonor.mmeeting.loader.HttpRequest;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.loader.HttpResponseListener;
import com.dorvonor.mmeeting.loader.HttpSender;
import com.dorvonor.mmeeting.loader.ResponseParser;

import java.util.HashMap;
import java.util.Map;

public class GMCCListAppsControl {
	private static GMCCListAppsControl instance;
	private Context mContext;
	private Map<String, String> requestData;

	private GMCCListAppsControl(Context context) {
		this.mContext = context;
		// 根据 SDK 版本确定系统版本名称
		String system = "Android_2.3";
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.ECLAIR_MR1:
			system = "Android_2.1";
			break;
		case Build.VERSION_CODES.FROYO:
			system = "Android_2.2";
			break;
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			system = "Android_2.3";
			break;
		case Build.VERSION_CODES.HONEYCOMB:
			system = "Android_3.0";
			break;
		case Build.VERSION_CODES.HONEYCOMB_MR1:
			system = "Android_3.1";
			break;
		case Build.VERSION_CODES.HONEYCOMB_MR2:
			system = "Android_3.2";
			break;
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
			system = "Android_4.0";
			break;
		default:
			break;
		}
		// Holds only the system entry and is shared by every request this instance sends.
		requestData = new HashMap<String, String>(2);
		requestData.put("system", system);
	}

	public static void init(Context context) {
		instance = new GMCCListAppsControl(context);
	}

	public static GMCCListAppsControl getInstance() {
		return instance;
	}

	/**
	 * 获取应用列表
	 * 
	 */
	public void fetchAppsList(final OnResponseListener listener) {
		HttpRequest request = new HttpRequest();
		request.setRequestUrl("http://apps.portal.example/tryme/getBoutiques.do");
		request.setRequestData(requestData);
		ResponseParser responseParser = new GMCCListAppsResponseParser(
				new HttpResponseListener() {

					@Override
					public void onResponse(HttpResponseEntity response) {
						// A parsed code of 0 means success; any other code goes to onResponseFail.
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
