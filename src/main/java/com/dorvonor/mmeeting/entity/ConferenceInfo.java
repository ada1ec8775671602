/*
 * Carries the full description of one conference, from schedule and billing settings to passwords,
 * attendees and subscribers, and moves part of it through the Pxm property protocol used with
 * ksoap2. getProperty exposes sixteen indexed fields in a fixed order, and getPropertyCount
 * reports that count. setProperty reads values back by the same indices, and enum values arrive
 * wrapped in a SoapObject with a "value" child. clone builds a new instance with its own
 * collections but the same attendee, password and subscriber objects.
 */
package com.dorvonor.mmeeting.entity;

import android.provider.BaseColumns;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ksoap2.serialization.SoapObject;

public class ConferenceInfo implements PxmSerializable {
	/**
	 * Column names for scheduled conferences kept in a local table; conference and sub-conference
	 * IDs get separate columns, the same two parts that clone copies out of ConferenceKey.
	 */
	public static class ScheduleConferenceInfoColumns implements BaseColumns {

		/**
		 * 会议ID
		 */
		public static final String CONFERENCE_ID = "conferenceId";

		/**
		 * 子会议ID
		 */
		public static final String SUB_CONFERENCE_ID = "subConferenceId";

		/**
		 * 会议的开始时间
		 */
		public static final String START_TIME = "startTime";

		public static final String DURATION = "duration";
		
		public static final String LENGTH = "length";

		/**
		 * 会议人数
		 */
		public static final String SIZE = "size";
		
		/**
		 * 密码 
		 */

		public static final String PASSWORD_GENERAL = "passwordGeneral";
		/**
		 * General and chair passwords get one column each, the same split that getGeneralPassword
		 * and getChairPassword pull out of the password set.
		 */
		public static final String PASSWORD_CHAIR = "passwordChair";

		/**
		 * 主题
		 */
		public static final String SUBJECT = "subject";

		/**
		 * 召集者
		 */
		public static final String INITIATOR = "initiator";

		/**
		 * 与会方鉴权方式
		 */
		public static final String ACCESS_VALIDATE_TYPE="accessValidateType";
	}

	/**
	 * 会议ID的标识
	 */
	private int id = 0;


	/**
	 * 会议的开始时间
	 */
	private long startTime = 0;

	/**
	 * 会议的时区
	 */
	private TimeZone timeZone = TimeZone.Beijing;

	/**
	 * 会议的时长
	 */
	private long length = 0;

	/**
	 * 会议的人数
	 */
	private int size = 3;

	/**
	 * 会议的主题
	 */
	private String subject = null;


	/**
	 * 会议的媒体类型
	 */
	private MediaType mediaTypes = MediaType.Voice;

	/**
	 * 会议的计费方式
	 */
	private ChargeMode chargeMode = ChargeMode.scheduler;

	/**
	 * 会议的开会方式
	 */
	private ConferenceMode conferenceMode = ConferenceMode.common;

	/**
	 * 会议的语言方式
	 */
	private String language = "Chinese";

	/**
	 * 是否允许调度者远程控制与会终端
	 */
	private boolean isAllowVideoControl = false;
	
	/**
	 * 会议调度者id
	 */
	private String scheduserId = null;

	
	/**
	 * 会议调度者
	 */
	private String scheduserName = null;

	/**
	 * 会议调度者电话
	 */
	private String scheduserMobile = null;

	/**
	 * 会议密码
	 */
	private HashSet<PasswordEntry> passwords = new HashSet<PasswordEntry>();

	/**
	 * 会议状态
	 */
	private ConferenceState conferenceState = ConferenceState.Schedule;

	/**
	 * 会议的键值
	 */
	private ConferenceKey conferenceKey = null;

	/**
	 * 被叫方是否需要密码
	 */
	private boolean calleeNeedPassword = false		;

	/**
	 * 是否需要限制参会人数
	 */
	private boolean needParticipatorLimit = false;

	/**
	 * 是否允许录音
	 */
	private boolean isAllowRecord = false;

	/**
	 * 录音的状态是否打开 
	 * 
	 */
	private boolean recordState = false;

	/**
	 * 是否允许录像
	 */
	private boolean isAllowKinescope = false;

	/**
	 * 录像的状态是否打开
	 * 
	 */
	private boolean KinescopeState = false;

	/**
	 * 会场是否锁定
	 */
	private boolean lockState = false;

