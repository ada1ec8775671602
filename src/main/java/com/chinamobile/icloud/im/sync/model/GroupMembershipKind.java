/*
 * Group membership entry that pairs a numeric group id with an optional source string. Equality
 * and hashing combine both of these with the inherited fields.
 */
package com.chinamobile.icloud.im.sync.model;

public class GroupMembershipKind extends DataKind {

    // Group的ID
    long groupId;

    String groupSource;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getGroupSource() {
        return groupSource;
    }

    public void setGroupSource(String groupSource) {
        this.groupSource = groupSource;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof GroupMembershipKind))
            return false;
        GroupMembershipKind gmk = (GroupMembershipKind) o;
        // The ids must match before the sources are checked.
        if (this.groupId != gmk.groupId)
            return false;
        // These two checks together compare groupSource safely when either is null. Two null
        // sources match, and one null with one non-null does not.
        if (this.groupSource != null && !this.groupSource.equals(gmk.groupSource))
            return false;
        if (gmk.groupSource != null && !gmk.groupSource.equals(this.groupSource))
            return false;
        return super.equals(gmk);
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the id. For example, ids 1 and 4294967297 add the
        // same amount, which is still consistent with equals.
        int hashcode = super.hashCode() + (int) this.groupId;

        if (groupSource != null) {
            hashcode += groupSource.hashCode();
        }
        return hashcode;
    }
}
