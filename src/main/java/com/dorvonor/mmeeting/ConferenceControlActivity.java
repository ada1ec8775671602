/*
 * Runs the control screen for one conference that has already been created. It loads the
 * conference from the database, shows every member as an expandable row whose single child holds
 * shield, mute and hang-up or call buttons, and polls the conference state every five seconds
 * while the page is resumed. Each user action goes through the ConferenceOperationControl
 * singleton with an inner listener class. When that listener is told the session is invalid, it
 * drops the session and re-issues the request; otherwise it moves back to the UI thread and
 * updates the shared adapter. Connectivity broadcasts enable or disable the controls and can
 * trigger a one-off query. init must run in onCreate before onResume starts the clock and the
 * polling that depend on conferenceInfo.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.dorvonor.mmeeting.HeaderWithExpandMenu.OnExpandMenuItemClickListener;
import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.ConferenceOperationControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.db.ConferenceDao;
import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceRole;
import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.soap.DisplayConferenceRequest;
import com.dorvonor.mmeeting.soap.GenericResponse;
import com.dorvonor.mmeeting.soap.RequestResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ResponseListener;
import com.dorvonor.mmeeting.util.ConferenceSessionManager;
import com.dorvonor.mmeeting.util.ConnectionDetector;
import com.dorvonor.mmeeting.util.ContactLoader2;
import com.dorvonor.mmeeting.util.ContactsList;
import com.dorvonor.mmeeting.util.ContactsList.Contact;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.ConferenceControlHighlighterView;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * 选中某条已创建的会议进入
 * 会议操作页面
 */
public class ConferenceControlActivity extends WoodHeaderActivity {
	
