/*
 * Displays one contact group taken from the shared PhoneGolbal.editContactGroup slot: its name,
 * its members, and actions to start an immediate or scheduled conference, edit the group, or
 * delete it. onCreate binds the views, then init consumes the shared slot and copies the members
 * that ContactAdapter renders. The conference buttons build a ConferenceInfo, place it in
 * PhoneGolbal.editConference and open ConferenceEditActivity. The edit button puts the group back
 * into PhoneGolbal.editContactGroup before opening GroupEditActivity. onActivityResult closes this
 * screen, and passes a result back where one applies, when either screen reports success.
 */
package com.dorvonor.mmeeting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ContactGroupControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ContactGroup;
import com.dorvonor.mmeeting.util.GotoConferencenListTabUtils;
import com.dorvonor.mmeeting.util.LoginHintUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailActivity extends WoodHeaderActivity {

    private LinearLayout scheduleConference;
    private LinearLayout immediateConference;
    private ListView contactMemberList;
    private TextView deleteGroup;
    private TextView contactGroupName;

    private ContactAdapter contactAdapter;
    /**
     * Local copy of the group's attendees, filled once in init and read directly by
     * ContactAdapter; it stays empty when no group was handed over, so the list shows no rows.
     */
    private final List<Attendee> attendees = new ArrayList<Attendee>();
    private ContactGroup contactGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_group_detail);

        scheduleConference = (LinearLayout)findViewById(R.id.schedule_conference);
        immediateConference = (LinearLayout)findViewById(R.id.immediate_conference);
        contactMemberList = (ListView)findViewById(R.id.lv_show_member);
        deleteGroup = (TextView) findViewById(R.id.deleteGroup);
        contactGroupName = (TextView) findViewById(R.id.group_name);
       
        // init must run before the adapter is built and before limitListViewHeight, because both
        // rely on attendees, and getCount returns its size.
        init();

        contactAdapter = new ContactAdapter(this);
        contactMemberList.setAdapter(contactAdapter);
        // Uses the adapter's count, so it only gives the right result after init has filled
        // attendees.
        limitListViewHeight();

        scheduleConference.setOnClickListener(gotoEditOnClickListener);
        immediateConference.setOnClickListener(gotoEditOnClickListener);
        deleteGroup.setOnClickListener(deleteGroupOnClickListener);
    }

    private void init(){

        // The slot is cleared at the end of init, so the group is consumed once; if no caller set
        // it, contactGroup stays null and the title, the edit button and the member rows are never
        // filled.
        contactGroup = PhoneGolbal.editContactGroup;

        if(contactGroup != null){
            // The header title is shortened through Utils.ellipsize with a limit of 5, while the
            // full name goes into the group_name text view below.
            setTitle(Utils.ellipsize(contactGroup.getName(), 5));
            setRightButtonText(R.string.edit);
            showRightButton();
            contactGroupName.setText(contactGroup.getName());
            for (Attendee attendee : contactGroup.getAttendees()) {
                attendees.add(attendee);
            }
        }
        PhoneGolbal.editContactGroup = null;
    }

    private void limitListViewHeight(){
        // With five or fewer members the list height becomes wrap_content; with more, the layout's
        // own height is kept. For example, 3 members give wrap_content and 6 keep the layout
        // height.
        if(contactAdapter.getCount() <=5 ){
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT
                    , android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            contactMemberList.setLayoutParams(lp);
        }
    }

    private final View.OnClickListener gotoEditOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both conference buttons share this listener, and the clicked view's id selects
            // immediate or scheduled. Without a login only the login prompt is shown and nothing
            // is launched.
            if(LoginControl.getInstance().isLogin()) {
                gotoCreateCall(GroupDetailActivity.this, contactGroup, v.getId() == R.id.immediate_conference);
                if (v.getId() == R.id.immediate_conference) {
                    StatisticsUtil.getLogAgent().onEvent("0028");
                } else {
                    StatisticsUtil.getLogAgent().onEvent("0029");
                }
            } else {
                LoginHintUtils.askToLogin(GroupDetailActivity.this, R.string.ask_to_login_create);
            }
        }
    };

    /**
     * Static, so it can be used with any Activity. A null activity or a null group does nothing.
     * The chosen request code is sent both as the "requestCode" extra and as the
     * startActivityForResult code, which is how onActivityResult tells the two kinds apart.
     */
    public static void gotoCreateCall(Activity activity, ContactGroup contactGroup, boolean isImmediate) {
        if(activity == null){
            return;
        }

        if (contactGroup != null) {
            ConferenceInfo conferenceInfo = new ConferenceInfo();
            conferenceInfo.setSubject(contactGroup.getName());
            for (Attendee attendee : contactGroup.getAttendees()) {
                conferenceInfo.addAttendees(attendee);
            }
            // The conference is handed to ConferenceEditActivity through this shared static field,
            // not through the intent, so it must be set before the activity starts.
            PhoneGolbal.editConference = conferenceInfo;
            // 1 for an immediate conference, 2 for a scheduled one
            int requestCode = isImmediate ? ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE : ConferenceEditActivity.REQUEST_CODE_SCHEDULE_CONFERENCE;
            Intent intent = new Intent(activity, ConferenceEditActivity.class);
            intent.putExtra("requestCode", requestCode);
            intent.putExtra("hasRequestBaseInfo", true);
            activity.startActivityForResult(intent, requestCode);

            // The statistics flag and event are recorded after the edit screen has been launched,
            // and only when a group was given.
            if (isImmediate) {
                StatisticsUtil.setIsImmediate(true);
                StatisticsUtil.getLogAgent().onEvent("0119");
            } else {
                StatisticsUtil.setIsImmediate(false);
                StatisticsUtil.getLogAgent().onEvent("0117");
            }
        }
    }

    private final View.OnClickListener deleteGroupOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDialogBuilder builder = new CustomerDialogBuilder(GroupDetailActivity.this);
            builder.setTitle(R.string.delete_group);
            builder.setMessage(R.string.sure_delete_group);
            // The group is deleted only from the positive button; the negative button just
            // dismisses the dialog.
            builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    deleteGroup();
                    StatisticsUtil.getLogAgent().onEvent("0030");
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    };

    /**
     * Calls ContactGroupControl to delete by id, then shows a one-button success dialog. The
     * result code is set and the screen finished only when that dialog is dismissed, so the caller
     * learns of the deletion after the user acknowledges it. A null group does nothing.
     */
    private void deleteGroup(){
        if(contactGroup!=null){
            ContactGroupControl.getInstance().deleteContactGroup(contactGroup.getId());

            CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
            dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResult(GroupEditActivity.GroupDeleteOKResultCode);
                    finish();
                }
            });
            dlgBuilder.setMessage(R.string.delete_group_success).setPositiveButton(R.string.confirm, null)
                    .disableNegativeButton().show();
        }
    }

    /**
     * Reads the outer attendees list directly rather than keeping its own copy, and uses the row
     * position as the item id.
     */
    private class ContactAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public ContactAdapter(Context context){
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return attendees.size();
        }

        @Override
        public Object getItem(int position) {
            return attendees.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Attendee attendee = attendees.get(position);
            Holder holder;
            // Inflates a row only when none is offered for reuse and caches its views in a Holder
            // tag, so recycled rows skip findViewById.
            if(convertView == null){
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
            // Set on every bind, recycled rows included, so no row here ever shows a delete icon.
            holder.iv_delete.setVisibility(View.GONE);

            return convertView;
        }

        final class Holder {
            TextView tv_name;
            TextView tv_number;
            ImageView iv_delete;
        }
    }

    @Override
    protected void onRightClick(View v) {
        // The right button is only shown when a group exists, and this check repeats that guard.
        // The group goes back into the shared slot, which GroupEditActivity presumably reads,
        // because init emptied it.
        if(contactGroup != null){
            Intent intent = new Intent(this,GroupEditActivity.class);
            PhoneGolbal.editContactGroup = contactGroup;
            intent.putExtra("requestCode", GroupListActivity.GroupUpdateRequestCode);
            startActivityForResult(intent, GroupListActivity.GroupUpdateRequestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Conference requests: a create or update success finishes this screen, then hands off to
        // GotoConferencenListTabUtils with the result code. Group update request: a
        // GroupUpdateOKResultCode result is passed back to this screen's caller before finishing.
        // Any other result, including a cancel, leaves the screen open.
        switch (requestCode) {
            case ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE:
            case ConferenceEditActivity.REQUEST_CODE_SCHEDULE_CONFERENCE:
                if (resultCode == ConferenceEditActivity.ConferenceCreateOKResultCode
                        || resultCode == ConferenceEditActivity.ConferenceUpdateOKResultCode) {
                    finish();
                    GotoConferencenListTabUtils.afterCreateConference(this, resultCode);
                }
                break;
            case GroupListActivity.GroupUpdateRequestCode:
                switch (resultCode) {
                    case GroupEditActivity.GroupUpdateOKResultCode:
                        setResult(GroupEditActivity.GroupUpdateOKResultCode);
                        finish();
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }
}
