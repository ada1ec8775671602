/*
 * Reads every name, phone and group-membership row from the Android contacts data table in one
 * query and builds three sorted views of the phone entries: all of them, those in each group, and
 * those in no group. Rows arrive sorted by contact id, so reload walks them once and collects each
 * contact's rows into a ContactBase that owns one Contact per usable phone number. Contacts share
 * their base's name, pinyin and sort key. The views stay null until a reload whose query returns a
 * cursor publishes them.
 */
package com.dorvonor.mmeeting.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class ContactsList {
	private static final String TAG = "ContactsList";

	/**
	 * One phone number of a contact; name, pinyin and sort key are read through its ContactBase,
	 * so every number of a contact shows the same name.
	 */
	public static final class Contact {

		private ContactBase base;
		private String phone;

		/**
		 * Registers itself in the base's list, creating the list on first use; reload drops a base
		 * whose list stays null because it got no usable phone.
		 */
		public Contact(ContactBase base) {
			this.base = base;
			if (this.base.contacts == null) {
				this.base.contacts = new ArrayList<Contact>();
			}

			this.base.contacts.add(this);
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public long getId() {
			return base.contactId;
		}

		/**
		 * Falls back to the phone number when the contact has no name, so nameless entries still
		 * have a label; getPinyin uses the same fallback.
		 */
		public String getName() {
			return base.name != null && !base.name.equals("") ? base.name
					: phone;
		}

		public String getPinyin() {
			return base.pinyin != null && !base.pinyin.equals("") ? base.pinyin
					: phone;
		}

		/**
		 * TextUtils.isEmpty covers both null and empty, the same cases getName and getPinyin check
		 * by hand.
		 */
		public String getSortKey() {
			return TextUtils.isEmpty(base.sortkey) ? phone : base.sortkey;
		}

		/**
		 * Orders by sort key through Utils.compareSortKey and breaks ties by comparing phone
		 * strings, so the numbers of one contact sort next to each other by phone.
		 */
		private final static Comparator<Contact> COMPARATOR = new Comparator<Contact>() {

			@Override
			public int compare(Contact lhs, Contact rhs) {
				int d = Utils
						.compareSortKey(lhs.getSortKey(), rhs.getSortKey());
				if (d == 0) {
					d = lhs.phone.compareTo(rhs.phone);
				}

				return d;
			}

		};

		public static void sortContacts(List<Contact> contacts) {
			Collections.sort(contacts, COMPARATOR);
		}

	}

	/**
	 * Per-contact data shared by that contact's phone entries; contactId comes from the Data rows
	 * and contacts holds the Contact objects built from them.
	 */
	public static final class ContactBase {
		private long contactId;
		private String name;
		private String pinyin;
		private String sortkey;
		private ArrayList<Contact> contacts;

		public ContactBase(long contactId) {
			this.contactId = contactId;
		}

		public void setName(String name) {
			// Converts again only when the name text changes, so a repeated equal name row skips
			// PinyinConverter; pinyin and sortkey always come from the same conversion as name.
			if (this.name == null || !this.name.equals(name)) {
				this.name = name;
				PinyinConverter.ConvertResult r = PinyinConverter.convert(name);
				this.pinyin = r.pinyin;
				this.sortkey = r.sortkey;
			}
		}

	}

	/**
	 * Column order here fixes the indices below: 1 is CONTACT_ID, 2 is MIMETYPE and 3 is DATA1.
	 */
	private static final String[] PROJECTION = { Data._ID, Data.CONTACT_ID,
			Data.MIMETYPE, Data.DATA1, };

	private static final int DATA_COLUMN_CONTACT_ID = 1;
	private static final int DATA_COLUMN_MIMETYPE = 2;
	private static final int DATA_COLUMN_DATA = 3;

	/**
	 * Sorting by contact id keeps each contact's rows together, which reload relies on to tell
	 * where one contact ends.
	 */
	private static final String SORT_ORDER = Data.CONTACT_ID + " asc";
	/**
	 * Limits rows to phone, group membership and structured name; reload treats every row that is
	 * neither a name nor a membership as a phone row, which holds only because of this filter.
	 */
	private static final String SELECTION = String.format(
			"%s='%s' or %s='%s' or %s='%s'", Data.MIMETYPE,
			Phone.CONTENT_ITEM_TYPE, Data.MIMETYPE,
			GroupMembership.CONTENT_ITEM_TYPE, Data.MIMETYPE,
			StructuredName.CONTENT_ITEM_TYPE);

	/**
	 * All three views are null until reload publishes them.
	 */
	private HashMap<Long, ArrayList<Contact>> indexByGroupId;
	private ArrayList<Contact> uncategorized;
	private ArrayList<Contact> contacts;

	public ContactsList(Context context) {
		this.context = context;
	}

	/**
	 * Appends a base's phone entries; a base with no phone adds nothing.
	 */
	private void addContacts(ArrayList<Contact> contacts, ContactBase base) {
		if (base.contacts != null) {
			contacts.addAll(base.contacts);
		}
	}

	private Context context;

	public void reload() {
		// 获取所有联系人
		// 为每个联系人建立拼音
		// 如果没有分组，该联系人加入未分组
		// 如果有分组，加入分组，并标记已经用过
		// 建立每个分组，加入未使用的分组
		long startTime = 0, endTime = 0;
		Cursor cursor = null;

		startTime = System.currentTimeMillis();

		ContentResolver contentResolver = context.getContentResolver();

		ArrayList<Contact> contacts = null;
		HashMap<Long, ArrayList<ContactBase>> indexByGroupId = null;
		ArrayList<ContactBase> uncategorized = null;

		indexByGroupId = new HashMap<Long, ArrayList<ContactBase>>();
		uncategorized = new ArrayList<ContactBase>();

		try {
			cursor = contentResolver.query(Data.CONTENT_URI, PROJECTION,
					SELECTION, null, SORT_ORDER);
			if (cursor == null) {
				return;
			}

			// Row count is an upper bound, since each phone row yields at most one entry and the
			// other rows yield none.
			contacts = new ArrayList<Contact>(cursor.getCount());

			ContactBase base = null;
			// Set once the current base has a group-membership row; it decides whether the base
			// also goes to uncategorized when it is flushed.
			boolean used = false;

			while (cursor.moveToNext()) {
				long contactId = cursor.getLong(DATA_COLUMN_CONTACT_ID);
				String mimetype = cursor.getString(DATA_COLUMN_MIMETYPE);

				if (base == null) {
					base = new ContactBase(contactId);
				} else if (base.contactId != contactId) {
					if (base.contacts != null) {
						if (!used) {
							uncategorized.add(base);
						}
						addContacts(contacts, base);
					}
					base = new ContactBase(contactId);
					used = false;
				}

				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
					String name = cursor.getString(DATA_COLUMN_DATA);
					base.setName(name);
				} else if (GroupMembership.CONTENT_ITEM_TYPE.equals(mimetype)) {
					// 如果有分组，该联系人加入分组，并标记已经用过
					long groupId = cursor.getLong(DATA_COLUMN_DATA);
					// Groups hold the ContactBase, not its Contacts, so phone rows that come after
					// the membership row are still included when the lists are expanded after the
					// loop.
					ArrayList<ContactBase> contactsInGroup = indexByGroupId
							.get(groupId);
					if (contactsInGroup == null) {
						contactsInGroup = new ArrayList<ContactBase>();
						indexByGroupId.put(groupId, contactsInGroup);
					}
					contactsInGroup.add(base);
					used = true;
				} else {
					// A number that is empty after cleanup creates no entry.
					String phone = processPhone(cursor
							.getString(DATA_COLUMN_DATA));
					if (!TextUtils.isEmpty(phone)) {
						Contact c = new Contact(base);
						c.setPhone(phone);
					}
				}
			}

			// The last contact has no later id change to flush it, so it is flushed here in the
			// same way.
			if (base != null) {
				if (base.contacts != null) {
					if (!used) {
						uncategorized.add(base);
					}
					addContacts(contacts, base);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// whatever was loaded before a failure is still published
		if (contacts != null) {
			// Group and uncategorized lists are rebuilt from the bases into new lists and each is
			// sorted on its own, so all three views follow the Contact comparator order.
			this.contacts = contacts;
			Contact.sortContacts(this.contacts);

			Iterator<Long> iterator = indexByGroupId.keySet().iterator();
			this.indexByGroupId = new HashMap<Long, ArrayList<Contact>>();
			while (iterator.hasNext()) {
				long groupId = iterator.next();
				ArrayList<ContactBase> list = indexByGroupId.get(groupId);
				ArrayList<Contact> categoryList = new ArrayList<Contact>();
				for (ContactBase item : list) {
					addContacts(categoryList, item);
				}

				Contact.sortContacts(categoryList);
				this.indexByGroupId.put(groupId, categoryList);
			}

			this.uncategorized = new ArrayList<Contact>();
			for (ContactBase item : uncategorized) {
				addContacts(this.uncategorized, item);
			}
			Contact.sortContacts(this.uncategorized);

		}

		endTime = System.currentTimeMillis();
		Log.d(TAG, "Loading all necessary contacts info takes "
				+ (endTime - startTime) + "ms.");

		dumpToLogCat();
	}

	public ArrayList<Contact> getAllContacts() {
		return this.contacts;
	}

	public ArrayList<Contact> getUncategorizedContacts() {
		return this.uncategorized;
	}

	/**
	 * An unknown group id gets an empty list stored under it, so later calls for that id return
	 * the same list object; reload must have published indexByGroupId first.
	 */
	public ArrayList<Contact> getContactsByGroup(long groupId) {
		ArrayList<Contact> result = indexByGroupId.get(groupId);
		if (result == null) {
			result = new ArrayList<Contact>();
			indexByGroupId.put(groupId, result);
		}

		return result;
	}

	/**
	 * Removes '-' and spaces and keeps a '+' only in first position. For "+12+34-56 78", the
	 * dashes go first. The inner '+' goes next, because lastIndexOf is 3 and the string starts
	 * with '+'. The spaces go last, giving "+12345678". A lone leading '+' has lastIndexOf 0 and
	 * is left alone.
	 */
	private String processPhone(String phone) {
		String result = phone;
		if (result.indexOf("-") >= 0) {
			result = result.replace("-", "");
		}

		if (result.lastIndexOf("+") > 0) {
			if (result.startsWith("+")) {
				result = "+" + result.substring(1).replace("+", "");
			} else {
				result = result.replace("+", "");
			}
		}

		if (result.contains(" ")) {
			result = result.replace(" ", "");
		}

		return result;
	}

	/**
	 * Logs every entry at verbose level; it reads the contacts field, which is set only by a
	 * reload whose query returned a cursor.
	 */
	public void dumpToLogCat() {
		Log.v(TAG, "There are " + contacts.size() + " contact entries in total.");

		for (Contact contact : contacts) {
			Log.v(TAG, String.format("Contact<%s, %s, %s>", contact.getName(),
					contact.getPhone(), contact.getPinyin()));
		}
	}
}
