/*
 * Email entry that keeps the address in the inherited value and adds a label. Equality needs both
 * labels to be non-null and equal, and the inherited fields to match.
 */
package com.chinamobile.icloud.im.sync.model;

public class EmailKind extends DataKind {

    String label;

    public String getAddress() {
        return value;
    }

    public void setAddress(String address) {
        this.value = address;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof EmailKind))
            return false;

        EmailKind ek = (EmailKind) o;
        // If either label is null the result is false, so an entry with a null label does not even
        // equal itself.
        if (label == null || ek.label == null)
            return false;
        return label.equals(ek.label) && super.equals(ek);
    }

    @Override
    public int hashCode() {
        // A null label adds nothing to the parent hash.
        int hashcode = super.hashCode();
        if (label != null) {
            hashcode += label.hashCode();
        }
        return hashcode;
    }
}
