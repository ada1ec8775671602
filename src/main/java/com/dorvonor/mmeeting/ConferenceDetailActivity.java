/*
 * Shows one conference that another screen hands over through the static
 * PhoneGolbal.editConference, which init reads once and then clears. init treats a start time
 * later than now as a scheduled conference: it shows an edit button and a cancel action. Any other
 * conference is treated as held: its duration comes from ConferenceDao, or from an asynchronous
 * ConferenceControl query whose result is then cached in the DAO. The delete control asks for
 * confirmation, then either deletes locally or cancels remotely, and finishes the screen after a
 * result dialog. Edit and create go to ConferenceEditActivity through the same static field, and
 * every result is forwarded to GotoConferencenListTabUtils.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.db.ConferenceDao;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ScheduleConferenceResponse;
import com.dorvonor.mmeeting.util.GotoConferencenListTabUtils;
import com.dorvonor.mmeeting.util.LoginHintUtils;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** 
 * @Title:ConferenceDetailActivity 
 * @Description:会议详细
 */

public class ConferenceDetailActivity extends WoodHeaderActivity {

	private TextView conferenceSubject;
	private TextView conferenceId;
	private TextView sponsorPassword;
	private TextView contactPassword;
	private TextView startDate;
	
	private LinearLayout attendeeLayout ;
	private LinearLayout conferenceInfoLayout;
	private LinearLayout startDateLayout;
	private LinearLayout contactListLayout;
	private ListView contactMemberList;
	private ContactAdapter contactAdapter;
	private LinearLayout scheduleConference;
	private LinearLayout immediateConference;
	private View layout;
	private TextView deleteConference;
	private TextView conferenceDuration;
	private ImageView querying;
	private LinearLayout durationLayout;
	private View a_little_divider;
	
	/**
	 * Kept for the whole activity life because the static handoff field is cleared at the end of
	 * init.
	 */
	private ConferenceInfo conferenceInfo;
	/**
	 * Milliseconds. A value of 0 from the DAO is read as "not cached yet" and triggers a server
	 * query.
	 */
	private long duration;
	
	/**
	 * Date and time are separated by two spaces.
	 */
	private SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
	
