/*
 * Stateless helpers shared across the app. Phone input passes through stripSeparators and
 * checkPhoneNumber, whose result drives isMobilePhoneNumber and the attendee check dialog. Contact
 * lists are ordered by compareSortKey, grouped for the letter index through headCharOfContact and
 * groupContactByHeadChar, and filtered by matchPinyin with its recursive helper matchWords.
 * encodePassword and decodePassword form a matched pair, as do getAppropriateUnit and
 * sizeToString, which share the unit constants.
 */
package com.dorvonor.mmeeting.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;

import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Shared static helpers: phone number checks, contact sorting and search, dialogs, streams and
 * the stored-password encoding.
 */
public final class Utils {

	private static final String TAG = "Utils";

	/**
	 * Values of PhoneCheckResult.resultCode.
	 */
	public static final int PHONE_NUMBER_OK = 0;
	/** A local fixed-line number without its area code. */
	public static final int PHONE_NUMBER_NEED_CODE_ERROR = 1;
	/**
	 * Neither a mobile number, a fixed line with area code nor a local number.
	 */
	public static final int PHONE_NUMBER_UNKNOW_ERROR = 2;

	/**
	 * Result of checkPhoneNumber. phoneNum is never null: the normalised number (separators and
	 * the +86 prefix removed) when it is OK, and the input without separators otherwise.
	 */
	public static class PhoneCheckResult {
		public int resultCode;
		public String phoneNum;
	}

	/** Mobile: 11 digits, 13x to 19x. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	/** Fixed line with area code and trunk 0, e.g. 010 12345678 or 0755 1234567. */
	private static final Pattern FIXED_WITH_AREA_CODE = Pattern.compile("^0[1-9]\\d{8,10}$");
	/** Area code without the trunk 0, as written after +86, e.g. 20 12345678. */
	private static final Pattern FIXED_WITHOUT_TRUNK = Pattern
			.compile("^(10|2\\d|[3-9]\\d\\d)\\d{7,8}$");
	/** A 7 or 8 digit local number. */
	private static final Pattern LOCAL_NUMBER = Pattern.compile("^[2-9]\\d{6,7}$");

	/**
	 * Matched case-sensitively by isAssetUrl.
	 */
	private static final String ASSET_URL_PREFIX = "file:///android_asset/";

	private static final String[] REDIRECTION_EXTRAS = { "redirectAfterLogin", "confID",
			"requestOriginator" };

	/**
	 * Unit codes passed from getAppropriateUnit to sizeToString.
	 */
	private static final int UNIT_BYTE = 0;
	private static final int UNIT_KB = 1;
	private static final int UNIT_MB = 2;

	private static final Charset UTF_8 = Charset.forName("UTF-8");
	/**
	 * Lower-case digits, so encodePassword always writes lower-case hex.
	 */
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	/** Mask for the stored password. This hides it from casual reading; it is not encryption. */
	private static final byte[] PASSWORD_MASK = { 0x5a, 0x13, 0x6e, 0x27, 0x49, 0x71, 0x0c, 0x38 };

	private Utils() {
	}

