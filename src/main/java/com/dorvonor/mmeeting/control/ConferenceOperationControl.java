/*
 * Issues conference-control requests and turns each reply code into listener calls. The requests
 * close a conference, invite one attendee or all of them, mute or silence an attendee, silence the
 * whole room, or hang an attendee up. Every method builds a request bound to the calling Activity,
 * attaches an anonymous ResponseListener, and then starts the request. Each listener keeps its own
 * retry counter, so a 401 or 403 is passed to onInvalidateCMSession with the same request object
 * at most once, for the caller to renew the session and resend. init must run before getInstance,
 * which otherwise returns null.
 */
package com.dorvonor.mmeeting.control;

import android.app.Activity;
import android.content.Context;

import com.dorvonor.mmeeting.ConferenceControlActivity;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.soap.InviteAllSubscriberRequest;
import com.dorvonor.mmeeting.soap.InviteSubscriberRequest;
import com.dorvonor.mmeeting.soap.RemoveConferenceRequest;
import com.dorvonor.mmeeting.soap.RemoveSubscriberRequest;
import com.dorvonor.mmeeting.soap.RequestResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ResponseListener;
import com.dorvonor.mmeeting.soap.SetBoardroomSilenceStateRequest;
import com.dorvonor.mmeeting.soap.SetListenStateRequest;
import com.dorvonor.mmeeting.soap.SetSilenceRequest;

import java.util.List;

public class ConferenceOperationControl {
	/**
	 * Set only by init; a later init call replaces the earlier instance.
	 */
	private static ConferenceOperationControl instance;
	private Context mContext;

	private ConferenceOperationControl(Context context) {
		this.mContext = context;
	}

	public static void init(Context context) {
		instance = new ConferenceOperationControl(context);

	}

	public static ConferenceOperationControl getInstance() {
		return instance;
	}

