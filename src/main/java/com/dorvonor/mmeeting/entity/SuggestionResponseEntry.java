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

	public static Entry fromJSONString(String jsonStr) {
		Entry entry = new Entry();
		try {
			JSONObject jsonobj = new JSONObject(jsonStr);
			JSONArray jsonarr = jsonobj.getJSONArray("results");
			int len = jsonarr.length();
			for (int i = 0; i < len; ++i) {
				JSONObject o = jsonarr.optJSONObject(i);
				if (o == null) {
					continue;
				}
				entry.resultCode = o.optString("resultCode", "");
			}
		} catch (JSONException e) {			
			e.printStackTrace();
			// "results" may be a single object instead of an array
			try {
				JSONObject jsonobj = new JSONObject(jsonStr);
				JSONObject jsonobj2= jsonobj.getJSONObject("results");
				entry.resultCode=jsonobj2.optString("resultCode", "");
			} catch (JSONException e2) {
				e2.printStackTrace();
				entry.resultCode = "";
			}
			
		}
		return entry;

	}
}
