/*
 * Shows the contacts in a filterable, letter-indexed list where the user ticks people, then starts
 * an immediate or scheduled conference or builds a group from them. The contacts come from a
 * ContactListAdapter. Until it reports that loading is done, a loading popup shows and the list
 * wiring in setUserInterface waits for onContactLoadedListener. Ticks go through selectContact,
 * which keeps the adapter's selection set, the row checkbox and the selectedContacts counter in
 * step. updateActionBar shows the action bar only while that count is above zero. On first use, a
 * one-time guide popup highlights the first row, and the preference guideLooked records that it
 * was seen.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ContactGroup;
import com.dorvonor.mmeeting.util.ContactListAdapter;
import com.dorvonor.mmeeting.util.ContactListAdapter.ViewHolder;
import com.dorvonor.mmeeting.util.ContactsList;
import com.dorvonor.mmeeting.util.ContactsList.Contact;
import com.dorvonor.mmeeting.util.GotoConferencenListTabUtils;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.LoginHintUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.LetterIndexerView;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ContactListActivity extends TracingActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Tags put on the four action-bar buttons in setUserInterface; onClick reads the tag back to
     * choose which action runs.
     */
    private final int SELECTION_COUNT = 1;
    private final int HOLD_IMMEDIATE_CONF = 2;
    private final int SCHEDULE_CONF = 3;
    private final int MAKE_GROUP = 4;

    /**
     * Request codes for startActivityForResult; onActivityResult does not look at them and handles
     * both results the same way.
     */
    private static final int REQ_MAKE_CONF = 11;
    private static final int REQ_MAKE_GROUP = 12;
    /**
     * Private preferences holding the guideLooked flag, which stops the first-use guide from
     * showing again once set.
     */
    private SharedPreferences pref;

    private EditText mFilterContact;
    private ListView mContactList;
    private View mActionBar;
    private TextView mSelectionCountButton;
    private TextView mImmediateConfButton;
    private TextView mScheduleConfButton;
    private TextView mMakeGroupButton;
    /**
     * Number of ticked contacts, changed only in selectContact and reset with the adapter's
     * selection; zero hides the action bar.
     */
    private int selectedContacts = 0;
    /**
     * True while the list shows every contact; false while it shows only the ticked ones after the
     * selection-count button was pressed.
     */
    private boolean showAllContacts = true;
    private TextView mLetterChar;
    private LetterIndexerView mLetterIndexer;
    private ContactListAdapter adapter = null;
    private LinearLayout layout;
    private LoadingPopupWindow loading;

    /**
     * Non-null only while the guide popup is on screen; the back key and onPause use it to close
     * the guide.
     */
    private PopupWindow guideWindow = null;

    /**
     * Hides the floating letter when a delayed message arrives. The weak reference lets the
     * activity be collected while a message is still queued; a collected activity turns the
     * message into a no-op.
     */
    private static class MyHandler extends Handler {
        private final WeakReference<ContactListActivity> outer;

        public MyHandler(WeakReference<ContactListActivity> outer) {
            this.outer = outer;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContactListActivity outer = this.outer.get();
            if (outer != null) {
                outer.mLetterChar.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Closes the first-use guide. It stores the flag so the guide is not shown again and unticks
     * the first row that showGuideIfNecessary ticked as a demonstration. It then re-enables the
     * list and the search box, which were locked while the guide was up, and dismisses the popup.
     */
    private void setGuideLooked(PopupWindow popup) {
        pref.edit().putBoolean("guideLooked", true).commit();
        // Uses the first child currently on screen; if the list has no children, nothing is
        // unticked.
        View v = mContactList.getChildAt(0);
        if (v != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            selectContact(holder, false);
        }
        mContactList.setEnabled(true);
        mFilterContact.setFocusable(true);
        mFilterContact.setFocusableInTouchMode(true);
        mFilterContact.requestFocus();
        guideWindow = null;
        popup.dismiss();
    }

    /**
     * Builds the guide only when the flag is unset. The work runs in a posted Runnable because
     * child views and their screen positions exist only after layout.
     */
    private void showGuideIfNecessary() {
        boolean guideLooked = pref.getBoolean("guideLooked", false);
        if (!guideLooked) {
            Runnable update = new Runnable() {
                final int MAX_EXECUTED = 8;
                private int executed = 0;

                @Override
                public void run() {
                    View v = mContactList.getChildAt(0);
                    // The list may have no children yet; retry on the next layout pass, at most 8
                    // times, then give up without the guide.
                    if (v == null && executed < MAX_EXECUTED) {
                        layout.post(this);
                        ++executed;
                    } else if (v != null) {
                        FrameLayout guide = (FrameLayout) LayoutInflater.from(ContactListActivity.this).inflate(
                                R.layout.popup_guide, null);

                        ImageView maskBefore = (ImageView) guide.findViewById(R.id.mask_before);
                        ImageView maskHL = (ImageView) guide.findViewById(R.id.mask_highlight);
                        ImageView hint = (ImageView) guide.findViewById(R.id.mask_hint);

                        // Full-screen, non-focusable popup; tapping anywhere on it closes the
                        // guide through setGuideLooked.
                        final PopupWindow popup = new PopupWindow(guide, LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT, false);

                        guide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setGuideLooked(popup);
                            }
                        });
                        guideWindow = popup;

                        // The masks are sized from the first row's position on screen. The top
                        // mask covers everything above the row, the highlight spans one row
                        // height, and the hint is padded down to three quarters into the row. For
                        // a row at y=300 with height 120, this gives a 300-pixel top mask, a
                        // 120-pixel highlight and a hint padding of 300 + 120/4*3 = 390.
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);
                        int itemHeight = v.getHeight();

                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(maskBefore.getLayoutParams());
                        params.height = loc[1];
                        maskBefore.setLayoutParams(params);

                        params = new LinearLayout.LayoutParams(maskHL.getLayoutParams());
                        params.height = itemHeight;
                        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
                        maskHL.setLayoutParams(params);

                        hint.setPadding(0, loc[1] + itemHeight / 4 * 3, 0, 0);

                        // Ticks the highlighted row as a demonstration and blocks focus on the
                        // search box while the guide is up; setGuideLooked undoes both.
                        ViewHolder holder = (ViewHolder) v.getTag();
                        selectContact(holder, true);
                        mFilterContact.setFocusable(false);
                        mFilterContact.setFocusableInTouchMode(false);

                        popup.showAtLocation(layout, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
            };

            layout.post(update);
        }
    }

    /**
     * Finds the views, hides the letter overlay and the action bar, and opens the preferences
     * before checking the adapter, because setUserInterface reads pref and those views. If
     * contacts are already loaded, the list is wired at once; otherwise the listener passed to
     * isContactsLoaded calls setUserInterface later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_contact_list);

        adapter = ContactListAdapter.getDefaultAdapter(this);
        layout = (LinearLayout) findViewById(R.id.contact_list_layout);
        mContactList = (ListView) findViewById(R.id.contact_list);
        mFilterContact = (EditText) findViewById(R.id.edSearch);
        mActionBar = findViewById(R.id.contact_list_action_bar);
        mSelectionCountButton = (TextView) findViewById(R.id.selection_count);
        mImmediateConfButton = (TextView) findViewById(R.id.hold_immediate_conf);
        mScheduleConfButton = (TextView) findViewById(R.id.schedule_conf);
        mMakeGroupButton = (TextView) findViewById(R.id.make_group);
        mLetterIndexer = (LetterIndexerView) findViewById(R.id.contact_letter_indexer);
        mLetterChar = (TextView) findViewById(R.id.contact_list_letter_char);
        mLetterChar.setVisibility(View.GONE);
        mActionBar.setVisibility(View.GONE);
        pref = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);

        // 加载联系人列表
        if (adapter.isContactsLoaded(onContactLoadedListener)) {
            setUserInterface();
        } else {
            // The loading popup is deferred until after layout, and the load state is checked
            // again so no popup appears if loading finished in the meantime.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    if (!adapter.isContactsLoaded(null)) {
                        loading = new LoadingPopupWindow(ContactListActivity.this);
                        loading.show(layout, getString(R.string.loading_contacts));
                    }
                }
            });
        }
    }

    /**
     * While the guide is open, the back key only closes it and is consumed; otherwise
     * Utils.showExitDialog gets the first chance to consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (guideWindow != null) {
            setGuideLooked(guideWindow);
            return true;
        } else {
            if (Utils.showExitDialog(this, keyCode)) {
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Wires the list, buttons, search box and letter index to the loaded adapter; it runs from
     * onCreate or from onContactLoadedListener. The list stays disabled until the guide is closed,
     * so taps cannot reach the rows underneath it.
     */
    private void setUserInterface() {
        boolean guideLooked = pref.getBoolean("guideLooked", false);
        if (!guideLooked) {
            mContactList.setEnabled(false);
        }

        mContactList.setOnItemClickListener(this);

        mSelectionCountButton.setTag(SELECTION_COUNT);
        mSelectionCountButton.setOnClickListener(this);

        mImmediateConfButton.setTag(HOLD_IMMEDIATE_CONF);
        mImmediateConfButton.setOnClickListener(this);

        mScheduleConfButton.setTag(SCHEDULE_CONF);
        mScheduleConfButton.setOnClickListener(this);

        mMakeGroupButton.setTag(MAKE_GROUP);
        mMakeGroupButton.setOnClickListener(this);

        mContactList.setOnScrollListener(onScrollListener);
        mContactList.setAdapter(adapter);

        // Tapping the search box while only ticked contacts are shown switches back to the full
        // list; the log lines only record which branch ran.
        mFilterContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i("TAG", "onClick");
                if (!showAllContacts) {
                    LogUtils.i("TAG", "showAllContacts");
                    showAllContacts();
                } else {
                    LogUtils.i("TAG", "not showAllContacts");
                }
            }
        });

        mFilterContact.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text is handed to the filter as null rather than as an empty sequence.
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
            public void onLetterSelected(int index, char selectedChar) {
                // Sends a cancel event first, so a touch or scroll already under way in the list
                // is ended before the jump. The list then moves to the first contact starting with
                // the letter, and the overlay shows that letter.
                mContactList.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
                mContactList.setSelection(adapter.getFirstContactStartsWithChar(selectedChar));
                mLetterChar.setText(String.valueOf(selectedChar));
                mLetterChar.setVisibility(View.VISIBLE);
                // Remembered so that onScroll does not overwrite the overlay with a different
                // letter while the indexer is held.
                letterIndexerSelectedChar = selectedChar;
            }

            @Override
            public void onLeave() {
                mLetterChar.setVisibility(View.GONE);
                letterIndexerSelectedChar = null;
            }

            @Override
            public void onEnter() {
                // do nothing
            }
        });

        /**
         * 监听器
         */
        // Each load calls this again, so the observer set before goes.
        if (dso != null) {
            adapter.unregisterDataSetObserver(dso);
        }
        // After each data change, such as a new filter result, scrolls back to the first contact
        // of the letter still selected in the indexer.
        dso = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Character ch = mLetterIndexer.getSelectedChar();
                if (ch != null) {
                    mContactList.setSelection(adapter.getFirstContactStartsWithChar(ch));
                }
            }
        };
        adapter.registerDataSetObserver(dso);
    }

    private DataSetObserver dso = null;

    @Override
    protected void onDestroy() {
        // Removing the observer stops the adapter from calling back into this activity after it is
        // gone.
        if (dso != null && adapter != null) {
            adapter.unregisterDataSetObserver(dso);
            dso = null;
        }
        // Left while contacts were loading: the popup goes and the screen is not called back.
        adapter.removeOnContactLoadedListener(onContactLoadedListener);
        if (loading != null) {
            loading.hide();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Attendees are built from the current selection before the switch, even for the
        // selection-count button, which does not use them.
        int id = (Integer) v.getTag();
        List<Attendee> attendees = collectAttendees();
        switch (id) {
            // The selection-count button toggles views. From the full list, it shows only the
            // ticked contacts, sorted, and hides the letter index; from that view, it returns to
            // the full list.
            case SELECTION_COUNT:
                if (!showAllContacts) {
                    showAllContacts();
                } else {
                    // Copies the selected set into a list so it can be sorted and given to the
                    // adapter as the visible rows.
                    Set<ContactsList.Contact> selectedContacts = adapter.getSelectedContacts();
                    List<ContactsList.Contact> visibleContacts = new ArrayList<ContactsList.Contact>();
                    Iterator<ContactsList.Contact> it = selectedContacts.iterator();
                    while (it.hasNext()) {
                        visibleContacts.add(it.next());
                    }
                    ContactsList.Contact.sortContacts(visibleContacts);
                    adapter.setVisibleContacts(visibleContacts);
                    adapter.notifyDataSetChanged();
                    mSelectionCountButton.setText(R.string.all_contacts);
                    mLetterIndexer.setVisibility(View.INVISIBLE);
                    showAllContacts = false;
                }
                break;
            case HOLD_IMMEDIATE_CONF:
                makeConf(attendees, true);
                // Each action logs its own statistics event after it starts.
                StatisticsUtil.getLogAgent().onEvent("0023");
                break;
            case SCHEDULE_CONF:
                makeConf(attendees, false);
                StatisticsUtil.getLogAgent().onEvent("0024");
                break;
            case MAKE_GROUP:
                makeGroup(attendees);
                StatisticsUtil.getLogAgent().onEvent("0025");
                break;
            default:
                break;
        }
    }

    /**
     * Letter currently held in the indexer, or null once the finger has left it; onScroll reads
     * it.
     */
    private Character letterIndexerSelectedChar = null;

    /**
     * Drives the floating letter: it shows during touch scrolling with the head letter of the top
     * row and hides when scrolling is idle. It also hides with a delay when a fling reaches either
     * end. On the first callback with visible rows, it also triggers the first-use guide.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        private boolean isFling = false;
        private boolean guideShown = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    isFling = true;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    mLetterChar.setVisibility(View.VISIBLE);
                    isFling = false;
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mLetterChar.setVisibility(View.GONE);
                    isFling = false;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // A top row whose head character is not a letter shows '#' in the overlay.
            Contact contact = (Contact) view.getItemAtPosition(firstVisibleItem);
            if (contact != null && !TextUtils.isEmpty(contact.getSortKey())) {
                char ch = Utils.headCharOfContact(contact);
                if (!Utils.isAlpha(ch)) {
                    ch = '#';
                }
                // While a letter is held, only a top row with that same letter updates the
                // overlay, so rows passing during the jump do not replace the chosen letter.
                if (letterIndexerSelectedChar == null || letterIndexerSelectedChar.charValue() == ch) {
                    mLetterChar.setText(String.valueOf(ch));
                }
            }

            // When a fling reaches the last or the first row, the overlay is hidden 200 ms later
            // through mHandler. Clearing isFling means only one message is sent per fling.
            if (isFling && (firstVisibleItem + visibleItemCount >= totalItemCount || firstVisibleItem == 0)) {
                isFling = false;
                mHandler.sendEmptyMessageDelayed(0, 200);
            }

            // guideShown makes this run once, on the first scroll callback that has visible rows,
            // because the guide needs an actual first row to highlight.
            if (!guideShown && visibleItemCount > 0) {
                showGuideIfNecessary();
                guideShown = true;
            }
        }
    };

    /**
     * Called by the adapter when loading ends; it hides the loading popup if one was shown and
     * then wires the list.
     */
    private ContactListAdapter.OnContactLoadedListener onContactLoadedListener =
            new ContactListAdapter.OnContactLoadedListener() {
                @Override
                public void onContactLoaded() {
                    if (loading != null) {
                        loading.hide();
                    }
                    setUserInterface();
                }
            };

    /**
     * Clears the visible-contacts restriction so the adapter shows all rows again, then restores
     * the count label and the letter index.
     */
    private void showAllContacts() {
        adapter.setVisibleContacts(null);
        adapter.notifyDataSetChanged();
        mSelectionCountButton.setText(String.format(getString(R.string.selection_count),
                selectedContacts));
        mLetterIndexer.setVisibility(View.VISIBLE);
        showAllContacts = true;
    }

    /**
     * Turns each selected contact into an Attendee holding its name, with its phone number as the
     * address. The order follows the iteration order of the selection set and is not sorted.
     */
    private List<Attendee> collectAttendees() {
        List<Attendee> result = new ArrayList<Attendee>(30);
        Set<Contact> selectedContacts = adapter.getSelectedContacts();
        Iterator<Contact> iter = selectedContacts.iterator();
        while (iter.hasNext()) {
            Contact contact = iter.next();
            Attendee attendee = new Attendee();
            AddressEntry addressEntry = new AddressEntry();
            addressEntry.setAddress(contact.getPhone());
            attendee.setAttendeeName(contact.getName());
            attendee.setAddressEntry(addressEntry);
            result.add(attendee);
        }
        return result;
    }

    /**
     * Only a logged-in user reaches the editor. The attendees go into a new ConferenceInfo handed
     * over through the static PhoneGolbal.editConference. The requestCode extra tells
     * ConferenceEditActivity whether to create an immediate or a scheduled conference. A user who
     * is not logged in is asked to log in instead, and each path logs its own statistics events.
     */
    private void makeConf(List<Attendee> attendees, boolean immediate) {
        if (LoginControl.getInstance().isLogin()) {
            ConferenceInfo confInfo = new ConferenceInfo();
            Iterator<Attendee> iter = attendees.iterator();
            while (iter.hasNext()) {
                confInfo.addAttendees(iter.next());
            }
            PhoneGolbal.editConference = confInfo;
            int requestCode = immediate ? ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE : ConferenceEditActivity.REQUEST_CODE_SCHEDULE_CONFERENCE;
            Intent intent = new Intent(this, ConferenceEditActivity.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("hasRequestBaseInfo", true);
            startActivityForResult(intent, REQ_MAKE_CONF);
            StatisticsUtil.getLogAgent().onEvent("0110");
            StatisticsUtil.setIsImmediate(immediate);
            // 立即会议和预约会议的流概代码不一样
            if (immediate) {
                StatisticsUtil.getLogAgent().onEvent("0113");
            } else {
                StatisticsUtil.getLogAgent().onEvent("0111");
            }
        } else {
            LoginHintUtils.askToLogin(this, R.string.ask_to_login_create);
            StatisticsUtil.getLogAgent().onEvent("0083");
            StatisticsUtil.setIsImmediate(immediate);
            // 立即会议和预约会议的流概代码不一样
            if (immediate) {
                StatisticsUtil.getLogAgent().onEvent("0089");
            } else {
                StatisticsUtil.getLogAgent().onEvent("0084");
            }
        }
    }

    /**
     * Hands a new ContactGroup holding the attendees to GroupEditActivity through the static
     * PhoneGolbal.editContactGroup and opens it with the group-create request code in the
     * requestCode extra.
     */
    private void makeGroup(List<Attendee> attendees) {
        ContactGroup group = new ContactGroup();
        group.getAttendees().addAll(attendees);
        PhoneGolbal.editContactGroup = group;
        Intent intent = new Intent(this, GroupEditActivity.class);
        intent.putExtra("requestCode", GroupListActivity.GroupCreateRequestCode);
        intent.putExtra("hasRequestBaseInfo", true);
        startActivityForResult(intent, REQ_MAKE_GROUP);
    }

    /**
     * Any return from the conference or group editor, whatever the request or result code, clears
     * the ticks and passes the result code to GotoConferencenListTabUtils.afterCreateConference.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        clearCheckedContacts();
        GotoConferencenListTabUtils.afterCreateConference(this, resultCode);
    }

    private void clearCheckedContacts() {
        adapter.clearSelectedContacts();
        selectedContacts = 0;
        updateActionBar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getChildAt indexes only on-screen children, so the first visible position is subtracted;
        // for example, position 12 with first visible 10 uses child 2.
        int start = parent.getFirstVisiblePosition();
        final ViewHolder holder = (ViewHolder) parent.getChildAt(position - start).getTag();
        if (holder.contactSelected.isChecked()) {
            selectContact(holder, false);
        } else {
            // A new tick is refused with a toast once 29 contacts are selected, so clicking never
            // raises the count above 29.
            if (selectedContacts >= 29) {
                Toast.makeText(this, getString(R.string.reached_maximum_attendees_limit),
                        Toast.LENGTH_LONG).show();
            } else {
                selectContact(holder, true);
            }
        }
        updateActionBar();
    }

    /**
     * Acts only when the wanted state differs from the adapter's (the XOR), so a repeated call
     * leaves selectedContacts unchanged. The count label is refreshed only while the full list is
     * shown, because in the selected-only view the button shows the all-contacts text.
     */
    private void selectContact(ViewHolder holder, boolean selected) {
        boolean prevState = adapter.isContactSelected(holder.attachedContact);
        if (prevState ^ selected) {
            holder.contactSelected.setChecked(selected);
            adapter.selectContact(holder.attachedContact, selected);
            selectedContacts += selected ? 1 : -1;
            if (showAllContacts) {
                mSelectionCountButton.setText(String.format(getString(R.string.selection_count),
                        selectedContacts));
            }
        }
    }

    /**
     * Any nonzero count shows the action bar.
     */
    private void updateActionBar() {
        switch (selectedContacts) {
            case 0:
                mActionBar.setVisibility(View.GONE);
                break;
            default:
                mActionBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * An open guide is closed and marked as seen when the activity leaves the foreground, so it
     * will not come back.
     */
    @Override
    protected void onPause() {
        if (guideWindow != null) {
            setGuideLooked(guideWindow);
        }
        super.onPause();
    }

    /**
     * Drops any selected-only view when the screen is hidden; onResume resets the rest of the
     * state.
     */
    @Override
    protected void onStop() {
        adapter.setVisibleContacts(null);
        super.onStop();
    }

    /**
     * Fetches the adapter again and, if contacts are loaded, clears the ticks, the group
     * selection, the filter text and the selected-only mode. Each visit then starts on the full,
     * unfiltered list with nothing ticked.
     */
    @Override
    protected void onResume() {
        super.onResume();
        adapter = ContactListAdapter.getDefaultAdapter(this);
        if (adapter.isContactsLoaded()) {
            adapter.clearSelectedContacts();
            adapter.selectGroup(-1);
            selectedContacts = 0;
            showAllContacts = true;
            mFilterContact.setText("");
            mLetterIndexer.setVisibility(View.VISIBLE);
            updateActionBar();
        }
    }

    /**
     * Holds only a weak reference to this activity; it is used to hide the floating letter after a
     * fling.
     */
    private Handler mHandler = new MyHandler(new WeakReference<ContactListActivity>(this));
}
