/*
 * Adds to the code and description of Response a map from child-element name to built entity. A
 * second setNode with the same name replaces the first.
 */
package com.dorvonor.mmeeting.soap;

import java.util.HashMap;

/**
 * A reply whose child elements are built into entities, found by element name.
 */
public class GenericResponse extends Response {

	private HashMap<String, Object> nodes = new HashMap<String, Object>();

	/**
	 * Returns the entity built from the child element of that name, or null when there was none.
	 */
	public Object getNode(String name) {
		return nodes.get(name);
	}

	public void setNode(String name, Object node) {
		nodes.put(name, node);
	}
}