	/**
	 * Handles the result of closing the whole conference; the dialogs it shows are built by
	 * ConferenceFinishListener just before the request is sent.
	 */
	private class CloseConference implements ConferenceOperationControl.RequestResponseListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes,
				final RequestResponse request) {
			// The session is dropped first, then the same request is re-issued with the current
			// conference; retryTimes is not consulted here.
			invalidateCMSession();
			request.request(conferenceInfo);
		}

		@Override
		public void onRequestSuccessed() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Clearing popUpDestroyed makes the next poll that reports Destroyed finish
					// the page directly instead of showing a second closed-conference dialog.
					popUpDestroyed=false;
					onRequestSucceed.show();
				}
			});
		}

		@Override
		public void onRequestFailed(final Response response) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The failure message is operation_failed filled with the conference_finish
					// label and the server's description of the response.
					onRequestFailed
					.setMessage(
							getString(R.string.operation_failed,
									getString(R.string.conference_finish),
									response.getDescription()))
									.show();
				}
			});
		}
	}

	/**
	 * Click handler for the wifi warning icon; it only calls hideSuperControl from the header base
	 * class.
	 */
	private class CloseWarningListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			hideSuperControl();
		}
	}

	private class ConferenceDetailListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(
					ConferenceControlActivity.this,
					ConferenceDetailInControlActivity.class);
			// The conference is handed over through the PhoneGolbal.editConference global, the
			// same channel this activity reads in init.
			PhoneGolbal.editConference = conferenceInfo;
			startActivity(intent);
			StatisticsUtil.getLogAgent().onEvent("0146");//统计：进入
		}
	}


	/**
	 * Views of one child row plus the attendee they act on. A holder is set as the tag of each of
	 * its three buttons so click listeners can recover it, and holderForUpdate points at one
	 * holder while a shut or mute request is pending.
	 */
	public final class ControlChildHolder {
		Button hangUp;

		Button mute;

		Button shut;

		ConferenceAttendee subscriber;
	}

	private class ConferenceFinishListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Both result dialogs are rebuilt on every click. Dismissing the success dialog flags
			// the conference list for refresh and finishes this page.
			onRequestSucceed=new CustomerDialogBuilder(activity);
			onRequestSucceed.setMessage(R.string.conference_is_closed)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					PhoneGolbal.needRefreshConferenceList=true;
					finish();
				}
			})
			.setPositiveButton(R.string.confirm, null)
			.disableNegativeButton();
			// 这一步不展示,成功后才展示

			onRequestFailed=new CustomerDialogBuilder(activity);
			// The failure dialog gets its message only when the request fails.
			onRequestFailed.setPositiveButton(R.string.comfirm, null);
			onRequestFailed.disableNegativeButton();

			// Nothing is sent unless the user confirms; Cancel only dismisses the prompt.
			CustomerDialogBuilder prompt = new CustomerDialogBuilder(activity);
			prompt.setMessage(activity.getString(R.string.confirm_closing_conference, conferenceInfo.getSubject()))
			.setPositiveButton(R.string.confirm,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					ConferenceOperationControl.getInstance().closeConference(activity, conferenceInfo, new CloseConference());
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/**
	 * Handles hang-up results. newState is set to NotInConference on success and copied to a final
	 * local for the UI runnable.
	 */
	private class HangUpRequestListener implements ConferenceOperationControl.ControlStateListener {
		AttendeeState newState=AttendeeState.Unknown;

		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request, final Subscriber subscriber) {
			invalidateCMSession();
			// Unlike mute and shut, the hang-up request is re-issued with the conference object
			// rather than the subscriber.
			request.request(conferenceInfo);
		}

		@Override
		public void onRequestSuccessed(final ConferenceAttendee subscriber, boolean operation) {
			newState=AttendeeState.NotInConference;
			final AttendeeState fns=newState;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					popUpDestroyed=false;
					progressDialog.dismiss();
					// Hanging up the chair shows the chair_quit message and leaves the page when
					// it is dismissed. Any other member is just marked NotInConference and
					// redrawn.
					if(subscriber.role==ConferenceRole.chair){
						operationDoneAlert.setMessage(getString(R.string.chair_quit)).setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						}).show();
					}
					else{
						subscriber.state = fns;
						adapter.updateSubscriber(subscriber);
					}
				}
			});
		}

		@Override
		public void onRequestFailed(final Response response, final boolean operation) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String fail = activity.getString(R.string.operation_failed2, getString(R.string.hangup));
					failToast(fail);
					// getChildView inflates fresh buttons on every redraw, so this refresh
					// replaces the hang-up button that was disabled on click.
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Handles the one-key call request for the whole batch held in notAttendedsubscribers.
	 */
	private class InviteAllSubscribersListener implements ConferenceOperationControl.RequestResponseListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request) {
			invalidateCMSession();
			// This request is re-issued with null rather than the conference or a subscriber.
			request.request(null);
		}

		@Override
		public void onRequestSuccessed() {
			// On success the one-key button stays disabled for INVITE_ALL_PROMPT_TIME (30 s)
			// before it is enabled again on queryHandler.
			queryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isOneKeyCalling = false;
					oneKeyCall.setEnabled(true);
				}
			}, INVITE_ALL_PROMPT_TIME);
		}

		@Override
		public void onRequestFailed(Response response) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					isOneKeyCalling = false;
					oneKeyCall.setEnabled(true);
					// removeAll is true only if some of the batch were still waiting. Members
					// already resolved by polls or by the 45 s timeout are gone, and if all are
					// gone nothing is shown.
					if (invitingSubscribers.removeAll(notAttendedsubscribers)) {
						String phone = "";
						int number = 0;
						// Members still Calling go back to Unknown, and up to five of their
						// numbers are joined with blank lines. For example, seven such members
						// give the first five numbers followed by a line with "...".
						for (ConferenceAttendee subscriber : notAttendedsubscribers) {
							if (subscriber.state == AttendeeState.Calling) {
								subscriber.state = AttendeeState.Unknown;
								if (++number <=5) {
									if(number>1){
										phone += "\n\n";
									}
									phone += subscriber.phone;
								}
							}
						}
						if(number>5){
							phone+="\n...";
						}

						callFailToast(phone);
						adapter.updateSubscribers(notAttendedsubscribers);
						setUi(conferenceInfo);
					}
				}
			});
		}
	}

	/**
	 * Handles per-member mute results for the row recorded in holderForUpdate.
	 */
	private class MuteSubscriberListener implements ConferenceOperationControl.ControlStateListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request, final Subscriber subscriber) {
			invalidateCMSession();
			request.request(subscriber);
		}

		@Override
		public void onRequestSuccessed(final ConferenceAttendee subscriber, final boolean mute) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The requested flag is stored only after the server confirms it.
					subscriber.isMute = mute;
					if(holderForUpdate!=null){
						// setActions restyles only enabled buttons, so the button is enabled
						// first. holderForUpdate is still set during that call, so the
						// enable/disable block at its end is skipped, and the holder is cleared
						// afterwards.
						holderForUpdate.mute.setEnabled(true);
						setActions(holderForUpdate, subscriber.isShut, subscriber.isMute, AttendeeState.InConference);
						holderForUpdate=null;
					}
					adapter.updateSubscriber(subscriber);
				}
			});
		}

		@Override
		public void onRequestFailed(Response response, final boolean mute) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// When mute is false, the cancel string is prefixed, so the toast names the
					// undo action.
					String fail = activity.getString(R.string.operation_failed2, (mute ? "" : getString(R.string.cancel)) + getString(R.string.mute));
					failToast(fail);
					if(holderForUpdate!=null){
						holderForUpdate.mute.setEnabled(true);
						holderForUpdate=null;
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private class OnekeyCallListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			inviteAllSubscribers();
			StatisticsUtil.getLogAgent().onEvent("0147");//统计：一键呼叫
		}
	}

	/**
	 * Handles the result of inviting a single member and turns the response code into a row state.
	 */
	private class OnInviteSubscriberListener implements ConferenceOperationControl.InviteSubscriberListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request, Subscriber subscriber) {
			invalidateCMSession();
			request.request(subscriber);
		}

		@Override
		public void onRequestSuccessed(final Response response, final Subscriber newSubscriber, final ConferenceAttendee subscriber) {
			// The code is mapped as 200 to InConference, 480 to Unreachable and 408 to NoAnswer;
			// any other code leaves Unknown.
			final int code = response.getCode();
			AttendeeState newState = AttendeeState.Unknown;
			if (code == 200) {
				newState = AttendeeState.InConference;
			} else if (code == 480) {
				newState = AttendeeState.Unreachable;
			} else if (code == 408) {
				newState = AttendeeState.NoAnswer;
			}
			final AttendeeState fns = newState;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (fns != AttendeeState.InConference) {
						// Any result other than InConference shows the call-failure toast with
						// this member's number.
						callFailToast(subscriber.phone + "\n");
					}
					LogUtils.e("onCallState--->", "" + String.valueOf(fns));
					// The member leaves the inviting set, and its row is found again by the
					// returned subscriber ID used as a phone number.
					invitingSubscribers.remove(subscriber);
					adapter.changeSubscriberState(newSubscriber.getSubscriberID(), fns);
				}
			});
		}
	}

	/**
	 * Handles results of shutting or unshutting the whole boardroom through the mute-all button.
	 */
	private class SetShutBoardRoomListener implements ConferenceOperationControl.ControlStateListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request, Subscriber subscriber) {
			invalidateCMSession();
			request.request(conferenceInfo);
		}

		@Override
		public void onRequestSuccessed(final ConferenceAttendee subscriber, final boolean shutBoardRoom) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SharedPreferences pref = activity.getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
					Editor edit = pref.edit();
					// The flag is stored per conference ID, so init restores the mute-all button
					// state the next time this conference is opened.
					edit.putBoolean("boardroom-shut-" + conferenceInfo.getConferenceKey().getConferenceID(), shutBoardRoom).commit();
					isBoardroomShut = shutBoardRoom;
					// The button is enabled before setMuteAllButton, which restyles it only while
					// enabled.
					muteAll.setEnabled(true);
					setMuteAllButton();
				}
			});
		}

		@Override
		public void onRequestFailed(Response response, final boolean shutBoardRoom) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					muteAll.setEnabled(true);
					setMuteAllButton();
					// The message is built by concatenation, with the cancel string in front when
					// the request was to unshut.
					String fail = (shutBoardRoom ? "" : getString(R.string.cancel)) + getString(R.string.all_mute) + getString(R.string.fail);
					failToast(fail);
				}
			});
		}
	}

	/**
	 * Handles per-member shield results; it mirrors MuteSubscriberListener, except that it updates
	 * isShut and the shut button.
	 */
	private class SetShutSubscriberListener implements ConferenceOperationControl.ControlStateListener {
		@Override
		public void onInvalidateCMSession(final int retryTimes, final RequestResponse request, final Subscriber subscriber) {
			invalidateCMSession();
			request.request(subscriber);
		}

		@Override
		public void onRequestSuccessed(final ConferenceAttendee subscriber, final boolean shut) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					subscriber.isShut = shut;
					if(holderForUpdate!=null){
						holderForUpdate.shut.setEnabled(true);
						setActions(holderForUpdate, subscriber.isShut, subscriber.isMute, AttendeeState.InConference);
						holderForUpdate=null;
					}
					adapter.updateSubscriber(subscriber);
				}
			});
		}

		@Override
		public void onRequestFailed(Response response, final boolean shut) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String fail = activity.getString(R.string.operation_failed2, (shut ? "" : getString(R.string.cancel)) + getString(R.string.shield));
					failToast(fail);
					if(holderForUpdate!=null){
						holderForUpdate.shut.setEnabled(true);
						holderForUpdate=null;
					}
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private class SetWifiListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the system Wi-Fi settings screen.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}

	/**
	 * 成员与会议关系的数据对象
	 */
	public static final class ConferenceAttendee implements Comparable<ConferenceAttendee> {
		
		/**
		 * 名字
		 */
		public String name = null;
		
		/**
		 * 号码
		 */
		public String phone = null;
		
		/**
		 * 状态
		 */
		public AttendeeState state = AttendeeState.Unknown;
		/**
		 * Set only when a poll reports the member in conference (state 0) and cleared for every
		 * other state. Shut, mute and hang-up requests are sent only while it is non-null.
		 */
		public String callID = null;
		
		/**
		 * 是否静音，默认为true
		 */
		public boolean isMute = true;
		
		/**
		 * 是否屏蔽，默认为false
		 */
		public boolean isShut = false;
		
		/**
		 * 成员在会议中的角色
		 */
		public ConferenceRole role = ConferenceRole.general;
		
		/**
		 *@param phone
		 */
		public ConferenceAttendee(String phone){
			// Each constructor ends with init, so name and phone are never null right after
			// construction.
			this.phone=phone;
			init();
		}
		
		/**
		 *@param phone
		 *@param state
		 */
		public ConferenceAttendee(String phone, AttendeeState state){
			this.phone=phone;
			this.state=state;
			init();
		}
		
		/**
		 *@param name
		 *@param phone
		 */
		public ConferenceAttendee(String name, String phone){
			this.name=name;
			this.phone=phone;
			init();
		}
		/**
		 *@param name
		 *@param phone
		 *@param state
		 */
		public ConferenceAttendee(String name, String phone, AttendeeState state) {
			this.name=name;
			this.phone=phone;
			this.state=state;
			init();
		}
		
		/**
		 * 防止名字和号码为空
		 */
		private void init(){
			if(this.phone==null){
				this.phone="";
			}
			if(this.name==null){
				this.name="";
			}
		}
		
		/*
		 * 按照号码比较大小，
		 * 主持人排在链表的最前面
		 * @see java.lang.Comparable#compareTo(java.lang.Object)
		 */
		@Override
		public int compareTo(ConferenceAttendee another) {
			// Order used by the TreeSets and by binarySearch: phones are compared
			// case-insensitively after removeAreaCode, so "+86" followed by a number equals that
			// bare number. The logged-in account's own phone sorts first: the other being the
			// chair gives 1 unless both are (0). Self being the chair leaves the initial -1, as
			// does a null argument.
			int result = -1;
			if (another != null) {
				String selfphone = removeAreaCode(this.phone);
				String anotherphone = removeAreaCode(another.phone);
				if (isChairMan(anotherphone)) {
					result = isChairMan(selfphone) ? 0 : 1;
				} else {
					if (!isChairMan(selfphone)) {
						result = selfphone.compareToIgnoreCase(anotherphone);
					}
				}
			}
			return result;
		}

	}

	/**
	 * Orders contacts by raw phone without removing prefixes; getGroupView sorts and
	 * binary-searches the contact list with this same comparator.
	 */
	private static final Comparator<ContactsList.Contact> COMPARATOR_BY_PHONE = new Comparator<Contact>() {
		@Override
		public int compare(Contact lhs, Contact rhs) {
			return lhs.getPhone().compareToIgnoreCase(rhs.getPhone());
		}
	};

	/**
	 * 会议成员状态
	 */
	public enum AttendeeState {
		
		/**
		 *默认状态
		 */
		Unknown, 
		
		/**
		 * 已呼叫但未进入
		 */
		Calling, 
		
		/**
		 * 无法接通
		 */
		Unreachable, 
		
		/**
		 * 未接听
		 */
		NoAnswer, 
		
		/**
		 * 已经在组
		 */
		InConference, 
		
		/**
		 * 未在组
		 */
		NotInConference
	}
	/**
	 * Request code for SelectContactActivity, checked in onActivityResult.
	 */
	public final static int ContactRequestCode = 0;
	/**
	 * Milliseconds, so 30 seconds.
	 */
	private static final int INVITE_ALL_PROMPT_TIME = 30000;

	/**
	 * Poll interval in milliseconds, so 5 seconds.
	 */
	public static final long LOOPING_QUERY_CONFERENCE_TIME = 5000L;

	private static final String TAG = ConferenceControlActivity.class.getSimpleName();

	/**
	 * Only the first matching prefix is removed, checked in the order "+86", "86", "0086", "(86)".
	 * "0086..." does not start with "86", so it reaches the third test and loses four characters.
	 * Any string beginning with "86" loses those two characters. A null or empty input is returned
	 * unchanged.
	 */
	private static String removeAreaCode(String phone) {
		if (!TextUtils.isEmpty(phone)) {
			if (phone.startsWith("+86")) {
				phone = phone.substring(3);
			} else if (phone.startsWith("86")) {
				phone = phone.substring(2);
			} else if (phone.startsWith("0086")) {
				phone = phone.substring(4);
			} else if (phone.startsWith("(86)")) {
				phone = phone.substring(4);
			}
		}
		return phone;
	}

	/**
	 * True only when the phone equals the logged-in account's name exactly. An empty phone or a
	 * null account gives false.
	 */
	private static boolean isChairMan(String phone) {
		boolean isChair = false;
		if (!TextUtils.isEmpty(phone)) {
			Account account = LoginControl.getInstance().getAccount();
			if (account != null) {
				String accountPhone = account.getName();
				if (phone.equals(accountPhone)) {
					isChair = true;
				}
			}
		}
		return isChair;
	}

	//控件
	private LayoutInflater layoutInflater;
	private ImageView wifi_warning;
	private Button wifiBut;
	private TextView conferenceDetail;
	private Button oneKeyCall;
	private Button muteAll;
	private TextView attendedCount;
	private TextView absentCount;
	private Chronometer progressTime;
	private Button closeConference;
	private ExpandableListView attendeesList;
	/**
	 * Entries for the header's expand menu, handed to headerMenu again on each resume.
	 */
	private String[] headerExpandMenuItems;
	
	//对话框
	private CustomerDialogBuilder progressDialog;
	/**
	 * The close-conference dialogs, rebuilt on each close click and also dismissed by
	 * dismissAllConferenceUpdateRelatedDialogs.
	 */
	private CustomerDialogBuilder onRequestSucceed;
	private CustomerDialogBuilder onRequestFailed;
	/**
	 * Retry prompt built by displayConferenceOnce and dismissed in onPause.
	 */
	private CustomerDialogBuilder onUpdateFailed;
	private CustomerDialogBuilder operationDoneAlert;
	
	//数据
	private ConferenceInfo conferenceInfo;
	/**
	 * Backs the list; its internal list stays sorted by ConferenceAttendee order so binary
	 * searches work.
	 */
	private ContactExpandableAdapter adapter;
	/**
	 * Members with a call in progress; being a TreeSet, it treats numbers that differ only by a
	 * removed country prefix as the same member.
	 */
	private TreeSet<ConferenceAttendee> invitingSubscribers;
	/**
	 * Every known member, including ones added on this page. Manual adding stops at 30, and
	 * onLostAllConnectivity rebuilds the adapter from it.
	 */
	private TreeSet<ConferenceAttendee> attendees;
	private ConnectionDetector cd;
	private WoodHeaderActivity activity;
	private HeaderWithExpandMenu headerMenu;
	/**
	 * Snapshot of the last one-key batch, read by InviteAllSubscribersListener when that request
	 * fails.
	 */
	private List<ConferenceAttendee> notAttendedsubscribers;
	
	/**
	 * 添加成员监听器
	 */
	private final OnExpandMenuItemClickListener onMenuItemClickListener=new OnExpandMenuItemClickListener() {
		// Position 0 is manual entry and position 1 is picking from the address book; other
		// positions do nothing.
		@Override
		public void onExpandMenuItemSelected(int position) {
			switch (position) {
			case 0:
				// 手动添加
				showAddContactDialog(null, null);
				break;
			case 1:
				// 从通讯录
				addContactFromAddressBook();
				break;
			}
		}
	};
	/**
	 * True until a close or chair hang-up succeeds; decides whether a Destroyed poll shows a
	 * dialog or finishes at once.
	 */
	private boolean popUpDestroyed = true;
	/**
	 * Read by setActions to enable or grey out the row buttons.
	 */
	private boolean isInternetAvailable;
	private boolean isBoardroomShut = false;
	/**
	 * Set after contacts are picked; the next setUi calls everyone not yet attended, once, and
	 * clears it.
	 */
	private boolean inviteAllAfterInit = false;
	/**
	 * Keeps the one-key button disabled through connectivity changes until the batch request
	 * resolves.
	 */
	private boolean isOneKeyCalling = false;
	/**
	 * Lets onResume rebuild the guide window when onStop dismissed it before the user finished it.
	 */
	private boolean showGuideAfterResume = false;
	/**
	 * Row whose shut or mute request is pending; while set, setActions leaves button enabled
	 * states alone.
	 */
	private ControlChildHolder holderForUpdate = null;
	/**
	 * Cleared in onPause and onDestroy. Pending polls then skip their request, and setUi ignores
	 * results.
	 */
	private boolean continueQuerying = true;
	private DisplayConferenceRequest loopingQueryConfRequest = null;
	/**
	 * Runs the 30 s one-key re-enable and the 45 s invite timeout.
	 */
	private final Handler queryHandler = new Handler();
	/**
	 * Holds the one pending poll: each poll posted drops the one waiting, so pausing and resuming,
	 * or a fresh query after a Retry or a reconnection, never leaves two polling loops.
	 */
	private final Handler pollHandler = new Handler();
	private ConnectionChangeReceiver receiver=null;
	private boolean updateConferenceAfterConnectivityChanged = false;
	private PopupWindow guideWindow = null;
	/**
	 * Number of guide steps the user has moved past.
	 */
	private int viewedGuide = 0;
	private ConferenceControlHighlighterView highlighter = null;
	private boolean guideHasShownThenDismiss = false;
	/**
	 * Re-posts itself on the list until showGuide1 succeeds, for example while the list has not
	 * laid out its rows yet.
	 */
	private Runnable showGuideRunnable = new Runnable() {
		@Override
		public void run() {
			boolean guideShowed = true;
			if (viewedGuide == 0) {
				guideShowed = showGuide1();
			}
			if (!guideShowed) {
				attendeesList.post(this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the global must be restored before init reads it, and it is cleared only
		// after init has loaded the conference.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_conference_control);

		headerMenu = new HeaderWithExpandMenu(this, R.id.real_header, onMenuItemClickListener);

		// A recreated page (after a rotation, say) finds its conference by the ID it saved, since
		// the global was cleared when the page was first created.
		if (savedInstanceState != null) {
			PhoneGolbal.editConference = ConferenceDao.loadByConferenceId(this, savedInstanceState.getString("conferenceID"));
		}
		init();
		
		// The global is cleared once consumed, so no later reader sees this conference through it.
		PhoneGolbal.editConference = null;
		
		StatisticsUtil.getLogAgent().onEvent("0145"); //统计：进入会议控制页

	}

	@SuppressLint("InlinedApi")
	private void initGuideWindowIfNecessary() {
		if (!guideHasShownThenDismiss && guideWindow == null) {
			boolean shouldShowGuide = getSharedPreferences("com.dorvonor.mmeeting.perf", MODE_PRIVATE).getBoolean("showConferenceControlGuide", true);
			if (shouldShowGuide && conferenceInfo != null) {
				FrameLayout contentView = new FrameLayout(this);
				WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
				contentView.setLayoutParams(lp);
				contentView.setFocusable(true);
				contentView.setFocusableInTouchMode(true);
				contentView.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						showNextGuideOrDismiss();
						return true;
					}
				});
				contentView.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						showNextGuideOrDismiss();
						return true;
					}
				});

				highlighter = new ConferenceControlHighlighterView(this);
				highlighter.setImageResource(R.drawable.conference_control_highlighter);
				FrameLayout.LayoutParams lpHighlighter = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				highlighter.setLayoutParams(lpHighlighter);
				highlighter.setVisibility(View.INVISIBLE);
				contentView.addView(highlighter);

				guideWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				guideWindow.setFocusable(true);
				guideWindow.showAtLocation(attendeesList, Gravity.LEFT, 0, 0);
				// Marks the guide as unfinished so onResume can show it again after onStop closes
				// the window.
				showGuideAfterResume = true;
				attendeesList.post(showGuideRunnable);
			}
		}
	}

	/**
	 * viewedGuide starts at 0, so the first key or touch makes it 1. That marks the guide seen,
	 * stores false for showConferenceControlGuide and closes the window.
	 */
	protected void showNextGuideOrDismiss() {
		viewedGuide++;
		if (viewedGuide >= 1) {
			guideHasShownThenDismiss = true;
			getSharedPreferences("com.dorvonor.mmeeting.perf", MODE_PRIVATE).edit().putBoolean("showConferenceControlGuide", false).commit();
			showGuideAfterResume = false;
			dismissGuideWindow();
		} else {
			attendeesList.post(showGuideRunnable);
		}
	}

	/**
	 * Returns true only when a row was highlighted, which stops the runnable from re-posting. A
	 * failed setSelection or a missing second visible row returns false. If that row has the
	 * control_item id, group 0 is expanded and false is returned, so the next attempt looks again.
	 */
	private boolean showGuide1() {
		boolean shown = false;
		try {
			attendeesList.setSelection(0);
		} catch (Exception e) {
			return shown;
		}
		View itemAt1 = attendeesList.getChildAt(1);
		if (itemAt1 != null) {
			if (itemAt1.getId() == R.id.control_item) {
				attendeesList.expandGroup(0);
			} else {
				if (highlighter != null) {
					highlighter.highlight(itemAt1);
					shown = true;
				}
			}
		}
		return shown;
	}

	private void init() {
		conferenceInfo=PhoneGolbal.editConference;
		// PhoneGolbal.editConference must be set by the caller; the conference is reloaded from
		// the database by its ID. A null result finishes the page and skips all view setup.
		conferenceInfo=ConferenceDao.loadByConferenceId(this, conferenceInfo.getConferenceKey().getConferenceID());
		if(conferenceInfo==null){
			finish();
		}
		else{
			layoutInflater=LayoutInflater.from(this);
			headerExpandMenuItems = getResources().getStringArray(R.array.header_expand_menu_items);
			wifi_warning = (ImageView) findViewById(R.id.wifi_warning);
			wifiBut = (Button) findViewById(R.id.wifi_btn);
			conferenceDetail = (TextView) findViewById(R.id.conference_detail);
			oneKeyCall = (Button) findViewById(R.id.onekey_call);
			muteAll = (Button) findViewById(R.id.all_mute);
			attendedCount = (TextView) findViewById(R.id.attended_count);
			absentCount = (TextView) findViewById(R.id.absent_count);
			progressTime = (Chronometer) findViewById(R.id.conference_last_time);
			closeConference = (Button) findViewById(R.id.close_conference);
			attendeesList = (ExpandableListView) findViewById(R.id.attendees_list);

			activity = this;
			cd = new ConnectionDetector(this);

			wifiBut.setOnClickListener(new SetWifiListener());
			wifi_warning.setOnClickListener(new CloseWarningListener());
			conferenceDetail.setOnClickListener(new ConferenceDetailListener());
			oneKeyCall.setOnClickListener(new OnekeyCallListener());

			closeConference.setOnClickListener(new ConferenceFinishListener());
			// The counters start with nobody attended and every stored attendee absent until the
			// first poll arrives.
			attendedCount.setText(getString(R.string.attended)+"0人");
			absentCount.setText(getString(R.string.absent)+conferenceInfo.getAttendees().size()+"人");
			setHeader();
			
			SharedPreferences pref=getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
			// Restores the boardroom flag stored by SetShutBoardRoomListener for this conference,
			// defaulting to false.
			isBoardroomShut=pref.getBoolean("boardroom-shut-"+conferenceInfo.getConferenceKey().getConferenceID(), false);
			
			// The adapter and attendee set are built only once; each stored attendee starts as
			// NotInConference with its stored role.
			if (adapter == null) {
				adapter = new ContactExpandableAdapter();
				if (attendees == null) {
					attendees = new TreeSet<ConferenceAttendee>();
					for(Attendee attendee:conferenceInfo.getAttendees()){
						ConferenceAttendee attn=new ConferenceAttendee(attendee.getAttendeeName(), attendee.getAddressEntry().getAddress(), AttendeeState.NotInConference);
						attn.role = attendee.getConferenceRole();
						attendees.add(attn);
					}

				}
				adapter.setInitiailSubscribers(attendees);
			}

			if (invitingSubscribers == null) {
				invitingSubscribers = new TreeSet<ConferenceAttendee>();
			}

			attendeesList.setAdapter(adapter);

			// The progress dialog has no buttons, so only code can dismiss it.
			progressDialog = new CustomerDialogBuilder(activity);
			progressDialog.disableNegativeButton();
			progressDialog.disablePositiveButton();
			progressDialog.disableButtonRowBackground();

			operationDoneAlert = new CustomerDialogBuilder(activity);
			operationDoneAlert.setPositiveButton(R.string.confirm, null);
			operationDoneAlert.disableNegativeButton();
		}
	}

	/**
	 * Shows the right header button labelled add and sets the title to the subject passed through
	 * Utils.ellipsize with 5.
	 */
	private void setHeader() {
		/**
		 *功能：添加成员
		 **/
		setRightButtonText(R.string.add);
		showRightButton();
		if (conferenceInfo != null) {
			setTitle(Utils.ellipsize(conferenceInfo.getSubject(), 5));
		}
	}

	/**
	 * 根据最新查询的会议，对UI进行更新
	 * @param updateConference
	 */
	private void setUi(final ConferenceInfo updateConference) {
		// Does nothing once continueQuerying is false, so late poll results after onPause leave
		// the page untouched.
		if (continueQuerying) {
			// 添加返回的成员到显示列表
			adapter.updateSubscribers(updateConference.getSubscribers(), true);
			// 从正在邀请列表中移除已经进入会议的成员
			invitingSubscribers.removeAll(adapter.getAttendedSubscribers());
			// 更新会议对象
			conferenceInfo = updateConference;
			// 计算最新的在线成员
			int attendNum = getAttendedCountNum(adapter.getAttendedSubscribers());
			attendedCount.setText(getString(R.string.attended) + attendNum + "人");
			// Absent is every row minus those in conference, floored at 0. For example, 6 rows
			// with 4 in conference show 2 absent.
			absentCount.setText(getString(R.string.absent) + Math.max(adapter.size() - attendNum, 0) + "人");
			
			setMuteAllButton();
			if (inviteAllAfterInit) {
				// 从通讯录添加成员后，呼叫所有未入会的成员，只呼叫一次
				inviteAllSubscribers();
				inviteAllAfterInit = false;
			}
		}
	}

	/**
	 * Counts InConference entries. The list passed in is already filtered that way, so the count
	 * equals its size; null or empty gives 0.
	 */
	private int getAttendedCountNum(List<ConferenceAttendee> attendees) {
		int num = 0;
		if (attendees == null || attendees.size() == 0) {
			num = 0;
		} else {
			for (ConferenceAttendee attendee : attendees) {
				if (attendee.state == ConferenceControlActivity.AttendeeState.InConference) {
					num++;
				}
			}
			LogUtils.d(TAG, "attend num-->" + num);
		}
		return num;
	}

	/**
	 * 成功更新会议
	 * @param response
	 */
	private void onDisplayRequestSuccessed(GenericResponse response) {
		// 捕获会议信息
		final ConferenceInfo updateConference=(ConferenceInfo) response.getNode("conferenceInfo");
		// 根据会议状态进行处理
		switch(updateConference.getConferenceState()){

		case Created:
			// 更新UI
			if(continueQuerying){
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setUi(updateConference);
						initGuideWindowIfNecessary();
						// Dropping the pending poll before posting the next one keeps exactly one
						// poll waiting.
						pollHandler.removeCallbacksAndMessages(null);
						pollHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if(continueQuerying)
								loopingQueryConfRequest.request(conferenceInfo);
							}
						}, LOOPING_QUERY_CONFERENCE_TIME);
					}
				});
			}
			break;

		case Destroyed:
			// 会议已经关闭
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					CustomerDialogBuilder alert = new CustomerDialogBuilder(activity);
					alert.setMessage(R.string.conference_is_closed)
					.setPositiveButton(R.string.confirm, null)
					.disableNegativeButton()
					.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PhoneGolbal.needRefreshConferenceList=true;
							activity.finish();
						}
					});
					// 本页已提示过关闭时不再弹出，直接退出
					if (popUpDestroyed) {
						alert.show();
					} else {
						activity.finish();
					}
				}
			});
			break;

		default:
			// 会议尚未开始
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new CustomerDialogBuilder(activity)
					.setMessage(R.string.conf_is_not_started)
					.setPositiveButton(R.string.confirm, null)
					.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							activity.finish();
						}
					})
					.show();
				}
			});
			break;
		}
	}

	/**
	 * 完全的失去网络，什么都不能做，会停止
	 */
	private void onLostAllConnectivity() {
		//disable buttons
		isInternetAvailable = false;
		for (ConferenceAttendee attendee : attendees) {
			attendee.state = AttendeeState.NotInConference;
		}
		adapter.setInitiailSubscribers(attendees);
		muteAll.setEnabled(false);
		muteAll.setTextColor(getResources().getColor(R.color.disable));
		oneKeyCall.setEnabled(false);
		adapter.notifyDataSetChanged();
		
		closeConference.setEnabled(false);
		closeConference.setTextColor(getResources().getColor(R.color.disable));
		
		// notify user
		if (isPhoneInUse()) {
			setSuperControlText(R.string.no_connectivity_but_in_call, R.string.set_wifi);
		} else {
			setSuperControlText(R.string.no_connectivity, R.string.set_wifi);
		}
		// Makes the next connectivity broadcast with a usable network run one full query.
		updateConferenceAfterConnectivityChanged = true;
	}

	/**
	 * 仍有网络连接时，根据网络类型和通话状态更新界面
	 * @param intent
	 */
	private void onStillHasConnectivity(Intent intent) {
		// If cd reports no active network, the otherNetwork extra from the broadcast is used; if
		// both are null, this is treated as lost connectivity.
		NetworkInfo networkInfo = cd.getActiveNetworkInfo();
		if (networkInfo == null) {
			networkInfo = intent.getParcelableExtra("otherNetwork");
		}
		if (networkInfo == null) {
			onLostAllConnectivity();
		} else {
			// On a 2G network during a phone call, only the warning is shown and controls stay as
			// they were. On 2G with no call, or on any other network, controls are enabled and the
			// warning hidden.
			if (ConnectionDetector.is2gNetwork(networkInfo)) {
				if (isPhoneInUse()) {
					setSuperControlText(R.string.no_connectivity_but_in_call, R.string.set_wifi);
				} else {
					//set states
					muteAll.setEnabled(true);
					if (!isOneKeyCalling) {
						oneKeyCall.setEnabled(true);
					}
					adapter.notifyDataSetChanged();
					
					isInternetAvailable = true;
					closeConference.setEnabled(true);
					closeConference.setTextColor(getResources().getColor(R.color.btn_text_color));
					
					//update ui
					hideSuperControl();
					// Set on 2G so that the check just below runs a query at once and clears it.
					updateConferenceAfterConnectivityChanged = true;
				}
			} else {
				//set states
				muteAll.setEnabled(true);
				if (!isOneKeyCalling) {
					oneKeyCall.setEnabled(true);
				}
				adapter.notifyDataSetChanged();
				
				isInternetAvailable = true;
				closeConference.setEnabled(true);
				closeConference.setTextColor(getResources().getColor(R.color.btn_text_color));
				
				//update ui
				hideSuperControl();
			}
			// A query runs only when one is owed and isEligibleForUpdateConference agrees.
			if (updateConferenceAfterConnectivityChanged && isEligibleForUpdateConference()) {
				displayConferenceOnce();
				updateConferenceAfterConnectivityChanged = false;
			}
		}
	}

	/**
	 * 是否可以更新会议信息：有网络，且不是2G网络或者2G网络下未在通话中
	 * @return
	 */
	private boolean isEligibleForUpdateConference() {
		// Needs an active network and cd.hasConnectivity. 2G also needs no phone call: 2G in a
		// call gives false, 2G idle gives true, and any other network type in a call gives true.
		NetworkInfo activeNetwork = cd.getActiveNetworkInfo();
		return (activeNetwork != null) && (!ConnectionDetector.is2gNetwork(activeNetwork) || !isPhoneInUse()) && cd.hasConnectivity();
	}

	/**
	 * Shows the progress dialog and sends one query with a fresh request. On 200 the result goes
	 * to onDisplayRequestSuccessed. Other codes show a Retry prompt, which re-sends the same
	 * request object.
	 */
	private void displayConferenceOnce() {
		//初始查询会议状态
		final DisplayConferenceRequest displayConferenceReq = new DisplayConferenceRequest(activity);
		
		// 更新失败的提示框
		onUpdateFailed = new CustomerDialogBuilder(activity);
		onUpdateFailed.setMessage(R.string.failed_updating_conference);
		onUpdateFailed.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		onUpdateFailed.setCancelable(false);
		onUpdateFailed.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progressDialog.setMessage(R.string.updating_conf_info).setCancelable(false).show();
				displayConferenceReq.request(conferenceInfo);
			}
		});
		
		// 查询结果回调
		displayConferenceReq.setResponseListener(new ResponseListener() {
			// Lives in the listener shared by the first send and every Retry, so after one session
			// retry a later 401 or 403, even after Retry, goes straight to failure handling.
			int retryTime=0;
			@Override
			public void onResponse(Response response) {
				final GenericResponse grespone=(GenericResponse)response;
				final int code = grespone.getCode();
				// query failed due to an invalid session, retry once
				if ((code == 401 || code == 403) && retryTime<1) {
					invalidateCMSession();
					retryTime++;
					displayConferenceReq.request(conferenceInfo);
				} else {
					if (code == 200) {
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								progressDialog.dismiss();
								onDisplayRequestSuccessed(grespone);
							}
						});
					} else {
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// The failure prompt appears only while the progress dialog is
								// still showing, so a query whose progress was already dismissed
								// ends silently.
								if (progressDialog.isShowing()) {
									progressDialog.dismiss();
									// 有网络时才提示更新失败
									if (cd.hasConnectivity()) {
										onUpdateFailed.show();
									}
								}
							}
						});
					}
				}
			}
		});
		//显示进度并发起查询
		progressDialog.setMessage(R.string.updating_conf_info);
		progressDialog.setCancelable(false);
		progressDialog.show();
		displayConferenceReq.request(conferenceInfo);
	}

	/**
	* to check whether the phone is in talking
	* @return
	*/
	private boolean isPhoneInUse() {
		// Asks the phone service through the internal ITelephony binder. A missing service or a
		// RemoteException gives false, the latter being logged.
		boolean phoneInUse=false;
		try {
			ITelephony phone = ITelephony.Stub.asInterface(ServiceManager.checkService("phone"));
			if (phone != null) {
				phoneInUse = phone.getCallState() != android.telephony.TelephonyManager.CALL_STATE_IDLE;
			}
		} catch (RemoteException ex) {
			Log.w("ITelephony", "phone.getCallState() failed", ex);
		}
		return phoneInUse;
	}

	/*
	 * 监听网络变化
	 */
	@Override
	protected void onStart() {
		// The receiver is registered once per start and removed in onStop, so broadcasts arrive
		// only while the page is visible.
		super.onStart();
		if (receiver == null) {
			receiver = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		// The guide window cannot outlive the visible page; showGuideAfterResume stays true if the
		// guide was not finished.
		dismissGuideWindow();
	}

	private void dismissGuideWindow() {
		if (guideWindow != null) {
			guideWindow.dismiss();
			guideWindow = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A shut or mute request still pending from before the pause no longer blocks setActions
		// from setting button states.
		holderForUpdate=null;
		// 启动时钟
		long nowElapsed = SystemClock.elapsedRealtime();
		long currentTime = System.currentTimeMillis();
		long timeDiff = currentTime - conferenceInfo.getStartTime();
		// The base is moved back by the time since the conference start, so the clock shows
		// elapsed meeting time. For example, a start 90 s ago shows 01:30.
		progressTime.setBase(nowElapsed - timeDiff);
		progressTime.start();
		// 开始循环查询
		continueQuerying = true;
		// A new polling request and listener are made on every resume, and the first poll is
		// started by onDisplayRequestSuccessed after the initial query.
		loopingQueryConfRequest = new DisplayConferenceRequest(activity);
		loopingQueryConfRequest.setResponseListener(new ResponseListener() {
			@Override
			public void onResponse(Response response) {
				final GenericResponse grespone=(GenericResponse)response;
				// A 200 response goes to onDisplayRequestSuccessed, which posts the next poll only
				// for a Created conference.
				if (grespone.getCode()==200) {
					onDisplayRequestSuccessed(grespone);
				} else {
					// Non-200 poll results are retried after the same interval, while the page is
					// resumed.
					pollHandler.removeCallbacksAndMessages(null);
					pollHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if(continueQuerying)
							loopingQueryConfRequest.request(conferenceInfo);
						}
					}, LOOPING_QUERY_CONFERENCE_TIME);
				}
			}
		});
		headerMenu.setExpandMenuItems(headerExpandMenuItems);
	//判断网络环境是否满足要求
		dismissAllConferenceUpdateRelatedDialogs();
		if (isEligibleForUpdateConference()) {
			displayConferenceOnce();
		} else {
			onLostAllConnectivity();
		}

		if (showGuideAfterResume) {
			initGuideWindowIfNecessary();
		}
	}

	@Override
	protected void onPause() {
		// The clock stops and polling is switched off through the flag; an already posted poll
		// still runs but skips its request.
		super.onPause();
		if (onUpdateFailed != null) {
			onUpdateFailed.dismiss();
		}
		progressTime.stop();
		headerMenu.hidePopup();
		continueQuerying = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		continueQuerying = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reads this ID back to reload the conference after re-creation.
		outState.putString("conferenceID", conferenceInfo.getConferenceKey().getConferenceID());
	}

	private void failToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a centred short toast with a custom layout; phone may hold several numbers separated
	 * by line breaks.
	 */
	private void callFailToast(String phone) {
		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		View view = layoutInflater.inflate(R.layout.layout_control_fail_toast, null);
		TextView text = (TextView) view.findViewById(R.id.fail_number);
		text.setText(phone);
		toast.setView(view);
		toast.show();
	}

	/**
	 * 屏蔽
	 * @param subscriber
	 * @param shut
	 */
	private void setShutSubscriber(ConferenceAttendee subscriber, boolean shut) {
		// Does nothing unless the member has a callID, which only a poll showing it in conference
		// sets.
		if (subscriber != null && subscriber.callID != null) {
			ConferenceOperationControl.getInstance().setShutSubscriber(activity, conferenceInfo, new SetShutSubscriberListener(), subscriber, shut);
		}
	}

	/**
	 * 静音
	 * @param subscriber
	 * @param mute
	 */
	private void setMuteSubscriber(ConferenceAttendee subscriber, boolean mute) {
		if (subscriber != null && subscriber.callID != null) {
			ConferenceOperationControl.getInstance().setMuteSubscriber(activity, conferenceInfo, new MuteSubscriberListener(), subscriber, mute);
		}
	}

	/**
	 * 呼叫单个成员
	 */
	private void inviteSubscriber(ConferenceAttendee subscriber) {
		// Marks the member Calling and adds it to the inviting set. Unlike batch calls, no 45 s
		// timeout is scheduled; OnInviteSubscriberListener resolves it.
		if(subscriber!=null){
			putSubscriberInInvitingList(subscriber);
			ConferenceOperationControl.getInstance().inviteSubscriber(activity, conferenceInfo, new OnInviteSubscriberListener(), subscriber);
			adapter.notifyDataSetChanged();
		}
	}

	private void inviteAllSubscribers() {
		// 不管有多少人，都要呼出去
		notAttendedsubscribers = adapter.getNotAttendedSubscribers();
		if(notAttendedsubscribers.size()==0){
			// everyone is already in conference
		}else{
			isOneKeyCalling = true;
			oneKeyCall.setEnabled(false);
			putSubscribersInInvitingList(notAttendedsubscribers);
			ConferenceOperationControl.getInstance().inviteAllSubscribers(activity, conferenceInfo, new InviteAllSubscribersListener(), notAttendedsubscribers);
			adapter.notifyDataSetChanged();
		}

	}

	private void putSubscriberInInvitingList(ConferenceAttendee subscriber) {
		invitingSubscribers.add(subscriber);
		subscriber.state = AttendeeState.Calling;
	}

	/**
	 * Every member is marked Calling, but the 45 s timeout is scheduled only if addAll added at
	 * least one new member. When the timeout fires, if any of the batch are still inviting, those
	 * still Calling become Unknown. For example, with 3 called and 2 joined by poll, only the
	 * third is reset.
	 */
	private void putSubscribersInInvitingList(final Collection<ConferenceAttendee> subscribers) {
		boolean changed = invitingSubscribers.addAll(subscribers);
		for (ConferenceAttendee subscriber : subscribers) {
			subscriber.state = AttendeeState.Calling;
		}
		if (changed) {
			queryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (invitingSubscribers.removeAll(subscribers)) {
						for (ConferenceAttendee subscriber : subscribers) {
							if (subscriber.state == AttendeeState.Calling) {
								subscriber.state = AttendeeState.Unknown;
							}
						}
						adapter.updateSubscribers(subscribers);
						setUi(conferenceInfo);
					}
				}
			}, 45000);
		}
	}

	/**
	 * Drops the session that ConferenceSessionManager holds for this conference ID; every
	 * onInvalidateCMSession calls it before re-issuing.
	 */
	private void invalidateCMSession() {
		ConferenceSessionManager.getInstance().invalidateConferenceSession(conferenceInfo.getConferenceKey().getConferenceID());
	}

	/**
	 * 设置全员静音
	 * @param shutBoardRoom
	 */
	private void setShutBoardRoom(boolean shutBoardRoom) {
		// The button is greyed and disabled until SetShutBoardRoomListener re-enables it on
		// success or failure.
		muteAll.setEnabled(false);
		muteAll.setTextColor(getResources().getColor(R.color.disable));
		ConferenceOperationControl.getInstance().setShutBoardRoom(activity, conferenceInfo, new SetShutBoardRoomListener(), shutBoardRoom);
	}

	/**
	 * 点击右上角添加号码，弹出一个对话框，输入电话号码
	 * @param name
	 * @param number
	 */
	private void showAddContactDialog(String name, String number) {
		// name and number pre-fill the fields, so an error dialog can reopen this one with the
		// user's input.
		View dialogLayout = layoutInflater.inflate(R.layout.dialog_layout_add_contact, null);
		final EditText nameText = (EditText) dialogLayout.findViewById(R.id.add_contact_name);
		final EditText numberText = (EditText) dialogLayout.findViewById(R.id.add_contact_number);
		if (!TextUtils.isEmpty(name)) {
			nameText.setText(name);
		}
		if (!TextUtils.isEmpty(number)) {
			numberText.setText(number);
		}
		new CustomerDialogBuilder(this)
				.setTitle(R.string.please_input_contact)
				.setContentView(dialogLayout)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						final String number = numberText.getText().toString();
						final String name = nameText.getText().toString();
						// An empty number shows an error and then reopens a blank dialog.
						if (TextUtils.isEmpty(number)) {
							new CustomerDialogBuilder(activity)
							.setMessage(R.string.non_nullable_phone_number)
							.disableNegativeButton()
							.setPositiveButton(R.string.comfirm, null)
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									showAddContactDialog(null, null);
								}
							})
							.show();
						} else {
							// Utils.checkPhoneNumber returns a normalized number and a result
							// code. Only PHONE_NUMBER_OK adds the member; the two known error
							// codes reopen the dialog with the typed values.
							Utils.PhoneCheckResult result = Utils.checkPhoneNumber(number);
							final String checkNumber = result.phoneNum;
							if (result.resultCode == Utils.PHONE_NUMBER_OK) {
								// The duplicate check goes through the adapter's
								// prefix-insensitive order, so the bare form of an already listed
								// "+86" number counts as present.
								if (adapter.contains(checkNumber)) {
									new CustomerDialogBuilder(activity)
											.setMessage(R.string.subscriber_already_added)
											.disableNegativeButton()
											.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													}).show();
								} else {
									// 监测会议成员的总数目，如果达到30，则不能添加
									if (attendees.size() >= 30) {
										// This dialog has no dismiss listener, so the add dialog
										// is not reopened.
										new CustomerDialogBuilder(activity)
										.setMessage(R.string.too_many_contacts)
										.setPositiveButton(R.string.comfirm, null)
										.show();
									} else {
										// A typed name wins. Otherwise the first contact whose
										// phone equals the normalized number exactly supplies it;
										// with none, the name stays null and the constructor turns
										// it into "".
										String contactName = null;
										Collection<Contact> contacts = ContactLoader2.getDefaultLoader(ConferenceControlActivity.this)
												.getContacts();
										if (!TextUtils.isEmpty(name)) {
											contactName = name;
										} else {
											if (contacts != null) {
												for (Contact contact : contacts) {
													if (checkNumber.equals(contact.getPhone())) {
														// 设置当前选中联系人名字
														contactName = contact.getName();
														break;
													}
												}
											}
										}

										final ConferenceAttendee subscriber = new ConferenceAttendee(contactName, checkNumber);
										subscriber.state = AttendeeState.Calling;
										// The member is kept locally, registered with the running
										// conference through ConferenceControl, called, and then
										// drawn.
										attendees.add(subscriber);
										//进入会议类表
										ConferenceControl.getInstance().addAttendeeInOnGoingConference(conferenceInfo, subscriber);
										PhoneGolbal.needRefreshConferenceList=true;
										inviteSubscriber(subscriber);
										adapter.updateSubscriber(subscriber);
									}
								}
							} else if (result.resultCode == Utils.PHONE_NUMBER_NEED_CODE_ERROR) {
								new CustomerDialogBuilder(activity)
										.setMessage(R.string.add_need_code_error_msg)
										.setPositiveButton(R.string.comfirm, null)
										.setOnDismissListener(new DialogInterface.OnDismissListener() {
															@Override
															public void onDismiss(DialogInterface dialog) {
																showAddContactDialog(name, number);
															}
														}).show();
							} else if (result.resultCode == Utils.PHONE_NUMBER_UNKNOW_ERROR) {
								new CustomerDialogBuilder(activity)
										.setMessage(R.string.add_check_phone_error_msg)
										.setPositiveButton(R.string.comfirm, null)
										.setOnDismissListener(new DialogInterface.OnDismissListener() {
															@Override
															public void onDismiss(DialogInterface dialog) {
																showAddContactDialog(name, number);
															}
														}).show();
							}
						}
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The header popup is closed on Back, and the default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			headerMenu.hidePopup();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 从通讯录中拿到电话号码进行之前存在的数据的默认
	 * 勾选，点击确定后，直接调用 @onActivityResult
	 */
	private void addContactFromAddressBook() {
		// Current rows are sent as MyContact pairs of name and phone.
		ArrayList<MyContact> myContacts = new ArrayList<MyContact>();
		int max = adapter.size();
		for (int i = 0; i < max; i++) {
			ConferenceAttendee subscriber = adapter.get(i);
			MyContact contact = new MyContact(subscriber.name, subscriber.phone);
			myContacts.add(contact);
		}
		Intent intent = new Intent(this, SelectContactActivity.class);
		intent.putExtra("myContacts", myContacts);
		startActivityForResult(intent, ContactRequestCode);
	}
	
	/*
	 * 通讯录回调
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the OK result from SelectContactActivity is handled. A picked contact is added only
		// if attendees has no member comparing equal to it, so prefix variants are skipped.
		if (requestCode == ContactRequestCode && resultCode == SelectContactActivity.ContactOKResultCode) {
			ArrayList<MyContact> myContacts = data.getParcelableArrayListExtra("myContacts");
			int max = myContacts.size();
			for (int i = 0; i < max; i++) {
				MyContact contact = myContacts.get(i);
				ConferenceAttendee subscriber = new ConferenceAttendee(contact.getName(), contact.getNumber());
				if (attendees == null) {
					attendees = new TreeSet<ConferenceAttendee>();
				}
				boolean newSubscriber = attendees.add(subscriber);
				if (newSubscriber) {
					ConferenceControl.getInstance().addAttendeeInOnGoingConference(conferenceInfo, subscriber);
					PhoneGolbal.needRefreshConferenceList=true;
					adapter.updateSubscriber(subscriber);
				}
			}
			// invite all the contacts
			inviteAllAfterInit = true;
		}
	}

	/**
	 * The no-connectivity extra or cd.hasConnectivity being false means offline; anything else is
	 * checked by network type.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (noConnection || !cd.hasConnectivity()) {
				onLostAllConnectivity();
			} else {
				onStillHasConnectivity(intent);
			}
		}
	}

	/**
	 * Each attendee is one group with exactly one child, its control row. Every insertion re-sorts
	 * the list so Collections.binarySearch with ConferenceAttendee order stays valid.
	 */
	private class ContactExpandableAdapter extends BaseExpandableListAdapter {
		/**
		 * Device contacts sorted by COMPARATOR_BY_PHONE, loaded once on first use.
		 */
		private ArrayList<ContactsList.Contact> sortedContacts;

		private final ArrayList<ConferenceAttendee> subscribers = new ArrayList<ConferenceAttendee>();

		private final LayoutInflater inflater;

		private final class GroupHolder {
			TextView subscriberNameText;
			TextView subscriberPhoneText;
			ImageView stateIndicator;
			ConferenceAttendee subscriber;
		}

		public ContactExpandableAdapter() {
			inflater = LayoutInflater.from(activity);
		}

		@Override
		public ConferenceAttendee getChild(int groupPosition, int childPosition) {
			// childPosition is ignored, since the single child of a group is that group's
			// attendee.
			return subscribers == null ? null : subscribers.get(groupPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * A new child view is inflated on every call and convertView is not used, so buttons start
		 * enabled. Only InConference shows shield and mute; the hang-up/call button is always
		 * visible.
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			final ConferenceAttendee subscriber = getChild(groupPosition, childPosition);
			View child=null;
			if (subscriber == null) {
				child = null;
			} else {
				final ControlChildHolder holder = new ControlChildHolder();
				child = inflater.inflate(R.layout.item_conference_control_child_view, parent, false);
				holder.shut = (Button) child.findViewById(R.id.control_shut);
				holder.mute = (Button) child.findViewById(R.id.control_mute);
				holder.hangUp = (Button) child.findViewById(R.id.control_hang_up);
				holder.subscriber = subscriber;
				// 更新其显示效果
				switch (subscriber.state) {
				case Unknown:
				case NotInConference:
				case NoAnswer:
				case Unreachable:
					setActions(holder, subscriber.isShut, subscriber.isMute, AttendeeState.NotInConference);
					setActionsAvailability(holder, false, false, true);
					break;
				case InConference:
					setActions(holder, subscriber.isShut, subscriber.isMute, AttendeeState.InConference);
					setActionsAvailability(holder, true, true, true);
					break;
				case Calling:
					setActions(holder, subscriber.isShut, subscriber.isMute, AttendeeState.Calling);
					setActionsAvailability(holder, false, false, true);
					break;
				default:
					setActions(holder, subscriber.isShut, subscriber.isMute, AttendeeState.NotInConference);
					setActionsAvailability(holder, false, false, true);
					break;
				}
				holder.shut.setTag(holder);
				holder.mute.setTag(holder);
				holder.hangUp.setTag(holder);
			}
			return child;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public ConferenceAttendee getGroup(int groupPosition) {
			return subscribers == null ? null : subscribers.get(groupPosition);
		}

		public final int size() {
			return subscribers.size();
		}

		public final ConferenceAttendee get(int position) {
			return getGroup(position);
		}

		@Override
		public int getGroupCount() {
			return subscribers == null ? 0 : subscribers.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/* 合并组件模式下，参数convertView可以用于重用Item视图，
		 * 当把一个Item展开后，合起来，需要这项技术，否则考虑不用也行
		 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			// Group views are reused through a GroupHolder tag, so every field is reset on each
			// call.
			final GroupHolder holder;
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = inflater.inflate(R.layout.item_conference_control_subscriber, parent, false);
				holder.stateIndicator = (ImageView) convertView.findViewById(R.id.state_indicator);
				holder.subscriberNameText = (TextView) convertView.findViewById(R.id.attendeeName);
				holder.subscriberPhoneText = (TextView) convertView.findViewById(R.id.attendeeNumber);
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}

			final ConferenceAttendee subscriber = getGroup(groupPosition);
			switch (subscriber.state) {
			case InConference:
				holder.stateIndicator.setImageResource(R.drawable.state_indicator_inconference);
				break;
			case Calling:
				holder.stateIndicator.setImageResource(R.drawable.state_indicator_calling);
				break;
			default:
				holder.stateIndicator.setImageResource(R.drawable.state_indicator_default);
				break;
			}

			//获取联系人信息
			final ArrayList<ContactsList.Contact> allContacts = getSortedContacts();
			// The contact lookup runs only for a null name and relies on the list being sorted
			// with the same comparator used for the search.
			if (subscriber.name == null && allContacts != null) {
				ContactsList.Contact contact = new ContactsList.Contact(new ContactsList.ContactBase(Long.valueOf(subscriber.phone)));
				contact.setPhone(subscriber.phone);
				int i = Collections.binarySearch(allContacts, contact, COMPARATOR_BY_PHONE);
				if (i >= 0 && i < allContacts.size()) {
					subscriber.name = allContacts.get(i).getName();
				}
			}

			// An empty name shows the phone number in both text views.
			if (TextUtils.isEmpty(subscriber.name)) {
				subscriber.name = subscriber.phone;
			}
			holder.subscriberNameText.setText(subscriber.name);
			holder.subscriberPhoneText.setText(subscriber.phone);
			holder.subscriber = subscriber;
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getGroupTypeCount() {
			return 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * 设置初始化相关成员列表，然后再查询
		 * @param initSubscribers
		 */
		public final void setInitiailSubscribers(Collection<ConferenceAttendee> initSubscribers) {
			// Replaces the whole list and sorts it before redrawing.
			subscribers.clear();
			subscribers.addAll(initSubscribers);
			Collections.sort(subscribers);
			notifyDataSetChanged();
		}

		/**
		 * 获取已经存在的通讯录列表中的信息
		 * @return
		 */
		private ArrayList<ContactsList.Contact> getSortedContacts() {
			// A null result from the loader leaves the cache empty, so the load is tried again on
			// the next call.
			if (sortedContacts == null) {
				ArrayList<ContactsList.Contact> contacts = ContactLoader2.getDefaultLoader(activity).getContacts();
				if (contacts != null) {
					sortedContacts = new ArrayList<ContactsList.Contact>(contacts);
					Collections.sort(sortedContacts, COMPARATOR_BY_PHONE);
				}
			}
			return sortedContacts;
		}

		/**
		 * 更新显示
		 * @param subscribers
		 * @param detectLeftSubscribers
		 */
		public void updateSubscribers(Collection<Subscriber> subscribers, boolean detectLeftSubscribers) {
			// Merges poll results. When detectLeftSubscribers is true, rows missing from this
			// response that were InConference become NotInConference, and rows in other states
			// keep them.
			ArrayList<ConferenceAttendee> updatedSubscribers = new ArrayList<ConferenceAttendee>();
			for (Subscriber subscriber : subscribers) {
				updatedSubscribers.add(doUpdateSubscriber(subscriber));
			}
			if (detectLeftSubscribers) {
				ArrayList<ConferenceAttendee> notUpdatedSubscribers = new ArrayList<ConferenceAttendee>(this.subscribers);
				notUpdatedSubscribers.removeAll(updatedSubscribers);
				for (ConferenceAttendee subscriber : notUpdatedSubscribers) {
					if (subscriber.state == AttendeeState.InConference) {
						subscriber.state = AttendeeState.NotInConference;
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Matches the server subscriber by ID used as a phone number, with prefix-insensitive
		 * order. Unknown IDs add a new row and re-sort, and a null ID returns null with no change.
		 */
		private ConferenceAttendee doUpdateSubscriber(Subscriber subscriber) {
			final ConferenceAttendee attendee;
			if (subscriber.getSubscriberID() != null) {
				ConferenceAttendee attn = new ConferenceAttendee(subscriber.getSubscribeName(), subscriber.getSubscriberID());
				int i = Collections.binarySearch(this.subscribers, attn);
				if (i >= 0 && i < this.subscribers.size()) {
					attendee = this.subscribers.get(i);
					updateSubscriberState(attendee, subscriber);
				} else {
					attendee = new ConferenceAttendee(subscriber.getSubscriberID());
					updateSubscriberState(attendee, subscriber);
					this.subscribers.add(attendee);
					Collections.sort(this.subscribers);
				}
			} else {
				attendee = null;
			}
			return attendee;
		}

		/**
		 * State 0 means in conference and carries callID and audio flags. States 1 and 2 map to
		 * Calling, 3 to NotInConference, 4 to Unreachable, 5 to 7 to NoAnswer, and anything else
		 * to Unknown. Every state except 0 clears callID, which turns off shut, mute and hang-up
		 * for that row.
		 */
		private void updateSubscriberState(ConferenceAttendee attendee, Subscriber subscriber) {
			switch (subscriber.getState()) {
			case 0:
				attendee.state = AttendeeState.InConference;
				attendee.callID = subscriber.getCallID();
				// isMute is taken from isCanListen and isShut from the server's isMute, as
				// written.
				attendee.isMute = subscriber.isCanListen();
				attendee.isShut = subscriber.isMute();
				break;
			case 1:
				attendee.state = AttendeeState.Calling;
				attendee.callID = null;
				break;
			case 2:
				attendee.state = AttendeeState.Calling;
				attendee.callID = null;
				break;
			case 3:
				attendee.state = AttendeeState.NotInConference;
				attendee.callID = null;
				break;
			case 4:
				attendee.state = AttendeeState.Unreachable;
				attendee.callID = null;
				break;
			case 5:
			case 6:
			case 7:
				attendee.state = AttendeeState.NoAnswer;
				attendee.callID = null;
				break;
			default:
				attendee.state = AttendeeState.Unknown;
				attendee.callID = null;
				break;
			}
		}

		/**
		 * Returns a new list each call, so callers may change it without touching the adapter.
		 */
		public List<ConferenceAttendee> getAttendedSubscribers() {
			ArrayList<ConferenceAttendee> result = new ArrayList<ConferenceAttendee>(subscribers.size());
			for (ConferenceAttendee subscriber : subscribers) {
				if (subscriber.state == AttendeeState.InConference) {
					result.add(subscriber);
				}
			}
			return result;
		}

		public List<ConferenceAttendee> getNotAttendedSubscribers() {
			ArrayList<ConferenceAttendee> result = new ArrayList<ConferenceAttendee>(subscribers.size());
			for (ConferenceAttendee subscriber : subscribers) {
				if (subscriber.state != AttendeeState.InConference) {
					result.add(subscriber);
				}
			}
			return result;
		}

		/**
		 * 更新成员的名字，状态，通话ID，是否静音，是否屏蔽，列表中没有的成员会被添加
		 * @param subscribers
		 */
		public void updateSubscribers(Collection<ConferenceAttendee> subscribers) {
			// Overload for local attendee objects; each is copied into the matching row or added
			// as a new one.
			for (ConferenceAttendee subscriber : subscribers) {
				doUpdateSubscriber(subscriber);
			}
			notifyDataSetChanged();
		}

		/**
		 * 按号码查找列表中的成员并更新其信息，找不到则添加
		 * @param subscriber
		 */
		private void doUpdateSubscriber(ConferenceAttendee subscriber) {
			if (subscriber.phone != null) {
				ConferenceAttendee attendee;
				// When the argument is itself the listed row, the search finds that same object
				// and the field copy changes nothing.
				int i = Collections.binarySearch(this.subscribers, subscriber);
				if (i >= 0 && i < this.subscribers.size()) {
					attendee = this.subscribers.get(i);
				} else {
					attendee = new ConferenceAttendee(subscriber.phone);
					this.subscribers.add(attendee);
					Collections.sort(this.subscribers);
				}
				attendee.callID = subscriber.callID;
				attendee.isMute = subscriber.isMute;
				attendee.isShut = subscriber.isShut;
				attendee.state = subscriber.state;
				// The name is copied too, so an empty name on the source replaces the listed one.
				attendee.name = subscriber.name;
			}
		}

		public void changeSubscriberState(String subscriberPhone, AttendeeState state) {
			ConferenceAttendee subscriber = findSubscriber(subscriberPhone);
			if (subscriber != null) {
				subscriber.state = state;
				notifyDataSetChanged();
			}
		}

		/**
		 * Searches with a probe built from the phone, so prefixes are ignored; null is returned
		 * when no row matches.
		 */
		private ConferenceAttendee findSubscriber(String subscriberPhone) {
			ConferenceAttendee attendee = new ConferenceAttendee(subscriberPhone);
			int i = Collections.binarySearch(subscribers, attendee);
			return i >= 0 && i < subscribers.size() ? subscribers.get(i) : null;
		}

		public void updateSubscriber(ConferenceAttendee subscriber) {
			doUpdateSubscriber(subscriber);
			notifyDataSetChanged();
		}

		public boolean contains(String subscriberPhone) {
			return findSubscriber(subscriberPhone) != null;
		}
	}

	/**
	 * Records the row for the response listener and greys the button at once, so a second tap
	 * cannot be sent while the request is pending.
	 */
	private final View.OnClickListener onShut = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ControlChildHolder holder = (ControlChildHolder) v.getTag();
			holderForUpdate=holder;//记住更新
			v.setEnabled(false);
			((Button) v).setTextColor(getResources().getColor(R.color.disable));
			setShutSubscriber(holder.subscriber, true);
			StatisticsUtil.getLogAgent().onEvent("0149");//统计：点击屏蔽
		}
	};

	private final View.OnClickListener onCancelShut = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ControlChildHolder holder = (ControlChildHolder) v.getTag();
			holderForUpdate=holder;
			v.setEnabled(false);
			((Button) v).setTextColor(getResources().getColor(R.color.disable));
			setShutSubscriber(holder.subscriber, false);
		}
	};
	private final View.OnClickListener onMute = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ControlChildHolder holder = (ControlChildHolder) v.getTag();
			holderForUpdate=holder;
			v.setEnabled(false);
			((Button) v).setTextColor(getResources().getColor(R.color.disable));
			setMuteSubscriber(holder.subscriber, true);
			StatisticsUtil.getLogAgent().onEvent("0150");//统计：点击静音
		}
	};
	private final View.OnClickListener onCancelMuting = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final ControlChildHolder holder = (ControlChildHolder) v.getTag();
			holderForUpdate=holder;
			v.setEnabled(false);
			((Button) v).setTextColor(getResources().getColor(R.color.disable));
			setMuteSubscriber(holder.subscriber, false);
		}
	};
	private final View.OnClickListener onShutBoardroom = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setShutBoardRoom(true);
			StatisticsUtil.getLogAgent().onEvent("0148");//统计：点击全员静音
		}
	};

	private final View.OnClickListener onCancelShuttingBoardroom = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setShutBoardRoom(false);
		}
	};

	/**
	 * Sends a hang-up only for a member with a callID, disabling the button until the list is
	 * redrawn.
	 */
	private class onHangUp implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final ConferenceAttendee subscriber = ((ControlChildHolder) v.getTag()).subscriber;
			if (subscriber != null && subscriber.callID != null) {
				v.setEnabled(false);
				((Button) v).setTextColor(getResources().getColor(R.color.disable));
				ConferenceOperationControl.getInstance().hangUp(activity, conferenceInfo, new HangUpRequestListener(), subscriber);
				StatisticsUtil.getLogAgent().onEvent("0151");//统计：点击挂断
			}
		}
	}

	private class onCall implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			inviteSubscriber(((ControlChildHolder) v.getTag()).subscriber);
			StatisticsUtil.getLogAgent().onEvent("0152");//统计：点击呼叫
		}
	}

	/**
	 * false uses GONE, so hidden buttons take no space in the row.
	 */
	private void setActionsAvailability(ControlChildHolder holder, boolean shut, boolean mute, boolean call) {
		holder.shut.setVisibility(shut ? View.VISIBLE : View.GONE);
		holder.mute.setVisibility(mute ? View.VISIBLE : View.GONE);
		holder.hangUp.setVisibility(call ? View.VISIBLE : View.GONE);
	}

	private void setButtonDrawable(Button button, int id) {
		Drawable d = getResources().getDrawable(id);
		// setCompoundDrawables needs explicit bounds; the intrinsic size is used.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		button.setCompoundDrawables(d, null, null, null);
	}

	/**
	 * Shut and mute get a new label and listener only while enabled, so a button disabled for a
	 * pending request keeps its look. The hang-up button shows hangup when InConference, a
	 * disabled calling label when Calling, and call_again otherwise. The final block sets enabled
	 * states from isInternetAvailable only when no request is pending.
	 */
	public final void setActions(ControlChildHolder holder, boolean isShut, boolean isMute, AttendeeState state) {
		if (holder.shut.isEnabled()) {
			if (isShut) {
				holder.shut.setText(getString(R.string.cancel_shield));
				holder.shut.setTextColor(getResources().getColor(R.color.orange_text));
				setButtonDrawable(holder.shut, R.drawable.control_cancel_shut2);
				holder.shut.setOnClickListener(onCancelShut);
			} else {
				holder.shut.setText(getString(R.string.shield));
				holder.shut.setTextColor(getResources().getColor(R.color.blue_text));
				setButtonDrawable(holder.shut, R.drawable.control_shut2);
				holder.shut.setOnClickListener(onShut);
			}
		}
		if (holder.mute.isEnabled()) {
			if (isMute) {
				holder.mute.setText(getString(R.string.cancel_mute));
				holder.mute.setTextColor(getResources().getColor(R.color.orange_text));
				setButtonDrawable(holder.mute, R.drawable.control_cancel_mute2);
				holder.mute.setOnClickListener(onCancelMuting);
			} else {
				holder.mute.setText(getString(R.string.mute));
				holder.mute.setTextColor(getResources().getColor(R.color.blue_text));
				setButtonDrawable(holder.mute, R.drawable.control_mute2);
				holder.mute.setOnClickListener(onMute);
			}
		}
		if (state == AttendeeState.InConference) {
			holder.hangUp.setText(getString(R.string.hangup));
			setButtonDrawable(holder.hangUp, R.drawable.control_hangup2);
			holder.hangUp.setOnClickListener(new onHangUp());
		} else if (state == AttendeeState.Calling) {
			holder.hangUp.setText(getString(R.string.calling));
			setButtonDrawable(holder.hangUp, R.drawable.control_call_again2);
			holder.hangUp.setEnabled(false);
		} else {
			holder.hangUp.setText(getString(R.string.call_again));
			setButtonDrawable(holder.hangUp, R.drawable.control_call_again2);
			holder.hangUp.setOnClickListener(new onCall());
		}
		if (holderForUpdate == null) {
			if (isInternetAvailable) {
				holder.shut.setEnabled(true);
				holder.mute.setEnabled(true);
				if (state != AttendeeState.Calling) {
					holder.hangUp.setEnabled(true);
				}
			} else {
				holder.shut.setEnabled(false);
				holder.shut.setTextColor(getResources().getColor(R.color.disable));
				holder.mute.setEnabled(false);
				holder.mute.setTextColor(getResources().getColor(R.color.disable));
				holder.hangUp.setEnabled(false);
			}
		}
	}

	/**
	 * Restyles only while enabled, so during a pending boardroom request the button keeps its
	 * greyed look until the listener re-enables it.
	 */
	private void setMuteAllButton() {
		if (muteAll.isEnabled()) {
			if (isBoardroomShut) {
				muteAll.setText(R.string.cancel_all_mute);
				muteAll.setTextColor(getResources().getColor(R.color.orange_text));
				setButtonDrawable(muteAll, R.drawable.shut_board_room_cancel2);
				muteAll.setOnClickListener(onCancelShuttingBoardroom);
			} else {
				muteAll.setText(R.string.all_mute);
				muteAll.setTextColor(getResources().getColor(R.color.blue_text));
				setButtonDrawable(muteAll, R.drawable.shut_board_room2);
				muteAll.setOnClickListener(onShutBoardroom);
			}
		}
	}

	/**
	 * Each dialog is checked for null because it is created only on first use.
	 */
	private void dismissAllConferenceUpdateRelatedDialogs() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (onUpdateFailed != null) {
			onUpdateFailed.dismiss();
		}
		if (operationDoneAlert != null) {
			operationDoneAlert.dismiss();
		}
		if (onRequestFailed != null) {
			onRequestFailed.dismiss();
		}
		if (onRequestSucceed != null) {
			onRequestSucceed.dismiss();
		}
	}
}
