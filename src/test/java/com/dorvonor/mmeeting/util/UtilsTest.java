/*
 * Checks Utils.checkPhoneNumber and Utils.isMobilePhoneNumber on numbers typed in different ways.
 * Each case gives the expected result code and the normalised digits that would be saved.
 */
package com.dorvonor.mmeeting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	/**
	 * The message names the raw input, so a failure shows which case broke.
	 */
	private static void assertPhone(String raw, int code, String normalised) {
		Utils.PhoneCheckResult r = Utils.checkPhoneNumber(raw);
		assertEquals("code for " + raw, code, r.resultCode);
		assertEquals("number for " + raw, normalised, r.phoneNum);
	}

	/** checkPhoneNumber: what the add-member dialogs accept and what they save. */
	@Test
	public void phoneNumbersAreNormalisedAndSorted() {
		// Spaces, hyphens and the +86 prefix are stripped, leaving the 11-digit number.
		assertPhone("+86 138-0013-8000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("0086 13800138000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("8613800138000", Utils.PHONE_NUMBER_OK, "13800138000");
		assertPhone("010-12345678", Utils.PHONE_NUMBER_OK, "01012345678");
		// After +86 the trunk 0 is usually dropped; it is put back.
		assertPhone("+86 20 12345678", Utils.PHONE_NUMBER_OK, "02012345678");
		// An 8-digit number with no area code gets NEED_CODE_ERROR, but its digits are still
		// returned.
		assertPhone("8765 4321", Utils.PHONE_NUMBER_NEED_CODE_ERROR, "87654321");
		// A local number that happens to start with 86 keeps its digits.
		assertPhone("86123456", Utils.PHONE_NUMBER_NEED_CODE_ERROR, "86123456");
		// Another country code is kept with its plus sign and gives UNKNOW_ERROR.
		assertPhone("+1 202 555 0123", Utils.PHONE_NUMBER_UNKNOW_ERROR, "+12025550123");
		// Null input gives UNKNOW_ERROR and an empty number, not an exception.
		assertPhone(null, Utils.PHONE_NUMBER_UNKNOW_ERROR, "");

		// Only mobile numbers get the SMS entry.
		assertTrue(Utils.isMobilePhoneNumber("+86 138 0013 8000"));
		assertFalse(Utils.isMobilePhoneNumber("01012345678"));
		assertFalse(Utils.isMobilePhoneNumber(null));
	}
}
