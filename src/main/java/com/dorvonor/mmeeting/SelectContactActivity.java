/*
 * Lets the user pick contacts and returns them to the caller. The list can be narrowed by a group
 * list, by search text, or jumped through with a letter index. onCreate finds the views; if
 * contacts are not loaded yet, it shows a loading popup and leaves setUserInterface to the loaded
 * listener. setUserInterface wires the listeners and observers and pre-checks any contacts passed
 * in the intent. The selectedContacts count follows the adapter's checks, and confirming returns
 * the selected and standalone contacts under the same extra key.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.util.ContactListAdapter;
import com.dorvonor.mmeeting.util.ContactsList;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.LetterIndexerView;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

import java.util.ArrayList;

@SuppressLint("HandlerLeak")
public class SelectContactActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Both codes start at RESULT_FIRST_USER, the first value Android leaves to apps, so they never
	 * equal RESULT_OK or RESULT_CANCELED.
	 */
	public static final int ContactOKResultCode = RESULT_FIRST_USER;
	public static final int ContactCancelResultCode = RESULT_FIRST_USER + 1;

	/**
	 * The same key reads the already-checked contacts from the incoming intent and carries the
	 * chosen list back in the result.
	 */
	private static final String EXTRA_KEY_ALREADY_CHECKED_CONTACTS = "myContacts";

	private RelativeLayout layout;

	///////////////////////////////
	private ListView mContactList;
	private LetterIndexerView mLetterIndexer;
	private EditText mSelectContactFilter;

	private ListView mGroupList;
	private TextView mShowContacts;
	private TextView mShowContactsWithGroups;

	private View mSeparator;

	private LinearLayout mConfirmSelection;
	private TextView mConfirmText;
	private LinearLayout mCancelSelection;

	private TextView mLetterChar;
	///////////////////////////////

	private int selectedContacts = 0;
	/**
	 * Obtained once in onCreate; every selection, group and filter change afterwards goes through
	 * this adapter.
	 */
	private ContactListAdapter adapter = null;

	private LoadingPopupWindow loading;

	/**
	 * The separator is 8dp wide while the group list is shown and 24dp while it is hidden; onClick
	 * swaps between the two.
	 */
	private LinearLayout.LayoutParams lpSeparator, lpSeparatorNoGroupList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//	# Set contentView
		setContentView(R.layout.layout_select_contacts);

		layout = (RelativeLayout) findViewById(R.id.select_contact_layout);
		adapter = ContactListAdapter.getDefaultAdapter(this);

		//	## Get Views instance
		mSeparator = findViewById(R.id.separator_groups_and_contacts);
		mContactList = (ListView) findViewById(R.id.available_contacts_list);
		mContactList.setSelector(getResources().getDrawable(
				R.drawable.contact_search_icon_bg));
		mLetterIndexer = (LetterIndexerView) findViewById(R.id.contact_letter_indexer);
		mSelectContactFilter = (EditText) findViewById(R.id.select_contact_search);
		mGroupList = (ListView) findViewById(R.id.contact_group_list);
		mShowContacts = (TextView) findViewById(R.id.show_contacts);
		mShowContactsWithGroups = (TextView) findViewById(R.id.show_contacts_with_groups);

		mConfirmSelection = (LinearLayout) findViewById(R.id.confirm_selection);
		mConfirmText = (TextView) findViewById(R.id.confirm_selection_text);
		mConfirmText.setText(getString(R.string.confirm_with_num, 0));
		mCancelSelection = (LinearLayout) findViewById(R.id.cancel_selection);

		mLetterChar = (TextView) findViewById(R.id.select_contact_letter_char);
		mLetterChar.setVisibility(View.GONE);


		mGroupList.setVisibility(View.GONE);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The dp values scale with screen density and the cast truncates; at a density of 2.0, 8dp
		// gives 16px and 24dp gives 48px.
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
		int px_nogrouplist = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
		lpSeparator = new LinearLayout.LayoutParams(px, LinearLayout.LayoutParams.MATCH_PARENT);
		lpSeparatorNoGroupList = new LinearLayout.LayoutParams(px_nogrouplist, LinearLayout.LayoutParams.MATCH_PARENT);
		mSeparator.setLayoutParams(lpSeparatorNoGroupList);

		// If contacts are not ready, nothing is wired here. onContactLoadedListener, handed over
		// in this call and removed in onDestroy, later calls setUserInterface.
		if (adapter.isContactsLoaded(onContactLoadedListener)) {
			setUserInterface(getIntent());
		} else {
			// The popup is anchored to layout, so it is shown from a posted runnable that runs
			// after layout. The re-check skips the popup if loading finished in the meantime.
			layout.post(new Runnable() {
				@Override
				public void run() {
					if (!adapter.isContactsLoaded(null)) {
						loading = new LoadingPopupWindow(SelectContactActivity.this);
						loading.show(layout, getString(R.string.loading_contacts));
					}
				}
			});

		}
	}

	@SuppressWarnings("unchecked")
	private void setUserInterface(Intent intent) {
		// The UI can be set up again after a reload, so old checks are cleared and the list is
		// reset to all contacts before the intent's contacts are applied.
		adapter.clearSelectedContacts();
		// -1 selects no group, i.e. all contacts
		adapter.selectGroup(-1);

		mContactList.setOnItemClickListener(SelectContactActivity.this);

		ArrayList<MyContact> myContacts = null;
		if (intent.hasExtra(EXTRA_KEY_ALREADY_CHECKED_CONTACTS))
			myContacts = intent.getParcelableArrayListExtra(EXTRA_KEY_ALREADY_CHECKED_CONTACTS);
		// The counter starts from the incoming list size; the 29 limit in onItemClick counts these
		// pre-checked contacts as well.
		if (myContacts != null) {
			adapter.selectContacts(myContacts, true);
			selectedContacts = myContacts.size();
			mConfirmText.setText(getString(R.string.confirm_with_num, selectedContacts));
		}
		mContactList.setOnScrollListener(onScrollListener);
		mShowContacts.setOnClickListener(this);
		mShowContactsWithGroups.setOnClickListener(this);
		mConfirmSelection.setOnClickListener(this);
		mCancelSelection.setOnClickListener(this);
		// Colours the tapped group row, restores the colour of the row tapped before, and keeps
		// the current search text while switching group. lastView records the highlighted row for
		// cancelGroupSelection.
		mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.contact_group_name);
				tv.setTextColor(getResources().getColor(R.color.blue_text_color));
				if (lastView != null && lastView != view) {
					TextView last_tv = (TextView) lastView.findViewById(R.id.contact_group_name);
					last_tv.setTextColor(getResources().getColor(R.color.text_color));
				}
				lastView = view;
				adapter.selectGroup(position, mSelectContactFilter.getText().toString());
			}
		});
		mContactList.setAdapter(adapter);

		mGroupList.setAdapter(adapter.getGroupListAdapter());
		// When group data changes, the highlighted group row may no longer match, so the group
		// selection is dropped. Each load calls this again, so the observer set before goes.
		if (dso != null)
			adapter.getGroupListAdapter().unregisterDataSetObserver(dso);
		dso = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				cancelGroupSelection();
			}
		};
		adapter.getGroupListAdapter().registerDataSetObserver(dso);

		mSelectContactFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Empty text is passed to the filter as null, not as an empty string, to clear the
				// filter.
				if (adapter != null && adapter.getFilter() != null) {
					if (s == null || s.length() == 0) {
						adapter.getFilter().filter(null);
					} else {
						adapter.getFilter().filter(s);
					}
				}
			}
		});

		mLetterIndexer.setOnLetterSelectedListener(new LetterIndexerView.LetterSelectedListener() {
			@Override
			public void onEnter() {
			}
			@Override
			public void onLeave() {
				mLetterChar.setVisibility(View.GONE);
				letterIndexerSelectedChar = null;
			}
			@Override
			public void onLetterSelected(int position, char c) {
				mContactList.setSelection(adapter.getFirstContactStartsWithChar(c));
				// The ACTION_CANCEL event ends any touch or fling in progress in the list, which
				// could move it away from the jump. The selection is then set again after it.
				mContactList.dispatchTouchEvent(MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
						MotionEvent.ACTION_CANCEL, 0, 0, 0));
				mContactList.setSelection(adapter.getFirstContactStartsWithChar(c));
				mLetterChar.setText(String.valueOf(c));

				mLetterChar.setVisibility(View.VISIBLE);
				// While a letter is held, onScroll only updates the bubble when the top row starts
				// with that letter, so the indexer's letter is not overwritten.
				letterIndexerSelectedChar = c;
			}
		});
		if (letterDso != null)
			adapter.unregisterDataSetObserver(letterDso);
		// Whenever the contact data changes, for example after filtering, the list jumps back to
		// the letter the indexer still holds.
		letterDso = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				Character c = mLetterIndexer.getSelectedChar();
				if (c != null) {
					mContactList.setSelection(adapter.getFirstContactStartsWithChar(c));
				}
			}
		};
		adapter.registerDataSetObserver(letterDso);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both observers are detached so the adapter keeps no callbacks into this destroyed
		// screen.
		if (dso != null && adapter != null) {
			adapter.getGroupListAdapter().unregisterDataSetObserver(dso);
			dso = null;
		}
		if (letterDso != null && adapter != null) {
			adapter.unregisterDataSetObserver(letterDso);
			letterDso = null;
		}
		// Left while contacts were loading: the popup goes and the screen is not called back.
		adapter.removeOnContactLoadedListener(onContactLoadedListener);
		if (loading != null) loading.hide();
	}

	/**
	 * The highlighted group row, or null when no group is chosen; cancelGroupSelection relies on
	 * that null.
	 */
	private View lastView = null;
	private DataSetObserver dso = null;
	private DataSetObserver letterDso = null;

	/**
	 * Does nothing when no group is highlighted. Otherwise it resets the row colour and shows all
	 * contacts again (-1), keeping the search text.
	 */
	private void cancelGroupSelection() {
		if (lastView != null) {
			TextView tv = (TextView) lastView.findViewById(R.id.contact_group_name);
			tv.setTextColor(getResources().getColor(R.color.text_color));
			lastView = null;
			adapter.selectGroup(-1, mSelectContactFilter.getText().toString());
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Hiding the group list also drops any chosen group, so the full list shows. The
			// groups tab below only reveals the list and leaves the current group alone.
			case R.id.show_contacts:
				mShowContacts.setBackgroundResource(R.drawable.top_tab_select_bg);
				mShowContacts.setTextColor(getResources().getColor(R.color.tab_text_color_press));
				mShowContactsWithGroups.setBackgroundResource(0);
				mShowContactsWithGroups.setTextColor(getResources().getColor(R.color.tab_text_color_normal));
				mGroupList.setVisibility(View.GONE);
				mSeparator.setLayoutParams(lpSeparatorNoGroupList);
				cancelGroupSelection();
				break;
			case R.id.show_contacts_with_groups:
				mShowContacts.setBackgroundResource(0);
				mShowContacts.setTextColor(getResources().getColor(R.color.tab_text_color_normal));
				mShowContactsWithGroups.setBackgroundResource(R.drawable.top_tab_select_bg);
				mShowContactsWithGroups.setTextColor(getResources().getColor(R.color.tab_text_color_press));
				mSeparator.setLayoutParams(lpSeparator);
				mGroupList.setVisibility(View.VISIBLE);
				break;
			case R.id.cancel_selection:
				// Different event ids record whether the group tab was open when the screen was
				// left.
				if (mGroupList.getVisibility() == View.VISIBLE) {
					StatisticsUtil.getLogAgent().onEvent("0018");
				} else {
					StatisticsUtil.getLogAgent().onEvent("0016");
				}
				finish();
				break;
			case R.id.confirm_selection:
				Intent intent = new Intent();
				// The screen finishes with ContactOKResultCode and the collected list under the
				// key that was read on entry.
				ArrayList<MyContact> myContacts = collectContacts();
				intent.putExtra(EXTRA_KEY_ALREADY_CHECKED_CONTACTS, myContacts);
				setResult(ContactOKResultCode, intent);

				if (mGroupList.getVisibility() == View.VISIBLE) {
					StatisticsUtil.getLogAgent().onEvent("0017");
				} else {
					StatisticsUtil.getLogAgent().onEvent("0015");
				}
				finish();
				break;
			default:
				break;
		}
	}

	private ArrayList<MyContact> collectContacts() {
		// 30 is only the initial capacity; both lists are added whatever their size.
		ArrayList<MyContact> list = new ArrayList<MyContact>(30);
		list.addAll(adapter.getSelectedContactsAsMyContact());
		list.addAll(adapter.getStandaloneContacts());
		return list;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		int start = adapterView.getFirstVisiblePosition();
		// getChildAt counts only visible children, so the adapter position is offset by the first
		// visible one. For example, position 12 with 10 first visible gives child 2.
		ContactListAdapter.ViewHolder holder = (ContactListAdapter.ViewHolder) adapterView.getChildAt(position-start).getTag();
		if (holder.contactSelected.isChecked()) {
			selectContact(holder, false);
		} else {
			// New checks are refused once 29 are selected; unchecking is always allowed.
			if (selectedContacts >= 29) {
				Toast.makeText(this, getString(R.string.reached_maximum_attendees_limit), Toast.LENGTH_LONG).show();
			} else {
				selectContact(holder, true);
			}
		}
	}

	private void selectContact(ContactListAdapter.ViewHolder holder, boolean checked) {
		ContactsList.Contact contact = holder.attachedContact;
		// The XOR is true only when the adapter's state differs from the request, so the counter
		// moves only on a real change. For example, a contact already selected with checked true
		// gives false, and nothing changes.
		boolean checkStateAccordsChange = (adapter.isContactSelected(contact) ^ checked);
		if (checkStateAccordsChange) {
			holder.contactSelected.setChecked(checked);
			adapter.selectContact(contact, checked);
			selectedContacts += checked ? 1 : -1;
			mConfirmText.setText(getString(R.string.confirm_with_num, selectedContacts));
		}
	}

	/**
	 * Shows the letter bubble while the finger drags and hides it when the list stops. A fling
	 * that reaches either end hides it after a short delay.
	 */
	private ListView.OnScrollListener onScrollListener = new ListView.OnScrollListener() {
		private boolean isFling = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mLetterChar.setVisibility(View.GONE);
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mLetterChar.setVisibility(View.VISIBLE);
					isFling = false;
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					isFling = true;
					break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
							 int visibleItemCount, int totalItemCount) {
			ContactsList.Contact c = (ContactsList.Contact) view.getItemAtPosition(firstVisibleItem);
			if (c != null && !TextUtils.isEmpty(c.getSortKey())) {
				char sortedChar = Utils.headCharOfContact(c);
				// Contacts whose head character is not a letter share the '#' bubble.
				if (!Utils.isAlpha(sortedChar)) sortedChar = '#';
				if (letterIndexerSelectedChar == null ||
						letterIndexerSelectedChar.charValue() == sortedChar)
					mLetterChar.setText(String.valueOf(sortedChar));
			}
			// The end test holds when the last row is on screen; for example, first 40, visible 10
			// and total 50 gives 50 >= 50. isFling is cleared so only one hide message is sent per
			// fling.
			if (isFling && ((firstVisibleItem + visibleItemCount >= totalItemCount) || firstVisibleItem == 0)) {
				isFling = false;
				mHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			mLetterChar.setVisibility(View.GONE);
		}
	};

	/**
	 * Set by the indexer while a letter is held and cleared in onLeave.
	 */
	private Character letterIndexerSelectedChar = null;

	/**
	 * Runs when loading finishes: it hides the popup if one was shown and builds the UI from the
	 * launching intent.
	 */
	private ContactListAdapter.OnContactLoadedListener onContactLoadedListener = new ContactListAdapter.OnContactLoadedListener() {
		@Override
		public void onContactLoaded() {
			if (loading != null) loading.hide();
			setUserInterface(getIntent());
		}
	};
}
