/*
 * Parses SOAP replies generically. readDefaultResponseSpec must run once with a Context before
 * parse; otherwise the spec is empty and every reply yields only its code and description. parse
 * reads the code, then builds one entity per recognised child element. fill walks each element
 * recursively, creating nested entities through EntityFieldSetter and setting leaf values as
 * simple types. The spec map is static, shared by all parsers, and replaced whole whenever the
 * spec is read again.
 */
package com.dorvonor.mmeeting.soap;

import android.content.Context;
import android.util.Log;

import com.dorvonor.mmeeting.util.EntityFieldSetter;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a reply whose child elements are built into entities. Each child named in the response
 * spec (node name to entity class, read from an asset by readDefaultResponseSpec) becomes a node
 * of the GenericResponse, filled field by field through EntityFieldSetter.
 */
public class GenericResponseParser extends ResponseParse {
	private static final String RESPONSE_SPEC_FILE_NAME = "response_spec.xml";

	/**
	 * Never filled in place: readDefaultResponseSpec builds a new map and assigns it only at the
	 * end.
	 */
	private static Map<String, Class<?>> responseSpec = new HashMap<String, Class<?>>();

	public GenericResponseParser(String action) {
		super(action);
	}

	/**
	 * Reads &lt;node name="..." class="..."/&gt; entries. An unknown class is printed and skipped.
	 */
	public static void readDefaultResponseSpec(Context context) {
		InputStream is = null;
		Map<String, Class<?>> spec = new HashMap<String, Class<?>>();
		try {
			is = context.getAssets().open(RESPONSE_SPEC_FILE_NAME);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document document = db.parse(is);
			// getElementsByTagName searches all descendants, so node elements are found at any
			// depth under the root.
			NodeList nodeLists = document.getDocumentElement().getElementsByTagName("node");

			for (int i = 0; i < nodeLists.getLength(); i++) {
				Element node = (Element) nodeLists.item(i);
				try {
					// If a name is repeated, the class listed last wins.
					spec.put(node.getAttribute("name"), Class.forName(node.getAttribute("class")));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		responseSpec = spec;
	}

	/**
	 * A missing or non-numeric code throws to the caller, as in the other parsers.
	 */
	@Override
	public GenericResponse parse(SoapObject body) {
		GenericResponse response = new GenericResponse();
		int code = Integer.valueOf(body.getProperty("code").toString());
		response.setCode(code);
		// The description comes from the local error table, not from the server's text.
		response.setDescription(ErrorCodeUtils.getErrorDescription(ACTION, String.valueOf(code)));

		PropertyInfo tempProperty = new PropertyInfo();
		for (int i = 0; i < body.getPropertyCount(); i++) {
			body.getPropertyInfo(i, tempProperty);
			// Children missing from the spec, or holding a simple value, are ignored; only complex
			// elements named in the spec become nodes.
			Class<?> nodeClass = responseSpec.get(tempProperty.getName());
			if (nodeClass != null && tempProperty.getValue() instanceof SoapObject) {
				Object node;
				try {
					// The entity class needs an accessible no-argument constructor; otherwise
					// parse fails with a RuntimeException.
					node = nodeClass.newInstance();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				fill(node, (SoapObject) tempProperty.getValue());
				response.setNode(tempProperty.getName(), node);
			}
		}
		return response;
	}

	/**
	 * Nested elements become the entities recorded for their field names; repeated ones are
	 * added one by one. Leaves are set as simple values, and nil leaves are skipped.
	 */
	private void fill(Object entity, SoapObject body) {
		EntityFieldSetter setter = new EntityFieldSetter(entity);
		PropertyInfo tempProperty = new PropertyInfo();
		for (int i = 0; i < body.getPropertyCount(); i++) {
			body.getPropertyInfo(i, tempProperty);
			String name = tempProperty.getName();
			Object value = tempProperty.getValue();
			if (value instanceof SoapObject) {
				// When initSingleEntity gives null, the element and everything inside it are
				// dropped.
				Object child = setter.initSingleEntity(name);
				if (child != null) {
					// The child is filled before set is called, so the setter receives a complete
					// entity.
					fill(child, (SoapObject) value);
					setter.set(name, child);
				}
			} else if (value != null) {
				try {
					setter.setSimpleType(name, value);
				} catch (EntityFieldSetter.FieldIsNotSimpleException e) {
					// A leaf whose field is not a simple type is logged and skipped, so one
					// mismatch does not abort the reply.
					Log.w("GenericResponseParser", e.getMessage());
				}
			}
		}
	}
}
