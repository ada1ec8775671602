/*
 * A mutable pair of string key and value, both null until set, with no equals or hashCode of its
 * own.
 */
package com.dorvonor.mmeeting.entity;

/**
 * One key/value pair of a Properties row.
 */
public class Entry {
	private String key = null;
	private String value = null;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
