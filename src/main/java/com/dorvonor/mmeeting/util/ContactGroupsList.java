package com.dorvonor.mmeeting.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.util.Log;

import com.dorvonor.mmeeting.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Holds the groups not flagged as deleted, sorted by pinyin sort key, with lookups by row id and
 * by display name.
 */
public final class ContactGroupsList {
	private static final String TAG = "ContactGroupsList";
	private static final String SORT_ORDER_CONTACT_GROUP = Groups._ID + " asc";
	/**
	 * Excludes groups that are flagged deleted but still present in the table.
	 */
	private static final String SELECTION_CONTACT_GROUP = Groups.DELETED + "=" + 0;
	private static final String[] PROJECTION_CONTACT_GROUP = new String[] { Groups._ID, Groups.TITLE };

	private static final Comparator<ContactGroup> COMPARATOR = new Comparator<ContactGroup>() {
		@Override
		public int compare(ContactGroup lhs, ContactGroup rhs) {
			return Utils.compareSortKey(lhs.getSortKey(), rhs.getSortKey());
		}
	};

	private static final int INDEX_INIT_CAPACITY = 16;

	private static final int CONTACT_GROUP_COLUMN_ID = 0;
	private static final int CONTACT_GROUP_COLUMN_TITLE = 1;

	private Context context;
	private ArrayList<ContactGroup> groups;
	private HashMap<Long, ContactGroup> indexById;
	private HashMap<String, ContactGroup> indexByName;
	private HashMap<String, String> groupNameMapping;

	public static final class ContactGroup {
		private long id;
		private String name;
		private String sortkey;

		public ContactGroup() {
		}

		public ContactGroup(long id) {
			this.id = id;
		}

		public ContactGroup(long id, String name) {
			this.id = id;
			this.name = name;

        	// The sort key is recomputed whenever the name is set, so ordering always follows the
        	// current name.
        	this.sortkey = PinyinConverter.convert(name).sortkey;
		}

		public long getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;

        	this.sortkey = PinyinConverter.convert(name).sortkey;
		}

		public String getSortKey() {
			// An empty string stands in for a missing key, so the comparator always receives a
			// string.
			return sortkey == null ? "" : sortkey;
		}
	}

	/**
	 * Prepare for loading contact groups.
	 * 
	 * @param context
	 *            The context to query content resolver.
	 */
	public ContactGroupsList(Context context) {
		groups = new ArrayList<ContactGroup>();
		indexById = new HashMap<Long, ContactGroup>(INDEX_INIT_CAPACITY);
		indexByName = new HashMap<String, ContactGroup>(INDEX_INIT_CAPACITY);
		this.context = context;
		groupNameMapping = new HashMap<String, String>();

		// 组名分组名映射表
		Resources res = context.getResources();
		String[] from = res.getStringArray(R.array.name_mapping_from);
		String[] to = res.getStringArray(R.array.name_mapping_to);
		// The two arrays are paired by index, so "to" must be at least as long as "from".
		for (int i = 0; i < from.length; i++) {
			groupNameMapping.put(from[i], to[i]);
		}
	}

	/**
	 * Reload the contact group list from the contacts database.
	 * <p>
	 * If successful, the loaded data will REPLACE the current data set.
	 */
	public void reload() {
		long t1 = System.currentTimeMillis();

		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;
		ArrayList<ContactGroup> list = null;

		try {
			cursor = cr.query(Groups.CONTENT_URI, PROJECTION_CONTACT_GROUP, SELECTION_CONTACT_GROUP, null, SORT_ORDER_CONTACT_GROUP);

			if (cursor == null)
				return;

			list = new ArrayList<ContactGroup>(cursor.getCount());

			while (cursor.moveToNext()) {
				long rowId = cursor.getLong(CONTACT_GROUP_COLUMN_ID);
				String groupName = cursor.getString(CONTACT_GROUP_COLUMN_TITLE);

				if (rowId < 0)
					continue;

				// Groups with a null title are skipped. Every other title goes through
				// canonicalization before it is stored.
				if ((groupName = canonicalizeGroupName(groupName)) == null)
					continue;

				// A known id reuses the existing object and only renames it. References held from
				// an earlier load therefore see the new name.
				ContactGroup group = getContactGroupById(rowId);
				if (group == null) {
					group = new ContactGroup(rowId, groupName);
				} else {
					if (!group.name.equals(groupName)) {
						group.setName(groupName);
					}
				}

				list.add(group);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}

		// An empty result, a null cursor or a failed query leaves the previous list and indexes
		// untouched. A database that truly has no groups also keeps the old list.
		if (list != null && list.size() > 0) {
			groups = list;
			// The indexes are rebuilt from the new list only, so groups removed from the database
			// drop out of the lookups too.
			rebuildIndex();
			Collections.sort(groups, COMPARATOR);
		}

		long t2 = System.currentTimeMillis();

		Log.d(TAG, "Loading contact groups takes " + (t2 - t1) + "ms.");

		dumpToLogCat();
	}

	private void rebuildIndex() {
		indexById.clear();
		indexByName.clear();

		for (ContactGroup g : groups) {
			indexById.put(g.id, g);
			// Names need not be unique. For a duplicate name, the group with the higher row id
			// wins, because the list is still in id order here.
			indexByName.put(g.name, g);
		}
	}

	/**
	 * Get a specific contact group by rowId.
	 * 
	 * @param id
	 *            The rowId that uniquely identifies the group in the database.
	 * @return A specific contact group or null if not found.
	 */
	public ContactGroup getContactGroupById(long id) {
		return indexById != null ? indexById.get(id) : null;
	}

	/**
	 * Get a specific contact group by name
	 * 
	 * @param name
	 *            The name of the group
	 * @return A specific contact group or null if not found
	 */
	public ContactGroup getContactGroupByName(String name) {
		return indexByName != null ? indexByName.get(name) : null;
	}

	/**
	 * Get all the contact groups.
	 * 
	 * @return The contact group list.
	 */
	public ArrayList<ContactGroup> getAllContactGroups() {
		return groups;
	}

	public void dumpToLogCat() {
		if (groups != null) {
			for (ContactGroup g : groups)
				Log.v(TAG, String.format("ContactGroup<%d, %s>", g.id, g.name));
		}
	}

	/*
	 * Modify contact group names to fix special cases, then map them through
	 * the name mapping table. The lookup key has runs of spaces replaced by an
	 * underscore and is lower-case; unmapped names are returned unchanged.
	 */

	private String canonicalizeGroupName(String groupName) {
		if (groupName == null) {
			return null;
		}

		// Strip the "Group:" prefix
		if (groupName.contains("Group:")) {
			// 6 is the length of "Group:". For example, "System Group: My Contacts" becomes "My
			// Contacts".
			groupName = groupName.substring(groupName.indexOf("Group:") + 6).trim();
		}
		if (groupName.contains("Favorite_")) {
			groupName = "Favorites";
		}
		if (groupName.contains("Starred in Android")) {
			groupName = "Starred";
		}

		// For example, "My  Contacts" gives the lookup key "my_contacts".
		String fixedName = groupName.replaceAll(" +", "_").toLowerCase();

		String mappedName = groupNameMapping.get(fixedName);
		// The rewritten names "Favorites" and "Starred" also go through the mapping table.
		if (mappedName == null)
			mappedName = groupName;

		return mappedName;
	}
}
