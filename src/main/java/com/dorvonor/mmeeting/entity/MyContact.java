/*
 * Carries a contact's id, name and number between screens, either parcelled or Java-serialized.
 * Identity rests on the number alone: compareTo orders by number, equals is defined through
 * compareTo, and hashCode hashes the number. As a result, sets and sorted lists keep one entry per
 * number. The parcel layout is fixed by writeToParcel and by CREATOR reading in the same order.
 */
package com.dorvonor.mmeeting.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A contact handed between screens: name and number. Two contacts with the same number are the
 * same contact.
 */
public class MyContact implements Parcelable, Serializable, Comparable<MyContact> {
	private static final long serialVersionUID = 1L;

	private String id = null;
	private String name = null;
	private String number = null;

	public MyContact() {
	}

	public MyContact(String name, String number) {
		this.name = name;
		this.number = number;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	@Override
	public int compareTo(MyContact another) {
		// A null number is treated as an empty string. Two null numbers therefore compare equal,
		// and a null number sorts before every non-empty one.
		String a = number == null ? "" : number;
		String b = another.number == null ? "" : another.number;
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MyContact))
			return false;
		return compareTo((MyContact) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: equal numbers, including two nulls, give equal hashes.
		return number == null ? 0 : number.hashCode();
	}

	public static final Parcelable.Creator<MyContact> CREATOR = new Parcelable.Creator<MyContact>() {
		@Override
		public MyContact[] newArray(int size) {
			return new MyContact[size];
		}

		@Override
		public MyContact createFromParcel(Parcel source) {
			// Read order must match writeToParcel: id, name, number.
			MyContact contact = new MyContact();
			contact.setId(source.readString());
			contact.setName(source.readString());
			contact.setNumber(source.readString());
			return contact;
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(number);
	}
}
