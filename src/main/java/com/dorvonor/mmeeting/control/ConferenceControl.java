/*
 * Fronts conference work. Scheduling calls send SOAP requests and report back through
 * ScheduleConferenceListener, and a successful change also broadcasts a widget refresh. Local
 * methods read and write ConferenceDao rows, and several of them scope rows to the logged-in
 * profile's user id or, with no profile, to LoginControl's last user id. queryOnGoingConference
 * joins both sides: it asks the server which conferences are in Created state, then loads those
 * ids from the database. QueryConferenceEndTime works out a finished conference's length from the
 * server's start and end times. Only code 200 counts as success.
 */
package com.dorvonor.mmeeting.control;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonor.mmeeting.ConferenceControlActivity;
import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.db.ConferenceDao;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.Condition;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.entity.ConferenceState;
import com.dorvonor.mmeeting.entity.Entry;
import com.dorvonor.mmeeting.entity.Filter;
import com.dorvonor.mmeeting.entity.MatchType;
import com.dorvonor.mmeeting.entity.Page;
import com.dorvonor.mmeeting.entity.Properties;
import com.dorvonor.mmeeting.soap.CreateScheduleConferenceRequest;
import com.dorvonor.mmeeting.soap.GenericResponse;
import com.dorvonor.mmeeting.soap.ListConferenceRequest;
import com.dorvonor.mmeeting.soap.ModifyScheduleConferenceRequest;
import com.dorvonor.mmeeting.soap.RemoveScheduleConferenceRequest;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.soap.ResponseListener;
import com.dorvonor.mmeeting.soap.ScheduleConferenceResponse;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.widget.ConferenceWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConferenceControl {
	/**
	 * Null until init runs; getInstance hands out this one object to every caller.
	 */
	private static ConferenceControl instance;
	private Context mContext;

	private ConferenceControl(Context context) {
		this.mContext = context;
	}

	/**
	 * Each call builds a new instance and replaces any earlier one, so the context passed here is
	 * the one all later calls use.
	 */
	public static void init(Context context) {
		instance = new ConferenceControl(context);
	}
	
	public static ConferenceControl getInstance() {
		return instance;
	}
	
	/**
	 * Fail receives any response whose code is not 200; success receives a response with code 200.
	 */
	public interface ScheduleConferenceListener {
		void onScheduleConferenceFail(Response response);
		void onScheduleConferenceSuccess(ScheduleConferenceResponse response);
	}
	
	public void createConference(final ConferenceInfo conference, final ScheduleConferenceListener listener) {
		// With a null argument nothing is sent and neither callback ever fires.
		if (conference == null || listener == null) {
			return;
		}
		
		CreateScheduleConferenceRequest createScheduleConferenceRequest = new CreateScheduleConferenceRequest();
		createScheduleConferenceRequest.setSerializable(conference);
		createScheduleConferenceRequest.setResponseListener(new ResponseListener() {
			
			@Override
			public void onResponse(Response response) {
				// The cast expects the request to deliver a ScheduleConferenceResponse; any other
				// type would throw ClassCastException.
				ScheduleConferenceResponse scheduleConferenceResponse = (ScheduleConferenceResponse) response;
				if (scheduleConferenceResponse.getCode() != 200) {
					listener.onScheduleConferenceFail(scheduleConferenceResponse);
				} else {
					listener.onScheduleConferenceSuccess(scheduleConferenceResponse);
					// The widget refresh is sent only after the listener's success callback
					// returns.
					ConferenceWidget.sendBroadcast(mContext, "com.dorvonor.mmeeting.widget.refresh");
				}
			}
		});
		
		createScheduleConferenceRequest.request(conference);
	}
	
	public void modifyConference(final ConferenceInfo conference, final ScheduleConferenceListener listener) {
		if (conference == null || listener == null) {
			return;
		}
		
		ConferenceInfo updateConference = conference.clone();
		
		ModifyScheduleConferenceRequest modifyScheduleConferenceRequest = new ModifyScheduleConferenceRequest();
		modifyScheduleConferenceRequest.setSerializable(updateConference);
		modifyScheduleConferenceRequest.setResponseListener(new ResponseListener() {
			
			@Override
			public void onResponse(Response response) {
				ScheduleConferenceResponse scheduleConferenceResponse = (ScheduleConferenceResponse) response;
				if (scheduleConferenceResponse.getCode() != 200) {
					listener.onScheduleConferenceFail(scheduleConferenceResponse);
				} else {
					listener.onScheduleConferenceSuccess(scheduleConferenceResponse);
					ConferenceWidget.sendBroadcast(mContext, "com.dorvonor.mmeeting.widget.refresh");
				}
			}
		});
		
		// The clone, not the caller's argument, is what gets serialized and sent.
		modifyScheduleConferenceRequest.request(updateConference);
	}
	
	/**
	 * Removal is keyed only by ConferenceKey, and its result arrives through the same listener and
	 * response type as create and modify.
	 */
	public void removeConference(final ConferenceKey conferenceKey, final ScheduleConferenceListener listener) {
		if (conferenceKey == null || listener == null) {
			return;
		}
		
		RemoveScheduleConferenceRequest removeScheduleConferenceRequest = new RemoveScheduleConferenceRequest();
		removeScheduleConferenceRequest.setSerializable(conferenceKey);
		removeScheduleConferenceRequest.setResponseListener(new ResponseListener() {
			
			@Override
			public void onResponse(Response response) {
				ScheduleConferenceResponse scheduleConferenceResponse = (ScheduleConferenceResponse) response;
				if (scheduleConferenceResponse.getCode() != 200) {
					listener.onScheduleConferenceFail(scheduleConferenceResponse);
				} else {
					listener.onScheduleConferenceSuccess(scheduleConferenceResponse);
					ConferenceWidget.sendBroadcast(mContext, "com.dorvonor.mmeeting.widget.refresh");
				}
			}
		});
		
		removeScheduleConferenceRequest.request(conferenceKey);
	}
	
	
	/**
	 * Stamps the row with the current user's id before inserting it, so the user-scoped loads
	 * below can find it again.
	 */
	public void saveConference(ConferenceInfo info) {
		String initiator = null;
		if(PhoneGolbal.loginProfile == null) {
			initiator = LoginControl.getInstance().getLastUserId();
		} else {
			initiator = PhoneGolbal.loginProfile.getUserID();
		}
		info.setScheduserId(initiator);
		ConferenceDao.insert(mContext, info);
	}

	/**
	 * isBefor is passed straight to the DAO, which chooses whether rows start before or after
	 * time.
	 */
	public List<ConferenceInfo> getConferencesByTime(long time,boolean isBefor) {
		String initiator = null;
		if(PhoneGolbal.loginProfile == null) {
			initiator = LoginControl.getInstance().getLastUserId();
		} else {
			initiator = PhoneGolbal.loginProfile.getUserID();
		}
		return ConferenceDao.loadByStartTime(mContext, time, isBefor, initiator);
	}

	public interface OnGetQueryResults {
		void onGetQueryResults(List<ConferenceInfo> conferences);
	}
	
	/**
	 * Calls the listener once with the list, or with null on a non-200 code. A null listener only
	 * fails when the response arrives.
	 */
	public void queryOnGoingConference(final OnGetQueryResults listener) {
		final long currentTime = System.currentTimeMillis();
		
		String initiator = null;
		if(PhoneGolbal.loginProfile == null) {
			initiator = LoginControl.getInstance().getLastUserId();
		} else {
			initiator = PhoneGolbal.loginProfile.getUserID();
		}
	
		// With isBefor true this loads this user's local conferences relative to now. The last
		// element of the list supplies the start time for the server filter.
		List<ConferenceInfo> conferencesFromDB = ConferenceDao
				.loadByStartTime(mContext, currentTime, true, initiator);
		long filterTime = -1;
		if (conferencesFromDB != null && conferencesFromDB.size() > 0) {
			ConferenceInfo oldestConference = conferencesFromDB
					.get(conferencesFromDB.size() - 1);
			filterTime = oldestConference.getStartTime();
		}

		final Filter filter = new Filter();
		// With a past local start time, the server is asked for conferences starting more than
		// three minutes before it. For example, filterTime 1,000,000 gives the value "820000".
		// With no local rows (filterTime stays -1), it asks for every conference in Created state
		// instead.
		if (filterTime > -1 && filterTime < currentTime) {
			Condition cond = new Condition();
			cond.addKey("startTime");
			// 设为开始时间前3分钟
			cond.setValue(String.valueOf(filterTime - 180000L));
			cond.setMatching(MatchType.more);
			filter.addConditions(cond);
		} else {
			Condition cond = new Condition();
			cond.addKey("conferenceState");
			cond.setValue(ConferenceState.Created.toString());
			cond.setMatching(MatchType.equal);
			filter.addConditions(cond);
		}

		// Only the three fields parsed below are requested, sorted by ascending startTime.
		filter.addResultFields("startTime");
		filter.addResultFields("conferenceState");
		filter.addResultFields("conferenceId");
		filter.setSortField("startTime");
		filter.setAscend(true);

		ListConferenceRequest request = new ListConferenceRequest();
		request.setSerializable(filter);
		request.setResponseListener(new ResponseListener() {
			@Override
			public void onResponse(Response response) {
				GenericResponse gresponse = (GenericResponse) response;
				int code = gresponse.getCode();
				if (code != 200) {
					// Failure passes null, not an empty list, so callers must check for null.
					listener.onGetQueryResults(null);
				} else {
					ArrayList<String> conferences = new ArrayList<String>();  
					// The response must contain a "page" node; a missing one throws
					// NullPointerException in the loop below.
					Page page = (Page) gresponse.getNode("page");
					Set<Properties> props = page.getData();
					for (Properties prop : props) {
						Set<Entry> entries = prop.getEntry();
						String conferenceId = null;
						String startTime = null;
						ConferenceState state = null;
						Iterator<Entry> it = entries.iterator();
						while (it.hasNext()) {
							Entry cur = it.next();
							String key = cur.getKey();
							if("conferenceId".equals(key)) {
								String value = cur.getValue();
								// Null or empty ids are ignored, so that entry is skipped later.
								if(value != null && !value.equals("")) {
									conferenceId = value;
								}
							}else if("startTime".equals(key)) {
								startTime = cur.getValue();
								Long.parseLong(startTime, 10);
							}else if("conferenceState".equals(key)) {
								state = ConferenceState.fromValue(cur.getValue());
							}
						}
						// Only entries with an id and state Created are kept, whatever the server
						// filter was.
						if(conferenceId != null && state != null 
								&& state == ConferenceState.Created) {
							conferences.add(conferenceId);
							LogUtils.i("add one conference to qurery",conferenceId);
						}
					}
					// Ids are resolved against the local database, so conferences the server knows
					// but the database lacks are dropped.
					listener.onGetQueryResults(loadOnGoingConference(conferences));
					LogUtils.i("respone", "success to respone");
				}
			}
		});
		request.request(filter);
	}
	
	/**
	 * 从本地数据库加载给定会议ID对应的会议
	 */
	private List<ConferenceInfo> loadOnGoingConference( List<String> conferenesIds) {
		// Keeps the order of the given ids and skips any with no local row; an empty input gives
		// an empty list.
		List<ConferenceInfo> result = new ArrayList<ConferenceInfo>();
		for (String conferenceId : conferenesIds) {
			ConferenceInfo conferenceInfo = ConferenceDao.loadByConferenceId(mContext, conferenceId);
			if(conferenceInfo != null) {
				result.add(conferenceInfo);
				LogUtils.i("loadOnGoingConference----->",conferenceInfo.toString());
			}
		}
		return result;
	}
	
	public List<ConferenceInfo> getAllConferences() {
		String initiator = null;
		if(PhoneGolbal.loginProfile == null) {
			initiator = LoginControl.getInstance().getLastUserId();
		} else {
			initiator = PhoneGolbal.loginProfile.getUserID();
		}
		return ConferenceDao.loadAll(mContext, initiator);
	}
	
	/**
	 * Unlike the time-based delete, this one is not limited to the current user.
	 */
	public void deleteConference(ConferenceInfo info) {
		ConferenceDao.delete(mContext, info);
	}
	
	public int deleteConferenceByTimeBefor (long startime) {
		String initiator = null;
		if(PhoneGolbal.loginProfile == null) {
			initiator = LoginControl.getInstance().getLastUserId();
		} else {
			initiator = PhoneGolbal.loginProfile.getUserID();
		}
		// Returns the DAO's int result as is.
		return ConferenceDao.deleteByTimeBefore(mContext, startime, initiator);
	}
	
	public void updateConference(ConferenceInfo info) {
		ConferenceDao.update(mContext, info);
	}
	
	public ConferenceInfo getConferenceById (String id) {
		return ConferenceDao.loadByConferenceId(mContext, id);
	}
	
	
	public interface OnQueryEndTimeListener {
		void onQuerySuccessed(long conferenceLegth);
		void onQueryFailed(Response response);
	}
	
	/**
	 * info and its conference key must be non-null, because the id is read before any request is
	 * sent.
	 */
	public void QueryConferenceEndTime(ConferenceInfo info,final OnQueryEndTimeListener listener) {
		final String conferenceId = info.getConferenceKey().getConferenceID();

		final Filter filter = new Filter();
		Condition cond = new Condition();
		cond.addKey("conferenceState");
		cond.setValue(ConferenceState.Destroyed.toString());
		cond.setMatching(MatchType.equal);

		Condition cond2 = new Condition();
		cond2.addKey("conferenceId");
		cond2.setValue(conferenceId);
		cond2.setMatching(MatchType.equal);

		// The two conditions together match this conference id in state Destroyed;
		// setIsIncludeInvite widens the search to conferences the user was invited to.
		filter.addConditions(cond2);
		filter.addConditions(cond);

		filter.addResultFields("conferenceId");
		filter.addResultFields("startTime");
		filter.addResultFields("factEndTime");

		filter.setSortField("startTime");
		filter.setAscend(true);

		final ListConferenceRequest request = new ListConferenceRequest();
		request.setSerializable(filter);
		request.setIsIncludeInvite(true);
		request.setResponseListener(new ResponseListener() {
			// The counter belongs to this listener, so it allows three re-sends after the first
			// failure (four requests at most) before onQueryFailed gets the last response.
			int retryTime = 0;
			@Override
			public void onResponse(Response response) {
				int code = response.getCode();
				if (code != 200) {
					if(retryTime < 3) {
						retryTime++;
						LogUtils.d("test", "retry - " + retryTime);
						// The same request object and filter are sent again, and the same listener
						// handles the reply.
						request.request(filter);
					}else {
						listener.onQueryFailed(response);
					}
				} else {
					GenericResponse gresponse = (GenericResponse) response;
					Page page = (Page) gresponse.getNode("page");
					Set<Properties> props = page.getData();
					// Stays -1 when the page has no rows. With several rows each one overwrites
					// it, so the last row iterated wins.
					long conferenceLength = -1;
					for (Properties prop : props) {
						Set<Entry> entries = prop.getEntry();
						long startTime = 0;
						// A missing field leaves its value at 0. For example, no factEndTime with
						// start 1,000,000 gives -1,000,000, which is reported as a failure.
						long endTime = 0;
						Iterator<Entry> it = entries.iterator();
						while (it.hasNext()) {
							Entry cur = it.next();
							String key = cur.getKey();
							if ("startTime".equals(key)) {
								// A non-numeric value throws NumberFormatException here, and no
								// callback is made.
								startTime = Long.parseLong(cur.getValue(),10);
							}else if("factEndTime".equals(key)){
								endTime = Long.parseLong(cur.getValue(),10);
							}
						}
						// For example, start 1,000,000 and factEndTime 4,600,000 give 3,600,000
						// ms.
						conferenceLength = endTime - startTime;
					}
					// A length of 0 or less (no ended record yet) is reported as a failure.
					if(conferenceLength <= 0) {
						listener.onQueryFailed(response);
					}else {
						listener.onQuerySuccessed(conferenceLength);
						LogUtils.i("respone", "success to respone");
					}
				}
			}
		});
		LogUtils.d("test", request.toString());
		request.request(filter);
	}
	
	/**
	 * 向进行中的会议添加参会人
	 * @param conferenceInfo
	 * @param conferenceAttendee
	 */
	public void addAttendeeInOnGoingConference(ConferenceInfo conferenceInfo,ConferenceControlActivity.ConferenceAttendee conferenceAttendee) {
		if(conferenceInfo != null && conferenceAttendee != null) {
			if(TextUtils.isEmpty(conferenceAttendee.phone)) {
				return;
			}
			// The limit of 30 is checked against the caller's object, but the attendee is added to
			// the copy loaded from the database, which must exist.
			if(conferenceInfo.getAttendees().size() < 30) {
				ConferenceInfo info = ConferenceDao.loadByConferenceId(mContext, conferenceInfo.getConferenceKey().getConferenceID());
				Attendee attendee = new Attendee();
				AddressEntry addressEntry = new AddressEntry();
				addressEntry.setAddress(conferenceAttendee.phone);
				// With no name, the phone number is shown as the attendee name.
				if(TextUtils.isEmpty(conferenceAttendee.name)) attendee.setAttendeeName(conferenceAttendee.phone);
				else attendee.setAttendeeName(conferenceAttendee.name);
				attendee.setAddressEntry(addressEntry);
				// The size is set to the database attendee count plus one before the add. For
				// example, 5 stored attendees give a size of 6, matching the 6 attendees after
				// addAttendees.
				int conferenceSize = info.getAttendees().size() + 1;
				if(info.getSize() != conferenceSize) {
					info.setSize(conferenceSize);
				}
				info.addAttendees(attendee);
				ConferenceDao.update(mContext, info);
			}
		}
	}
	
}
