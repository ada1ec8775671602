/*
 * Lets the user create or edit a contact group, meaning a name plus a list of attendees with a
 * name and a phone number each, and stores it through ContactGroupControl. init reads the
 * "requestCode" intent extra and the group handed over in the static PhoneGolbal.editContactGroup,
 * then copies that group's attendees into the local attendees list and clears the static field.
 * Attendees arrive in two ways: from SelectContactActivity, whose result replaces the whole list
 * in onActivityResult, or from the manual dialog built by showAddContactDialog. ContactAdapter
 * shows and removes rows. onRightClick validates the input, saves or updates the group, shows a
 * confirmation and finishes with a result code for the caller.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ContactGroupControl;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ContactGroup;
import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.util.ContactLoader2;
import com.dorvonor.mmeeting.util.ContactsList;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.SystemIst;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 编辑分组界面
 */
public class GroupEditActivity extends WoodHeaderActivity {

    /**
     * Root layout, passed to Utils.checkPhoneNumbersAndShowError as the view it reports number
     * errors against.
     */
    private LinearLayout layout;

    /**
     * 添加联系人按钮
     */
    private LinearLayout addContact;
    /**
     * Opens the manual-entry dialog (showAddContactDialog) rather than the contact picker.
     */
    private LinearLayout addContactManual;

    /**
     * 添加联系人请求码
     */
    public static final int ContactRequestCode = 0;

    /**
     * 创建群组成功返回码
     */
    public static final int GroupCreateOKResultCode = 1;


    /**
     * 修改群组成功返回码
     */
    public static final int GroupUpdateOKResultCode = 2;

    /**
     * 删除群组成功返回码
     */
    public static final int GroupDeleteOKResultCode = 3;
    
    //请求码
    private int requestCode;
    /**
     * Group name input; it must be non-empty in both create and update mode before onRightClick
     * saves anything.
     */
    private EditText contactGroupName;
    
    //展示联系人列表
    private ListView contactMemberList;
    /**
     * Working list of members and the only data source for the adapter, the picker's preselection
     * and the saved group; every change to it must be followed by
     * contactAdapter.notifyDataSetChanged so the ListView stays in step.
     */
    private List<Attendee> attendees  = new ArrayList<Attendee>();
    
    //需要修改的联系人分组
    private ContactGroup editContactGroup;
    