	/**
	 * 关闭会议
	 * 
	 * @param conferenceInfo
	 * @param listener
	 */
	public void closeConference(final Activity activity,
								ConferenceInfo conferenceInfo,
								final RequestResponseListener listener) {

		final RemoveConferenceRequest removeConferenceReq = new RemoveConferenceRequest(activity);
		removeConferenceReq.setResponseListener(new ResponseListener() {
			// The counter belongs to this one listener instance. The first 401 or 403 reports
			// retryTimes 0 and the post-increment raises it to 1, so any later 401 or 403 reaching
			// this listener falls through to onRequestFailed.
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code =response.getCode();
				
				if ((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, removeConferenceReq);
				} else {
					// Only 200 counts as success; every other code, including a second 401 or 403,
					// is reported with the full Response.
					if(code == 200) {//Operation success
						listener.onRequestSuccessed();
					} else {
						listener.onRequestFailed(response);
					}
				}
			}
		});
		// The conference itself is the payload here, while the per-attendee calls send a
		// Subscriber.
		removeConferenceReq.request(conferenceInfo);
	}

	/**
	 * 邀请所有人
	 * 
	 * @param conferenceInfo
	 * @param listener
	 * @param notAttendedsubscribers
	 */
	public void inviteAllSubscribers(final Activity activity,
			ConferenceInfo conferenceInfo, final RequestResponseListener listener,
			List<ConferenceControlActivity.ConferenceAttendee> notAttendedsubscribers) {
		final InviteAllSubscriberRequest request = new InviteAllSubscriberRequest(activity);

		// Builds one Subscriber per attendee who has not joined, keyed by the conference key with
		// the attendee's phone as subscriber ID. An empty list still reaches request below, with
		// no subscribers added.
		for(ConferenceControlActivity.ConferenceAttendee subscriber : notAttendedsubscribers) {
			Subscriber subscrb = new Subscriber();
			subscrb.setConferenceKey(conferenceInfo.getConferenceKey());
			subscrb.setSubscriberID(subscriber.phone);
			request.addSubscriber(subscrb);
		}
		request.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, request);
				} else {
					if (code == 200) {
						listener.onRequestSuccessed();
					} else {
						listener.onRequestFailed(response);
					}
				}
			}
		});
		// The subscribers and the conference travel on the request object, which is why request is
		// given a null payload.
		request.setConference(conferenceInfo);
		request.request(null);
	}

	/**
	 * 设置参会成员静音状态
	 * 
	 * @param conferenceInfo
	 * @param listener
	 * @param subscriber
	 * @param mute
	 */
	public void setMuteSubscriber(final Activity activity,
			ConferenceInfo conferenceInfo, final ControlStateListener listener,
			final ConferenceControlActivity.ConferenceAttendee subscriber, final boolean mute) {
		final SetListenStateRequest setListenStateRequest = new SetListenStateRequest(activity);
		// The mute flag is fixed on the request before sending, and the same value is echoed to
		// the listener on success or failure so the caller knows which change was attempted.
		setListenStateRequest.setMute(mute);
		
		// Here the attendee is identified by call ID, not by phone as in the invite calls. The
		// Subscriber is final so the session-expiry callback can hand it back for the resend.
		final Subscriber subscrb = new Subscriber();
		subscrb.setConferenceKey(conferenceInfo.getConferenceKey());
		subscrb.setCallID(subscriber.callID);
		setListenStateRequest.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, setListenStateRequest, subscrb);
				} else {
					if (code == 200) {// 操作成功
						listener.onRequestSuccessed(subscriber, mute);
					} else {
						listener.onRequestFailed(response, mute);
					}
				}
			}
		});
		setListenStateRequest.setConference(conferenceInfo);
		setListenStateRequest.request(subscrb);
	}

	/**
	 * 设置参会成员禁言状态
	 * 
	 * @param conferenceInfo
	 * @param listener
	 * @param subscriber
	 * @param shut
	 */
	public void setShutSubscriber(final Activity activity,
			ConferenceInfo conferenceInfo, final ControlStateListener listener,
			final ConferenceControlActivity.ConferenceAttendee subscriber, final boolean shut) {
		// Same flow as setMuteSubscriber, but through SetSilenceRequest with a shut flag.
		// setConference comes before the listener is attached, which is harmless because nothing
		// is sent until request is called.
		final SetSilenceRequest setSilenceRequest = new SetSilenceRequest(activity);
		setSilenceRequest.setConference(conferenceInfo);
		setSilenceRequest.setShut(shut);
		final Subscriber subscrb = new Subscriber();
		subscrb.setConferenceKey(conferenceInfo.getConferenceKey());
		subscrb.setCallID(subscriber.callID);
		setSilenceRequest.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, setSilenceRequest, subscrb);
				} else {
					if (code == 200) {// 操作成功
						listener.onRequestSuccessed(subscriber, shut);
					} else {
						listener.onRequestFailed(response, shut);
					}
				}
			}
		});
		setSilenceRequest.request(subscrb);
	}

	/**
	 * 设置会场开始闭音\结束闭音
	 * 
	 * @param conferenceInfo
	 * @param listener
	 */
	public void setShutBoardRoom(final Activity activity,
			ConferenceInfo conferenceInfo, final ControlStateListener listener,
			final boolean shutBoardRoom) {
		// This is a room-wide change with no attendee, so the session-expiry callback gets a null
		// Subscriber and success reports a null attendee with the shutBoardRoom flag.
		final SetBoardroomSilenceStateRequest setBoardroomSilenceStateRequest = new SetBoardroomSilenceStateRequest(
				activity);
		setBoardroomSilenceStateRequest.setShut(shutBoardRoom);
		setBoardroomSilenceStateRequest.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, setBoardroomSilenceStateRequest, null);
				} else {
					if (code == 200) {// 操作成功
						listener.onRequestSuccessed(null, shutBoardRoom);
					} else {
						listener.onRequestFailed(response, shutBoardRoom);
					}
				}
			}
		});
		setBoardroomSilenceStateRequest.request(conferenceInfo);
	}

	/**
	 * 主动挂断参会人员, 下线某个参会用户
	 * 
	 * @param activity
	 * @param conferenceInfo
	 * @param listener
	 * @param subscriber
	 */
	public void hangUp(final Activity activity, ConferenceInfo conferenceInfo,
			final ControlStateListener listener, final ConferenceControlActivity.ConferenceAttendee subscriber) {
		final RemoveSubscriberRequest removeRequest = new RemoveSubscriberRequest(activity);
		// The attendee is identified only by call ID; the conference is the payload.
		removeRequest.setCallID(subscriber.callID);
		removeRequest.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				ConferenceControlActivity.AttendeeState attendeeState = ConferenceControlActivity.AttendeeState.Unknown;
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, removeRequest, null);
				} else {
					if (code == 200) {// 当主动挂断其他参会者的时候
						// The boolean is always false here because hanging up has no on/off state
						// to echo.
						listener.onRequestSuccessed(subscriber, false);
					} else {
						listener.onRequestFailed(response, false);
					}
				}
			}
		});
		removeRequest.request(conferenceInfo);
	}
	
	/**
	 * Used by operations on the whole conference that need no per-attendee result.
	 */
	public interface RequestResponseListener {
		void onRequestSuccessed();

		void onRequestFailed(Response response);

		void onInvalidateCMSession(int retryTimes, RequestResponse request);
	}
	
	/**
	 * Has no failure callback; inviteSubscriber reports every non-retry reply through
	 * onRequestSuccessed.
	 */
	public interface InviteSubscriberListener {
		void onRequestSuccessed(Response response, Subscriber subscriber,
				ConferenceControlActivity.ConferenceAttendee attendee);

		void onInvalidateCMSession(int retryTimes, RequestResponse request, Subscriber subscriber);
	}

	/**
	 * Used by the per-attendee and room-wide state changes. The boolean carries the requested mute
	 * or shut state, or false for a hang-up.
	 */
	public interface ControlStateListener {
		// 操作成功
		void onRequestSuccessed(ConferenceControlActivity.ConferenceAttendee subscriber, boolean operation);

		// 操作失败
		void onRequestFailed(Response respnse, boolean operation);

		// 会话失效 需要重新登录
		void onInvalidateCMSession(int retryTimes,
				RequestResponse request, Subscriber subscriber);

	}
	
	public void inviteSubscriber(final Activity activity,
								 ConferenceInfo conferenceInfo,
								 final InviteSubscriberListener listener,
								 final ConferenceControlActivity.ConferenceAttendee subscriber) {
		// The new Subscriber carries the attendee's name, the phone as subscriber ID and the
		// conference key. It is both the request payload and the object handed back to the
		// listener.
		final Subscriber newSubscriber = new Subscriber();
		newSubscriber.setSubscribeName(subscriber.name);
		newSubscriber.setSubscriberID(subscriber.phone);
		newSubscriber.setConferenceKey(conferenceInfo.getConferenceKey());
		
		// 通知服务，邀请一个用户参会
		final InviteSubscriberRequest inviteRequest = new InviteSubscriberRequest(
				activity);
		inviteRequest.setConference(conferenceInfo);
		inviteRequest.setResponseListener(new ResponseListener() {
			int retryTimes = 0;
			
			@Override
			public void onResponse(Response response) {
				int code =response.getCode();;
				
				if((code == 401 || code == 403) && retryTimes < 1) {
					listener.onInvalidateCMSession(retryTimes++, inviteRequest, newSubscriber);
				} else {
					// Every reply except a first 401 or 403 goes to onRequestSuccessed with the
					// raw Response, including error codes, so the listener must check the code
					// itself.
					listener.onRequestSuccessed(response, newSubscriber, subscriber);
				}
			}
		});
		inviteRequest.request(newSubscriber);
	}
}
