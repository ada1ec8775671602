/*
 * Parses a JSON reply into a two-slot EntryGroup: slot 0 gets error_code, and slot 1 gets data.st
 * when that code is "0", otherwise the text "false".
 */
package com.dorvonor.mmeeting.entity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GMCCIcloudEntry implements Serializable {
	private static final long serialVersionUID = 650268085202670099L;

	public static class EntryGroup {
		public String[] entries;
	}

	public static EntryGroup fromJSONString(String jsonString) {
		String[] result = new String[2];
		try {
			JSONObject responseJson = new JSONObject(jsonString);
			result[0] = responseJson.getString("error_code");
			if (result[0].equals("0")) {
				JSONObject dataObject = responseJson.getJSONObject("data");
				result[1] = (String) dataObject.get("st");
			} else {
				result[1] = "false";
			}
		} catch (JSONException e) {
			// The error is only printed, so a failed parse still returns a group whose slots may
			// be null.
			e.printStackTrace();
		}
		EntryGroup group = new EntryGroup();
		group.entries = result;
		return group;
	}
}
