/*
 * Holds the state of one conference participant, covering its identity, role, media and floor
 * flags, times and region, behind plain getters and setters. Only the conference key, call ID,
 * subscriber ID and display name reach the Pxm serializer; every other field stays local.
 */
package com.dorvonor.mmeeting.entity;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

/**
 * 与会者
 */
public class Subscriber implements PxmSerializable {
	/**
	 * Null until set, and getProperty passes it unchanged, so a subscriber without a key
	 * serializes a null value.
	 */
	private ConferenceKey conferenceKey = null;
	/**
	 * A string kept apart from the int sub-conference ID inside conferenceKey; nothing here keeps
	 * the two in step.
	 */
	private String subConferenceID = null;
	private String subscriberID = null;
	private String callID = null;
	/**
	 * This and the other boolean flags below all start false and change only through their
	 * setters.
	 */
	private boolean isMute = false;
	private boolean allowVideo = false;
	/**
	 * Raw long values defaulting to 0; no unit is applied and nothing checks that leftTime follows
	 * attendTime.
	 */
	private long attendTime = 0;
	private long leftTime = 0;
	private ConferenceRole conferenceRole = ConferenceRole.general;
	/**
	 * An int with no named constants or range check here; it starts at 0.
	 */
	private int state = 0;
	/**
	 * Defaults to Voice, just as conferenceRole above defaults to general.
	 */
	private MediaType mediaAbility = MediaType.Voice;
	private boolean isRollcalled = false;
	private boolean hasToken = false;
	private boolean canListen = false;
	private String indexID = null;
	/**
	 * Defaults to AttendeeType.normal.
	 */
	private AttendeeType type = AttendeeType.normal;
	/**
	 * Another call ID, null by default; no link to callID is kept here.
	 */
	private String viewdedCallID = null;
	private boolean isSpeaking = false;
	private String subscribeName = null;
	/**
	 * Boxed so it can be null, its default; getRegionID may therefore return null.
	 */
	private Integer regionID = null;

	public ConferenceKey getConferenceKey() {
		return conferenceKey;
	}

	public void setConferenceKey(ConferenceKey conferenceKey) {
		this.conferenceKey = conferenceKey;
	}

	public String getSubConferenceID() {
		return subConferenceID;
	}

	public void setSubConferenceID(String subConferenceID) {
		this.subConferenceID = subConferenceID;
	}

	public String getSubscriberID() {
		return subscriberID;
	}

	public void setSubscriberID(String subscriberID) {
		this.subscriberID = subscriberID;
	}

	public String getCallID() {
		return callID;
	}

	public void setCallID(String callID) {
		this.callID = callID;
	}

	public boolean isMute() {
		return isMute;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}

	public boolean isAllowVideo() {
		return allowVideo;
	}

	public void setAllowVideo(boolean allowVideo) {
		this.allowVideo = allowVideo;
	}

	public long getAttendTime() {
		return attendTime;
	}

	public void setAttendTime(long attendTime) {
		this.attendTime = attendTime;
	}

	public long getLeftTime() {
		return leftTime;
	}

	public void setLeftTime(long leftTime) {
		this.leftTime = leftTime;
	}

	public ConferenceRole getConferenceRole() {
		return conferenceRole;
	}

	public void setConferenceRole(ConferenceRole conferenceRole) {
		this.conferenceRole = conferenceRole;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public MediaType getMediaAbility() {
		return mediaAbility;
	}

	public void setMediaAbility(MediaType mediaAbility) {
		this.mediaAbility = mediaAbility;
	}

	public boolean isRollcalled() {
		return isRollcalled;
	}

	public void setRollcalled(boolean isRollcalled) {
		this.isRollcalled = isRollcalled;
	}

	public boolean isHasToken() {
		return hasToken;
	}

	public void setHasToken(boolean hasToken) {
		this.hasToken = hasToken;
	}

	public boolean isCanListen() {
		return canListen;
	}

	public void setCanListen(boolean canListen) {
		this.canListen = canListen;
	}

	public String getIndexID() {
		return indexID;
	}

	public void setIndexID(String indexID) {
		this.indexID = indexID;
	}

	public AttendeeType getType() {
		return type;
	}

	public void setType(AttendeeType type) {
		this.type = type;
	}

	public String getViewdedCallID() {
		return viewdedCallID;
	}

	public void setViewdedCallID(String viewdedCallID) {
		this.viewdedCallID = viewdedCallID;
	}

	public boolean isSpeaking() {
		return isSpeaking;
	}

	public void setSpeaking(boolean isSpeaking) {
		this.isSpeaking = isSpeaking;
	}

	public String getSubscribeName() {
		return subscribeName;
	}

	public void setSubscribeName(String subscribeName) {
		this.subscribeName = subscribeName;
	}

	public Integer getRegionID() {
		return regionID;
	}

	public void setRegionID(Integer regionID) {
		this.regionID = regionID;
	}

	/**
	 * Index 0 sends conferenceKey as a nested PxmSerializable object. Any index beyond 3 returns
	 * an empty PxmPropertyInfo. Keep these indices in step with getPropertyCount.
	 */
	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		switch (index) {
		case 0:
			pxmPropertyInfo.setName("conferenceKey");
			pxmPropertyInfo.setValue(conferenceKey);
			pxmPropertyInfo.setType(5);
			break;
		case 1:
			pxmPropertyInfo.setName("callID");
			pxmPropertyInfo.setValue(callID);
			pxmPropertyInfo.setType(1);
			break;
		case 2:
			pxmPropertyInfo.setName("subscriberID");
			pxmPropertyInfo.setValue(subscriberID);
			pxmPropertyInfo.setType(1);
			break;
		case 3:
			pxmPropertyInfo.setName("subscribeName");
			pxmPropertyInfo.setValue(subscribeName);
			pxmPropertyInfo.setType(1);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		// Makes the serializer ask for indices 0 to 3 only, so adding a field to getProperty needs
		// this count raised too.
		return 4;
	}

	/**
	 * Ignores every index and value, so reading a Subscriber back through the serializer leaves
	 * all fields at their defaults.
	 */
	@Override
	public void setProperty(int index, Object value) {

	}
}