    private ContactAdapter contactAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_group_edit);
        layout = (LinearLayout)findViewById(R.id.layout);
        addContact = (LinearLayout) findViewById(R.id.btn_add);
        addContactManual = (LinearLayout) findViewById(R.id.add_contact_manual);
        contactMemberList = (ListView) findViewById(R.id.lv_show_member);
        
        contactGroupName = (EditText) findViewById(R.id.et_group_name);
        
        // init needs contactGroupName already bound because it writes the existing group name into
        // it, and it must run before the adapter is attached so the list opens with the copied
        // members.
        init();
        contactAdapter =  new ContactAdapter(this);
        contactMemberList.setAdapter(contactAdapter);
        
        addContact.setOnClickListener(addOnClickListener);
        addContactManual.setOnClickListener(addContactManualOnClickListener);
    }

    /**
     * Resolves the mode: a missing "requestCode" extra means create (GroupCreateRequestCode, 21);
     * update (22) with no handed-over group falls back to create, so the second if then runs and
     * sets the new-group title.
     */
    @SuppressWarnings("unchecked")
    private void init(){
        requestCode = getIntent().getIntExtra("requestCode", GroupListActivity.GroupCreateRequestCode);
        if (requestCode == GroupListActivity.GroupUpdateRequestCode) {
            //修改分组的请求码
            editContactGroup = PhoneGolbal.editContactGroup;
            if (editContactGroup != null) {
                // The title shows the group name shortened by Utils.ellipsize with a limit of 5,
                // while the text field gets the full name.
                setTitle(Utils.ellipsize(editContactGroup.getName(), 5), R.drawable.tab_group_press_icon);
                contactGroupName.setText(editContactGroup.getName());
                // Attendees are copied into a separate list, so adding and removing rows leaves
                // the group's own list untouched until onRightClick replaces its contents.
                for (Attendee attendee:editContactGroup.getAttendees()) {
                    attendees.add(attendee);
                }
            } else {
                // Switching to create mode here makes the following if run, so the screen behaves
                // as a new-group form.
                requestCode = GroupListActivity.GroupCreateRequestCode;
            }
        } 
        if (requestCode == GroupListActivity.GroupCreateRequestCode) {
            //新建分组的请求码
            setTitle(R.string.new_group, R.drawable.tab_group_press_icon);
            // In create mode a caller can pre-seed members through hasRequestBaseInfo; only the
            // attendees are taken and the name field stays empty.
            if (getIntent().getBooleanExtra("hasRequestBaseInfo", false)) {
                editContactGroup = PhoneGolbal.editContactGroup;
                if (editContactGroup != null) {
                    for (Attendee attendee:editContactGroup.getAttendees()) {
                        attendees.add(attendee);
                    }
                }
            }
        }
        this.setRightButtonText(R.string.complete);
        this.showRightButton();
        // Clears the hand-over so that a later launch of this screen cannot pick up a stale group.
        PhoneGolbal.editContactGroup = null;
    }
    
    /**
     * Builds the manual-entry dialog and prefills it with name and number when they are non-empty;
     * the error dialogs below call it again with the previous input so the user can correct it,
     * and the empty-number case reopens it blank.
     */
    private void showAddContactDialog(String name, String number) {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_layout_add_contact, null);
        final EditText nameText = (EditText)dialogLayout.findViewById(R.id.add_contact_name);
        final EditText numberText = (EditText)dialogLayout.findViewById(R.id.add_contact_number);
        final CheckBox saveContact = (CheckBox)dialogLayout.findViewById(R.id.save_contact);
               
        // Ticking "save contact" switches the name hint to a required prompt; unticking restores
        // the optional hint.
        saveContact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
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
        
        
        new CustomerDialogBuilder(this)
           .setTitle(R.string.please_input_contact)
           .setContentView(dialogLayout)
           .setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
                        
            @SuppressWarnings("unchecked")
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // The input dialog is closed first; every message that follows is a new dialog, and
              // its dismiss listener reopens the input dialog when needed.
              dialog.dismiss();
              // An empty number skips all checks and goes to the else branch, which shows a
              // message and reopens a blank dialog.
              if (!TextUtils.isEmpty(numberText.getText().toString())) {
                  String number = numberText.getText().toString();
                  // Utils.checkPhoneNumber returns a result code and a normalized number; every
                  // later step uses the normalized form, including the contact lookup, the
                  // duplicate check and the stored address.
                  Utils.PhoneCheckResult result = Utils.checkPhoneNumber(number);
                  number = result.phoneNum;
                  String name = nameText.getText().toString();
                  // Keeps the name exactly as typed, before any lookup, so an error dialog can
                  // refill the input with it.
                  final String nameFinal = name;
                  
                  
                  //如果name为空,去本地联系人中查找
                  Collection<ContactsList.Contact> contacts = ContactLoader2.getDefaultLoader(GroupEditActivity.this).getContacts();
                  if(TextUtils.isEmpty(name) && contacts!=null)
                  {
                      for (ContactsList.Contact myContactWrap : contacts) {
                          if (number.equals(myContactWrap.getPhone())) {
                              name = myContactWrap.getName();
                              break;
                          }
                      }
                      
                      if (TextUtils.isEmpty(name)) {
                          name = number;
                      }
                  }
                  
                  // Normalized number, captured for the inner listeners and reused to refill the
                  // dialog after an error.
                  final String numberfinal = number;
                  // Only PHONE_NUMBER_OK adds a member; the two error codes below show a message
                  // and then reopen the dialog with the same input, and any other code ends
                  // without further action.
                  if (result.resultCode == Utils.PHONE_NUMBER_OK) {
                      
                      //需要添加联系人到本地的情况
                      if (saveContact.isChecked()) {
                          //先判断该号码是否已经存在于本地
                          Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, "data1=?",new String[]{numberfinal},null);
                          if (!cursor.moveToFirst()) {
                              final String addName = name;
                              final String addNumber = number;
                              // The insert runs on a background thread through SystemIst, and the
                              // success toast is shown right away, before the insert has finished.
                              new Thread(new Runnable() {
                                  
                                  @Override
                                  public void run() {
                                      MyContact contacter  = new MyContact();
                                      contacter.setName(addName);
                                      contacter.setNumber(addNumber);
                                      SystemIst insert = new SystemIst(GroupEditActivity.this);
                                      insert.insertContact(contacter);   
                                  }
                              }).start();
                              Toast.makeText(GroupEditActivity.this,R.string.add_to_contacts, Toast.LENGTH_SHORT).show();
                          } else {
                              Toast.makeText(GroupEditActivity.this,R.string.add_to_contacts_fail, Toast.LENGTH_SHORT).show();
                          }
                          cursor.close();
                      }
                      
                      // A new attendee is added only if no existing one has the same address; for
                      // example, entering an already listed number leaves the list unchanged,
                      // though the adapter refresh and statistics event still happen.
                      boolean isAdd = true;
                      for (int i = 0; i< attendees.size(); i++) {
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
                      StatisticsUtil.operationEvent(StatisticsUtil.TRACING_GROUP_EDIT_ADD_CONTACT);
                  } else if(result.resultCode == Utils.PHONE_NUMBER_NEED_CODE_ERROR){
                      // A number that checkPhoneNumber flags as needing a code gets its own
                      // message; dismissing it reopens the input with nameFinal and numberfinal.
                      CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(GroupEditActivity.this);
                      dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                          
                          @Override
                          public void onDismiss(DialogInterface dialog) {
                              showAddContactDialog(nameFinal, numberfinal);
                          }
                      });
                      dlgBuilder.setMessage(R.string.add_need_code_error_msg)
                          .setPositiveButton(R.string.confirm, null)
                          .disableNegativeButton()
                          .show();
                  } else if (result.resultCode == Utils.PHONE_NUMBER_UNKNOW_ERROR) {
                      CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(GroupEditActivity.this);
                      dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                          
                          @Override
                          public void onDismiss(DialogInterface dialog) {
                              showAddContactDialog(nameFinal, numberfinal);
                          }
                      });
                      dlgBuilder.setMessage(R.string.add_check_phone_error_msg)
                          .setPositiveButton(R.string.confirm, null)
                          .disableNegativeButton()
                          .show();
                  }
                  
              } else {
                  // Empty-number case: after the message is dismissed the dialog reopens with both
                  // fields empty.
                  CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(GroupEditActivity.this);
                  dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                      
                      @Override
                      public void onDismiss(DialogInterface dialog) {
                          showAddContactDialog("", "");
                      }
                  }).setMessage(R.string.weibo_account)
                    .setPositiveButton(R.string.confirm, null)
                    .disableNegativeButton()
                    .show();
              }
                
                  
                  
              
           }
       })
       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
           // Cancel only closes the dialog; attendees is not touched.
           public void onClick(DialogInterface dialog, int which) {
               dialog.dismiss();
           }
       })
       .show();
    
    }
    //保存组信息
    @Override
    protected void onRightClick(View v) {
        // Create mode needs a name and a member count from 2 to 29; for example, 1 member or 30
        // members are both rejected. Utils.checkPhoneNumbersAndShowError returning true means it
        // has already reported a bad number, so saving stops.
        if (requestCode == GroupListActivity.GroupCreateRequestCode) {
            //新建分组
            if (TextUtils.isEmpty(contactGroupName.getText().toString())) {
                CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
                dlgBuilder.setMessage(R.string.name_not_null)
                .setPositiveButton(R.string.confirm, null)
                .disableNegativeButton()
                .show();
                return;
            }
            
            if (attendees.size() < 2) {
                new CustomerDialogBuilder(GroupEditActivity.this)
                .setMessage(R.string.group_people_too_less)
                .setPositiveButton(R.string.confirm, null)
                .disableNegativeButton()
                .show();
                return;
            }

            if (attendees.size() >= 30) {
                new CustomerDialogBuilder(GroupEditActivity.this)
                        .setMessage(R.string.group_people_too_much)
                        .setPositiveButton(R.string.confirm, null)
                        .disableNegativeButton().show();
                return;
            }

            if (Utils.checkPhoneNumbersAndShowError(GroupEditActivity.this, layout, attendees)) {
                return;
            }
            
            // A fresh group gets the current time as its creation time and receives the attendee
            // objects from the working list.
            ContactGroup contactGroup = new ContactGroup();
            contactGroup.setName(contactGroupName.getText().toString());
            contactGroup.setCreateTime(System.currentTimeMillis());
            contactGroup.getAttendees().clear();
            for (int i = 0; i< attendees.size(); i++) {
                Attendee attendee = attendees.get(i);
                contactGroup.getAttendees().add(attendee);
            }
            //保存到本地
            ContactGroupControl.getInstance().saveContactGroup(contactGroup);
            // Tells GroupListActivity to reload in its next onResume, since a create result alone
            // does not make it reload.
            PhoneGolbal.needRefreshGroupList=true;
            CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
            // The result code is set and the activity finished only when the success message is
            // dismissed, so the user always sees the confirmation first.
            dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(GroupEditActivity.GroupCreateOKResultCode);
                    PhoneGolbal.editContactGroup = null;
                    finish();
                }
            })
            .setMessage(R.string.create_group_success)
            .setPositiveButton(R.string.confirm, null)
            .disableNegativeButton()
            .show();

        } else if (requestCode == GroupListActivity.GroupUpdateRequestCode) {
            //修改分组
            if (TextUtils.isEmpty(contactGroupName.getText().toString())) {
                CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
                dlgBuilder.setMessage(R.string.name_not_null)
                .setPositiveButton(R.string.confirm, null)
                .disableNegativeButton()
                .show();
                return;
            }
            
            // Update mode checks only that at least one member remains; the 2-member and 30-member
            // limits apply to creation alone.
            if (attendees.size() == 0) {
                new CustomerDialogBuilder(GroupEditActivity.this)
                .setMessage(R.string.contact_not_null)
                .setPositiveButton(R.string.confirm, null)
                .disableNegativeButton()
                .show();
                return;
            }
            if (Utils.checkPhoneNumbersAndShowError(GroupEditActivity.this, layout, attendees)) {
                return;
            }

            
            // The group must still be held; without it there is nothing to update, so a generic
            // error is shown.
            if (editContactGroup == null) {
                new CustomerDialogBuilder(GroupEditActivity.this)
                .setMessage(R.string.unknow_error)
                .setPositiveButton(R.string.confirm, null)
                .disableNegativeButton()
                .show();
                return;
            }
            // The handed-over group object itself is changed in place (name and attendee list) and
            // then passed to updateContactGroup.
            editContactGroup.setName(contactGroupName.getText().toString());
            editContactGroup.getAttendees().clear();
            for (int i = 0; i< attendees.size(); i++) {
                Attendee attendee = attendees.get(i);
                editContactGroup.getAttendees().add(attendee);
            }
            //更新到本地
            ContactGroupControl.getInstance().updateContactGroup(editContactGroup);
            
            CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
            dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // GroupUpdateOKResultCode is what makes GroupListActivity reload its list in
                    // onActivityResult.
                    setResult(GroupEditActivity.GroupUpdateOKResultCode);
                    PhoneGolbal.editContactGroup = null;
                    finish();
                }
            }).setMessage(R.string.update_group_success)
            .setPositiveButton(R.string.confirm, null)
            .disableNegativeButton()
            .show();
            
        }
        // Reached only when no validation step returned early, including when requestCode matches
        // neither mode.
        StatisticsUtil.operationEvent(StatisticsUtil.TRACING_GROUP_EDIT_CONFIRM);
    }
    /**
     * Sends the current members to SelectContactActivity as MyContact objects in the "myContacts"
     * extra, so the picker starts from the present selection.
     */
    private View.OnClickListener addOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            //通知联系人界面,已选联系人
            ArrayList<MyContact> myContacts = new ArrayList<MyContact>();
            for(int i=0; i< attendees.size(); i++){
                Attendee attendee = attendees.get(i);
                myContacts.add(new MyContact(attendee.getAttendeeName(), attendee.getAddressEntry().getAddress()));
            }
            
            Intent intent = new Intent(GroupEditActivity.this, SelectContactActivity.class);
            intent.putExtra("myContacts", myContacts);
            startActivityForResult(intent, ContactRequestCode);
            StatisticsUtil.getLogAgent().onEvent("0027");
        }
    };
    
    private View.OnClickListener addContactManualOnClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            showAddContactDialog(null, null);
            StatisticsUtil.getLogAgent().onEvent("0026");
        }
    };
    
    /**
     * Only ContactOKResultCode for ContactRequestCode is handled; the returned "myContacts" list
     * replaces attendees entirely, and every other code is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ContactRequestCode:
                switch (resultCode) {
                    case SelectContactActivity.ContactOKResultCode:
                        //联系人数据被重新改变
                        attendees.clear();
                        ArrayList<MyContact> myContacts = data.getParcelableArrayListExtra("myContacts");
                        for (int i=0; i<myContacts.size(); i++) {
                            MyContact myContact = myContacts.get(i);
                            Attendee attendee = new Attendee();
                            AddressEntry addressEntry = new AddressEntry();
                            addressEntry.setAddress(myContact.getNumber());
                            attendee.setAttendeeName(myContact.getName());
                            attendee.setAddressEntry(addressEntry);
                            attendees.add(attendee);
                        }
                        contactAdapter.notifyDataSetChanged();
                        StatisticsUtil.operationEvent(StatisticsUtil.TRACING_GROUP_EDIT_ADD_CONTACT);
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
    
    /**
     * 已选联系人适配器
     *
     */
    private class ContactAdapter extends BaseAdapter{
        
        /**
         * Created from the activity context and reused for every row inflated in getView.
         */
        private LayoutInflater inflater;
        
        public ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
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
            Attendee attendee = attendees.get(position);
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater.inflate(R.layout.item_group_contact, parent, false);
                holder.tv_name = (TextView) convertView.findViewById(R.id.txtName);
                holder.tv_number = (TextView) convertView.findViewById(R.id.txtNumber);
                holder.iv_delete = (ImageView)convertView.findViewById(R.id.imgDelete);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            
            holder.tv_name.setText(attendee.getAttendeeName());
            holder.tv_number.setText(attendee.getAddressEntry().getAddress());
            holder.iv_delete.setVisibility(View.VISIBLE);
            // The listener captures the row position at bind time; after a removal,
            // notifyDataSetChanged rebinds every visible row, so each delete button gets its new
            // position.
            holder.iv_delete.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    attendees.remove(position);
                    contactAdapter.notifyDataSetChanged();
                    
                }
            });
            
            return convertView;
        }
        
        /**
         * Caches the name, number and delete views of one row layout.
         */
        final class Holder {
            TextView tv_name;
            TextView tv_number;
            ImageView iv_delete;
        }
        
    };
    
    
}
