/*
 * Describes one downloadable app and builds a list of them from a JSON reply. There are no
 * setters, so fromJSONString is the only place the fields get filled. It returns an EntryGroup
 * wrapping the list, and callers read that list directly through the public field.
 */
package com.dorvonor.mmeeting.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An app of the partner apps portal.
 */
public class GMCCAppEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appName;
	private String pkgName;
	private String versionCode;
	private String description;
	private String imageUrl;
	private String downloadUrl;
	// 安装包大小, 字节
	private long size;
	private String updateTime;

	/**
	 * Plain holder for the parsed list; entries stays null until fromJSONString sets it.
	 */
	public static class EntryGroup {
		public List<GMCCAppEntry> entries;
	}

	public String getAppName() {
		return appName;
	}

	public String getPkgName() {
		return pkgName;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public long getSize() {
		return size;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	/**
	 * Reads the apps from "results". JSON that cannot be read gives null.
	 */
	public static EntryGroup fromJSONString(String jsonString) {
		try {
			// Throws JSONException, caught below, when the text is not an object or has no
			// "results" array.
			JSONArray results = new JSONObject(jsonString).getJSONArray("results");
			EntryGroup group = new EntryGroup();
			// Capacity is the array length, but skipped items make the list shorter.
			group.entries = new ArrayList<GMCCAppEntry>(results.length());
			for (int i = 0; i < results.length(); ++i) {
				// Items that are not objects are skipped, so they do not fail the whole parse.
				JSONObject json = results.optJSONObject(i);
				if (json == null) {
					continue;
				}
				GMCCAppEntry entry = new GMCCAppEntry();
				// Missing keys give empty strings and a missing size gives 0, so an incomplete
				// item never fails the parse.
				entry.appName = json.optString("appName");
				entry.pkgName = json.optString("pkgName");
				entry.versionCode = json.optString("versionCode");
				entry.description = json.optString("description");
				entry.imageUrl = json.optString("imageUrl");
				entry.downloadUrl = json.optString("downloadUrl");
				entry.size = json.optLong("size");
				entry.updateTime = json.optString("updateTime");
				group.entries.add(entry);
			}
			return group;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
