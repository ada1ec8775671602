/*
 * Keeps the SIP address in the inherited value, so two addresses with the same type and text
 * compare equal.
 */
package com.chinamobile.icloud.im.sync.model;

public class SipAddressKind extends DataKind {

    /**
     * The address is stored in the inherited value field.
     */
    public String getAddress() {
        return value;
    }

    public void setAddress(String address) {
        this.value = address;
    }
}
