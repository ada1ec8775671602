/*
 * Declares the two operations every request-building component implements: add, which attaches a
 * child component, and CreateSoapObject, which writes the wrapped entity into a parent object.
 */
package com.dorvonor.mmeeting.soap.Component;

import com.dorvonor.mmeeting.serialization.PxmSerializable;

import org.ksoap2.serialization.SoapObject;

/**
 * Composite node that writes a serializable entity into a SOAP object.
 */
public abstract class SoapObjectComponent {
	/**
	 * Each subclass casts this entity to its own concrete type, so passing a mismatched entity
	 * fails with a ClassCastException in CreateSoapObject.
	 */
	protected PxmSerializable serializable;
	
	public SoapObjectComponent(PxmSerializable serializable)
	{
		this.serializable = serializable;
	}
	
	
	protected abstract void add(SoapObjectComponent c);
	
	/**
	 * Implementations append to the object they are given and return that same object.
	 */
	public abstract SoapObject CreateSoapObject(SoapObject bodySoapObject);
}
