/*
 * A plain mutable record with no validation. version is a boxed Integer and may be null, while the
 * two ids read 0 when unset.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * Holds one raw contact's sync state: its id on the phone and on the server, the raw contact
 * version last synced and the state of the last change.
 */
public class SyncStateInfo {

    // 本地联系人ID
    long contactId;

    // 同步时的联系人版本
    Integer version;

    // 服务器端联系人ID
    long serverContactId;

    // 状态
    SyncAction state;

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    /**
     * Returns null when the version was never set, and unboxing that null into an int would throw.
     */
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public long getServerContactId() {
        return serverContactId;
    }

    public void setServerContactId(long serverContactId) {
        this.serverContactId = serverContactId;
    }

    public SyncAction getState() {
        return state;
    }

    public void setState(SyncAction state) {
        this.state = state;
    }

}
