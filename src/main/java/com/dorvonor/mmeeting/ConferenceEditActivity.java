/*
 * Drives one screen that creates an immediate conference, schedules a new one or edits an existing
 * scheduled one, chosen by the requestCode extra. onCreate looks up the views and calls init,
 * which fills the subject, duration, start time and attendee list either from defaults or from a
 * conference handed over in PhoneGolbal.editConference, then clears that hand-off. The attendees
 * list is the shared state: the contact picker result, the manual add dialog and the row delete
 * icon all change it and recompute attendeeFlag, and checkFinishFlag combines that flag with
 * timeFlag to enable the Complete button. onRightClick validates the input and sends either a
 * create or a modify request through ConferenceControl. The matching listener moves to the UI
 * thread, reports the outcome in a dialog and finishes the screen when that dialog is dismissed.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.ConferenceControl.ScheduleConferenceListener;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ScheduleConferenceResponse;
import com.dorvonor.mmeeting.util.ContactLoader2;
import com.dorvonor.mmeeting.util.ContactsList.Contact;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.SystemIst;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.Utils.PhoneCheckResult;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.DialogDateTimeAlert;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;
import com.dorvonor.mmeeting.view.MyAutoCompleteTextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @className: ConferenceEditActivity
 * @classDescription:会诊编辑界面
 */
public class ConferenceEditActivity extends WoodHeaderActivity implements OnClickListener {

    // --------------------------------常量----------------------------------------------------------------------

    public static final String EXTRA_REQUEST_CODE = "requestCode";
    /**
     * Boolean extra; when true for a new conference, init takes a prefilled conference from
     * PhoneGolbal.editConference instead of starting from defaults.
     */
    public static final String EXTRA_REQUEST_BASE_INFO = "hasRequestBaseInfo";

    /**
     * Values of the requestCode extra: 1 and 2 create a conference (immediate or scheduled), and 3
     * edits one; the value picks the title, the start-time handling and which server call
     * onRightClick makes.
     */
    public static final int REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE = 1;
    public static final int REQUEST_CODE_SCHEDULE_CONFERENCE = 2;
    public static final int REQUEST_CODE_UPDATE_CONFERENCE = 3;
    /**
     * Request code for SelectContactActivity; onActivityResult handles a result only when it comes
     * back with this code.
     */
    public static final int ContactRequestCode = 0;             //参会人员列表选择联系人的标识

    /**
     * Result codes passed to setResult just before the screen finishes after a successful create
     * or update.
     */
    public static final int ConferenceCreateOKResultCode = 10;  // 创建会议结束码
    public static final int ConferenceUpdateOKResultCode = 11;  // 修改会议结束码

    // ---------------------------------------------------------------------------------------

    private Context context;

    /**
     * Conference length in whole hours; onRightClick multiplies it by 3600000 to get milliseconds.
     * It comes from the "confInterval" preference (default 1) or from an existing conference's
     * length.
     */
    private int conferenceTime;
    /**
     * Subject suggestions from a string array resource; element 0 is the default subject and the
     * whole array backs AutoCompleteAdapter, so the array must not be empty.
     */
    private String[] conferenceSubjects;
    private ConferenceInfo createConference;
    /**
     * Copy of editConference with the edited values, built in onRightClick; it is kept in a field
     * so the modify listener can save exactly what was sent once the server accepts it.
     */
    private ConferenceInfo newEditConference;
    private ContactAdapter contactAdapter;
    /**
     * Non-null only while a create or modify request is in flight; onRightClick returns early
     * while it is set, and both listeners set it back to null so the user can submit again.
     */
    private LoadingPopupWindow loadingPopupWindow;

    /**
     * Complete is enabled only when both flags are true: timeFlag once a start time is known or
     * not needed, attendeeFlag while the attendee count is within 2..30.
     */
    private boolean timeFlag = false;
    private boolean attendeeFlag = false;
    /**
     * Backing list of ContactAdapter, edited in place; sortAttendees keeps the logged-in user at
     * index 0 whenever that user is in the list.
     */
    private List<Attendee> attendees = new ArrayList<Attendee>();

    /**
     * Anchor view for the loading popup and for the phone-number error display in onRightClick.
     */
    private View layout;
    private LinearLayout addContact;
    private LinearLayout addContactManual;
    private ListView contactMemberList;
    private MyAutoCompleteTextView conferenceSubject;
    private TextView dialingNumber;
    private TextView startDateLabel;
    private TextView startDate;
    private LinearLayout startDateLayout;

    // 区分新建紧急会诊界面和新建预约会诊界面
    private int requestCode = -1;

    // 用户跳转该界面的选项。
    private int originator = 0;

    // ------------------------------------------------------------------------------------

    /**
     * 二合一修改。
     *
     * 更显传递过来的requestCode和confernece，决定是显示
     *
     * 1、紧急会诊界面      |
     *
     * 2、预约会诊界面      |------ 新建会诊
     * ↓
     * 3、修改会诊界面
     */
    private ConferenceInfo editConference;

