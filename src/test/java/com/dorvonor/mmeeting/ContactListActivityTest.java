/*
 * Exercises the contacts tab and its ContactLoader2 under Robolectric, over a phone book filled
 * through PhoneBook. The first test lists 30 contacts, closes the first-run guide, searches and
 * ticks rows. It then follows the two actions, which pass the ticked people on in
 * PhoneGolbal.editConference and PhoneGolbal.editContactGroup, and checks the tick limit. The
 * second test mixes reloads with requests while holding the loader's lock, and checks that each
 * request is answered once and in order.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.util.ContactGroupsList;
import com.dorvonor.mmeeting.util.ContactLoader2;
import com.dorvonor.mmeeting.util.ContactsList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * J15: the contacts tab lists the phone's contacts in pinyin order, searches them, and turns the
 * ticked ones into a conference or a group; a 30th tick is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

	@Test
	public void listsSearchesAndTicksThePhoneContacts() throws Exception {
		TestSession.start();
		// The login must return code 200 before the screen is built.
		assertEquals(200, TestSession.login("13800138000", "123456").getCode());
		PhoneBook.open();
		PhoneBook.add("张三", "13800000001");
		PhoneBook.add("Bob", "139-0000-0003");
		PhoneBook.add("李四", "13800000002");
		// Three named contacts plus Zoe10 to Zoe36 make the 30 rows that the list and the empty
		// search expect.
		for (int i = 0; i < 27; i++) {
			PhoneBook.add("Zoe" + (10 + i), "158123450" + (10 + i));
		}
		final ContactListActivity screen = Robolectric.buildActivity(ContactListActivity.class)
				.setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.contact_list);
		UiWait.until("contacts listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 0;
			}
		});

		// The first-run guide ticks the first row over a mask; a tap closes it and unticks it.
		UiWait.until("guide shown", new Callable<Boolean>() {
			public Boolean call() {
				PopupWindow popup = shadowOf(screen.getApplication()).getLatestPopupWindow();
				return popup != null && popup.isShowing();
			}
		});
		PopupWindow guide = shadowOf(screen.getApplication()).getLatestPopupWindow();
		// While the guide shows, the list is disabled and its first row is ticked only for
		// display.
		assertFalse(list.isEnabled());
		assertTrue(((CheckBox) PhoneBook.row(list, 0).findViewById(R.id.select_contact_entry)).isChecked());
		guide.getContentView().performClick();
		assertFalse(guide.isShowing());
		assertTrue(list.isEnabled());
		assertFalse(((CheckBox) PhoneBook.row(list, 0).findViewById(R.id.select_contact_entry)).isChecked());

		assertEquals(30, list.getCount());
		// In pinyin order Bob (B), 李四 (L) and 张三 (Zh) come before the Zoe rows, and Bob's number
		// is shown without its dashes.
		assertEquals("Bob", PhoneBook.text(PhoneBook.row(list, 0), R.id.contact_name));
		assertEquals("13900000003", PhoneBook.text(PhoneBook.row(list, 0), R.id.contact_phone_number));
		assertEquals("李四", PhoneBook.text(PhoneBook.row(list, 1), R.id.contact_name));
		assertEquals("张三", PhoneBook.text(PhoneBook.row(list, 2), R.id.contact_name));
		assertEquals("Zoe10", PhoneBook.text(PhoneBook.row(list, 3), R.id.contact_name));

		// Search matches the name's characters, the pinyin initials (ls for 李四) and digits inside
		// the number.
		search(screen, "张", "张三");
		search(screen, "ls", "李四");
		search(screen, "0003", "Bob");
		search(screen, "", null);

		View actionBar = screen.findViewById(R.id.contact_list_action_bar);
		TextView count = (TextView) screen.findViewById(R.id.selection_count);
		assertEquals(View.GONE, actionBar.getVisibility());
		// Rows 1 and 2 are 李四 and 张三; the action bar appears only once something is ticked.
		PhoneBook.tap(list, 1);
		PhoneBook.tap(list, 2);
		assertEquals(View.VISIBLE, actionBar.getVisibility());
		assertEquals("已选(2)", count.getText().toString());

		screen.findViewById(R.id.hold_immediate_conf).performClick();
		Intent conf = shadowOf(screen).getNextStartedActivity();
		assertEquals(ConferenceEditActivity.class.getName(), conf.getComponent().getClassName());
		// The immediate-conference action passes request code 1, and the ticked numbers arrive as
		// the conference's attendees.
		assertEquals(1, conf.getIntExtra("requestCode", 0));
		assertEquals(numbers("13800000001", "13800000002"),
				addresses(PhoneGolbal.editConference.getAttendees()));

		screen.findViewById(R.id.make_group).performClick();
		Intent group = shadowOf(screen).getNextStartedActivity();
		assertEquals(GroupEditActivity.class.getName(), group.getComponent().getClassName());
		// The group action passes 21 and hands the same two numbers to the group as its attendees.
		assertEquals(21, group.getIntExtra("requestCode", 0));
		assertEquals(numbers("13800000001", "13800000002"),
				addresses(PhoneGolbal.editContactGroup.getAttendees()));

		// Bob and 26 more make 29; the 30th tick is refused.
		PhoneBook.tap(list, 0);
		// Positions 3 to 28 are 26 rows, which with the first three make 29.
		for (int position = 3; position < 29; position++) {
			PhoneBook.tap(list, position);
		}
		assertEquals("已选(29)", count.getText().toString());
		// Position 29 is Zoe36, the last row; refusing it shows the limit toast and leaves both
		// its box and the count unchanged.
		PhoneBook.tap(list, 29);
		assertEquals(screen.getString(R.string.reached_maximum_attendees_limit),
				ShadowToast.getTextOfLatestToast());
		assertFalse(((CheckBox) PhoneBook.row(list, 29).findViewById(R.id.select_contact_entry)).isChecked());
		assertEquals("已选(29)", count.getText().toString());
	}

	@Test
	public void eachRequestMadeWhileThePhoneBookLoadsIsAnsweredOnce() throws Exception {
		PhoneBook.open();
		PhoneBook.add("张三", "13800000001");
		final ContactLoader2 loader = ContactLoader2.getDefaultLoader(RuntimeEnvironment.getApplication());
		final List<String> answers = Collections.synchronizedList(new ArrayList<String>());
		// Each request is made right after a load starts; holding the loader's lock keeps that
		// load from ending first. The first answer, run without a handler, asks once more.
		synchronized (loader) {
			loader.preload();
			loader.getContacts(new ContactLoader2.GetContactsCallback() {
				public void onGetContacts(ContactGroupsList allGroups, ContactsList allContacts) {
					answers.add("first");
					// Asking again from inside an answer must bring exactly one more answer, not a
					// repeat of the first.
					loader.getContacts(answer(answers, "again"), null);
				}
			}, null);
		}
		awaitAnswer(answers, "again");
		synchronized (loader) {
			// reloadAll is paired with a request for both halves; the next two blocks each reload
			// one half and ask for the other.
			loader.reloadAll();
			loader.getGroupsAndContacts(answer(answers, "both"), null);
		}
		awaitAnswer(answers, "both");
		synchronized (loader) {
			loader.reloadGroups();
			loader.getContacts(answer(answers, "contacts"), null);
		}
		awaitAnswer(answers, "contacts");
		synchronized (loader) {
			loader.reloadContacts();
			loader.getGroups(answer(answers, "groups"), null);
		}
		awaitAnswer(answers, "groups");
		// Comparing the whole list shows that each callback fired exactly once and in the order
		// the requests were made.
		assertEquals(Arrays.asList("first", "again", "both", "contacts", "groups"), answers);
	}

	private static ContactLoader2.GetContactsCallback answer(final List<String> answers, final String name) {
		return new ContactLoader2.GetContactsCallback() {
			public void onGetContacts(ContactGroupsList allGroups, ContactsList allContacts) {
				// A repeated answer would add its name a second time and fail the final list
				// comparison.
				answers.add(name);
			}
		};
	}

	private static void awaitAnswer(final List<String> answers, final String name) throws Exception {
		UiWait.until("the answer " + name, new Callable<Boolean>() {
			public Boolean call() {
				return answers.contains(name);
			}
		});
	}

	/** Types the search; a null name expects the whole list back. */
	private static void search(ContactListActivity screen, String query, final String name) throws Exception {
		((EditText) screen.findViewById(R.id.edSearch)).setText(query);
		final ListView list = (ListView) screen.findViewById(R.id.contact_list);
		UiWait.until("search " + query, new Callable<Boolean>() {
			public Boolean call() {
				// The conditional binds looser than &&, so a name needs exactly one row carrying
				// it, and a null name needs all 30 rows back.
				return name == null ? list.getCount() == 30 : list.getCount() == 1
						&& name.equals(PhoneBook.text(PhoneBook.row(list, 0), R.id.contact_name));
			}
		});
	}

	/**
	 * A set, so the order of the numbers does not affect the comparisons.
	 */
	private static Set<String> numbers(String... numbers) {
		Set<String> set = new HashSet<String>();
		for (String number : numbers) {
			set.add(number);
		}
		return set;
	}

	/**
	 * Keeps only each attendee's address, so names and order are ignored when comparing.
	 */
	private static Set<String> addresses(Collection<Attendee> attendees) {
		Set<String> set = new HashSet<String>();
		for (Attendee attendee : attendees) {
			set.add(attendee.getAddressEntry().getAddress());
		}
		return set;
	}
}
