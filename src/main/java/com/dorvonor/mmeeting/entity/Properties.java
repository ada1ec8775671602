/*
 * Collects Entry objects in a HashSet, so an entry equal to one already held is not added again.
 */
package com.dorvonor.mmeeting.entity;

import java.util.HashSet;
import java.util.Set;

public final class Properties{
	
	private Set<Entry> entry = new HashSet<Entry>();
	
	public Set<Entry> getEntry() {
		return entry;
	}

	public void addEntry(Entry entry) {
		this.entry.add(entry);
	}
	
}