	/**
	 * Removes spaces, dashes and brackets and one leading +86, 0086 or 86 country prefix, then
	 * sorts the number into OK (mobile, or fixed line with area code), NEED_CODE (7-8 digit local
	 * number) or UNKNOW. A fixed line written after +86 without its trunk 0 gets the 0 back. A bare
	 * 86 is treated as a prefix only when at least 9 digits follow, so local numbers starting with
	 * 86 stay whole. Never returns null.
	 */
	public static PhoneCheckResult checkPhoneNumber(String raw) {
		// Separators are removed first, so a prefix such as "+86 " with a space is still
		// recognised.
		String number = stripSeparators(raw);
		// Starts true and is cleared only when no prefix was removed, so the trunk-0 repair below
		// runs only for numbers that had a country code.
		boolean hadCountryCode = true;
		if (number.startsWith("+86")) {
			number = number.substring(3);
		} else if (number.startsWith("0086")) {
			number = number.substring(4);
		} else if (number.startsWith("86") && number.length() >= 11) {
			number = number.substring(2);
		} else {
			hadCountryCode = false;
		}
		// The area codes in this pattern start with 10, 2 or 3-9, so a mobile such as 13800138000
		// never gets a 0 added. Example: "+86 20 1234 5678" becomes "2012345678", then
		// "02012345678", which passes the fixed-line check below.
		if (hadCountryCode && FIXED_WITHOUT_TRUNK.matcher(number).matches()) {
			number = "0" + number;
		}

		PhoneCheckResult result = new PhoneCheckResult();
		result.phoneNum = number;
		// The checks run on the normalised number, so "+8613800138000" and "13800138000" give the
		// same phoneNum and code.
		if (MOBILE.matcher(number).matches() || FIXED_WITH_AREA_CODE.matcher(number).matches()) {
			result.resultCode = PHONE_NUMBER_OK;
		} else if (LOCAL_NUMBER.matcher(number).matches()) {
			result.resultCode = PHONE_NUMBER_NEED_CODE_ERROR;
		} else {
			result.resultCode = PHONE_NUMBER_UNKNOW_ERROR;
		}
		return result;
	}

	private static String stripSeparators(String raw) {
		// Null becomes "", which matches no pattern, so checkPhoneNumber reports UNKNOW instead of
		// throwing.
		if (raw == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++) {
			char ch = raw.charAt(i);
			// isSpaceChar also catches non-breaking and other Unicode spaces that isWhitespace
			// skips. Any other character, such as a letter or '.', is kept and makes every pattern
			// fail.
			if (ch == '-' || ch == '(' || ch == ')' || Character.isWhitespace(ch)
					|| Character.isSpaceChar(ch)) {
				continue;
			}
			sb.append(ch);
		}
		return sb.toString();
	}

	/**
	 * True for a mobile number in any form checkPhoneNumber accepts, e.g. "+86 138-0013-8000".
	 */
	public static boolean isMobilePhoneNumber(String number) {
		PhoneCheckResult result = checkPhoneNumber(number);
		// The second match is needed because OK also covers fixed lines with area code.
		return result.resultCode == PHONE_NUMBER_OK && MOBILE.matcher(result.phoneNum).matches();
	}

	/**
	 * Checks each attendee's address. At the first bad one it shows an error dialog naming the
	 * attendee and returns true, so the caller stops. Returns false when all are fine. The anchor
	 * is not needed by the dialog.
	 */
	public static boolean checkPhoneNumbersAndShowError(Activity activity, View anchor,
			List<Attendee> attendees) {
		if (attendees == null) {
			return false;
		}
		for (int i = 0; i < attendees.size(); i++) {
			Attendee attendee = attendees.get(i);
			AddressEntry entry = attendee == null ? null : attendee.getAddressEntry();
			String address = entry == null ? null : entry.getAddress();
			int message;
			// A null attendee, a null entry, a null address or a blank address all get the
			// illegal-number message.
			if (address == null || address.trim().length() == 0) {
				message = R.string.illegal_phone_number;
			} else {
				int code = checkPhoneNumber(address).resultCode;
				if (code == PHONE_NUMBER_OK) {
					continue;
				}
				// NEED_CODE has its own message; UNKNOW uses the general one.
				message = code == PHONE_NUMBER_NEED_CODE_ERROR ? R.string.need_code_error_msg
						: R.string.check_phone_error_msg;
			}
			String name = attendee == null ? null : attendee.getAttendeeName();
			// Example: name "A" and address "12345" give "A 12345". With no address, trim drops
			// the trailing space after the name.
			String who = (name == null ? "" : name + " ") + (address == null ? "" : address);
			new CustomerDialogBuilder(activity).setMessage(message).setMessage2(who.trim())
					.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
			return true;
		}
		return false;
	}

