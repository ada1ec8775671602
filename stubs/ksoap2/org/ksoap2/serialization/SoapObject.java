/*
 * Stand-in for the ksoap2 library class of this name, written from this app's callers.
 * An element with a name, a namespace and an ordered list of named children. A child's value
 * is a SoapObject (a nested element), null (xsi:nil) or a leaf written and read as text.
 * Repeated children keep their order and are reached by index through getPropertyInfo.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    private String namespace;
    private String name;
    private ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    /** Adds an unqualified child; a SoapObject value becomes a nested element of this name. */
    public void addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        properties.add(info);
    }

    /** Adds a child with the name, namespace and value of info. */
    public void addProperty(PropertyInfo info) {
        PropertyInfo copy = new PropertyInfo();
        info.copyTo(copy);
        properties.add(copy);
    }

    /** Adds the child only when value is not null. */
    public void addPropertyIfValue(String name, Object value) {
        if (value != null) {
            addProperty(name, value);
        }
    }

    /** Adds a nested element named after the child's own name and namespace. */
    public void addSoapObject(SoapObject child) {
        PropertyInfo info = new PropertyInfo();
        info.setName(child.getName());
        info.setNamespace(child.getNamespace());
        info.setValue(child);
        properties.add(info);
    }

    /**
     * The value of the first child of this name: a SoapObject, a text value, or null for a nil
     * child. A name with no child also gives null.
     */
    public Object getProperty(String name) {
        for (int i = 0; i < properties.size(); i++) {
            PropertyInfo info = properties.get(i);
            if (name.equals(info.getName())) {
                return info.getValue();
            }
        }
        // A name with no child gives null in this stub, unlike ksoap2, whose getProperty throws a
        // RuntimeException for a name it does not hold.
        return null;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** Fills out with the name, namespace and value of the child at index. */
    public void getPropertyInfo(int index, PropertyInfo out) {
        properties.get(index).copyTo(out);
    }

    /** A readable dump, e.g. LoginResponse{code=200; profile=profile{session=s1; }; }. */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append(name).append('{');
        for (int i = 0; i < properties.size(); i++) {
            PropertyInfo info = properties.get(i);
            buf.append(info.getName()).append('=').append(info.getValue()).append("; ");
        }
        buf.append('}');
        return buf.toString();
    }
}
