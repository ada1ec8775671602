/*
 * Carries the login and handshake state of one sync run as a plain mutable bean with no
 * validation, so any field may be null or zero until it is set. SyncContentProducer reads the
 * contacts session, the imei and the token when it writes each request's AUTH section. The result,
 * error and upgrade fields hold the server's handshake answer. The token is read at write time, so
 * a request body produced after setToken carries the new token even if its producer was built
 * before.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * The login state of one sync run: the session the contacts service gave at login, what the
 * server answered to the handshake, and the sync token it hands out with each commit.
 */
public class Auth {

    // 通讯录会话（登录时得到的令牌）
    String mContact_session;

    /**
     * Read and written only through getSession and setSession; unlike mContact_session, it is not
     * written into the AUTH section.
     */
    String session;

    // 服务器下发的同步令牌
    String token;

    /**
     * Written to the imei line of the AUTH section, where a null becomes an empty value.
     */
    String imei;

    /**
     * Stays 0 until setResult_code is called, so a 0 here cannot tell an unset code from an answer
     * of 0.
     */
    int result_code;

    int error_code;

    String error_message;

    /**
     * The upgrade fields, like the error fields, have setters but no getters in this class.
     */
    int upgrade_status;

    String upgrade_title;

    String upgrade_content;

    String upgrade_url;

    String session_key;

    String user_id_139;

    String ccid;

    String username;

    String contactUserId;

    int passwordState;

    String apkVersion;

    String deviceId;

    String enableSync;

    boolean localIntent;

    boolean autoSync;

    public String getmContact_session() {
        return mContact_session;
    }

    public void setmContact_session(String mContact_session) {
        this.mContact_session = mContact_session;
    }

    /**
     * The user the sync state and the stored token belong to. It is read before the handshake
     * (to find the stored token) as well as after it, so it is the session of the login, the one
     * thing known at both points.
     */
    public String getUserId() {
        return mContact_session;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getToken() {
        return token;
    }

    /**
     * Whatever is stored here when SyncContentProducer.writeTo runs is sent, and a null is sent as
     * an empty token, so set it before the body is produced.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public int getResult_code() {
        return result_code;
    }

    public void setResult_code(int result_code) {
        this.result_code = result_code;
    }

    public void setError_code(int error_code) {
        this.error_code = error_code;
    }

    public void setError_message(String error_message) {
        this.error_message = error_message;
    }

    public void setUpgrade_status(int upgrade_status) {
        this.upgrade_status = upgrade_status;
    }

    public void setUpgrade_title(String upgrade_title) {
        this.upgrade_title = upgrade_title;
    }

    public void setUpgrade_content(String upgrade_content) {
        this.upgrade_content = upgrade_content;
    }

    public void setUpgrade_url(String upgrade_url) {
        this.upgrade_url = upgrade_url;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }

    public void setUser_id_139(String user_id_139) {
        this.user_id_139 = user_id_139;
    }

    public void setCcid(String ccid) {
        this.ccid = ccid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setContactUserId(String contactUserId) {
        this.contactUserId = contactUserId;
    }

    public void setPasswordState(int passwordState) {
        this.passwordState = passwordState;
    }

    public void setApkVersion(String apkVersion) {
        this.apkVersion = apkVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEnableSync(String enableSync) {
        this.enableSync = enableSync;
    }

    public boolean isLocalIntent() {
        return localIntent;
    }

    public boolean isAutoSync() {
        return autoSync;
    }
}
