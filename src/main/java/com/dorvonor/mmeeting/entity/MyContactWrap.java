/*
 * Extends MyContact with a photo ID, a sort key, a tag and a letters-and-digits form of the sort
 * key, and travels through Android Parcels. writeToParcel and CREATOR handle name, number, PhotoID
 * and SortKey in the same order. The tag is not parcelled, and the derived string is rebuilt on
 * read.
 */
package com.dorvonor.mmeeting.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class MyContactWrap extends MyContact {
	public long PhotoID;
	public String SortKey;

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		MyContact contact = (MyContact) obj;
		// Equality compares numbers only; a non-MyContact argument throws ClassCastException and a
		// null number throws NullPointerException.
		return contact.getNumber().equals(getNumber());
	}

	@Override
	public String toString() {
		return String.format(" name=%s, number=%s, photoId=%d, sortKey=%s", super.getName(), super.getNumber(),
				PhotoID, SortKey);
	}

	public MyContactWrap() {
		PhotoID = -1;
		SortKey = "";
	}

	public MyContactWrap(MyContact contact, long photoID) {
		super.setName(contact.getName());
		super.setNumber(contact.getNumber());
		// Leaves pinyin null, since renewPinyin is not called here.
		PhotoID = photoID;
		SortKey = "";
	}

	public MyContactWrap(final String name, final String number, long photoId, String sortKey) {
		super.setName(name);
		super.setNumber(number);
		PhotoID = photoId;
		SortKey = sortKey;
		renewPinyin();
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void renewPinyin() {
		// Keeps ASCII letters and digits only, e.g. "zhang san 3" becomes "zhangsan3"; a null
		// SortKey throws NullPointerException.
		pinyin = SortKey.replaceAll("[^a-zA-Z0-9]", "");
	}

	public static final // 在此字段名必须大写
	Parcelable.Creator<MyContactWrap> CREATOR = new Parcelable.Creator<MyContactWrap>() {
		@Override
		public MyContactWrap[] newArray(int size) {
			return new MyContactWrap[size];
		}

		@Override
		public MyContactWrap createFromParcel(Parcel source) {
			MyContactWrap contact = new MyContactWrap();
			contact.setName(source.readString());
			contact.setNumber(source.readString());
			contact.PhotoID = source.readLong();
			contact.SortKey = source.readString();
			contact.renewPinyin();
			return contact;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(super.getName());
		dest.writeString(super.getNumber());
		dest.writeLong(PhotoID);
		dest.writeString(SortKey);
	}

	private Object tag;
	private String pinyin;
}
