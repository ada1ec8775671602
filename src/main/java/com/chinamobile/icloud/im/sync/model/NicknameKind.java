/*
 * Nickname entry that keeps the name in its own field instead of the inherited value, together
 * with a label. Equality and hashing cover the name and the label, each compared safely when null,
 * plus the parent fields.
 */
package com.chinamobile.icloud.im.sync.model;

public class NicknameKind extends DataKind {

    String name;

    String label;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public int hashCode() {
        // Each non-null string adds its hash to the parent hash, and a null adds nothing.
        int hashcode = super.hashCode();
        if (label != null) {
            hashcode += label.hashCode();
        }
        if (name != null) {
            hashcode += name.hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof NicknameKind))
            return false;
        NicknameKind nk = (NicknameKind) o;

        // Two null labels match, and a null paired with a non-null label does not.
        if (this.label != null) {
            if (!this.label.equals(nk.label))
                return false;
        } else if (nk.label != null) {
            return false;
        }

        // The name is compared with the same null rule as the label.
        if (this.name != null) {
            if (!this.name.equals(nk.name))
                return false;
        } else if (nk.name != null) {
            return false;
        }
        return super.equals(nk);
    }
}
