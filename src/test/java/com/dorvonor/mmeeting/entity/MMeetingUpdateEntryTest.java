/*
 * Checks how MMeetingUpdateEntry.fromJSONString reads an update reply. The release with the
 * highest versionCode is picked from the "results" array. A "noUpdate" answer gives an entry with
 * no package URL. An empty array gives null. Text that is not JSON is read as no update.
 */
package com.dorvonor.mmeeting.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MMeetingUpdateEntryTest {

	@Test
	public void choosesTheNewestRelease() {
		// The newest release, versionCode "15", sits in the middle of the array, so this only
		// passes if the choice goes by version and not by position.
		MMeetingUpdateEntry entry = MMeetingUpdateEntry.fromJSONString("{\"results\":["
				+ "{\"updateMode\":\"common\",\"versionCode\":\"12\",\"versionName\":\"1.2\",\"file_url\":\"http://h/12.apk\"},"
				+ "{\"updateMode\":\"must\",\"versionCode\":\"15\",\"versionName\":\"1.5\",\"file_url\":\"http://h/15.apk\"},"
				+ "{\"updateMode\":\"common\",\"versionCode\":\"13\",\"versionName\":\"1.3\",\"file_url\":\"http://h/13.apk\"}]}");
		assertEquals("15", entry.getVersionCode());
		assertEquals("http://h/15.apk", entry.getPkgUrl());
		// The chosen release's updateMode is "must", and that is what makes isMustUpdate true.
		assertEquals(true, entry.isMustUpdate());
	}

	@Test
	public void noUpdateAnswersGiveNoRelease() {
		MMeetingUpdateEntry entry = MMeetingUpdateEntry
				.fromJSONString("{\"results\":[{\"updateMode\":\"noUpdate\"}]}");
		assertEquals(MMeetingUpdateEntry.MODE_NO_UPDATE, entry.getUpdateMode());
		assertNull(entry.getPkgUrl());
		// An empty results array yields null, not an entry in no-update mode.
		assertNull(MMeetingUpdateEntry.fromJSONString("{\"results\":[]}"));
		// A reply that cannot be read is taken as "no update" too.
		assertEquals(MMeetingUpdateEntry.MODE_NO_UPDATE,
				MMeetingUpdateEntry.fromJSONString("<html>").getUpdateMode());
	}
}
