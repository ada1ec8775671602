/*
 * Represents one address of an attendee, mapped both to the local address_entry table through the
 * column constants and to the conference-server format as two indexed properties. Only address and
 * type are sent; id and attendee_id are local keys that getProperty never returns. clone copies
 * all four fields into a new instance.
 */
package com.dorvonor.mmeeting.entity;

import android.provider.BaseColumns;

import com.dorvonor.mmeeting.serialization.PxmPropertyInfo;
import com.dorvonor.mmeeting.serialization.PxmSerializable;

/**
 * 联系人地址: one address of an attendee. The type defaults to phone.
 */
public class AddressEntry implements PxmSerializable {

	/**
	 * Column names for the address_entry table. _ID comes from BaseColumns.
	 */
	public static class AddressEntryColumns implements BaseColumns {
		public static String ADDRESS = "address";
		public static String TYPE = "type";
		public static String ATTENDEE_ID = "attendee_id";
	}

	private int id = 0;				// 表的id
	private int attendee_id = 0;	// 联系人id
	private String address = null;	// 地址
	private AddressType type = AddressType.phone;	// 地址类型

	/**
	 * Index 0 is address and index 1 is type, sent by name.
	 */
	@Override
	public PxmPropertyInfo getProperty(int index) {
		PxmPropertyInfo pxmPropertyInfo = new PxmPropertyInfo();
		switch (index)
		{
		case 0 :
			pxmPropertyInfo.setName ("address");
			pxmPropertyInfo.setValue (address);
			pxmPropertyInfo.setType  (1);
			break;
		case 1 :
			pxmPropertyInfo.setName ("type");
			// Sent as the enum's toString form; setProperty reads it back through
			// AddressType.fromValue.
			pxmPropertyInfo.setValue (type.toString());
			pxmPropertyInfo.setType  (1);
			break;
		}
		return pxmPropertyInfo;
	}

	@Override
	public int getPropertyCount() {
		return 2;
	}

	@Override
	public void setProperty(int index, Object value) {
		switch (index)
		{
		case 0 :
			// value must be non-null, as toString is called on it.
			address = value.toString();
			break;
		case 1 :
			type = AddressType.fromValue(value.toString());
			break;
		}
	}

	/**
	 * id has no getter; within this class it is read only by clone.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public int getAttendee_id() {
		return attendee_id;
	}

	public void setAttendee_id(int attendee_id) {
		this.attendee_id = attendee_id;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public AddressType getType() {
		return type;
	}

	public void setType(AddressType type) {
		this.type = type;
	}

	@Override
	public AddressEntry clone() {
		// Copies field by field through the setters instead of calling super.clone. The copy
		// shares the address string and the enum constant, both of which are immutable.
		AddressEntry addressEntry = new AddressEntry();
		addressEntry.setId(this.id);
		addressEntry.setAttendee_id(this.attendee_id);
		addressEntry.setAddress(this.address);
		addressEntry.setType(this.type);
		return addressEntry;
	}
}