	/**
	 * The first maxChars characters followed by "..." when the text is longer. Null gives "".
	 */
	public static String ellipsize(String text, int maxChars) {
		if (text == null) {
			return "";
		}
		// A negative maxChars never cuts. Example: "abcdef" with 3 gives "abc...", so the result
		// can be three characters longer than maxChars.
		if (maxChars >= 0 && text.length() > maxChars) {
			return text.substring(0, maxChars) + "...";
		}
		return text;
	}

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to nearest instead of down: 3dp at density 1.5 is 4.5
		// and gives 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * On BACK shows the exit confirmation and returns true; any other key returns false. Confirm
	 * finishes the tab host when the activity is a tab child, otherwise the activity itself.
	 */
	public static boolean showExitDialog(final Activity activity, int keyCode) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		new CustomerDialogBuilder(activity).setMessage(R.string.exit_warining)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// A tab child's parent is the hosting activity, and finishing it closes
						// the whole tab screen.
						Activity parent = activity.getParent();
						if (parent != null) {
							parent.finish();
						} else {
							activity.finish();
						}
					}
				}).show();
		return true;
	}

	/**
	 * Copies the int extras redirectAfterLogin, confID and requestOriginator that are present.
	 */
	public static void forwardRedirection(Intent from, Intent to) {
		if (from == null || to == null) {
			return;
		}
		for (int i = 0; i < REDIRECTION_EXTRAS.length; i++) {
			String key = REDIRECTION_EXTRAS[i];
			if (from.hasExtra(key)) {
				// Only keys present in the source are copied, so the target never gains a key the
				// source lacked.
				to.putExtra(key, from.getIntExtra(key, -1));
			}
		}
	}

	/**
	 * Does nothing: raising another process's priority needs a system-only API.
	 */
	public static void setProcessForeground(IBinder token, int pid, boolean isForeground) {
	}

	/**
	 * Encodes a password for the account table. decodePassword reverses it. Null stays null.
	 */
	public static String encodePassword(String plain) {
		if (plain == null) {
			return null;
		}
		// UTF-8 bytes, so a non-ASCII character takes several bytes and several hex pairs.
		byte[] data = plain.getBytes(UTF_8);
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			// The mask repeats every PASSWORD_MASK.length bytes. & 0xff turns the sign-extended
			// XOR result into 0..255, so b >> 4 is a valid HEX index. Two input bytes give four
			// hex digits.
			int b = (data[i] ^ PASSWORD_MASK[i % PASSWORD_MASK.length]) & 0xff;
			sb.append(HEX[b >> 4]).append(HEX[b & 0x0f]);
		}
		return sb.toString();
	}

	/**
	 * Decodes a value written by encodePassword. Null, or text that encodePassword cannot have
	 * written, gives null.
	 */
	public static String decodePassword(String stored) {
		// Every byte is two hex digits, so an odd length cannot be valid.
		if (stored == null || stored.length() % 2 != 0) {
			return null;
		}
		byte[] data = new byte[stored.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// Character.digit also accepts upper-case A-F, so decoding is case-insensitive
			// although encoding writes lower case.
			int high = Character.digit(stored.charAt(2 * i), 16);
			int low = Character.digit(stored.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			// XOR with the same mask byte at the same position undoes the encoding.
			data[i] = (byte) (((high << 4) | low) ^ PASSWORD_MASK[i % PASSWORD_MASK.length]);
		}
		// Bytes that are not valid UTF-8 become replacement characters, not null.
		return new String(data, UTF_8);
	}

	/**
	 * Picks the unit that sizeToString should use for a byte count: B, KB or MB.
	 */
	public static int getAppropriateUnit(long bytes) {
		// The thresholds are inclusive: 1024 is KB, 1048575 is still KB, and 1048576 is MB.
		if (bytes >= 1024L * 1024L) {
			return UNIT_MB;
		}
		if (bytes >= 1024L) {
			return UNIT_KB;
		}
		return UNIT_BYTE;
	}

	/**
	 * Formats a byte count in a unit from getAppropriateUnit, e.g. "1.2MB", "3.0KB", "512B".
	 */
	public static String sizeToString(long bytes, int unit) {
		if (unit == UNIT_MB) {
			// Locale.US keeps '.' as the decimal separator on any device locale. Example: 1572864
			// bytes gives "1.5MB", and 1536 bytes in KB gives "1.5KB".
			return String.format(Locale.US, "%.1fMB", bytes / (1024f * 1024f));
		}
		if (unit == UNIT_KB) {
			return String.format(Locale.US, "%.1fKB", bytes / 1024f);
		}
		// Any unit other than MB or KB falls back to whole bytes with no decimals.
		return bytes + "B";
	}

	/**
	 * Reads the stream to its end. The stream is not closed. Null input or a read error gives
	 * null.
	 */
	public static byte[] getInputStreamBytes(InputStream is) {
		if (is == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int count;
			// read returns -1 only at end of stream, so this blocks until the source ends.
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			LogUtils.w(TAG, "read failed: " + e);
			// Bytes read before the failure are discarded.
			return null;
		}
		return out.toByteArray();
	}

	/**
	 * Reads the stream to its end as text in the given charset. Returns null when reading fails.
	 */
	public static String getInputStreamText(InputStream is, String charset) {
		// A null stream also ends here as null, through getInputStreamBytes.
		byte[] data = getInputStreamBytes(is);
		if (data == null) {
			return null;
		}
		try {
			// charset is a name such as "UTF-8"; an unknown name is caught below.
			return new String(data, charset);
		} catch (UnsupportedEncodingException e) {
			LogUtils.w(TAG, "unknown charset " + charset);
			return null;
		}
	}

	/**
	 * True for http://, https:// and asset (file:///android_asset/) URLs.
	 */
	public static boolean isUrlString(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		// Only the http and https checks ignore case. isAssetUrl gets the original string and
		// needs the exact lower-case prefix.
		String lower = url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://") || isAssetUrl(url);
	}

	public static boolean isAssetUrl(String url) {
		return url != null && url.startsWith(ASSET_URL_PREFIX);
	}

	/**
	 * ASCII letters only, so accented or Chinese characters give false, which is what puts them in
	 * the '#' group.
	 */
	public static boolean isAlpha(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
	}

	public static boolean isAlphaNum(char ch) {
		return isAlpha(ch) || (ch >= '0' && ch <= '9');
	}

	/**
	 * Orders sort keys such as "ZHANG 张 SAN 三". Keys that do not start with an ASCII letter
	 * (the '#' group of the letter index) come first; the rest compare ignoring case.
	 */
	public static int compareSortKey(String lhs, String rhs) {
		if (lhs == null || rhs == null) {
			// Null sorts before everything, and two nulls are equal.
			return lhs == null ? (rhs == null ? 0 : -1) : 1;
		}
		boolean lhsLetter = lhs.length() > 0 && isAlpha(lhs.charAt(0));
		boolean rhsLetter = rhs.length() > 0 && isAlpha(rhs.charAt(0));
		if (lhsLetter != rhsLetter) {
			// Example: "#abc" against "ABC" gives -1. An empty key counts as a non-letter key.
			return lhsLetter ? 1 : -1;
		}
		int d = lhs.compareToIgnoreCase(rhs);
		// Keys that are equal except for case are then ordered case-sensitively, so only identical
		// keys compare as 0.
		return d != 0 ? d : lhs.compareTo(rhs);
	}

	/**
	 * The first character of the contact's sort key, ASCII letters upper-cased. An empty key
	 * gives '#'.
	 */
	public static char headCharOfContact(ContactsList.Contact contact) {
		String key = contact == null ? null : contact.getSortKey();
		if (key == null || key.length() == 0) {
			return '#';
		}
		char ch = key.charAt(0);
		// Only a-z is shifted; every other character, including Chinese ones, is returned
		// unchanged.
		if (ch >= 'a' && ch <= 'z') {
			ch = (char) (ch - 'a' + 'A');
		}
		return ch;
	}

	/**
	 * Returns 27 list positions: [0] for '#', [1..26] for A..Z, each the first contact with that
	 * head character. A letter without contacts takes the start of the next group, or the last
	 * position after the last group. Null or empty gives all zeros.
	 */
	public static int[] groupContactByHeadChar(List<ContactsList.Contact> contacts) {
		int[] starts = new int[27];
		// Empty input returns before the -1 fill, so every slot stays 0.
		if (contacts == null || contacts.isEmpty()) {
			return starts;
		}
		// -1 marks a slot with no contact yet. Only the first contact of each head character is
		// recorded, so the slots are group starts only when the list is sorted by compareSortKey.
		Arrays.fill(starts, -1);
		for (int i = 0; i < contacts.size(); i++) {
			char ch = headCharOfContact(contacts.get(i));
			// Any head character that is not an ASCII letter, such as '#' or a Chinese character,
			// goes to slot 0.
			int slot = isAlpha(ch) ? Character.toLowerCase(ch) - 'a' + 1 : 0;
			if (starts[slot] == -1) {
				starts[slot] = i;
			}
		}
		// Walking from Z back to '#', an empty slot takes the start of the next filled slot.
		// Example: heads #, A, A, C give #=0, A=1, B=3, C=3 and D..Z=3, the last position.
		int next = contacts.size() - 1;
		for (int slot = starts.length - 1; slot >= 0; slot--) {
			if (starts[slot] == -1) {
				starts[slot] = next;
			} else {
				next = starts[slot];
			}
		}
		return starts;
	}

	/**
	 * Matches a search against space-separated pinyin words, ignoring case and the spaces in the
	 * search. Starting at any word, the search must be made of a non-empty prefix of each
	 * following word in turn: for "ZHANG SAN FENG", "zsf", "zhangs", "sanf" and "zhang san" match,
	 * "zf" and "ang" do not. An empty search matches.
	 */
	public static boolean matchPinyin(String constraint, String pinyin) {
		if (constraint == null || pinyin == null) {
			return false;
		}
		String query = constraint.replaceAll("\\s+", "").toLowerCase(Locale.US);
		if (query.length() == 0) {
			return true;
		}
		// Splitting on runs of spaces after trim means leading or doubled spaces make no empty
		// words.
		String[] words = pinyin.trim().toLowerCase(Locale.US).split(" +");
		// Each word is tried as the first one, which lets a search start mid-name, as "sanf" does.
		for (int start = 0; start < words.length; start++) {
			if (matchWords(query, 0, words, start)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchWords(String query, int pos, String[] words, int index) {
		// The whole search is used up, which is a match even if words remain.
		if (pos == query.length()) {
			return true;
		}
		// The words ran out while search text was left.
		if (index == words.length) {
			return false;
		}
		String word = words[index];
		// Tries the longest prefix first and backtracks to shorter ones. n stops at 1, so every
		// word used gives at least one letter. Example: "zhangs" takes "zhang" from ZHANG, then
		// "s" from SAN, and ends.
		int max = Math.min(word.length(), query.length() - pos);
		for (int n = max; n > 0; n--) {
			if (word.regionMatches(0, query, pos, n)
					&& matchWords(query, pos + n, words, index + 1)) {
				return true;
			}
		}
		return false;
	}

	public static String joinStrings(List<String> parts, String separator) {
		// Null or empty parts give "". A null separator joins the parts with nothing between them,
		// and a null part is appended as "null".
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (int i = 0; i < parts.size(); i++) {
				if (i > 0 && separator != null) {
					sb.append(separator);
				}
				sb.append(parts.get(i));
			}
		}
		return sb.toString();
	}
}