	/**
	 * 预约用户的序列
	 */
	private HashSet<Subscriber> subscribers = new HashSet<Subscriber>();

	/**
	 * 会议的参与者序列
	 */
	private HashSet<Attendee> attendees = new HashSet<Attendee>();

	/**
	 * 冬夏令时
	 */
	private long summerTime = 0;

	/**
	 * 允许调度邀请
	 */
	private boolean isAllowInvite = true;

	/**
	 * 自动邀请与会方
	 */
	private boolean isAutoInvite = true;

	/**
	 * 循环会议
	 */
	private boolean isCycleType = false;

	/**
	 * 语音主持人签到状态
	 */
	private VoiceTopicState voiceTopicState = VoiceTopicState.UnRecord;

	/**
	 * 语音主持人询问录音状态
	 */
	private VoiceRecordState voiceRecordState = VoiceRecordState.UnRecord;

	/**
	 * 与会者访问主会议的号码 
	 */
	private String accessNumber = null;

	/**
	 * 自动延长会议时长
	 */
	private boolean autoProlong = true;

	/**
	 * 延长时间
	 */
	private long autoProlongTime = 900000;// 15分钟

	/**
	 * 融合平台自动召开中兴会议类型
	 */
	private boolean convergent = false;
	
	
	/**
	 * 与会方鉴权方式
	 */

	private int accessValidateType=0;

