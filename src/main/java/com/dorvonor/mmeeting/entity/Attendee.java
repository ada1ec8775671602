/*
 * Holds one conference participant and converts it to and from the Pxm property protocol:
 * getProperty reads six indexed fields and setProperty writes them back. Indices 0 to 5 must mean
 * the same field in both methods, and getPropertyCount must match their number. The local keys id,
 * contact_group_id and conference_id stay outside that protocol and are filled only through
 * setters. The nested column classes name the columns used when attendees are stored in a table.
 */
package com.dorvonor.mmeeting.entity;

import android.provider.BaseColumns;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

/**
 * This class is the attendee of the conference
 * 
 */
public class Attendee implements PxmSerializable {

	/**
	 * Column names for attendees tied to a conference; _ID and _COUNT are inherited from
	 * BaseColumns.
	 */
	public static class AttendeeColumns implements BaseColumns {
		public static String ATTENDEE_NAME = "attendeeName";
		public static String CONFERENCE_ROLE = "conferenceRole";
		public static String TYPE = "type";
		public static String REGION_ID = "regionID";
		public static String REGION_TYPE = "regionType";
		public static String CONFERENCE_ID = "conference_id";
	}

	/**
	 * Column names for attendees tied to a contact group, keyed by contact_group_id instead of a
	 * conference ID.
	 */
	public static class AttendeeGroupColumns implements BaseColumns {
		public static String ATTENDEE_NAME = "attendeeName";
		public static String ATTENDEE_ADDRESS = "attendeeAddress";
		public static String CONTACT_GROUP_ID = "contact_group_id";
	}

	/**
	 * Local row id; setProperty never sets it, so an attendee built from serialized data keeps 0
	 * until setId is called.
	 */
	private int id = 0; // 表的id
	private int contact_group_id = 0; // 联系组id
	private int conference_id = 0;// 会议ID
	private String attendeeName = null; // 联系人名称
	private ConferenceRole conferenceRole = ConferenceRole.general; // 联系人角色
	// 联系人地址
	private AddressEntry addressEntry = null;
	// 联系人类型
	private AttendeeType type = AttendeeType.normal;
	/**
	 * the region ID of the attendee
	 */
	private int regionID = 0;
	/**
	 * the region type of the attendee
	 */
	private RegionType regionType = RegionType.openRegion;

	/**
	 * Each call builds a new descriptor with the field name, its value and a numeric type code.
	 * Enum fields are sent as their toString text, so conferenceRole, type and regionType must be
	 * non-null when read. An index outside 0 to 5 returns a descriptor with nothing set.
	 */
	@Override
	public  PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pi = new PxmPropertyInfo();

		switch (index) {
		case 0:
			pi.setName("attendeeName");
			pi.setValue(attendeeName);
			pi.setType(1);
			break;
		case 1:
			pi.setName("conferenceRole");
			pi.setValue(conferenceRole.toString());
			pi.setType(1);
			break;
		case 2:
			pi.setName("addressEntry");
			pi.setValue(addressEntry);
			pi.setType(5);
			break;
		case 3:
			pi.setName("type");
			pi.setValue(type.toString());
			pi.setType(1);
			break;
		case 4:
			pi.setName("regionID");
			pi.setValue(regionID);
			pi.setType(2);
			break;
		case 5:
			pi.setName("regionType");
			pi.setValue(regionType.toString());
			pi.setType(1);
			break;
		}

		return pi;
	}

	@Override
	public int getPropertyCount() {
		return 6;
	}

	@Override
	public void setProperty(int index, Object value) {
		// Enum fields arrive as a SoapObject whose "value" child holds the constant name, which
		// the matching fromValue parses. regionID is reparsed from text, so "12" becomes 12 and
		// non-numeric text throws NumberFormatException. Indices outside 0 to 5 are ignored.
		switch (index) {
		case 0:
			this.attendeeName = value.toString();
			break;
		case 1:
			SoapObject soapObject = (SoapObject) value;

			this.conferenceRole = ConferenceRole.fromValue((soapObject.getProperty("value").toString()));
			break;
			
		case 2:
			this.addressEntry = (AddressEntry) value;
			break;
		case 3:
			SoapObject soapObj= (SoapObject)value;
			this.type = AttendeeType.fromValue(soapObj.getProperty("value").toString());
			break;
		case 4:
			this.regionID = Integer.valueOf(value.toString());
			break;
		case 5:
			soapObj = (SoapObject) value;

			this.regionType = RegionType.fromValue(soapObj.getProperty("value").toString());
			break;
		}

	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getConference_id() {
		return conference_id;
	}

	public void setConference_id(int conference_id) {
		this.conference_id = conference_id;
	}

	public int getContactGroupId() {
		return contact_group_id;
	}

	public void setContactGroupId(int contact_group_id) {
		this.contact_group_id = contact_group_id;
	}

	public String getAttendeeName() {
		return attendeeName;
	}

	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}

	public int getRegionID() {
		return regionID;
	}

	public void setRegionID(int regionID) {
		this.regionID = regionID;
	}

	public ConferenceRole getConferenceRole() {
		return conferenceRole;
	}

	public void setConferenceRole(ConferenceRole conferenceRole) {
		this.conferenceRole = conferenceRole;
	}

	public AddressEntry getAddressEntry() {
		return addressEntry;
	}

	public void setAddressEntry(AddressEntry address) {
		this.addressEntry = address;
	}

	public AttendeeType getType() {
		return type;
	}

	public void setType(AttendeeType type) {
		this.type = type;
	}

	public RegionType getRegionType() {
		return regionType;
	}

	public void setRegionType(RegionType regionType) {
		this.regionType = regionType;
	}

	/**
	 * Copies every field into a new Attendee. Enum constants are shared, which is harmless because
	 * enums are immutable. The address entry is replaced by the result of its own clone(), so the
	 * copy does not hold the same AddressEntry object; a null entry stays null.
	 */
	@Override
	public Attendee clone() {
		Attendee at = new Attendee();
		at.setAttendeeName(this.attendeeName);
		at.setConference_id(this.conference_id);
		at.setConferenceRole(this.conferenceRole);
		at.setContactGroupId(this.contact_group_id);
		at.setId(this.id);
		at.setRegionID(this.regionID);
		at.setRegionType(this.regionType);
		at.setType(this.type);
		at.setAddressEntry(this.addressEntry == null ? null : this.addressEntry.clone());
		return at;
	}

}
