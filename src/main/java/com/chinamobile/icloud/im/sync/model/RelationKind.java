/*
 * Keeps the relation name in the inherited value, so equality and hashing go by type and name.
 */
package com.chinamobile.icloud.im.sync.model;

public class RelationKind extends DataKind {

    /**
     * The name is stored in the inherited value field.
     */
    public String getName() {
        return value;
    }

    public void setName(String name) {
        this.value = name;
    }
}
