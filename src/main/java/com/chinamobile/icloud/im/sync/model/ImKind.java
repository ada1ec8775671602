/*
 * Instant-messaging entry that keeps its type in its own field through overridden accessors, and
 * adds a label, a protocol number and a custom protocol string. Hashing and equality cover all
 * four fields together with the parent's.
 */
package com.chinamobile.icloud.im.sync.model;

public class ImKind extends DataKind {

    int type;

    /**
     * These overrides read and write this class's own type field, and this field is the one that
     * equals and hashCode use.
     */
    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    String label;
    int protocol;
    String customprotocol;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getCustomprotocol() {
        return customprotocol;
    }

    public void setCustomprotocol(String customprotocol) {
        this.customprotocol = customprotocol;
    }

    @Override
    public int hashCode() {
        // The two ints are added directly. Each string field adds its hash only when it is
        // non-null.
        int hashcode = super.hashCode() + type + protocol;
        if (label != null) {
            hashcode += label.hashCode();
        }
        if (customprotocol != null) {
            hashcode += customprotocol.hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails instanceof, so no separate null check is needed.
        if (!(o instanceof ImKind))
            return false;
        ImKind ik = (ImKind) o;
        if (this.type != ik.type || this.protocol != ik.protocol)
            return false;
        // Comparing customprotocol and then label in this way means two nulls match, and one null
        // does not.
        if (customprotocol != null) {
            if (!customprotocol.equals(ik.customprotocol))
                return false;
        } else {
            if (ik.customprotocol != null)
                return false;
        }
        if (label != null) {
            if (!label.equals(ik.label))
                return false;
        } else {
            if (ik.label != null)
                return false;
        }
        return super.equals(ik);
    }
}
