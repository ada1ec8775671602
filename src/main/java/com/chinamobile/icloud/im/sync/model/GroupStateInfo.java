/*
 * Plain holder for a group's id, version, and dirty and delete markers. It has no validation, and
 * callers decide what the int values mean.
 */
package com.chinamobile.icloud.im.sync.model;

public class GroupStateInfo {

    // 组ID
    long groupId;

    // 组版本
    int groupVersion;

    // 组是否被修改
    int groupDirty;

    // 组是否被删除
    int groupDelete;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getGroupVersion() {
        return groupVersion;
    }

    public void setGroupVersion(int groupVersion) {
        this.groupVersion = groupVersion;
    }

    public int getGroupDirty() {
        return groupDirty;
    }

    public void setGroupDirty(int groupDirty) {
        this.groupDirty = groupDirty;
    }

    public int getGroupDelete() {
        return groupDelete;
    }

    public void setGroupDelete(int groupDelete) {
        this.groupDelete = groupDelete;
    }

}
