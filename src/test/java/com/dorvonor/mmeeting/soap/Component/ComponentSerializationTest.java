/*
 * Builds a ConferenceInfo with a key and two attendees, one mobile and one fixed line.
 * ScheduleConferneceInfoSoapObjectComposite writes it into a SoapObject that already carries a
 * session property. The whole envelope is serialised to XML with KXmlSerializer, and the test
 * checks which elements appear, how they nest and in what order.
 */
package com.dorvonor.mmeeting.soap.Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.ConferenceKey;
import com.dorvonor.mmeeting.entity.ConferenceRole;

import java.io.StringWriter;

import org.junit.Test;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.io.KXmlSerializer;

public class ComponentSerializationTest {

	/**
	 * This gives one attendee a role and a single address entry holding the number.
	 */
	private static Attendee attendee(String name, String number, ConferenceRole role) {
		AddressEntry address = new AddressEntry();
		address.setAddress(number);
		Attendee attendee = new Attendee();
		attendee.setAttendeeName(name);
		attendee.setConferenceRole(role);
		attendee.setAddressEntry(address);
		return attendee;
	}

	@Test
	public void conferenceIsWrittenFromItsPropertiesIntoTheEnvelope() throws Exception {
		ConferenceInfo conf = new ConferenceInfo();
		conf.setSubject("周会");
		conf.setLength(3600000L);
		conf.setSize(3);
		ConferenceKey key = new ConferenceKey();
		key.setConferenceID("8001");
		conf.setConferenceKey(key);
		conf.getAttendees().add(attendee("张三", "13800138000", ConferenceRole.chair));
		conf.getAttendees().add(attendee("李四", "01012345678", ConferenceRole.general));

		SoapObject body = new SoapObject("urn:types", "CreateScheduleConference");
		body.addProperty("session", "s1");
		// The composite adds its elements to the given body after the session property added just
		// above.
		new ScheduleConferneceInfoSoapObjectComposite(conf).CreateSoapObject(body);

		// Serialising the real envelope checks the XML as it would be sent, not the object tree.
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		envelope.setOutputSoapObject(body);
		StringWriter out = new StringWriter();
		KXmlSerializer serializer = new KXmlSerializer();
		serializer.setOutput(out);
		envelope.write(serializer);
		serializer.flush();
		String xml = out.toString();

		// Simple properties (string, long, int, boolean) are written; the type-5 collections are not
		// written as leaves but as the composites' nested elements.
		assertTrue(xml, xml.contains("<subject>周会</subject>"));
		assertTrue(xml, xml.contains("<length>3600000</length>"));
		assertTrue(xml, xml.contains("<size>3</size>"));
		// Only the opening tag is checked, so this asserts the element is written whatever its
		// value.
		assertTrue(xml, xml.contains("<isAutoInvite>"));
		assertFalse(xml, xml.contains("<subscribers"));
		// The subConferenceID is never set in this test, yet it is written as 0 inside the key.
		assertTrue(xml, xml.contains("<conferenceKey><conferenceID>8001</conferenceID><subConferenceID>0</subConferenceID></conferenceKey>"));
		// A mobile attendee gets a second address entry of type sms; a fixed line does not.
		assertTrue(xml, xml.contains("<addressEntry><address>13800138000</address><type>phone</type></addressEntry>"
				+ "<addressEntry><address>13800138000</address><type>sms</type></addressEntry>"));
		// Exactly one occurrence means the fixed-line number got no second, sms-typed entry.
		assertEquals(1, count(xml, "<address>01012345678</address>"));
		// The session element must come before the conference element in the written XML.
		assertTrue(xml, xml.indexOf("<session>s1</session>") < xml.indexOf("<scheduleConferneceInfo"));
	}

	/**
	 * This counts overlapping matches because each search starts one character after the last hit.
	 * For example, "aaa" holds "aa" at 0 and 1, giving 2.
	 */
	private static int count(String s, String part) {
		int n = 0;
		for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + 1)) {
			n++;
		}
		return n;
	}
}
