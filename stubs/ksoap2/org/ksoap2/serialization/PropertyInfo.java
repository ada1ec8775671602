/*
 * Stand-in for the ksoap2 library class of this name, written from this app's callers.
 * One named child of a SoapObject: its name, optional namespace, value and type.
 */
package org.ksoap2.serialization;

public class PropertyInfo {

    public static final Class<?> STRING_CLASS = String.class;
    public static final Class<?> BOOLEAN_CLASS = Boolean.class;

    private String name;
    private String namespace;
    private Object value;
    private Object type;

    public PropertyInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A null namespace writes the element unqualified. */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    String getNamespace() {
        return namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** Kept for the callers; the envelope writes every value as text either way. */
    public void setType(Object type) {
        this.type = type;
    }

    /** Copies every field of this one into other. */
    void copyTo(PropertyInfo other) {
        other.name = name;
        other.namespace = namespace;
        other.value = value;
        other.type = type;
    }
}
