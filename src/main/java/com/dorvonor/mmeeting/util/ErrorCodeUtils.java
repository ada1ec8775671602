/*
 * Loads a two-level lookup table from an XML asset: each `error` element's name attribute keys a
 * map from its `code` children's name attributes to their value attributes. buildErrorCodeMapping
 * must run before getErrorDescription, which reads the shared static map directly. Any miss on the
 * type or the code returns the localized unknown-error string.
 */
package com.dorvonor.mmeeting.util;

import android.content.Context;

import com.dorvonor.mmeeting.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ErrorCodeUtils {
	private static final String ERROR_CODE_FILE_NAME = "error_code_mapping.xml";
	
	private static Map<String, Map<String, String>> errorCodeMapping;
	private static String unknowError = "";
	
	public static String getErrorDescription(String errorType, String errorCode) {
		String errorStr;
		
		// An empty table, for example after the asset failed to parse, sends every lookup to the
		// fallback text.
		if (errorCodeMapping.isEmpty()) {
			errorStr = unknowError;
		} else {
			Map<String, String> errorMap = errorCodeMapping.get(errorType);
			if (errorMap == null) {
				errorStr = unknowError;
			} else {
				errorStr = errorMap.get(errorCode);
				if (errorStr == null) {
					errorStr = unknowError;
				}
			}
		}
		
		return errorStr;
	}
	
	public static void buildErrorCodeMapping(Context context) {
		InputStream is = null;
		// Each build starts from a fresh map, so a rebuild replaces earlier entries; if parsing
		// throws partway, the types read so far stay in the table.
		errorCodeMapping = new HashMap<String, Map<String, String>>();
		unknowError = context.getString(R.string.unknow_error);
		try {
			is = context.getAssets().open(ERROR_CODE_FILE_NAME);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = factory.newDocumentBuilder();
			Document document = db.parse(is);
			Element rootElement = document.getDocumentElement();
			NodeList typeLists = rootElement.getElementsByTagName("error");

			for (int i=0; i<typeLists.getLength(); i++) {
				Element type = (Element) typeLists.item(i);
				String typeName = type.getAttribute("name");
				
				// getElementsByTagName matches all descendants, not just direct children; a
				// repeated code name keeps the last value put.
				NodeList errorLists = type.getElementsByTagName("code");
				Map<String, String> errorMapping = new HashMap<String, String>();
				for (int j=0; j<errorLists.getLength(); j++) {
					Element error = (Element) errorLists.item(j);
					String errorCode = error.getAttribute("name");
					String errorDescription = error.getAttribute("value");
					
					errorMapping.put(errorCode, errorDescription);
				}
				
				// A repeated type name replaces that type's whole code map.
				errorCodeMapping.put(typeName, errorMapping);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
