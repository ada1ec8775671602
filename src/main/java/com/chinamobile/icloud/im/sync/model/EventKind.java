/*
 * Event entry that keeps the start date in the inherited value and adds a label. Equality needs
 * both labels to be non-null and equal, plus a match on the inherited fields.
 */
package com.chinamobile.icloud.im.sync.model;

public class EventKind extends DataKind {

    String label;

    public String getStartDate() {
        return value;
    }

    public void setStartDate(String startDate) {
        this.value = startDate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof EventKind))
            return false;

        EventKind ek = (EventKind) o;
        // A null label on either side makes the entries unequal, including an entry compared with
        // itself.
        if (label == null || ek.label == null)
            return false;
        return label.equals(ek.label) && super.equals(ek);
    }

    @Override
    public int hashCode() {
        int hashcode = super.hashCode();
        if (label != null) {
            hashcode += label.hashCode();
        }
        return hashcode;
    }
}