    /**
     * Format written into startDate; it matches mPatternDateTime, which is what lets parseDateTime
     * read the shown text back on submit.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Groups 1 to 5 capture a four-digit year, two-digit month and day, then hour and minute
     * separated by a colon; parseDateTime uses find(), so the match may sit inside longer text.
     */
    private static final Pattern mPatternDateTime = Pattern
            .compile("(\\d{4})\\-(\\d{2})\\-(\\d{2})\\s+([0|1]\\d|2[0-3]):([0-5]\\d)");

    // --------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The super call must come first; context is kept so the dialog callbacks can reach the
        // content resolver.
        super.onCreate(savedInstanceState);
        context = this;
        // 记录从什么样的界面进入编辑界面
        originator = getIntent().getIntExtra("requestOriginator", 1);

        setContentView(R.layout.layout_conference_edit);
        conferenceSubjects = getResources().getStringArray(R.array.conference_subject_tips);
        // A missing extra gives -1, which init treats as a new conference, but it matches neither
        // the immediate nor the schedule branch, so no title is set.
        requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE, -1);

        layout = findViewById(R.id.layout);
        addContact = (LinearLayout) findViewById(R.id.btn_add);
        addContactManual = (LinearLayout) findViewById(R.id.add_contact_manual);
        contactMemberList = (ListView) findViewById(R.id.lv_show_member);
        conferenceSubject = (MyAutoCompleteTextView) findViewById(R.id.conference_subject);
        dialingNumber = (TextView) findViewById(R.id.dialing_number);
        startDateLabel = (TextView) findViewById(R.id.start_date_label);
        startDate = (TextView) findViewById(R.id.start_date);
        startDateLayout = (LinearLayout) findViewById(R.id.start_date_layout);
        // Taps on the start-time row go to onClick, which opens the date-time picker; init turns
        // this off for immediate conferences.
        startDateLayout.setOnClickListener(this);

        //---------------------------------------------------------------------------------------------------

        init();

        // The adapter reads the attendees field directly rather than a copy, so every change to
        // that list must be followed by notifyDataSetChanged.
        contactAdapter = new ContactAdapter(this);

        contactMemberList.setAdapter(contactAdapter);
        addContact.setOnClickListener(addOnClickListener);
        addContactManual.setOnClickListener(addContactManualOnClickListener);

        // AutoCompleteAdapter ignores the typed text and always offers every suggestion.
        conferenceSubject.setAdapter(new AutoCompleteAdapter());
        // A tap on the subject field opens the suggestion list even when nothing has been typed,
        // unless it is already showing.
        conferenceSubject.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!conferenceSubject.isPopupShowing()) {
                    conferenceSubject.showDropDown();
                }
            }
        });

        // 会议主题的统计
        conferenceSubject.setOnItemClickListener(new OnItemClickListener() {
            // Sends a separate statistics event for each of the first four suggestions, with one
            // set of ids for immediate conferences and another for all other modes; positions past
            // 3 send nothing.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                    switch (position) {
                        case 0:
                            StatisticsUtil.getLogAgent().onEvent("0005");
                            break;
                        case 1:
                            StatisticsUtil.getLogAgent().onEvent("0006");
                            break;
                        case 2:
                            StatisticsUtil.getLogAgent().onEvent("0007");
                            break;
                        case 3:
                            StatisticsUtil.getLogAgent().onEvent("0008");
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            StatisticsUtil.getLogAgent().onEvent("0001");
                            break;
                        case 1:
                            StatisticsUtil.getLogAgent().onEvent("0002");
                            break;
                        case 2:
                            StatisticsUtil.getLogAgent().onEvent("0003");
                            break;
                        case 3:
                            StatisticsUtil.getLogAgent().onEvent("0004");
                            break;
                    }
                }
            }
        });
    }

    /**
     * Called after every change to either flag so the Complete button always reflects both of
     * them.
     */
    private void checkFinishFlag() {
        if (timeFlag && attendeeFlag)
            setRightBtnEnable();
        else
            setRightBtnDisable();
    }

    /**
     * 1、新建紧急会诊
     * 2、新建预约会诊
     * 3、修改预约会诊
     * 三种情况
     */
    private void init() {
        // Complete is shown in every mode; whether it is enabled is decided below.
        setRightButtonText(R.string.complete);
        showRightButton();
        if (requestCode != REQUEST_CODE_UPDATE_CONFERENCE) {

            // New conferences start with Complete disabled; the branches below enable it once the
            // flags allow.
            setRightBtnDisable();

            if (PhoneGolbal.loginProfile != null && PhoneGolbal.loginProfile.getAccount() != null) {
                dialingNumber.setText(PhoneGolbal.loginProfile.getAccount().getName());
            }

            // The hand-off conference is read once and cleared, so a later screen cannot pick up
            // the same object by mistake.
            if (getIntent().getBooleanExtra(EXTRA_REQUEST_BASE_INFO, false)) {
                editConference = PhoneGolbal.editConference;
                PhoneGolbal.editConference = null;
            }

            // 如果填完整的会议参会人员里面没有添加自己，则添加自己到列表中。
            boolean hasLoginNumber = false;

            // No prefill: attendeeFlag stays false, and only the logged-in user is added below, so
            // Complete remains disabled until a second attendee is added.
            if (editConference == null) {
                conferenceTime = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE).getInt("confInterval", 1);
                conferenceSubject.setText(conferenceSubjects[0]);
                Log.i("测试", "editconference为空");
            }

            // 编辑界面
            else {
                if (editConference != null) {
                    Log.i("测试", "editconference不为空");
                }
                attendeeFlag = true;
                // Integer division turns milliseconds into whole hours, so 5400000 ms (1.5 h)
                // gives 1 and 1800000 ms gives 0. The 0 case is raised to 1, and in that case only
                // timeFlag is also set here.
                conferenceTime = (int) editConference.getLength() / (1000 * 60 * 60);
                if (conferenceTime == 0) {
                    timeFlag = true;
                    conferenceTime = 1;
                }
                // An empty stored subject falls back to the first suggestion.
                conferenceSubject.setText(TextUtils.isEmpty(editConference.getSubject()) ? conferenceSubjects[0] : editConference.getSubject());
                attendees.clear();

                // Copies the prefilled attendees and notes whether one of them has the logged-in
                // account's name as its address, so the user is not added twice below.
                for (Attendee attendee : editConference.getAttendees()) {
                    attendees.add(attendee);

                    if (PhoneGolbal.loginProfile != null &&
                            PhoneGolbal.loginProfile.getAccount() != null &&
                            attendee.getAddressEntry().getAddress().equals(PhoneGolbal.loginProfile.getAccount().getName())) {
                        hasLoginNumber = true;
                    }
                }
                // attendeeFlag was set to true above whatever the copied count is, so Complete may
                // be enabled even with fewer than 2 attendees; onRightClick checks the count
                // again.
                checkFinishFlag();
            }

            // Adds the logged-in user, with the account name as both address and display name,
            // whenever a login profile with an account exists and that user was not found above.
            if (!hasLoginNumber && PhoneGolbal.loginProfile != null && PhoneGolbal.loginProfile.getAccount() != null) {

                AddressEntry loginAddressEntry = new AddressEntry();
                loginAddressEntry.setAddress(PhoneGolbal.loginProfile.getAccount().getName());

                Attendee loingAttendee = new Attendee();
                loingAttendee.setAddressEntry(loginAddressEntry);
                loingAttendee.setAttendeeName(PhoneGolbal.loginProfile.getAccount().getName());

                attendees.add(loingAttendee);
            }

            // 紧急预约
            if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                // An immediate conference has no start time to pick, so the row is made
                // unclickable and timeFlag is set at once; onRightClick sends a start time of 0.
                setTitle(R.string.new_immediate_conference, R.drawable.immediate_title_icon);
                startDateLayout.setClickable(false);
                timeFlag = true;
                checkFinishFlag();
            }

            // 定时预约
            else if (requestCode == REQUEST_CODE_SCHEDULE_CONFERENCE) {
                // A scheduled conference starts with an empty start time, so the user must pick
                // one in showDateTimeDialog, whose callback sets timeFlag.
                setTitle(R.string.new_schedule_conference, R.drawable.schedule_title_icon);
                startDate.setText(null);
                startDate.setTextColor(getResources().getColorStateList(R.color.blue_text_color));
                startDateLabel.setText(R.string.conference_set_start_time);
                startDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
                setRightBtnDisable();
            }
        }

        // 修改
        else {
            Log.i("测试", "未知部分");
            // Update mode reads the hand-off without checking the base-info extra and uses it
            // straight away, so callers must set PhoneGolbal.editConference before starting this
            // mode.
            editConference = PhoneGolbal.editConference;
            PhoneGolbal.editConference = null;
            // The title shows the existing subject, shortened by Utils.ellipsize with a limit of
            // 5.
            setTitle(Utils.ellipsize(editConference.getSubject(), 5), R.drawable.schedule_title_icon);
            conferenceTime = (int) editConference.getLength() / (1000 * 60 * 60);
            // A length under one hour is raised to the one-hour minimum, as for a new conference.
            if (conferenceTime == 0) {
                conferenceTime = 1;
            }
            conferenceSubject.setText(editConference.getSubject());

            if (PhoneGolbal.loginProfile != null && PhoneGolbal.loginProfile.getAccount() != null) {
                dialingNumber.setText(PhoneGolbal.loginProfile.getAccount().getName());
            }

            // The existing start time is shown in dateFormat so that parseDateTime can read it
            // back unchanged when the user submits without picking a new time.
            startDate.setText(dateFormat.format(new Date(editConference.getStartTime())));
            startDate.setTextColor(getResources().getColorStateList(R.color.blue_text_color));
            startDateLabel.setTextColor(getResources().getColorStateList(R.color.blue_text_color));
            startDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);

            // Everything needed already exists, so both flags are true and Complete is enabled
            // right away.
            timeFlag = true;
            attendeeFlag = true;
            checkFinishFlag();

            // Unlike the create branch, update mode does not add the logged-in user; the list is
            // exactly the stored attendees.
            attendees.clear();
            for (Attendee attendee : editConference.getAttendees()) {
                attendees.add(attendee);
            }
        }

        // Runs for every mode so the logged-in user, if present, is marked chair and shown first.
        sortAttendees(attendees);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {

        //清除主题输入框的焦点
        conferenceSubject.clearFocus();

        // Only the start-time row is handled here; other views have their own listeners.
        switch (v.getId()) {
            case R.id.start_date_layout:
                showDateTimeDialog(startDate);
                break;
        }
    }

    /**
     * 添加联系人事件
     */
    private OnClickListener addOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the current attendees as MyContact entries so the picker can start from them;
            // whatever the picker returns replaces the whole list in onActivityResult.
            ArrayList<MyContact> myContacts = new ArrayList<MyContact>();
            for (int i = 0; i < attendees.size(); i++) {
                Attendee attendee = attendees.get(i);
                myContacts.add(new MyContact(attendee.getAttendeeName(), attendee.getAddressEntry().getAddress()));
            }
            Intent intent = new Intent(ConferenceEditActivity.this, SelectContactActivity.class);
            intent.putExtra("myContacts", myContacts);
            startActivityForResult(intent, ContactRequestCode);
        }
    };

    /**
     * 手动添加人员查询
     */
    private OnClickListener addContactManualOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showAddContactDialog(null, null);
        }
    };

    /**
     * 展示添加人员对话框
     */
    public void showAddContactDialog(final String name, final String number) {

        // name and number pre-fill the fields; the error paths below reopen this dialog with the
        // user's last input so nothing has to be typed again.
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_layout_add_contact, null);
        final EditText nameText = (EditText) dialogLayout.findViewById(R.id.add_contact_name);
        final EditText numberText = (EditText) dialogLayout.findViewById(R.id.add_contact_number);
        final CheckBox saveContact = (CheckBox) dialogLayout.findViewById(R.id.save_contact);

        // Only the hint changes; an empty name is still accepted when saving is checked, in which
        // case the looked-up name or the number is used.
        saveContact.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    nameText.setHint(R.string.pls_input_name_for_save);
                } else {
                    nameText.setHint(R.string.name_optional);
                }
            }
        });

        if (!TextUtils.isEmpty(name)) {
            nameText.setText(name);
        }
        if (!TextUtils.isEmpty(number)) {
            numberText.setText(number);
        }

        new CustomerDialogBuilder(ConferenceEditActivity.this).
                setTitle(R.string.please_input_contact).
                setContentView(dialogLayout).
                setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The dialog is closed first; each error path opens a message dialog whose
                        // dismissal reopens a fresh add dialog.
                        dialog.dismiss();

                        if (!TextUtils.isEmpty(numberText.getText().toString())) {

                            String number = numberText.getText().toString();
                            // The checked result both normalises the number (phoneNum) and gives
                            // the resultCode that picks the branch below; the normalised form is
                            // used from here on.
                            PhoneCheckResult result = Utils.checkPhoneNumber(number);
                            number = result.phoneNum;

                            String name = nameText.getText().toString();
                            final String nameFinal = name;

                            Collection<Contact> contacts = ContactLoader2.getDefaultLoader(ConferenceEditActivity.this).getContacts();

                            // 如果输入框为空，则自动查询联系人里面是否存在该号码的联系人，如果存在，则按照原名称添加到会议名单中
                            if (TextUtils.isEmpty(name) && contacts != null) {

                                for (Iterator<Contact> iterator = contacts.iterator(); iterator.hasNext(); ) {
                                    Contact contact = iterator.next();
                                    if (number.equals(contact.getPhone())) {
                                        name = contact.getName();
                                        break;
                                    }
                                }

                                if (TextUtils.isEmpty(name)) {
                                    name = number;
                                }
                            }

                            final String numberfinal = number;

                            // Only a number with PHONE_NUMBER_OK is saved or added. The two known
                            // error codes show a message and then reopen the dialog with the
                            // entered values; any other code ends with no message.
                            if (result.resultCode == Utils.PHONE_NUMBER_OK) {
                                if (saveContact.isChecked()) {
                                    // Phone.NUMBER is the data1 column, so this finds an existing
                                    // phone row with exactly this number; if one exists, nothing
                                    // is inserted and the failure toast is shown.
                                    Cursor cursor = context.getContentResolver().query(
                                            Phone.CONTENT_URI,
                                            null,
                                            "data1=?",
                                            new String[]{number}, null);
                                    boolean exists = cursor != null && cursor.moveToFirst();
                                    if (cursor != null) {
                                        cursor.close();
                                    }
                                    if (!exists) {
                                        final String addName = name;
                                        final String addNumber = number;
                                        // The insert runs on a background thread and the success
                                        // toast is shown at once, so the toast does not wait for
                                        // the insert to finish.
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                MyContact contacter = new MyContact();
                                                contacter.setName(addName);
                                                contacter.setNumber(addNumber);
                                                SystemIst insert = new SystemIst(ConferenceEditActivity.this);
                                                insert.insertContact(contacter);

                                            }
                                        }).start();

                                        Toast.makeText(ConferenceEditActivity.this, R.string.add_to_contacts, Toast.LENGTH_SHORT).show();
                                    } else {

                                        Toast.makeText(ConferenceEditActivity.this, R.string.add_to_contacts_fail, Toast.LENGTH_SHORT).show();
                                    }

                                }

                                // A number already in the list is not added again and the existing
                                // entry keeps its name; the adapter is still notified.
                                boolean isAdd = true;
                                for (int i = 0; i < attendees.size(); i++) {
                                    if (attendees.get(i).getAddressEntry().getAddress().equals(number)) {
                                        isAdd = false;
                                    }
                                }
                                if (isAdd) {
                                    Attendee attendee = new Attendee();
                                    AddressEntry addressEntry = new AddressEntry();
                                    addressEntry.setAddress(number);
                                    attendee.setAttendeeName(name);
                                    attendee.setAddressEntry(addressEntry);
                                    attendees.add(attendee);
                                }

                                contactAdapter.notifyDataSetChanged();

                                // Valid counts are 2 to 30 inclusive: 1 or 31 attendees disable
                                // Complete, and 2 or 30 enable it (if timeFlag allows).
                                if (attendees.size() < 2) {
                                    attendeeFlag = false;
                                    checkFinishFlag();
                                } else if (attendees.size() > 30) {
                                    attendeeFlag = false;
                                    checkFinishFlag();
                                } else {
                                    attendeeFlag = true;
                                    checkFinishFlag();
                                }

                            } else if (result.resultCode == Utils.PHONE_NUMBER_NEED_CODE_ERROR) {
                                CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                                dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showAddContactDialog(nameFinal, numberfinal);
                                    }
                                });
                                dlgBuilder.setMessage(R.string.add_need_code_error_msg).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
                            } else if (result.resultCode == Utils.PHONE_NUMBER_UNKNOW_ERROR) {
                                CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                                dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        showAddContactDialog(nameFinal, numberfinal);
                                    }
                                });
                                dlgBuilder.setMessage(R.string.add_check_phone_error_msg).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
                            }

                        } else {
                            // An empty number shows a message and then reopens the dialog with
                            // both fields cleared.
                            CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                            dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    showAddContactDialog("", "");
                                }
                            });
                            dlgBuilder.setMessage(R.string.weibo_account).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
                        }

                        // One statistics event is sent for every confirm press, whatever the
                        // outcome above.
                        if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                            StatisticsUtil.getLogAgent().onEvent("0013");
                        } else {
                            StatisticsUtil.getLogAgent().onEvent("0011");
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Cancel sends its own event, split the same way between immediate and other
                // modes.
                if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                    StatisticsUtil.getLogAgent().onEvent("0014");
                } else {
                    StatisticsUtil.getLogAgent().onEvent("0012");
                }
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a ContactRequestCode result with ContactOKResultCode is acted on; anything else
        // leaves the list unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ContactRequestCode:
                switch (resultCode) {
                    case SelectContactActivity.ContactOKResultCode:
                        // The picker result replaces the list entirely, so removals made in the
                        // picker take effect, and the logged-in user remains only if the picker
                        // returned that entry.
                        attendees.clear();
                        ArrayList<MyContact> myContacts = data.getParcelableArrayListExtra("myContacts");
                        for (int i = 0; i < myContacts.size(); i++) {
                            MyContact myContact = myContacts.get(i);
                            Attendee attendee = new Attendee();
                            AddressEntry addressEntry = new AddressEntry();
                            addressEntry.setAddress(myContact.getNumber());
                            attendee.setAttendeeName(myContact.getName());
                            attendee.setAddressEntry(addressEntry);
                            attendees.add(attendee);
                        }

                        // Sorting again puts the logged-in user, if returned, back at index 0 with
                        // the chair role.
                        sortAttendees(attendees);

                        contactAdapter.notifyDataSetChanged();
                        // Same 2..30 rule as the manual add path.
                        if (attendees.size() < 2) {
                            attendeeFlag = false;
                            checkFinishFlag();
                        } else if (attendees.size() > 30) {
                            attendeeFlag = false;
                            checkFinishFlag();
                        } else {
                            attendeeFlag = true;
                            checkFinishFlag();
                        }

                        break;
                    //其他情况目前暂不处理
                    default:
                        break;
                }
                break;
            //其他情况目前暂不处理
            default:
                break;
        }
    }

    /**
     * 会议时间选择
     *
     * @param dateView
     */
    private void showDateTimeDialog(final TextView dateView) {

        // The picker opens on the time already shown; when the text is empty or does not parse, it
        // opens on the current time plus 2 minutes.
        Calendar calendar = parseDateTime(dateView.getText().toString());
        if (calendar == null) {
            calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MINUTE, 2);
        }

        DialogDateTimeAlert.show(this, calendar, new DialogDateTimeAlert.OnSetDateTimeListener() {
            @Override
            public void onSetDateTime(Calendar dateTime) {
                // The chosen time is written back in dateFormat so parseDateTime can read it on
                // submit; no check against the current time is made here.
                dateView.setText(dateFormat.format(dateTime.getTime()));
                startDateLabel.setTextColor(getResources().getColorStateList(R.color.blue_text_color));
                startDateLabel.setText(R.string.conference_start_time);
                timeFlag = true;
                checkFinishFlag();
            }
        });
    }

    @Override
    protected void onRightClick(View v) {

        // A request is already pending, so a second tap on Complete is ignored.
        if (loadingPopupWindow != null) {
            return;
        }

        // These checks also run here because the button can be enabled while the count is outside
        // 2..30, for example after prefill in init.
        if (attendees.size() < 2) {
            new CustomerDialogBuilder(this).setMessage(R.string.people_too_less).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
            return;
        }

        if (attendees.size() > 30) {
            new CustomerDialogBuilder(this).setMessage(R.string.people_too_much).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
            return;
        }

        // A true return means an error was already shown for a bad attendee number, so submission
        // stops.
        if (Utils.checkPhoneNumbersAndShowError(this, layout, attendees)) {
            return;
        }

        if (TextUtils.isEmpty(conferenceSubject.getText().toString())) {
            new CustomerDialogBuilder(this).
                    setMessage(R.string.conference_subject_not_null).
                    setPositiveButton(R.string.confirm, null).
                    disableNegativeButton().
                    show();
            return;
        }


        // 新建会诊
        if (requestCode != REQUEST_CODE_UPDATE_CONFERENCE) {
            Log.i("新建通话", "测试新建通话");
            ConferenceInfo conferenceInfo = new ConferenceInfo();
            conferenceInfo.setSubject(conferenceSubject.getText().toString());
            conferenceInfo.setScheduserId(PhoneGolbal.loginProfile.getUserID());

            if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                // A start time of 0 marks the conference as immediate in the request.
                conferenceInfo.setStartTime(0L);
            } else {
                Log.i("测试", "创建预约通话");
                // An empty start time stops a scheduled submission with its own message, separate
                // from the format error below.
                if (TextUtils.isEmpty(startDate.getText().toString())) {
                    new CustomerDialogBuilder(this).
                            setMessage(R.string.conference_time_not_null).
                            setPositiveButton(R.string.confirm, null).
                            disableNegativeButton().
                            show();
                    return;
                }

                Calendar calendar = parseDateTime(startDate.getText().toString());

                // Text that does not match mPatternDateTime is reported as a format error.
                if (calendar == null) {
                    CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
                    dlgBuilder
                            .setMessage(R.string.conference_time_format_error)
                            .setPositiveButton(R.string.confirm, null)
                            .disableNegativeButton()
                            .show();
                    return;
                }

                conferenceInfo.setStartTime(calendar.getTimeInMillis());
            }

            // Hours to milliseconds, for example 2 hours gives 7200000.
            conferenceInfo.setLength(conferenceTime * 3600000);
            // The requested size is never below 3: 2 attendees give a size of 3 and 5 attendees
            // give 5.
            if (attendees.size() <= 3) {
                conferenceInfo.setSize(3);
            } else {
                conferenceInfo.setSize(attendees.size());
            }
            // The attendee list is cleared and then filled in the current display order, with the
            // logged-in user first when present.
            conferenceInfo.clearAttendess();
            for (int i = 0; i < attendees.size(); i++) {
                Attendee attendee = attendees.get(i);
                conferenceInfo.addAttendees(attendee);
            }

            // The popup is assigned before the request starts so the guard at the top of this
            // method blocks repeat taps until a listener clears it.
            loadingPopupWindow = new LoadingPopupWindow(ConferenceEditActivity.this);
            loadingPopupWindow.show(layout, getString(R.string.loading_create_conference));
            ConferenceControl.getInstance().createConference(conferenceInfo, createScheduleConferenceListener);

            StatisticsUtil.operationEvent(StatisticsUtil.TRACING_CREATE_CONF_CONFIRM);
        }

        //修改预约会诊
        else {
            // Update mode has no empty-text check; an empty or malformed start time is reported as
            // a format error.
            Calendar calendar = parseDateTime(startDate.getText().toString());

            if (calendar == null) {
                CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
                dlgBuilder
                        .setMessage(R.string.conference_time_format_error)
                        .setPositiveButton(R.string.confirm, null)
                        .disableNegativeButton()
                        .show();
                return;
            }

            // Edits go into a clone, so editConference is left unchanged if the request fails and
            // the user tries again.
            newEditConference = editConference.clone();
            newEditConference.setSubject(conferenceSubject.getText()
                    .toString());
            newEditConference.setStartTime(calendar
                    .getTimeInMillis());
            newEditConference.setLength(conferenceTime * 3600000);

            // Same minimum size of 3 as for a new conference.
            if (attendees.size() <= 3) {
                newEditConference.setSize(3);
            } else {
                newEditConference.setSize(attendees.size());
            }

            newEditConference.clearAttendess();
            for (int i = 0; i < attendees.size(); i++) {
                Attendee attendee = attendees.get(i);
                newEditConference.addAttendees(attendee);
            }

            loadingPopupWindow = new LoadingPopupWindow(ConferenceEditActivity.this);
            loadingPopupWindow.show(layout, getString(R.string.loading_update_conference));

            ConferenceControl.getInstance().modifyConference(
                    newEditConference, modifyScheduleConferenceListener);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is logged; every key still goes to the default handling, so back still
        // closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                StatisticsUtil.getLogAgent().onEvent("0022");
            } else {
                StatisticsUtil.getLogAgent().onEvent("0020");
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onGobackClick(View v) {

        // The title bar's back button sends the same events as the hardware back key before the
        // default handling.
        if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
            StatisticsUtil.getLogAgent().onEvent("0022");
        } else {
            StatisticsUtil.getLogAgent().onEvent("0020");
        }
        super.onGobackClick(v);
    }

    /**
     * 创建会议--Listener
     */
    private ScheduleConferenceListener createScheduleConferenceListener = new ScheduleConferenceListener() {
        // Saves the conference info returned by the server and flags the conference list for
        // refresh before switching to the UI thread; the screen only finishes after the success
        // dialog is dismissed.
        @Override
        public void onScheduleConferenceSuccess(final ScheduleConferenceResponse createScheduleConferenceResponse) {

            ConferenceControl.getInstance().saveConference(
                    createScheduleConferenceResponse.getScheduleConferenceInfo());

            PhoneGolbal.needRefreshConferenceList = true;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The popup is hidden and cleared on the UI thread, which also re-enables the
                    // guard in onRightClick.
                    loadingPopupWindow.hide();
                    loadingPopupWindow = null;
                    CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                    dlgBuilder.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setResult(ConferenceCreateOKResultCode);

                            // For an immediate conference the screen finishes and, if the server
                            // returned conference info, that info is handed to
                            // ConferenceControlActivity through PhoneGolbal.editConference.
                            if (requestCode == REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                                StatisticsUtil.getLogAgent().onEvent("0019");
                                finish();
                                Log.i("创建通话成功", "进入会控界面");
                                PhoneGolbal.editConference = createScheduleConferenceResponse.getScheduleConferenceInfo();
                                if (PhoneGolbal.editConference != null) {
                                    Intent intent = new Intent(ConferenceEditActivity.this, ConferenceControlActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                finish();
                                StatisticsUtil.getLogAgent().onEvent("0021");
                            }
                        }
                    });
                    dlgBuilder.setMessage(R.string.create_conference_success).setPositiveButton(R.string.confirm, null)
                            .disableNegativeButton().show();
                }
            });
        }

        @Override
        public void onScheduleConferenceFail(final Response response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingPopupWindow.hide();
                    loadingPopupWindow = null;
                    LogUtils.e("createConferenceResponse---->", response.getCode() + "");
                    CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                    if (response.getCode() == 401) {
                        dlgBuilder.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                backToLoginActivity();
                            }
                        });
                    }
                    dlgBuilder.setTitle(R.string.create_conference_fail).setMessage(response.getDescription())
                            .setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
                }
            });
        }
    };

    /**
     * Turns the first date-time match in the text into a Calendar, or returns null when nothing
     * matches; both callers treat null as a missing or bad time.
     */
    private Calendar parseDateTime(String text) {

        Calendar result;
        Matcher matcher = mPatternDateTime.matcher(text);

        if (!matcher.find()) {
            result = null;
        } else {
            result = Calendar.getInstance();

            result.set(Calendar.YEAR, Integer.parseInt(matcher.group(1)));
            // Calendar months start at 0, so a "05" in the text becomes 4.
            result.set(Calendar.MONTH, Integer.parseInt(matcher.group(2)) - 1);
            result.set(Calendar.DATE, Integer.parseInt(matcher.group(3)));

            result.set(Calendar.HOUR_OF_DAY, Integer.parseInt(matcher.group(4)));
            result.set(Calendar.MINUTE, Integer.parseInt(matcher.group(5)));
            // Seconds are set to 0, but milliseconds keep the value from getInstance. Calendar is
            // lenient by default, so an out-of-range day such as 31 in a 30-day month rolls into
            // the next month instead of failing.
            result.set(Calendar.SECOND, 0);
        }
        return result;
    }

    /**
     * 修改会议--Listener
     */
    private ScheduleConferenceListener modifyScheduleConferenceListener = new ScheduleConferenceListener() {
        // Stores the locally built newEditConference rather than anything taken from the response,
        // then shows the success dialog; result code 11 is set and the screen finishes when that
        // dialog is dismissed.
        @Override
        public void onScheduleConferenceSuccess(final ScheduleConferenceResponse scheduleConferenceResponse) {

            ConferenceControl.getInstance().updateConference(newEditConference);

            PhoneGolbal.needRefreshConferenceList = true;

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    loadingPopupWindow.hide();
                    loadingPopupWindow = null;
                    CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                    dlgBuilder.setOnDismissListener(new OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setResult(ConferenceUpdateOKResultCode);
                            finish();
                        }
                    });
                    dlgBuilder.setMessage(R.string.update_conference_success).setPositiveButton(R.string.confirm, null)
                            .disableNegativeButton().show();
                }
            });

        }

        @Override
        public void onScheduleConferenceFail(final Response response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same failure handling as for create, with update wording; code 401 leads to
                    // the login screen after the dialog is dismissed.
                    loadingPopupWindow.hide();
                    loadingPopupWindow = null;
                    CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceEditActivity.this);
                    if (response.getCode() == 401) {
                        dlgBuilder.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                backToLoginActivity();
                            }
                        });
                    }
                    dlgBuilder.setTitle(R.string.update_conference_fail).setMessage(response.getDescription())
                            .setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
                }
            });
        }
    };

    /**
     * 把当前登录用户设为主持人并移到列表第一位
     *
     * @param attendees 参会人员
     */
    public static void sortAttendees(List<Attendee> attendees) {

        // Static, so other screens can sort a list the same way; a null or empty list is left as
        // it is.
        if (attendees == null || attendees.isEmpty()) {
            return;
        }

        int i;
        Attendee currentAccountAttendee = null;

        // 查找当前用户是否在参会人员中
        for (i = 0; i < attendees.size(); i++) {
            // Without a login profile, account or account name, no attendee can match and the list
            // stays in its original order.
            if (PhoneGolbal.loginProfile != null &&
                    PhoneGolbal.loginProfile.getAccount() != null &&
                    PhoneGolbal.loginProfile.getAccount().getName() != null) {

                Attendee attendee = attendees.get(i);

                if (attendee != null && attendee.getAddressEntry() != null &&
                        PhoneGolbal.loginProfile.getAccount().getName().equals(attendee.getAddressEntry().getAddress())) {
                    // Only the first attendee whose address equals the account name gets the chair
                    // role, and i keeps its index because of the break.
                    currentAccountAttendee = attendee;
                    currentAccountAttendee.setConferenceRole(ConferenceRole.chair);
                    break;
                }
            }
        }

        // 如果存在把主持人放在第一位
        if (currentAccountAttendee != null) {

            int index = i;
            // A match at index 0 is already in place. Otherwise, for example, [A, B, U, C] with U
            // as the user becomes [U, A, B, C].
            if (index > 0) {
                currentAccountAttendee = attendees.remove(index);
                attendees.add(0, currentAccountAttendee);
            }
        }
    }

    /**
     * @className: AutoCompleteAdapter
     * @classDescription: 主题下拉提示Adapter
     */
    public class AutoCompleteAdapter extends BaseAdapter implements Filterable {

        /**
         * Created lazily on the first getFilter call and then reused.
         */
        private ArrayFilter mFilter;

        @Override
        public Filter getFilter() {
            if (mFilter == null) {
                mFilter = new ArrayFilter();
            }
            return mFilter;
        }

        @Override
        public int getCount() {
            // Counts and items come straight from conferenceSubjects, so the list does not depend
            // on the typed text.
            return conferenceSubjects.length;
        }

        @Override
        public String getItem(int position) {
            return conferenceSubjects[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reuses a recycled row and its cached TextView, and inflates a new row only when none
            // is given.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_auto_text, null);
                holder.tv = (TextView) convertView.findViewById(R.id.autoText);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(getItem(position));
            return convertView;
        }

        class ViewHolder {
            TextView tv;
        }

        private class ArrayFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence prefix) {
                FilterResults filterResults = new FilterResults();
                // Every filter pass returns the full suggestion array whatever the prefix;
                // publishResults changes nothing, so the adapter contents never change.
                filterResults.count = getCount();
                filterResults.values = conferenceSubjects;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

            }
        }
    }

    /**
     * @className: ContactAdapter
     * @classDescription: 联系人適配器
     */
    private class ContactAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * 构造函数
         *
         * @param context
         */
        public ContactAdapter(Context context) {
            // The inflater is created once here and used for every row in getView.
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return attendees.size();
        }

        @Override
        public Object getItem(int index) {
            return attendees.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows read the shared attendees list by position, so they show the list as it is at
            // bind time.
            final Attendee attendee = attendees.get(position);
            Holder holder;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.item_group_contact, parent, false);
                holder.tv_name = (TextView) convertView.findViewById(R.id.txtName);
                holder.tv_number = (TextView) convertView.findViewById(R.id.txtNumber);
                holder.iv_delete = (ImageView) convertView.findViewById(R.id.imgDelete);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            holder.tv_name.setText(attendee.getAttendeeName());
            holder.tv_number.setText(attendee.getAddressEntry().getAddress());
            holder.iv_delete.setVisibility(View.VISIBLE);

            // The logged-in user's row shows the sponsor label and hides the delete icon, so that
            // entry cannot be removed from this list.
            if (PhoneGolbal.loginProfile != null &&
                    PhoneGolbal.loginProfile.getAccount() != null &&
                    PhoneGolbal.loginProfile.getAccount().getName().equals(attendee.getAddressEntry().getAddress())) {
                holder.tv_name.setText(R.string.sponsor);
                holder.iv_delete.setVisibility(View.GONE);
            }

            // The listener captures this row's position; notifyDataSetChanged rebinds every
            // visible row, so later taps use the updated positions.
            holder.iv_delete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    attendees.remove(position);
                    contactAdapter.notifyDataSetChanged();

                    // 删除之后，参会人员不足2时禁用完成按钮
                    if (attendees.size() < 2) {
                        attendeeFlag = false;
                        checkFinishFlag();
                    } else if (attendees.size() <= 30) {
                        attendeeFlag = true;
                        checkFinishFlag();
                    }
                }
            });
            return convertView;
        }

        final class Holder {
            TextView tv_name;
            TextView tv_number;
            ImageView iv_delete;
        }
    }
}
