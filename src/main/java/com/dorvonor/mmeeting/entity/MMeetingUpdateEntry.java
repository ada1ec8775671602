/*
 * Holds one update offer and builds it from a server JSON reply in fromJSONString. When results is
 * an array, the update entry with the highest positive versionCode wins. When results is a single
 * object, only its updateMode is read, and an unreadable reply yields a noUpdate entry.
 * isMustUpdate then tells callers whether the chosen mode is "must".
 */
package com.dorvonor.mmeeting.entity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMeetingUpdateEntry {
    public static final String MODE_MUST  = "must";
    public static final String MODE_NO_UPDATE = "noUpdate";
    public static final String MODE_COMMON  = "common";

    private String updateMode;
    private String pkgUrl;
    private String description;
    private String md5;
    // 版本名称
    private String versionName;
    // 版本号, 数字, 用来比较版本号大小
    private String versionCode;
    public String getUpdateMode(){
        return updateMode;
    }

    public void setUpdateMode(String updateMode){
        this.updateMode = updateMode;
    }

    public String getPkgUrl(){
        return pkgUrl;
    }

    public void setPkgUrl(String pkgUrl){
        this.pkgUrl = pkgUrl;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }
    
    public String getMD5(){
    	return md5;
    }
    
    public void setMD5(String md5){
    	this.md5 = md5;
    }
    
    public String getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public boolean isMustUpdate(){
    	return MODE_MUST.equals(updateMode);
    }

    public static MMeetingUpdateEntry fromJSONString(String jsonString){
        JSONArray entries;
        MMeetingUpdateEntry result;
        try{
            JSONObject jsonObj = new JSONObject(jsonString);
            // A missing or non-array results throws here, and the catch retries reading it as an
            // object.
            entries = jsonObj.getJSONArray("results");
        }
        catch(JSONException e){
            e.printStackTrace();

            //if results is not array, but an object
            try{
                JSONObject jsonObj = new JSONObject(jsonString);
                JSONObject jsonResult = jsonObj.getJSONObject("results");
                result = new MMeetingUpdateEntry();
                // This path fills only updateMode; URL, description, MD5 and versions stay null.
                result.updateMode = jsonResult.optString("updateMode", MODE_NO_UPDATE);
                return result;
            }
            catch(JSONException e1){
                e1.printStackTrace();
                // 服务器返回数据不对, 不进行更新
                result = new MMeetingUpdateEntry();
                result.updateMode = MODE_NO_UPDATE;
                return result;
            }
        }
        
        int len = entries.length();
        // Stays null for an empty array, an array holding no objects, or when no update entry has
        // a versionCode above 0, so callers may get null back.
        result = null;
        long newestUpdate = 0;
        for (int i = 0; i < len; ++i) {
            JSONObject json = entries.optJSONObject(i);
            if (json == null)
                continue;

            MMeetingUpdateEntry entry = new MMeetingUpdateEntry();

            entry.updateMode = json.optString("updateMode", MODE_NO_UPDATE);//get updatemode
            if(!MODE_NO_UPDATE.equals(entry.updateMode))//need to update
            {
                entry.pkgUrl  = json.optString("file_url");
                entry.description = json.optString("update_content");
                entry.md5 = json.optString("md5","");
                entry.versionName = json.optString("versionName", "v1.0.0");
                entry.versionCode = json.optString("versionCode", "-1");
                
                // A versionCode that is not a whole number throws NumberFormatException, which is
                // not caught here.
                long version = Long.parseLong(entry.versionCode);
                // Example: codes "12" then "15" choose the second entry; "15" then "12" keep the
                // first.
                if(version > newestUpdate) {
                	newestUpdate = version;
                	result = entry;
                }
            }
            else //no update
            {
                // A noUpdate entry always replaces the current result and lowers the bar to -1, so
                // a later update entry with code 0 or more replaces it in turn.
                newestUpdate = -1;
                result = entry ;
            }
        }

        return result;
    }
}
