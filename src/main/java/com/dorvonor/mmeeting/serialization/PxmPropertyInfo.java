/*
 * Carries one property's name, value and type code between a PxmSerializable and the serializers.
 * Type defaults to 0, so an info that was never set up reads as no such index.
 */
package com.dorvonor.mmeeting.serialization;

/**
 * One property of a PxmSerializable. The soap Component classes switch on the type: 1 string, 2
 * int, 3 long, 4 boolean, 6 other simple value are sent; 5 (nested object or collection) and 0
 * (no such index) are skipped.
 */
public class PxmPropertyInfo {

	private String name = null;
	private Object value = null;
	private int type = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
