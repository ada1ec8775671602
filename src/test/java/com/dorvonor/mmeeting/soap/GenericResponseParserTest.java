/*
 * Checks GenericResponseParser on a reply whose code stands for a local failure. Before each test,
 * the error code mapping and the default response spec are loaded from the application context.
 * The parsed response must keep code 100, take its description from the mapping, and expose no
 * nodes.
 */
package com.dorvonor.mmeeting.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GenericResponseParserTest {

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		// Both tables must be loaded before any parse, since the description checked below comes
		// from the mapping and not from the reply.
		ErrorCodeUtils.buildErrorCodeMapping(context);
		GenericResponseParser.readDefaultResponseSpec(context);
	}

	/**
	 * The leaves are read as name, value pairs. An odd count runs past the array end on the last
	 * name and throws.
	 */
	private static SoapObject element(String name, String... leaves) {
		SoapObject element = new SoapObject(null, name);
		for (int i = 0; i < leaves.length; i += 2) {
			element.addProperty(leaves[i], leaves[i + 1]);
		}
		return element;
	}

	private static SoapObject reply(String code) {
		// The description is left empty, so any text on the parsed response must come from
		// elsewhere.
		return element("Response", "code", code, "description", "");
	}

	@Test
	public void aLocalFailureHasItsMappedTextAndNoNodes() {
		GenericResponse response = new GenericResponseParser("SetSilence").parse(reply("100"));

		assertEquals(100, response.getCode());
		// The reply carried an empty description, so this text can only come from the mapping for
		// code 100.
		assertEquals("网络连接失败，请检查网络设置", response.getDescription());
		assertNull(response.getNode("conferenceInfo"));
	}
}
