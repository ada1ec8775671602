package com.dorvonor.mmeeting.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UtilsTest {

	// --- checkPhoneNumber: what the add-member dialogs accept and what they save ---

	private static void assertPhone(String raw, int code, String normalised) {
		Utils.PhoneCheckResult r = Utils.checkPhoneNumber(raw);
		assertEquals("code for " + raw, code, r.resultCode);
		assertEquals("number for " + raw, normalised, r.phoneNum);
	}

	@Test
	public void mobileIsOkInEveryWrittenForm() {
		assertPhone("13800138000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("+86 138-0013-8000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("0086 13800138000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("8613800138000", Utils.PHONE_NUMBER_OK, "13800138000");
	}

	@Test
	public void fixedLineWithAreaCodeIsOk() {
		assertPhone("010-12345678", Utils.PHONE_NUMBER_OK, "01012345678");
		// After +86 the trunk 0 is usually dropped; it is put back.
		assertPhone("+86 20 12345678", Utils.PHONE_NUMBER_OK, "02012345678");
	}

	@Test
	public void fixedLineWithoutAreaCodeNeedsCode() {
		assertPhone("8765 4321", Utils.PHONE_NUMBER_NEED_CODE_ERROR, "87654321");
		// A local number that happens to start with 86 keeps its digits.
		assertPhone("86123456", Utils.PHONE_NUMBER_NEED_CODE_ERROR, "86123456");
	}

	@Test
	public void junkIsUnknownAndNeverNull() {
		assertPhone("abc", Utils.PHONE_NUMBER_UNKNOW_ERROR, "abc");
		assertPhone("+1 202 555 0123", Utils.PHONE_NUMBER_UNKNOW_ERROR, "+12025550123");
		assertPhone(null, Utils.PHONE_NUMBER_UNKNOW_ERROR, "");
	}

	@Test
	public void onlyMobileNumbersGetTheSmsEntry() {
		assertTrue(Utils.isMobilePhoneNumber("+86 138 0013 8000"));
		assertFalse(Utils.isMobilePhoneNumber("01012345678"));
		assertFalse(Utils.isMobilePhoneNumber(null));
	}

	// --- contact search and the letter index, on contacts built the way ContactsList builds them ---

	private static ContactsList.Contact contact(long id, String name, String phone) {
		ContactsList.ContactBase base = new ContactsList.ContactBase(id);
		base.setName(name);
		ContactsList.Contact c = new ContactsList.Contact(base);
		c.setPhone(phone);
		return c;
	}

	@Test
	public void searchMatchesInitialsAndWordPrefixesOfThePinyin() {
		String pinyin = contact(1, "张三丰", "13800000001").getPinyin();
		assertEquals("ZHANG SAN FENG", pinyin);
		assertTrue(Utils.matchPinyin("zsf", pinyin));
		assertTrue(Utils.matchPinyin("ZhangS", pinyin));
		assertTrue(Utils.matchPinyin("sanf", pinyin));
		assertTrue(Utils.matchPinyin("zhang san", pinyin));
		assertFalse(Utils.matchPinyin("zf", pinyin));
		assertFalse(Utils.matchPinyin("ang", pinyin));
		// Digits match digit words of a latin name.
		assertTrue(Utils.matchPinyin("10", contact(2, "Room 101", "13800000002").getPinyin()));
	}

	@Test
	public void sortedContactsGroupUnderTheLetterIndex() {
		List<ContactsList.Contact> list = new ArrayList<ContactsList.Contact>();
		list.add(contact(1, "李四", "13800000001"));
		list.add(contact(2, "Bob", "13800000002"));
		list.add(contact(3, "alice", "13800000003"));
		list.add(contact(4, "阿明", "13800000004"));
		list.add(contact(5, "Émile", "13800000005"));
		list.add(contact(6, "123", "13800000006"));
		ContactsList.Contact.sortContacts(list);

		// Heads that are not ASCII letters ('#') come first, even 'É'; letters ignore case.
		StringBuilder heads = new StringBuilder();
		for (ContactsList.Contact c : list) {
			heads.append(Utils.headCharOfContact(c));
		}
		assertEquals("1ÉAABL", heads.toString());

		int[] starts = Utils.groupContactByHeadChar(list);
		assertEquals(27, starts.length);
		assertEquals(0, starts[0]); // '#'
		assertEquals(2, starts['a' - 'a' + 1]);
		assertEquals(4, starts['b' - 'a' + 1]);
		assertEquals(5, starts['c' - 'a' + 1]); // empty letter: start of the next group (L)
		assertEquals(5, starts['l' - 'a' + 1]);
		assertEquals(5, starts['z' - 'a' + 1]); // past the last group: last position
	}

	@Test
	public void letterIndexOfNoContactsIsAllZeros() {
		assertArrayEquals(new int[27], Utils.groupContactByHeadChar(null));
		assertArrayEquals(new int[27], Utils.groupContactByHeadChar(new ArrayList<ContactsList.Contact>()));
	}

	// --- stored password ---

	@Test
	public void storedPasswordRoundTrips() {
		String password = "pa ss:密码!";
		String stored = Utils.as(password);
		assertNotNull(stored);
		assertNotEquals(password, stored);
		assertEquals(password, Utils.bs(stored));
		assertNull(Utils.as(null));
		assertNull(Utils.bs(null));
	}
}
