/*
 * Reads the resultCode from a JSON reply whose "results" key holds either an array of objects or a
 * single object, and returns an Entry instead of throwing.
 */
package com.dorvonor.mmeeting.entity;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SuggestionResponseEntry
 */
public class SuggestionResponseEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public static class Entry {
		public String resultCode;
	}

	/**
	 * The array form is tried first. When "results" is an object, getJSONArray throws and the
	 * catch reads it as an object. If neither form parses, resultCode is "". An empty array leaves
	 * resultCode null.
	 */
	public static Entry fromJSONString(String jsonStr) {
		Entry entry = new Entry();
		try {
			JSONObject jsonobj = new JSONObject(jsonStr);
			JSONArray jsonarr = jsonobj.getJSONArray("results");
			int len = jsonarr.length();
			// Each object overwrites resultCode, so the last one wins:
			// [{"resultCode":"1"},{"resultCode":"2"}] gives "2". Elements that are not objects are
			// skipped.
			for (int i = 0; i < len; ++i) {
				JSONObject json = jsonarr.optJSONObject(i);
				if (json == null) {
					continue;
				}
				entry.resultCode = json.optString("resultCode", "");
			}
		} catch (JSONException e) {			
			e.printStackTrace();
			// "results" may be a single object instead of an array
			try {
				JSONObject jsonobj = new JSONObject(jsonStr);
				JSONObject jsonResult= jsonobj.getJSONObject("results");
				entry.resultCode=jsonResult.optString("resultCode", "");
			} catch (JSONException e2) {
				e2.printStackTrace();
				entry.resultCode = "";
			}
			
		}
		return entry;

	}
}
