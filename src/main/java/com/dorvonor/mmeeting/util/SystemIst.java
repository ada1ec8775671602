/*
 * Writes one contact into the phone's contacts provider as one batch of three inserts: a raw
 * contact, its name row and its number row. The two data rows point at the raw contact by back
 * reference, so the raw contact insert must stay first in the list.
 */
package com.dorvonor.mmeeting.util;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dorvonor.mmeeting.entity.MyContact;

import java.util.ArrayList;

/**
 * 保存联系人到手机通讯录
 */
public class SystemIst {
	private static final String TAG = "SystemIst";

	private Context context;

	public SystemIst(Context context) {
		this.context = context;
	}

	/**
	 * Adds a phone contact with the contact's name and its number as a mobile number. Failures are
	 * only logged.
	 */
	public void insertContact(MyContact contact) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// A null account type and name give a contact that belongs to no sync account.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, contact.getName()).build());
		// contact must be non-null; a null name or number is passed on as the value.
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, contact.getNumber())
				.withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		try {
			// The operations run in list order in a single call; a RemoteException or
			// OperationApplicationException from it lands in the catch below.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			LogUtils.e(TAG, "insertContact failed: " + e);
		}
	}
}