	/**
	 * Backing list for ContactAdapter. It must be filled before the adapter is created and before
	 * limitListViewHeight reads its size.
	 */
	private List<Attendee> attendees = new ArrayList<Attendee>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_conference_detail);
		
		layout = findViewById(R.id.layout);
		scheduleConference = (LinearLayout) findViewById(R.id.schedule_conference);
		immediateConference = (LinearLayout) findViewById(R.id.immediate_conference);
		attendeeLayout = (LinearLayout)findViewById(R.id.attendee_layout);
		conferenceInfoLayout  = (LinearLayout) findViewById(R.id.conference_info_layout);
		startDateLayout = (LinearLayout) findViewById(R.id.start_date_layout);
		contactListLayout = (LinearLayout) findViewById(R.id.contact_list_layout);
		contactMemberList = (ListView) findViewById(R.id.lv_show_member);
		deleteConference = (TextView) findViewById(R.id.delete_conference);
		conferenceSubject = (TextView) findViewById(R.id.conference_subject);
		conferenceId = (TextView) findViewById(R.id.conference_id);
		sponsorPassword = (TextView) findViewById(R.id.sponsor_password);
		contactPassword = (TextView) findViewById(R.id.contact_password);
		startDate = (TextView) findViewById(R.id.start_date);
		conferenceDuration = (TextView) findViewById(R.id.conference_duration);
		querying = (ImageView) findViewById(R.id.querying);
		// The querying image's drawable must be an AnimationDrawable, or this cast throws. The
		// spinner keeps running until a duration or failure text replaces it.
		AnimationDrawable anim = (AnimationDrawable) querying.getDrawable();
		anim.start(); 
		
		durationLayout = (LinearLayout) findViewById(R.id.conference_duration_layout);
		a_little_divider = findViewById(R.id.a_little_divider);
		// init has to run before the adapter is set and the height is limited, since both depend
		// on the attendees it fills.
		init();
		contactAdapter = new ContactAdapter(this);
		contactMemberList.setAdapter(contactAdapter);

		limitListViewHeight();
		
		scheduleConference.setOnClickListener(gotoCreateOnClickListener);
		immediateConference.setOnClickListener(gotoCreateOnClickListener);
		deleteConference.setOnClickListener(deleteConferenceOnClickListener);
		attendeeLayout.setOnClickListener(attendeeLayoutOnClickListener);
	}

	/**
	 * @Function:init
	 * @Description:初始化会议详细
	 */
	private void init()
	{
		long currentTime = System.currentTimeMillis();
		conferenceInfo = PhoneGolbal.editConference;
		// With no handed-over conference, the views keep their layout defaults. Only the sort and
		// the clearing of the static field still run.
		if(conferenceInfo!=null){
			//设置title
			setTitle(Utils.ellipsize(conferenceInfo.getSubject(), 5), R.drawable.schedule_title_icon);
			//设置会议主题
			conferenceSubject.setText(conferenceInfo.getSubject());

			//获取与会者列表
			Iterator<Attendee> iterator = conferenceInfo.getAttendees().iterator();

			while (iterator.hasNext()) {
				attendees.add(iterator.next());
			}

			// A missing conference key shows an empty ID. The DAO lookup and the DAO update later
			// read this same text as their key.
			conferenceId.setText((conferenceInfo.getConferenceKey()==null) ? "" :conferenceInfo.getConferenceKey().getConferenceID());
			
			sponsorPassword.setText(conferenceInfo.getChairPassword());
			contactPassword.setText(conferenceInfo.getGeneralPassword());
			startDate.setText(formatDate.format(new Date(conferenceInfo.getStartTime())));
			// The comparison is strict, so a start time equal to now counts as already started.
			// This matches the <= test in deleteConference.
			if(conferenceInfo.getStartTime()>currentTime){			//设置预约会议的详情	
				setRightButtonText(R.string.edit);
				showRightButton();
				deleteConference.setText(R.string.cancel_conference);
				deleteConference.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_delete, 0, 0, 0);
				durationLayout.setVisibility(View.GONE);
				a_little_divider.setVisibility(View.GONE);
			}else{
				// Held conference: try the locally cached duration first, keyed by the displayed
				// conference ID.
				duration = ConferenceDao.getDurationById(this, conferenceId.getText().toString());
				if(duration==0){
					// No cached value, so the duration is fetched asynchronously. The listener
					// fills the text, hides the spinner and caches the result.
					ConferenceControl.getInstance().QueryConferenceEndTime(
							conferenceInfo,listener);
				}else{
					conferenceDuration.setText(parseMillisecondToTime(duration));
					querying.setVisibility(View.GONE);
				}
			}
		}
		
		//对attendees中的人进行排序
		ConferenceEditActivity.sortAttendees(attendees);
		
		// Cleared so a later detail or edit screen does not pick up this conference by accident.
		// Each opening must set the field again.
		PhoneGolbal.editConference = null;
	}
	
	/**
	 * Drops the milliseconds and splits the rest into hours, minutes and seconds. For example,
	 * 3725000 ms becomes 3725 s, which gives 1 hour, 2 minutes and 5 seconds. Hours are left out
	 * when zero, and minutes are left out only when hours are also zero: 45000 ms shows just 45
	 * plus the second label. 3600000 ms still prints 0 minutes and 0 seconds.
	 */
	private String parseMillisecondToTime(long millisecond){
		
		String hourStr = this.getResources().getString(R.string.hour);
		String minuteStr = this.getResources().getString(R.string.minute);
		String secondStr = this.getResources().getString(R.string.second);
		millisecond = millisecond/1000;
		int hour = (int) (millisecond/3600);
		int minute = (int) ((millisecond-hour*3600)/60);
		int second = (int) (millisecond-hour*3600-minute*60);
		return (hour==0) ? ((minute==0)?(second+secondStr):(minute+minuteStr+second+secondStr)):(hour+hourStr+minute+minuteStr+second+secondStr);
	}
	
	private ConferenceControl.OnQueryEndTimeListener listener = new ConferenceControl.OnQueryEndTimeListener() {
		
		@Override
		public void onQuerySuccessed(long factConferenceLength) {
			// The field is set before posting, so the UI runnable and the DAO update both see the
			// fetched value.
			duration = factConferenceLength;
			// View updates go through runOnUiThread because the callback is not assumed to arrive
			// on the UI thread.
			ConferenceDetailActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					conferenceDuration.setText(parseMillisecondToTime(duration));
					querying.setVisibility(View.GONE);
				}
			});
			// Persisting the length lets later openings of the same conference skip the server
			// query.
			ConferenceDao.updateDurationById(ConferenceDetailActivity.this, conferenceId.getText().toString(), duration);
		}
		
		@Override
		public void onQueryFailed(Response response) {
			ConferenceDetailActivity.this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Failure text depends on login state, so a logged-out user is told to log in
					// rather than shown a generic failure.
					if(LoginControl.getInstance().isLogin()){
						conferenceDuration.setText(R.string.query_state_fail);	
					}else{
						conferenceDuration.setText(R.string.query_after_login);
					}
					querying.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * @Field:gotoCreateOnClickListener
	 */

	private View.OnClickListener gotoCreateOnClickListener = new View.OnClickListener() {
		
		// Shared by both create buttons. The clicked view's ID picks the request code, and any
		// view other than the immediate button means schedule.
		@Override
		public void onClick(View v) {
			if(LoginControl.getInstance().isLogin()){
				if(v.getId() == R.id.immediate_conference){
					gotoCreateConference(conferenceInfo, ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE);
				}else{
					gotoCreateConference(conferenceInfo, ConferenceEditActivity.REQUEST_CODE_SCHEDULE_CONFERENCE);
				}
			}else{
				LoginHintUtils.askToLogin(ConferenceDetailActivity.this,
						R.string.ask_to_login_create);
			}
		}
	};
	
	/**
	 * @Field:deleteConferenceOnClickListener
	 */
	private View.OnClickListener deleteConferenceOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CustomerDialogBuilder builder = new CustomerDialogBuilder(
					ConferenceDetailActivity.this);
			long currentTime = System.currentTimeMillis();
			// With no conference loaded, the click does nothing and no dialog appears.
			if (conferenceInfo != null) {
				// Cancelling a scheduled conference needs the server, so it requires login.
				// Deleting a started conference is allowed without login.
				if (conferenceInfo.getStartTime() > currentTime) {// 取消预约
					if (!LoginControl.getInstance().isLogin()) {
						LoginHintUtils.askToLogin(ConferenceDetailActivity.this,
								R.string.ask_to_login_cancel);
						return;
					}
					builder.setMessage(R.string.sure_cancel_conference);
				} else {
					builder.setMessage(R.string.sure_delete_conference);
				}
				
				builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// The actual work runs only after the user confirms. Cancel just
								// closes the dialog.
								deleteConference();
							}
						});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
		}
	};
	
	/**
	 * @Field:attendeeLayoutOnClickListener
	 */
	private View.OnClickListener attendeeLayoutOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Switches between two views: the attendee list, or the conference info together with
			// the start date.
			if(contactListLayout.getVisibility()==View.GONE){
				contactListLayout.setVisibility(View.VISIBLE);
				conferenceInfoLayout.setVisibility(View.GONE);
				startDateLayout.setVisibility(View.GONE);
			}else{
				contactListLayout.setVisibility(View.GONE);
				conferenceInfoLayout.setVisibility(View.VISIBLE);
				startDateLayout.setVisibility(View.VISIBLE);
			}
		}
	};
	
	/**
	 * Lists the sorted attendees by name and address. Rows are reused through the Holder kept in
	 * each view's tag.
	 */
	private class ContactAdapter extends BaseAdapter {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Attendee contactBean = attendees.get(position);
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = inflater.inflate(R.layout.item_conference_contact,
						null);
				holder.tv_name = (TextView) convertView.findViewById(R.id.txtName);
				holder.tv_number = (TextView) convertView
						.findViewById(R.id.txtNumber);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.tv_name.setText(contactBean.getAttendeeName());
			holder.tv_number.setText(contactBean.getAddressEntry().getAddress());
			
			if((PhoneGolbal.loginProfile!=null) && (PhoneGolbal.loginProfile.getAccount()!=null)){
				// The row whose address equals the logged-in account name is labelled as the
				// sponsor instead of showing its attendee name.
				if(PhoneGolbal.loginProfile.getAccount().getName().equals(contactBean.getAddressEntry().getAddress())){
					holder.tv_name.setText(R.string.sponsor);
				}
			}
			
			return convertView;
		}
	
		final class Holder {
			TextView tv_name;
			TextView tv_number;
		}
	}
	
	/**
	 * With six attendees or fewer, the list wraps its content. With more, it keeps the height from
	 * the layout, so it scrolls inside that space.
	 */
	private void limitListViewHeight() {
		 if(contactAdapter.getCount() <= 6){
			 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 contactMemberList.setLayoutParams(lp);
		 } 
	}
	
	private void gotoCreateConference(ConferenceInfo conferenceInfo,int requestCode) {
		// The conference is handed to ConferenceEditActivity through the static field, which that
		// screen is expected to read.
		PhoneGolbal.editConference = conferenceInfo;
		Intent intent = new Intent(this, ConferenceEditActivity.class);
		intent.putExtra("requestCode", requestCode);
		// This extra is sent only on the create path. The edit path from onRightClick leaves it
		// out.
		intent.putExtra("hasRequestBaseInfo", true);
		this.startActivityForResult(intent, requestCode);
	}
	
	
	/**
	 * @Function:deleteConference
	 * @Description:删除会议控制
	 */
	private void deleteConference(){
		
		long currentTime = System.currentTimeMillis();
		if(conferenceInfo!=null){
			// A conference that has started or ended is only deleted locally, with no server call.
			// Its success dialog is shown at once.
			if(conferenceInfo.getStartTime()<=currentTime){			// 当会议开始之后直接删除
				ConferenceControl.getInstance().deleteConference(conferenceInfo);
				CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(
						ConferenceDetailActivity.this);
				dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Set on dismissal so the conference list reloads when this screen
						// finishes.
						PhoneGolbal.needRefreshConferenceList = true;
						System.gc();
						ConferenceDetailActivity.this.finish();
					}
				});
				dlgBuilder.setMessage(R.string.delete_success)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
			}else{																	//取消预约
				final LoadingPopupWindow loadingPopupWindow = new LoadingPopupWindow(this);
				ConferenceControl.ScheduleConferenceListener removeListener = new ConferenceControl.ScheduleConferenceListener() {

					@Override
					public void onScheduleConferenceSuccess(
							ScheduleConferenceResponse createScheduleConferenceResponse) {
						
						// The local record is removed only after the server confirms the
						// cancellation. On failure, the conference stays.
						ConferenceControl.getInstance().deleteConference(conferenceInfo);
						
						ConferenceDetailActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingPopupWindow.hide();
								
								CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceDetailActivity.this);
								dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										PhoneGolbal.needRefreshConferenceList = true;
										ConferenceDetailActivity.this.finish();
									}
								});
								dlgBuilder.setMessage(R.string.conference_cancel_success)
										.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
							}

						});
					}

					@Override
					public void onScheduleConferenceFail(final Response response) {
						ConferenceDetailActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingPopupWindow.hide();
								CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ConferenceDetailActivity.this);
								// A 401 response means the session is no longer valid, so
								// dismissing the error dialog sends the user to the login screen.
								if (response.getCode() == 401) {
									dlgBuilder
											.setOnDismissListener(new DialogInterface.OnDismissListener() {

												@Override
												public void onDismiss(
														DialogInterface dialog) {
													ConferenceDetailActivity.this.backToLoginActivity();
												}
											});
								}
								dlgBuilder
										.setTitle(R.string.delete_fail)
										.setMessage(response.getDescription())
										.setPositiveButton(R.string.confirm, null)
										.disableNegativeButton().show();
							}
						});
					}
				};
				// The popup is shown before the request starts, so both callbacks hide a window
				// that is already showing.
				loadingPopupWindow.show(layout,
						this.getString(R.string.loading_delete_conference));
				ConferenceControl.getInstance().removeConference(conferenceInfo.getConferenceKey(), removeListener);
			}
		}
		
	}
	
	@Override
	protected void onRightClick(View v) {
		// init shows the right button only for conferences that have not started. It opens the
		// editor in update mode, but only when logged in.
		if(LoginControl.getInstance().isLogin()){
			PhoneGolbal.editConference = conferenceInfo;
			Intent intent = new Intent(this,ConferenceEditActivity.class);
			intent.putExtra("requestCode", ConferenceEditActivity.REQUEST_CODE_UPDATE_CONFERENCE);
			this.startActivityForResult(intent, ConferenceEditActivity.REQUEST_CODE_UPDATE_CONFERENCE);
		}else{
			LoginHintUtils.askToLogin(ConferenceDetailActivity.this,
					R.string.ask_to_login_modify);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// All results, whatever the request code, are passed on with just the result code.
		GotoConferencenListTabUtils.afterCreateConference(ConferenceDetailActivity.this, resultCode);
	}
	
}
