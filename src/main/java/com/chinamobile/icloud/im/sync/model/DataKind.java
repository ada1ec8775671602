/*
 * Holds the main value and the type shared by every contact data kind, and defines their equality.
 * Two kinds are equal when their types match and their values match null-safely. hashCode adds the
 * value's hash to the type, so equal kinds always hash alike.
 */
package com.chinamobile.icloud.im.sync.model;

/**
 * Base of every data kind of a raw contact: the main value of the data row (DATA1) and its type
 * (DATA2).
 */
public abstract class DataKind {

    // 数据的主值
    protected String value;

    // 数据的类型
    int type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public int hashCode() {
        // A null value adds nothing.
        int hashcode = getType();
        if (value != null) {
            hashcode += value.hashCode();
        }
        return hashcode;
    }

    @Override
    public boolean equals(Object o) {
        // Any DataKind subclass passes this check, so two different kinds with the same type and
        // value compare equal.
        if (!(o instanceof DataKind))
            return false;
        DataKind dk = (DataKind) o;
        // value is compared null-safe: two nulls match, one null does not.
        if (getType() != dk.getType())
            return false;
        return value == null ? dk.value == null : value.equals(dk.value);
    }
}
