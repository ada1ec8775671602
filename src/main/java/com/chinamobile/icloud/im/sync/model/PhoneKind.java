/*
 * Phone entry that keeps the number in the inherited value and adds a label. Equality compares the
 * label safely when null and then the parent fields, and hashing adds a weighted label hash.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * DataKind for PHONES of contacts.
 */
public class PhoneKind extends DataKind {

    String label;

    public String getNumber() {
        return value;
    }

    public void setNumber(String number) {
        this.value = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PhoneKind))
            return false;

        PhoneKind pk = (PhoneKind) o;
        // Two null labels match, and a null label on only one side does not.
        if (label != null) {
            if (pk.label == null || !label.equals(pk.label))
                return false;
        } else {
            if (pk.label != null)
                return false;
        }
        return super.equals(pk);
    }

    @Override
    public int hashCode() {
        int hashcode = super.hashCode();
        if (label != null) {
            // The label hash is multiplied by 31 before it is added. A null label leaves the
            // parent hash unchanged.
            hashcode += label.hashCode() * 31;
        }
        return hashcode;
    }
}
