package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.entity.MyContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * J16: the contact picker ticks the contacts it is given, filters by a system group, and returns
 * the ticked contacts with those not in the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectContactActivityTest {

	@Test
	public void returnsTheTickedContactsAndFiltersByAGroup() throws Exception {
		StandInServer.start();
		PhoneBook.open();
		long friends = PhoneBook.addGroup("System Group: Friends");
		long family = PhoneBook.addGroup("Family");
		PhoneBook.add("张三", "13800000001", friends);
		PhoneBook.add("李四", "13800000002", family);
		PhoneBook.add("王五", "13800000003");
		ArrayList<MyContact> given = new ArrayList<MyContact>();
		given.add(new MyContact("张三", "13800000001"));
		given.add(new MyContact("赵六", "13700000009"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectContactActivity.class);
		intent.putExtra("myContacts", given);
		SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, intent)
				.setup().get();
		final ListView contacts = (ListView) picker.findViewById(R.id.available_contacts_list);
		UiWait.until("contacts listed", new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getCount() == 3;
			}
		});
		TextView confirm = (TextView) picker.findViewById(R.id.confirm_selection_text);
		assertEquals("确定(2)", confirm.getText().toString());
		View zhang = PhoneBook.row(contacts, 2);
		assertEquals("张三", PhoneBook.text(zhang, R.id.contact_name));
		assertTrue(((CheckBox) zhang.findViewById(R.id.select_contact_entry)).isChecked());
		PhoneBook.tap(contacts, 0);
		assertEquals("确定(3)", confirm.getText().toString());

		ListView groups = (ListView) picker.findViewById(R.id.contact_group_list);
		picker.findViewById(R.id.show_contacts_with_groups).performClick();
		assertEquals(View.VISIBLE, groups.getVisibility());
		assertEquals(3, groups.getCount());
		assertEquals("家人", PhoneBook.text(PhoneBook.row(groups, 0), R.id.contact_group_name));
		assertEquals("朋友", PhoneBook.text(PhoneBook.row(groups, 1), R.id.contact_group_name));
		assertEquals("未分组", PhoneBook.text(PhoneBook.row(groups, 2), R.id.contact_group_name));
		PhoneBook.tap(groups, 1);
		assertEquals(1, contacts.getCount());
		assertEquals("张三", PhoneBook.text(PhoneBook.row(contacts, 0), R.id.contact_name));
		PhoneBook.tap(groups, 2);
		assertEquals(1, contacts.getCount());
		assertEquals("王五", PhoneBook.text(PhoneBook.row(contacts, 0), R.id.contact_name));

		picker.findViewById(R.id.confirm_selection).performClick();
		assertTrue(picker.isFinishing());
		assertEquals(SelectContactActivity.ContactOKResultCode, shadowOf(picker).getResultCode());
		ArrayList<MyContact> picked = shadowOf(picker).getResultIntent()
				.getParcelableArrayListExtra("myContacts");
		Set<String> names = new HashSet<String>();
		for (MyContact contact : picked) {
			names.add(contact.getName() + " " + contact.getNumber());
		}
		Set<String> expected = new HashSet<String>();
		expected.add("张三 13800000001");
		expected.add("李四 13800000002");
		expected.add("赵六 13700000009");
		assertEquals(expected, names);
	}
}
