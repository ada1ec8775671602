/*
 * Collects result rows in a HashSet, so rows equal by Properties.equals are stored once and
 * insertion order is not kept.
 */
package com.dorvonor.mmeeting.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * A page of result rows, each a Properties of key/value entries.
 */
public class Page {
	private Set<Properties> data = new HashSet<Properties>();

	public Set<Properties> getData() {
		return data;
	}

	public void addData(Properties properties) {
		this.data.add(properties);
	}
}
