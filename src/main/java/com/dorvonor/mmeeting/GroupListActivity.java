/*
 * Shows the saved contact groups and leads to the create and detail screens. onCreate loads the
 * groups from ContactGroupControl into contactGroups, which GroupListAdapter reads directly, and a
 * null or empty list hides the ListView behind the noGroup image. The create link starts
 * GroupEditActivity in create mode; tapping a row hands the group over through the static
 * PhoneGolbal.editContactGroup and opens GroupDetailActivity. reloadGroups refreshes the list in
 * two cases: in onResume when PhoneGolbal.needRefreshGroupList is set, and in onActivityResult on
 * update or delete results.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ContactGroupControl;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ContactGroup;
import com.dorvonor.mmeeting.util.GotoConferencenListTabUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;

import java.util.List;

/**
 * 群组列表
 */
public class GroupListActivity extends TracingActivity {

    private ListView groupListView;
    private GroupListAdapter groupListAdapter;
    private ImageView noGroup;
    /**
     * reloadGroups replaces this list rather than changing it; the adapter reads the field on
     * every call, so the same adapter keeps working.
     */
    private List<ContactGroup> contactGroups;
    private TextView createText;
    /**
     * 新建分组请求码
     */
    public static final int GroupCreateRequestCode = 21;

    /**
     * 修改分组请求码
     */
    public static final int GroupUpdateRequestCode = 22;

    /**
     * 分组详情请求码
     */
    public static final int GroupDetailRequestCode = 23;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_group_list);
        contactGroups = ContactGroupControl.getInstance().getAllContactGroup();
        noGroup = (ImageView) findViewById(R.id.noGroup);
        createText = (TextView) findViewById(R.id.createText);
        
        createText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // No "requestCode" extra is sent, so GroupEditActivity falls back to create mode.
                Intent intent = new Intent(GroupListActivity.this, GroupEditActivity.class);
                startActivityForResult(intent, GroupCreateRequestCode);
                StatisticsUtil.getLogAgent().onEvent("0122");
            }
        });
        
        groupListView = (ListView) findViewById(R.id.groupList);
        groupListAdapter = new GroupListAdapter(this);
        groupListView.setAdapter(groupListAdapter);
        groupListView.setOnItemClickListener(onGroupClickListener);
        // Only hides the list here; reloadGroups can show it again once groups exist.
        if (contactGroups == null || contactGroups.isEmpty()) {
            groupListView.setVisibility(View.GONE);
            noGroup.setVisibility(View.VISIBLE);
        }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after one reload, so one creation causes one refresh.
        if (PhoneGolbal.needRefreshGroupList) {
            reloadGroups();
            PhoneGolbal.needRefreshGroupList = false;
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // When Utils.showExitDialog handles the key it returns true and the event is consumed;
        // otherwise the default handling applies.
        if(Utils.showExitDialog(this,keyCode)){
            return true;
        }
        
        return super.onKeyDown(keyCode, event);
    }


    private AdapterView.OnItemClickListener onGroupClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            gotoDetailGroupActivity(position);

        }
    };
    
    /**
     * 跳转群组详情
     */
    private void gotoDetailGroupActivity(int position) {
        Intent intent = new Intent(this, GroupDetailActivity.class);
        // The static hand-over must be set before the activity starts, because the next screen
        // reads the group from it rather than from the intent.
        PhoneGolbal.editContactGroup = contactGroups.get(position);
        intent.putExtra("requestCode",GroupDetailRequestCode);
        startActivityForResult(intent, GroupDetailRequestCode);
        
        StatisticsUtil.getLogAgent().onEvent("0115");
        StatisticsUtil.getLogAgent().onEvent("0116");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After reloadGroups the update and delete cases fall through to default, so every result
        // reaches afterCreateConference; for example, request 23 with result 3 reloads the list
        // and then calls afterCreateConference(this, 3).
        switch (requestCode) {
            case GroupUpdateRequestCode:
            case GroupDetailRequestCode:
            	switch (resultCode) {
                    case GroupEditActivity.GroupUpdateOKResultCode:
                    case GroupEditActivity.GroupDeleteOKResultCode:
                        //如果修改或删除群组成功,重新刷新列表
                        reloadGroups();
                    default:
                    	GotoConferencenListTabUtils.afterCreateConference(this, resultCode);
                    	break;
            	}
                break;

            default:
            	GotoConferencenListTabUtils.afterCreateConference(this, resultCode);
            	break;
        }
    }
    
    /**
     * 重新刷新群列表
     */
    private void reloadGroups(){
      //重新刷新列表
        contactGroups = ContactGroupControl.getInstance().getAllContactGroup();
        groupListAdapter.notifyDataSetChanged();
        // Visibility is set in both directions, so the empty-state image disappears once a group
        // exists and comes back when the last one is deleted.
        if (contactGroups == null  || contactGroups.isEmpty()) {
            groupListView.setVisibility(View.GONE);
            noGroup.setVisibility(View.VISIBLE);
        } else {
            groupListView.setVisibility(View.VISIBLE);
            noGroup.setVisibility(View.GONE);
        }
    }
    

    private class GroupListAdapter extends BaseAdapter{
        private LayoutInflater inflater;

        public GroupListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return contactGroups.size();
        }

        @Override
        public Object getItem(int index) {
            return contactGroups.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ContactGroup contactGroup = contactGroups.get(position);
            Holder holder = null;
            if (convertView == null) {
                holder = new Holder();
                convertView = inflater
                        .inflate(R.layout.item_group, viewGroup, false);
                holder.groupTitle = (TextView)convertView.findViewById(R.id.groupName);
                holder.groupMember = (TextView)convertView.findViewById(R.id.groupMember);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            
            holder.groupTitle.setText(contactGroup.getName());
            // Member names are joined with "、"; for example, attendees A, B and C give "A、B、C",
            // and a null attendee list gives empty text.
            StringBuffer members = new StringBuffer();
            if (contactGroup.getAttendees() != null ) {
                for (Attendee attendee:contactGroup.getAttendees()) {
                    if (members.length() > 0) {
                        members.append("、");
                    }
                    members.append(attendee.getAttendeeName());
                }
            }
            holder.groupMember.setText(members.toString());
            

            return convertView;
        }
        
        final class Holder {
            TextView groupTitle;
            TextView groupMember;
              
        }

    }

}
