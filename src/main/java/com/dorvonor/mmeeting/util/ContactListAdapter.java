/*
 * Backs a checkable contact list that can be narrowed by group and by typed text, and keeps track
 * of which contacts are selected. Data arrives through the loader callback, posted on the handler
 * created with the adapter. The callback rebuilds the group names and their ids in parallel lists,
 * then shows every contact. selectGroup picks the group's list, the filter narrows it into the
 * visible list, and notifyDataSetChanged rebuilds the head-letter index that
 * getFirstContactStartsWithChar reads. Picked contacts that match a loaded phone number go into
 * selectedContacts, and the rest are held as standalone MyContact entries.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.util.ContactGroupsList.ContactGroup;
import com.dorvonor.mmeeting.util.ContactsList.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ContactListAdapter extends BaseAdapter implements Filterable {
	private static final String TAG = ContactListAdapter.class
			.getSimpleName();
	
	private List<Contact> mAllContactsByGroup = new ArrayList<Contact>();
	/**
	 * Stays null until the first load reaches selectGroup, so getCount is 0 before then.
	 */
	private List<Contact> mVisibleContacts;
	private Context mContext;
	private final LayoutInflater mInflater;
	private ArrayAdapter<String> groupListAdapter;
	/**
	 * Runs parallel to groupListAdapter: entry i of the group list has the id at index i. The last
	 * entry is Long.MAX_VALUE for the uncategorized item.
	 */
	private ArrayList<Long> groupIdMap;
	private Handler handler = new Handler();
	private ContactGroupsList groups;
	private ContactsList contacts;
	private ContactLoader2 loader;
	
	private static ContactListAdapter instance = null;
	/**
	 * The first context passed is kept; later calls return the same instance whatever context they
	 * pass.
	 */
	public static ContactListAdapter getDefaultAdapter(Context context) {
		if (instance == null)
			instance = new ContactListAdapter(context);
		return instance;
	}
	
	private final Filter mFilter = new Filter() {
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			// A null constraint yields null results, which publishResults treats as showing the
			// whole group list.
			if (constraint == null) {
				results = null;
			} else {
				ArrayList<Contact> filteredContacts;
				if (null == mAllContactsByGroup) {
					 filteredContacts = new ArrayList<Contact>();
				} else {
					final int lenAllContacts = mAllContactsByGroup.size();
					filteredContacts = new ArrayList<Contact>(lenAllContacts);
					String constrnt = constraint.toString();
					for (int i = 0; i < lenAllContacts; i++) {
						final Contact contact = mAllContactsByGroup.get(i);
						if (contactMatchesFilter(contact, constrnt)) {
							filteredContacts.add(contact);
						}
					}
				}
				results.values = new Result(filteredContacts);
				// The whole match list travels as one Result, so count is 1 even when nothing
				// matched, and publishResults then shows an empty list instead of the full one.
				results.count = 1;
			}
			return results;
		}

		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			if (results == null || results.values == null) {
				mVisibleContacts = mAllContactsByGroup;
			} else {
				mVisibleContacts = ((Result) results.values).contacts;
			}
			// This goes through the override below, so the head-letter index follows the new
			// visible list.
			notifyDataSetChanged();
		}
	};

	public static class ViewHolder {
		public TextView contactName;
		public TextView contactPhoneNo;
		public CheckBox contactSelected;
		public Contact attachedContact;
	}

	public ArrayAdapter<String> getGroupListAdapter() {
		return groupListAdapter;
	}

	private boolean contactsLoaded = false;
	public boolean isContactsLoaded() {
		return contactsLoaded;
	}

	private OnContactLoadedListener listener;
	public boolean isContactsLoaded(OnContactLoadedListener listener) {
		// Only one listener is held, and a later one replaces it; once loaded the caller gets true
		// and must act itself.
		if (!contactsLoaded && listener != null)
			this.listener = listener;
		return contactsLoaded;
	}

	/**
	 * Drops the listener if it is the one stored, so a destroyed screen is not called back.
	 */
	public void removeOnContactLoadedListener(OnContactLoadedListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	public void reloadIfNecessary() {

		// Only reloads after a first load; each part flagged as changed is reloaded and fetched
		// again, and the callback then resets the view to all contacts.
		if (contactsLoaded) {
			if (loader.isGroupChanged()) {
				loader.reloadGroups();
				loader.getGroups(callback, handler);
			}
			if (loader.isContactChanged()) {
				loader.reloadContacts();
				loader.getContacts(callback, handler);
			}
		}
	}

	public static interface OnContactLoadedListener {
		public void onContactLoaded();
	};

	public ContactListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		groupListAdapter = new ArrayAdapter<String>(context,
				R.layout.item_contact_group_entry,
				R.id.contact_group_name, new ArrayList<String>());
		groupIdMap = new ArrayList<Long>();
		
		// The loader's flags start as changed, so reloadAll marks a load in progress before
		// getGroupsAndContacts runs, and the callback is queued until it ends.
		loader = ContactLoader2.getDefaultLoader(context);
		if (loader.isGroupChanged() || loader.isContactChanged())
			loader.reloadAll();
		loader.getGroupsAndContacts(callback, handler);
	}

	public void clearSelectedContacts() {
		selectedContacts.clear();
		standaloneContacts.clear();
		notifyDataSetChanged();
	}

	private boolean contactMatchesFilter(Contact contact, String constrain) {
		boolean matched = false;
		// An empty constraint matches all. One starting with a digit, such as "138", matches
		// phone, pinyin or name. One starting with a letter matches pinyin or name, and any other
		// start matches the name only.
		if (constrain == null || constrain.equals("")) {
			matched = true;
		} else {
			char headChar = constrain.charAt(0);
			if (headChar >= '0' && headChar <= '9') {
				if (contact.getPhone().contains(constrain)
						|| Utils.matchPinyin( constrain,
								contact.getPinyin())
						|| contact.getName().contains(constrain)) {
					matched = true;
				}
			} else if (Utils.isAlpha(headChar)) {
				if (Utils.matchPinyin(constrain, contact.getPinyin())
						|| contact.getName().contains(constrain)) {
					matched = true;
				}
			} else {
				matched = contact.getName().contains(constrain);
			}
		}
		return matched;
	}

	private Contact findContact(MyContact contact,
			Collection<Contact> contacts) {
		// Linear scan by exact phone string; the first match wins, and null means the number is
		// not among loaded contacts.
		Iterator<Contact> iter = contacts.iterator();
		while (iter.hasNext()) {
			Contact match = iter.next();
			if (match.getPhone().equals(contact.getNumber()))
				return match;
		}
		return null;
	}
	
	public int getCount() {
		return mVisibleContacts == null ? 0 : mVisibleContacts.size();

	}

	public Filter getFilter() {
		return mFilter;
	}

	private int[] groupStarts;
	public int getFirstContactStartsWithChar(char ch) {
		int i;
		// Expects '#' or a Latin letter: '#' maps to 0, and a letter is lowercased and shifted by
		// one, so 'A' and 'a' both read groupStarts[1] and 'z' reads groupStarts[26].
		if (ch == '#') {
			i = 0;
		} else {
			if (ch >= 'A' && ch <= 'Z')
				ch = (char) (ch - 'A' + 'a'); 
			i = groupStarts[ch - 'a' + 1];
		}
		return i;
	}
	
	public Object getItem(int position) {
		return visibleContactAt(position);
	}

	public long getItemId(int position) {
		// The adapter gives no stable row ids.
		return -1;
	}

	public Set<MyContact> getSelectedContactsAsMyContact() {
		// Each selected Contact is copied into a new MyContact with its numeric id as a decimal
		// string, so duplicates and order follow MyContact's ordering. Standalone entries are not
		// included.
		TreeSet<MyContact> result = new TreeSet<MyContact>();
		Iterator<Contact> iter = selectedContacts.iterator();
		while (iter.hasNext()) {
			Contact contact = iter.next();
			MyContact mc = new MyContact();
			mc.setId(Long.toString(contact.getId()));
			mc.setName(contact.getName());
			mc.setNumber(contact.getPhone());
			result.add(mc);
		}
		return result;
	}

	public Set<Contact> getSelectedContacts() {
		// The live set is returned, so caller changes alter the adapter's selection.
		return selectedContacts;
	}

	public Set<MyContact> getStandaloneContacts() {
		return standaloneContacts;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate( R.layout.item_contact_list_entry,
					null);
			holder = new ViewHolder();
			holder.contactName = (TextView) convertView.findViewById( R.id.contact_name);
			holder.contactPhoneNo = (TextView) convertView.findViewById( R.id.contact_phone_number);
			holder.contactSelected = (CheckBox) convertView .findViewById( R.id.select_contact_entry);
			// The holder's contact is cleared on reuse and set again below, so it always refers to
			// the row now shown.
			holder.attachedContact = null;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.attachedContact = null;
		}
		
		Contact contact = visibleContactAt(position);
		holder.contactName.setText(contact.getName());
		holder.contactPhoneNo.setText(contact.getPhone());
		// The check state is set from the selection set each time, so a recycled row does not keep
		// an old check.
		holder.contactSelected.setChecked(selectedContacts.contains(contact));
		
		holder.attachedContact = contact;
		return convertView;
	}

	public boolean isContactSelected(Contact contact) {
		return selectedContacts.contains(contact);
	}

	public void notifyDataSetChanged() {
		// The index is rebuilt before observers refresh, so letter jumps match the list they will
		// draw.
		groupStarts = Utils.groupContactByHeadChar(mVisibleContacts);
		super.notifyDataSetChanged();
	}

	public void selectContact(MyContact contact, boolean select) {
		// Relies on contacts having been set by the load callback.
		Contact contactWrap = findContact(contact, contacts.getAllContacts());
		selectContactInternal(contact, contactWrap, select);
	}

	public void selectContact(Contact contact, boolean select) {
		if (select)
			selectedContacts.add(contact);
		else
			selectedContacts.remove(contact);
	}

	private Set<Contact> selectedContacts = new HashSet<Contact>(60); 
	private HashSet<MyContact> standaloneContacts = new HashSet<MyContact>();

	/**
	 * Selecting a matched contact also drops any standalone copy, so one number is not held in
	 * both sets. Deselecting a matched contact leaves standalone entries alone.
	 */
	private void selectContactInternal(MyContact contact,
			Contact contactWrap, boolean select) {
		if (contactWrap == null) {
			if (select)
				standaloneContacts.add(contact);
			else
				standaloneContacts.remove(contact);
		} else {
			if (select) {
				selectedContacts.add(contactWrap);
				standaloneContacts.remove(contact);
			} else {
				selectedContacts.remove(contactWrap);
			}
		}
	}

	public void selectContacts(Collection<MyContact> contacts, boolean select) {
		// The parameter hides the field, so the loaded list is reached through this.contacts.
		selectContactsFrom(contacts, this.contacts.getAllContacts(), select);
	}

	private void selectContactsFrom(Collection<MyContact> contacts,
			Collection<Contact> contactWraps, boolean select) {
		Iterator<MyContact> iter = contacts.iterator();
		while (iter.hasNext()) {
			MyContact mc = iter.next();
			Contact contactWrap = findContact(mc, contactWraps);
			selectContactInternal(mc, contactWrap, select);
		}
	}
	
	/**
	 * Remembered for reselect; -1 means all contacts.
	 */
	private int lastSelectedGroup = -1;
	private String lastConstraint = null;
	
	public void reselect() {
		selectGroup(lastSelectedGroup, lastConstraint);
	}
	
	public void selectGroup(int position) {
		selectGroup(position, null);
	}

	public void selectGroup(int position, String filterConstrain) {
		if (position == -1) {
			mAllContactsByGroup = contacts.getAllContacts();
			mVisibleContacts = contacts.getAllContacts();
		} else {
			long id = Long.MAX_VALUE;
			// An out-of-range position leaves id at Long.MAX_VALUE, the same id as the
			// uncategorized entry. With three groups, positions 3 and 7 both go on with that id.
			try { 
				id = groupIdMap.get(position);
			} catch (Exception e ) { }
			ContactGroup group = groups.getContactGroupById(  id);
			// When no group is found for the id, the uncategorized contacts are shown.
			if (group == null) {
				mAllContactsByGroup = contacts.getUncategorizedContacts();
			} else {
				mAllContactsByGroup = contacts.getContactsByGroup(group.getId());
			}
			mVisibleContacts = mAllContactsByGroup;
		}
		if (filterConstrain != null 
				&& !filterConstrain.equals("")) {
			// Filtering runs asynchronously, so the visible list changes later in publishResults;
			// an empty constraint refreshes at once.
			mFilter.filter(filterConstrain);
		} else {
			notifyDataSetChanged();
		}
		
		lastSelectedGroup = position;
		lastConstraint = filterConstrain;
	}
	
	public Contact visibleContactAt(int index) {
		// Gives null past the end or before the first load.
		if (null == mVisibleContacts || index >= mVisibleContacts.size())
			return null;
		else
			return mVisibleContacts.get(index);
	}

	public void setVisibleContacts(List<Contact> visibleContacts) {
		// Does not notify observers; null restores the current group's full list.
		if (visibleContacts == null)
			mVisibleContacts = mAllContactsByGroup;
		else
			mVisibleContacts = visibleContacts;
	}

	/**
	 * Wraps the filtered list as the single value of the filter results.
	 */
	private static class Result {
		ArrayList<Contact> contacts;

		public Result(ArrayList<Contact> contacts) {
			this.contacts = contacts;
		}
	}

	private ContactLoader2.GetContactsCallback callback = new ContactLoader2.GetContactsCallback() {
        
        @Override
        public void onGetContacts(ContactGroupsList allGroups, ContactsList allContacts) {
        	contactsLoaded = true;
        	// A null list, as the loader hands out while that part reloads, keeps the adapter's
        	// previous one.
        	if (allGroups != null) {
        		groups = allGroups;
        	}

    		groupListAdapter.clear();
    		groupIdMap.clear();
    		for (ContactGroup group : groups.getAllContactGroups()) {
        		groupListAdapter.add(group.getName());
        		groupIdMap.add(group.getId());
    		}
    		// The uncategorized entry always comes last, and its Long.MAX_VALUE id is the same
    		// value selectGroup falls back to.
    		groupListAdapter.add(mContext.getString(R.string.uncategorized));
    		groupIdMap.add(Long.MAX_VALUE);
    		groupListAdapter.notifyDataSetChanged();
    		
        	if (allContacts != null) {
        		contacts = allContacts;
        	}
        	// Resets to all contacts with no filter, so the previous group and constraint are
        	// dropped from reselect.
        	selectGroup(-1);
        	// The listener is not cleared here, so it is called again after every reload.
        	if (listener != null)
        		listener.onContactLoaded();
        }
    };
}
