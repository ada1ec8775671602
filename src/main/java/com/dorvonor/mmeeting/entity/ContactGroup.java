/*
 * Holds a locally saved contact group: its table id, name, creation time and member list, with the
 * contact_group column names kept alongside.
 */
package com.dorvonor.mmeeting.entity;

import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系组: a group saved locally, with its members in the order they were added.
 */
public class ContactGroup {

	/**
	 * Column names for the contact_group table. _ID comes from BaseColumns.
	 */
	public static class ContactGroupColumns implements BaseColumns {
		public static String CONTACT_GROUP_NAME = "contactGroupName";
		public static String CONTACT_GROUP_CREATE_TIME = "createTime";
	}

	private int id = 0;				// 表的id
	private String name = null;		// 组名
	private long createTime = 0;	// 创建时间
	/**
	 * There is no setter, so callers change membership through the list getAttendees returns,
	 * which is this same list and not a copy.
	 */
	private List<Attendee> attendees = new ArrayList<Attendee>();	// 组成员

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public List<Attendee> getAttendees() {
		return attendees;
	}
}
