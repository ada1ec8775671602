/*
 * Base for reply parsers that keeps the action name and fills bean fields by reflection. setValue
 * derives a setter name from a property name, and getTrueValue first converts the raw SOAP value
 * to the field's declared type.
 */
package com.dorvonor.mmeeting.soap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.ksoap2.serialization.SoapObject;

public abstract class ResponseParse {

	protected String ACTION = "";

	public ResponseParse(String action){
		ACTION = action;
	}
	
	public abstract Response parse(SoapObject object);

	public Object getProperty(SoapObject soapObject, String name) {
		Object obj = null;

		if (soapObject.getProperty(name) != null) {
			obj = soapObject.getProperty(name);
		}
		return obj;
	}

	public void setValue(Object obj, String name, Object value) {
		Class<?> classType = obj.getClass();
		
		String methodName = "";
		// The name "subject" gives "setSubject"; a name starting with "is", such as "isLocked",
		// drops the prefix and gives "setLocked".
		String stringLetter = name.substring(0, 1).toUpperCase();

		methodName = "set" + stringLetter + name.substring(1);
		if (name.startsWith("is")) {
			methodName = "set" + name.substring(2);
		}
		try {
			// The field must be declared on the object's own class, and the setter must be public
			// and take exactly the field's type; any lookup or invoke failure is printed and the
			// value is skipped.
			Field f = classType.getDeclaredField(name);
			Method met = classType.getMethod(methodName, f.getType());
			met.invoke(obj, getTrueValue(f, value));
		}catch (SecurityException e) {   
			e.printStackTrace();   
		} catch (Exception e) {   
			e.printStackTrace();   
		} 
	}

	private Object getTrueValue(Field f, Object value){
		String type = f.getType().getName();
		
		// Conversion goes through toString, so a value of "42" becomes Integer 42 for an int
		// field; unlisted field types yield null.
		if(type.equals("java.lang.String") || type.equals("string"))
			return value.toString();
		else if(type.equals("java.lang.Integer") || type.equals("int"))
			return Integer.valueOf(value.toString());
		else if(type.equals("java.lang.Boolean") || type.equals("boolean"))
			return Boolean.valueOf(value.toString());
		else if(type.equals("java.lang.Long") || type.equals("long"))
			return Long.valueOf(value.toString());
		else
			return null;
	}
}
