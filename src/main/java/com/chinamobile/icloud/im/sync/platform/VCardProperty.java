package com.chinamobile.icloud.im.sync.platform;

import com.chinamobile.icloud.im.sync.model.RawContact;
import com.chinamobile.icloud.im.sync.model.SyncStateInfo;

import java.util.ArrayList;

/**
 * Holds the contacts of one sync pass, split into new, updated and deleted lists, plus the
 * server's per-contact states. Each list stays null until its setter is called.
 */
public class VCardProperty {
    private ArrayList<RawContact> newContacts; // 新版本上传的联系人版本
    private ArrayList<RawContact> updateContacts; // 更新的联系人版本
    private ArrayList<RawContact> deleteContacts; // 已经删除的联系人
    // 服务器端联系人状态
    private ArrayList<SyncStateInfo> serverStates;

    /**
     * @return the newContacts
     */
    public ArrayList<RawContact> getNewContacts() {
        return newContacts;
    }

    /**
     * @param newContacts
     *            the newContacts to set
     */
    public void setNewContacts(ArrayList<RawContact> newContacts) {
        // The list reference is stored as given, not copied, and the getter returns that same
        // list, so later edits by either side are shared.
        this.newContacts = newContacts;
    }

    /**
     * @return the updateContacts
     */
    public ArrayList<RawContact> getUpdateContacts() {
        return updateContacts;
    }

    /**
     * @param updateContacts
     *            the updateContacts to set
     */
    public void setUpdateContacts(ArrayList<RawContact> updateContacts) {
        this.updateContacts = updateContacts;
    }

    /**
     * @return the deleteContacts
     */
    public ArrayList<RawContact> getDeleteContacts() {
        return deleteContacts;
    }

    /**
     * @param deleteContacts
     *            the deleteContacts to set
     */
    public void setDeleteContacts(ArrayList<RawContact> deleteContacts) {
        this.deleteContacts = deleteContacts;
    }

    /**
     * @return the serverStates
     */
    public ArrayList<SyncStateInfo> getServerStates() {
        return serverStates;
    }

    /**
     * @param severStates
     *            the serverStates to set
     */
    public void setServerStates(ArrayList<SyncStateInfo> severStates) {
        this.serverStates = severStates;
    }

}
