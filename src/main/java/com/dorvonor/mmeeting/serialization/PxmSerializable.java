/*
 * Implementations use indexes 0 to getPropertyCount() - 1, with each index naming the same field
 * in getProperty and setProperty.
 */
package com.dorvonor.mmeeting.serialization;

/**
 * An object whose fields are sent to the conference server one indexed property at a time. The
 * entities return a PxmPropertyInfo from getProperty; the enums return their constant name.
 */
public interface PxmSerializable {

	public Object getProperty(int index);

	public int getPropertyCount();

	public void setProperty(int index, Object value);
}
