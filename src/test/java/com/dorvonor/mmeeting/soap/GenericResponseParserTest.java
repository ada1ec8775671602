package com.dorvonor.mmeeting.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceState;
import com.dorvonor.mmeeting.entity.Entry;
import com.dorvonor.mmeeting.entity.Page;
import com.dorvonor.mmeeting.entity.Properties;
import com.dorvonor.mmeeting.entity.Subscriber;
import com.dorvonor.mmeeting.util.ErrorCodeUtils;

import java.util.HashMap;
import java.util.Map;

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
		ErrorCodeUtils.buildErrorCodeMapping(context);
		GenericResponseParser.readDefaultResponseSpec(context);
	}

	private static SoapObject element(String name, String... leaves) {
		SoapObject element = new SoapObject(null, name);
		for (int i = 0; i < leaves.length; i += 2) {
			element.addProperty(leaves[i], leaves[i + 1]);
		}
		return element;
	}

	private static SoapObject reply(String code) {
		return element("Response", "code", code, "description", "");
	}

	@Test
	public void pageRowsBecomeKeyValueEntries() {
		SoapObject body = reply("200");
		SoapObject page = element("page");
		for (String id : new String[] { "710001", "710002" }) {
			SoapObject row = element("data");
			row.addProperty("entry", element("entry", "key", "conferenceId", "value", id));
			row.addProperty("entry", element("entry", "key", "conferenceState", "value", "Created"));
			page.addProperty("data", row);
		}
		body.addProperty("page", page);

		GenericResponse response = new GenericResponseParser("ListConference").parse(body);

		assertEquals(200, response.getCode());
		Page parsed = (Page) response.getNode("page");
		assertEquals(2, parsed.getData().size());
		Map<String, String> ids = new HashMap<String, String>();
		for (Properties row : parsed.getData()) {
			Map<String, String> values = new HashMap<String, String>();
			for (Entry entry : row.getEntry()) {
				values.put(entry.getKey(), entry.getValue());
			}
			assertEquals("Created", values.get("conferenceState"));
			ids.put(values.get("conferenceId"), "");
		}
		assertTrue(ids.containsKey("710001") && ids.containsKey("710002"));
	}

	@Test
	public void conferenceInfoIsBuiltWithItsKeyAndSubscribers() {
		SoapObject body = reply("200");
		SoapObject info = element("conferenceInfo", "conferenceState", "Created", "startTime",
				"1300000000000");
		info.addProperty("conferenceKey", element("conferenceKey", "conferenceID", "710003",
				"subConferenceID", "0"));
		info.addProperty("subscribers", element("subscribers", "subscriberID", "13800138001",
				"callID", "7", "state", "0", "isMute", "true", "canListen", "false"));
		info.addProperty("subscribers", element("subscribers", "subscriberID", "13800138002",
				"state", "4", "isMute", "false", "canListen", "true"));
		body.addProperty("conferenceInfo", info);

		ConferenceInfo conference = (ConferenceInfo) new GenericResponseParser("DisplayConference")
				.parse(body).getNode("conferenceInfo");

		assertEquals(ConferenceState.Created, conference.getConferenceState());
		assertEquals(1300000000000L, conference.getStartTime());
		assertEquals("710003", conference.getConferenceKey().getConferenceID());
		assertEquals(2, conference.getSubscribers().size());
		for (Subscriber subscriber : conference.getSubscribers()) {
			boolean first = subscriber.getSubscriberID().equals("13800138001");
			assertEquals(first ? "7" : null, subscriber.getCallID());
			assertEquals(first ? 0 : 4, subscriber.getState());
			assertEquals(first, subscriber.isMute());
			assertEquals(!first, subscriber.isCanListen());
		}
	}

	@Test
	public void aLocalFailureHasItsMappedTextAndNoNodes() {
		GenericResponse response = new GenericResponseParser("SetSilence").parse(reply("100"));

		assertEquals(100, response.getCode());
		assertEquals("网络连接失败，请检查网络设置", response.getDescription());
		assertNull(response.getNode("conferenceInfo"));
	}
}
