/*
 * Sends cloud account requests over HTTP (two login forms, sending a code, register-and-login) and
 * reports the outcome through OnResponseListener. It also counts local raw contacts, leaving out
 * certain account types. opreate picks an endpoint from the operation number and attaches the
 * caller's map as request data. Both go to HttpSender with a GMCCIcloudResponseParser, whose
 * callback branches on the parsed response code. init must run before getInstance.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;

import com.dorvonor.mmeeting.loader.GMCCIcloudResponseParser;
import com.dorvonor.mmeeting.loader.HttpRequest;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.loader.HttpResponseListener;
import com.dorvonor.mmeeting.loader.HttpSender;
import com.dorvonor.mmeeting.loader.ResponseParser;

import java.util.Map;

public class GMCCIcloudControl {
	private static GMCCIcloudControl instance;
	private Context mContext;

	public GMCCIcloudControl(Context contect) {
		this.mContext = contect;
	}

	public static void init(Context context) {
		instance = new GMCCIcloudControl(context);
	}

	public static GMCCIcloudControl getInstance() {
		return instance;
	}

	/**
	 * Cloud account interface
	 * 
	 * @param requestData
	 * @param opreation
	 *            0 wblogin; 1 login; 2 sendcode; 3 registerAndLogin
	 * @param listener
	 */
	public void opreate(final Map<String, String> requestData,
			final int opreation, final OnResponseListener listener) {
		HttpRequest request = new HttpRequest();
		System.out.print("opreation = " + opreation);
		// Only the field names: the values carry the password or the code sent by SMS.
		System.out.print("requestData" + requestData.keySet());
		// Operations 0 to 3 each select one endpoint; any other value leaves the URL unset, and
		// the request is still built and sent.
		switch (opreation) {
		case 0:
			request.setRequestUrl("http://auth.contacts-service.example/wblogin.json");
			break;
		case 1:
			request.setRequestUrl("http://auth.contacts-service.example/login.json");
			break;
		case 2:
			request.setRequestUrl("http://auth.contacts-service.example/sendcode.json");
			break;
		case 3:
			request.setRequestUrl("http://auth.contacts-service.example/registerAndLogin.json");
			break;
		default:
			break;
		}
		request.setRequestData(requestData);
		ResponseParser responseParser = new GMCCIcloudResponseParser(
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

	public int getLocalContactsCount() {
		// Raw contacts with any of these four account types are left out of the count.
		String account_type1 = "com.anddroid.contacts.sim";
		String account_type2 = "com.card.contacts";
		String account_type3 = "vnd.sec.contact.sim";
		String account_type4 = "com.android.huawei.sim";
		// 过滤 SIM 卡上的联系人
		final String SELECTION = RawContacts.DELETED
				+ "=0 "
				+ "AND ("
				+ RawContacts.ACCOUNT_TYPE + " IS NULL OR (" + RawContacts.ACCOUNT_TYPE
				+ "<>? AND " + RawContacts.ACCOUNT_TYPE + "<>? AND " + RawContacts.ACCOUNT_TYPE + "<>? AND " + RawContacts.ACCOUNT_TYPE
				+ "<>?))";
		// Only the ID column is projected, because just the row count is used.
		final String[] PROJECTION = new String[] { RawContacts._ID };
		// Bound in order to the four ? placeholders, so the selection keeps non-deleted rows whose
		// account type is null or differs from all four values.
		final String[] SELECTION_ARGS = new String[] { account_type1,
				account_type2, account_type3, account_type4 };
		final Cursor cursor = mContext
				.getContentResolver()
				.query(RawContacts.CONTENT_URI, PROJECTION, SELECTION,
						SELECTION_ARGS, null);
		int count = 0;
		// A null cursor yields a count of 0; the cursor is closed once its count is read.
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public interface OnResponseListener {
		void onResponseSuccess(HttpResponseEntity response);

		void onResponseFail(HttpResponseEntity response);
	}
}
