/*
 * Asks the update server whether a newer version exists. The version code and name are read once
 * at construction into requestData, which every checkUpdate sends. The parser's listener sends
 * code 0 to success and anything else to failure. startCheckUpdate runs that check and keeps a
 * successful result on the application object.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dorvonor.mmeeting.application.AndroidApplication;
import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;
import com.dorvonor.mmeeting.loader.HttpRequest;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.loader.HttpResponseListener;
import com.dorvonor.mmeeting.loader.HttpSender;
import com.dorvonor.mmeeting.loader.ResponseParser;
import com.dorvonor.mmeeting.loader.UpdateResponseParser;

import java.util.HashMap;
import java.util.Map;

public class UpdateControl {
	private static UpdateControl instance;
	private Context mContext;
	/**
	 * Built once in the constructor and reused unchanged by every check.
	 */
	private Map<String, String> requestData;

	private UpdateControl(Context context) {
		this.mContext = context;
		// 上报当前版本，由服务器判断是否需要更新
		requestData = new HashMap<String, String>(2);
		// getPackageInfo throws before either put, so a failed lookup leaves the map empty and the
		// check goes out without a version.
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			requestData.put("versionCode", String.valueOf(info.versionCode));
			requestData.put("versionName", info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void init(Context context) {
		instance = new UpdateControl(context);
	}

	public static UpdateControl getInstance() {
		return instance;
	}

	/**
	 * 检查更新，成功时返回的对象为 MMeetingUpdateEntry（null 表示没有更新）
	 * 
	 */
	public void checkUpdate(final OnResponseListener listener) {
		HttpRequest request = new HttpRequest();
		request.setRequestUrl("http://update.mmeeting.example/checkUpdate.do");
		request.setRequestData(requestData);
		ResponseParser responseParser = new UpdateResponseParser(
				new HttpResponseListener() {

					@Override
					public void onResponse(HttpResponseEntity response) {
						// Code 0 is success; anything else goes to onResponseFail.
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

	/**
	 * 启动时在后台检查更新，结果保存在 AndroidApplication.updateEntity，供登录页和主页提示
	 * 
	 */
	public void startCheckUpdate() {
		checkUpdate(new OnResponseListener() {

			@Override
			public void onResponseSuccess(HttpResponseEntity response) {
				((AndroidApplication) mContext.getApplicationContext()).updateEntity =
						(MMeetingUpdateEntry) response.getResponseObject();
			}

			@Override
			public void onResponseFail(HttpResponseEntity response) {
			}
		});
	}

	public interface OnResponseListener {
		void onResponseSuccess(HttpResponseEntity response);

		void onResponseFail(HttpResponseEntity response);
	}
}