	/**
	 * Each call returns a new descriptor naming one field, its value and a numeric type code.
	 * Fields without an index, such as id, conferenceKey, passwords and the record and lock flags,
	 * are never sent. An index outside 0 to 15 returns a descriptor with nothing set.
	 */
	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pi = new PxmPropertyInfo();
		
		
		switch(index){
		case 0:
			pi.setName("startTime");
			// Zero is the field's default, so it means no start time was set; it goes out as a
			// null value rather than the number 0.
			if (this.startTime == 0) {
				pi.setValue(null);
			} else {
				pi.setValue(this.startTime);
			}
			pi.setType(3);
			break;
			
		case 1:
			pi.setName("timeZone");
			// Sent as the result of getValue(), while setProperty reads it back as a constant name
			// wrapped in a SoapObject.
			pi.setValue(this.timeZone.getValue());
			pi.setType(2);
			break;
			
		case 2:
			pi.setName("length");
			pi.setValue(this.length);
			pi.setType(3);
			break;
			
			
			
		case 3:
			pi.setName("size");
			pi.setValue(this.size);
			pi.setType(2);
			break;
			
		case 4:
			pi.setName("subject");
			pi.setValue(this.subject);
			pi.setType(1);
			break;
			
		case 5:
			// mediaTypes, chargeMode and conferenceMode are sent as their constant text, so none
			// of them may be null when read.
			pi.setName("mediaTypes");
			pi.setValue(this.mediaTypes.toString());
			pi.setType(1);
			break;
			
		case 6:
			pi.setName("chargeMode");
			pi.setValue(this.chargeMode.toString());
			pi.setType(1);
			break;
			
		case 7:
			pi.setName("conferenceMode");
			pi.setValue(this.conferenceMode.toString());
			pi.setType(1);
			break;
			
		case 8:
			pi.setName("language");
			pi.setValue(this.language);
			pi.setType(1);
			break;
			
		case 9:
			// Attendees and subscribers are passed as whole sets, the live collections of this
			// object rather than copies.
			pi.setName("attendees");
			pi.setValue(this.attendees);
			pi.setType(5);
			break;
			
		case 10:
			pi.setName("isAutoInvite");
			pi.setValue(this.isAutoInvite);
			pi.setType(6);
			break;
			
		case 11:
			pi.setName("isAllowInvite");
			pi.setValue(this.isAllowInvite);
			pi.setType(6);
			break;
			
		case 12:
			pi.setName("autoProlong");
			pi.setValue(this.autoProlong);
			pi.setType(6);
			break;
			
		case 13:
			// A long count of milliseconds; the default 900000 is 15 × 60 × 1000.
			pi.setName("autoProlongTime");
			pi.setValue(this.autoProlongTime);
			pi.setType(3);
			break;
			
		case 14:
			pi.setName("accessValidateType");
			pi.setValue(this.accessValidateType);
			pi.setType(2);
			break;
			
		case 15:
			pi.setName("subscribers");
			pi.setValue(this.subscribers);
			pi.setType(5);	
			break;

		}
	
	
		return pi;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of cases in getProperty; raising it without adding a case yields
		// an empty descriptor for the extra index.
		return 16;
	}

	@Override
	public  void setProperty(int index, Object value) {
		
		
		// Only indices 0 to 9 and 14 are handled. Values for 10 to 13 and 15 are dropped, so
		// isAutoInvite, isAllowInvite, autoProlong, autoProlongTime and subscribers keep their
		// current values.
		switch(index){
		case 0:
			// Numbers are reparsed from toString, so "3600000" becomes 3600000L and non-numeric
			// text throws NumberFormatException.
			this.startTime = Long.valueOf(value.toString());
			break;
			
		case 1:
			SoapObject soapObject = (SoapObject) value;
			// Unlike the other enum fields, this calls TimeZone.valueOf directly, so the wrapped
			// text must exactly match a constant name.
			this.timeZone = TimeZone.valueOf(soapObject.getProperty("value").toString());
			break;
			
		case 2:
			this.length = Long.valueOf(value.toString());
			break;
			
		case 3:
			this.size = Integer.valueOf(value.toString());
			break;
			
		case 4:
			this.subject = value.toString();
			break;
			
		case 5:
			soapObject = (SoapObject) value;
			this.mediaTypes = MediaType.fromValue(soapObject.getProperty("value").toString());
			break;
			
		case 6:
			soapObject = (SoapObject) value;
			this.chargeMode = ChargeMode.fromValue(soapObject.getProperty("value").toString());
			break;
			
		case 7:
			soapObject = (SoapObject) value;
			this.conferenceMode = ConferenceMode.fromValue(soapObject.getProperty("value").toString());
			break;
			
		case 8:
			this.language = value.toString();
			break;
			
		case 9:
			// The value must already be a HashSet of Attendee objects; the cast is unchecked, so a
			// wrong element type shows up only when elements are used.
			this.attendees = (HashSet<Attendee>) value;
			break;
			
		case 14:
			
			// Parsed as base 10, so "2" gives 2 and "02" also gives 2.
			this.accessValidateType=Integer.parseInt(value.toString(),10);
			break;
		}
		
	}

	@Override
	public ConferenceInfo clone() {
		// The copy gets new collections, so adding or removing attendees, passwords or subscribers
		// on one object leaves the other's sets unchanged, but the elements themselves are shared.
		ConferenceInfo fInfo = new ConferenceInfo();
		fInfo.setId(this.id);
		fInfo.setStartTime(this.startTime);
		fInfo.setLength(this.length);
		fInfo.setSize(this.size);
		fInfo.setSubject(this.subject);
		// Attendees are added by reference, not through Attendee.clone(), so changing an
		// attendee's fields through the copy also changes it here.
		Iterator<Attendee> attendeeIterator = this.attendees.iterator();
		for (; attendeeIterator.hasNext();) {
			Attendee att = attendeeIterator.next();
			fInfo.addAttendees(att);
		}

		// The key is the only nested object rebuilt field by field: the copy gets its own
		// ConferenceKey with the same conference and sub-conference IDs, and a null key stays
		// null.
		if (this.getConferenceKey() != null) {
			ConferenceKey key = new ConferenceKey();
			key.setConferenceID(this.getConferenceKey().getConferenceID());
			key.setSubConferenceID(this.getConferenceKey().getSubConferenceID());
			fInfo.setConferenceKey(key);
		}

		// Password entries are shared in the same way; the copy's set holds the same PasswordEntry
		// objects.
		Iterator<PasswordEntry> passwordIterator = this.passwords.iterator();
		for (; passwordIterator.hasNext();) {
			PasswordEntry pass = passwordIterator.next();
			fInfo.addPasswords(pass);
		}
		
		fInfo.setAccessValidateType(this.getAccessValidateType());

		// The other fields are copied as they are; Subscriber objects are shared like attendees.
		for (Subscriber subscriber : this.subscribers) {
			fInfo.addSubscribers(subscriber);
		}
		fInfo.setTimeZone(this.timeZone);
		fInfo.setMediaTypes(this.mediaTypes);
		fInfo.setChargeMode(this.chargeMode);
		fInfo.setConferenceMode(this.conferenceMode);
		fInfo.setLanguage(this.language);
		fInfo.setAllowVideoControl(this.isAllowVideoControl);
		fInfo.setScheduserId(this.scheduserId);
		fInfo.setScheduserName(this.scheduserName);
		fInfo.setScheduserMobile(this.scheduserMobile);
		fInfo.setConferenceState(this.conferenceState);
		fInfo.setCalleeNeedPassword(this.calleeNeedPassword);
		fInfo.setNeedParticipatorLimit(this.needParticipatorLimit);
		fInfo.setAllowRecord(this.isAllowRecord);
		fInfo.setRecordState(this.recordState);
		fInfo.setAllowKinescope(this.isAllowKinescope);
		fInfo.setKinescopeState(this.KinescopeState);
		fInfo.setLockState(this.lockState);
		fInfo.setSummerTime(this.summerTime);
		fInfo.setAllowInvite(this.isAllowInvite);
		fInfo.setAutoInvite(this.isAutoInvite);
		fInfo.setCycleType(this.isCycleType);
		fInfo.setVoiceTopicState(this.voiceTopicState);
		fInfo.setVoiceRecordState(this.voiceRecordState);
		fInfo.setAccessNumber(this.accessNumber);
		fInfo.setAutoProlong(this.autoProlong);
		fInfo.setAutoProlongTime(this.autoProlongTime);
		fInfo.setConvergent(this.convergent);

		return fInfo;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(TimeZone timezone) {
		this.timeZone = timezone;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public MediaType getMediaTypes() {
		return mediaTypes;
	}

	public void setMediaTypes(MediaType mediaTypes) {
		this.mediaTypes = mediaTypes;
	}

	public ChargeMode getChargeMode() {
		return chargeMode;
	}

	public void setChargeMode(ChargeMode chargeMode) {
		this.chargeMode = chargeMode;
	}

	public ConferenceMode getConferenceMode() {
		return conferenceMode;
	}

	public void setConferenceMode(ConferenceMode conferenceMode) {
		this.conferenceMode = conferenceMode;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isAllowVideoControl() {
		return isAllowVideoControl;
	}

	public void setAllowVideoControl(boolean isAllowVideoControl) {
		this.isAllowVideoControl = isAllowVideoControl;
	}

	public String getScheduserName() {
		return scheduserName;
	}

	public void setScheduserName(String scheduserName) {
		this.scheduserName = scheduserName;
	}

	public String getScheduserMobile() {
		return scheduserMobile;
	}

	public void setScheduserMobile(String scheduserMobile) {
		this.scheduserMobile = scheduserMobile;
	}

	/**
	 * Returns a read-only view, so callers must use addPasswords to change the set; changes made
	 * that way also show through any view handed out earlier.
	 */
	public Set<PasswordEntry> getPasswords() {
		return Collections.unmodifiableSet(passwords);
	}

	/**
	 * Passwords sit in a HashSet, so an entry equal by equals and hashCode to one already present
	 * is not added again.
	 */
	public void addPasswords(PasswordEntry password) {
		this.passwords.add(password);
	}

	/**
	 * Empties the live set in place, so any reference obtained earlier from getAttendees is
	 * emptied too.
	 */
	public void clearAttendess() {
		this.attendees.clear();
	}

	/**
	 * Unlike getPasswords, this hands out the live set, so callers can add or remove attendees
	 * directly.
	 */
	public Set<Attendee> getAttendees() {
		return attendees;
	}

	/**
	 * Attendee does not override equals or hashCode, so the set compares by identity: an attendee
	 * and its clone, though equal field by field, are both kept.
	 */
	public void addAttendees(Attendee attendee) {
		this.attendees.add(attendee);
	}

	/**
	 * Returns the live subscriber set, the same collection that getProperty sends at index 15.
	 */
	public Set<Subscriber> getSubscribers() {
		return this.subscribers;
	}

	public void addSubscribers(Subscriber subs) {
		this.subscribers.add(subs);
	}

	public ConferenceState getConferenceState() {
		return conferenceState;
	}

	public void setConferenceState(ConferenceState conferenceState) {
		this.conferenceState = conferenceState;
	}

	public ConferenceKey getConferenceKey() {
		return conferenceKey;
	}

	public void setConferenceKey(ConferenceKey conferenceKey) {
		this.conferenceKey = conferenceKey;
	}

	public boolean isCalleeNeedPassword() {
		return calleeNeedPassword;
	}

	public void setCalleeNeedPassword(boolean calleeNeedPassword) {
		this.calleeNeedPassword = calleeNeedPassword;
	}

	public boolean isNeedParticipatorLimit() {
		return needParticipatorLimit;
	}

	public void setNeedParticipatorLimit(boolean needParticipatorLimit) {
		this.needParticipatorLimit = needParticipatorLimit;
	}

	public boolean isAllowRecord() {
		return isAllowRecord;
	}

	public void setAllowRecord(boolean isAllowRecord) {
		this.isAllowRecord = isAllowRecord;
	}

	public boolean isRecordState() {
		return recordState;
	}

	public void setRecordState(boolean recordState) {
		this.recordState = recordState;
	}

	public boolean isAllowKinescope() {
		return isAllowKinescope;
	}

	public void setAllowKinescope(boolean isAllowKinescope) {
		this.isAllowKinescope = isAllowKinescope;
	}

	public boolean isKinescopeState() {
		return KinescopeState;
	}

	public void setKinescopeState(boolean kinescopeState) {
		KinescopeState = kinescopeState;
	}

	public boolean isLockState() {
		return lockState;
	}

	public void setLockState(boolean lockState) {
		this.lockState = lockState;
	}

	public long getSummerTime() {
		return summerTime;
	}

	public void setSummerTime(long summerTime) {
		this.summerTime = summerTime;
	}

	public boolean isAllowInvite() {
		return isAllowInvite;
	}

	public void setAllowInvite(boolean isAllowInvite) {
		this.isAllowInvite = isAllowInvite;
	}

	public boolean isAutoInvite() {
		return isAutoInvite;
	}

	public void setAutoInvite(boolean isAutoInvite) {
		this.isAutoInvite = isAutoInvite;
	}

	public boolean isCycleType() {
		return isCycleType;
	}

	public void setCycleType(boolean isCycleType) {
		this.isCycleType = isCycleType;
	}

	public VoiceTopicState getVoiceTopicState() {
		return voiceTopicState;
	}

	public void setVoiceTopicState(VoiceTopicState voiceTopicState) {
		this.voiceTopicState = voiceTopicState;
	}

	public VoiceRecordState getVoiceRecordState() {
		return voiceRecordState;
	}

	public void setVoiceRecordState(VoiceRecordState voiceRecordState) {
		this.voiceRecordState = voiceRecordState;
	}

	public String getAccessNumber() {
		return accessNumber;
	}

	public void setAccessNumber(String accessNumber) {
		this.accessNumber = accessNumber;
	}

	public boolean isAutoProlong() {
		return autoProlong;
	}

	public void setAutoProlong(boolean autoProlong) {
		this.autoProlong = autoProlong;
	}

	public long getAutoProlongTime() {
		return autoProlongTime;
	}

	public void setAutoProlongTime(long autoProlongTime) {
		this.autoProlongTime = autoProlongTime;
	}

	public boolean isConvergent() {
		return convergent;
	}

	public void setConvergent(boolean convergent) {
		this.convergent = convergent;
	}
	


	/**
	 * A plain int with default 0; setProperty fills it from decimal text at index 14.
	 */
	public int getAccessValidateType() {
		return accessValidateType;
	}



	public void setAccessValidateType(int accessValidateType) {
		this.accessValidateType = accessValidateType;
	}




	// 返回第一个普通与会者密码，没有则返回空字符串
	public String getGeneralPassword() {
		// The set is a HashSet, so when several general entries exist, which one is returned
		// depends on hash order, not on the order they were added.
		String passwordStr = "";
		if (getPasswords() != null) {
			for (PasswordEntry password : getPasswords()) {
				if (password.getConferenceRole() == ConferenceRole.general) {
					passwordStr = password.getPassword();
					break;
				}
			}
		}
		return passwordStr;
	}

	// 返回第一个主席密码，没有则返回空字符串
	public String getChairPassword() {
		// Same search as getGeneralPassword but for the chair role; an empty set or no chair entry
		// leaves the empty-string default.
		String chairPassword = "";
		if (getPasswords() != null) {
			for (PasswordEntry password : getPasswords()) {
				if (password.getConferenceRole() == ConferenceRole.chair) {
					chairPassword = password.getPassword();
					break;
				}
			}
		}
		return chairPassword;
	}

	public void setScheduserId(String scheduserId) {
		this.scheduserId = scheduserId;
	}

	public String getScheduserId() {
		return scheduserId;
	}

}
