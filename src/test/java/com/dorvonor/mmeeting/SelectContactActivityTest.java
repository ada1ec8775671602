/*
 * Runs the contact picker against contacts written with PhoneBook. The first test passes two
 * contacts in the "myContacts" extra, one in the phone and one not, then checks the ticks and
 * counts, filters by group and reads the result back. It ends by checking that the destroyed
 * picker left no observer on the shared ContactListAdapter. The second test holds the
 * ContactLoader2 monitor so the load cannot finish, leaves the screen, and checks that the loading
 * popup closed and the list never got an adapter.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Observable;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvonor.mmeeting.entity.MyContact;
import com.dorvonor.mmeeting.util.ContactListAdapter;
import com.dorvonor.mmeeting.util.ContactLoader2;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
		ActivityController<SelectContactActivity> controller = Robolectric
				.buildActivity(SelectContactActivity.class, intent).setup();
		SelectContactActivity picker = controller.get();
		final ListView contacts = (ListView) picker.findViewById(R.id.available_contacts_list);
		UiWait.until("contacts listed", new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getCount() == 3;
			}
		});
		TextView confirm = (TextView) picker.findViewById(R.id.confirm_selection_text);
		// The count starts at 2: 张三 is matched in the phone, and 赵六, who is not in the phone,
		// still counts as given.
		assertEquals("确定(2)", confirm.getText().toString());
		View zhang = PhoneBook.row(contacts, 2);
		assertEquals("张三", PhoneBook.text(zhang, R.id.contact_name));
		assertTrue(((CheckBox) zhang.findViewById(R.id.select_contact_entry)).isChecked());
		// Row 0 is not 张三, so tapping it ticks another contact and raises the count to 3; the
		// result set below shows that contact is 李四.
		PhoneBook.tap(contacts, 0);
		assertEquals("确定(3)", confirm.getText().toString());

		ListView groups = (ListView) picker.findViewById(R.id.contact_group_list);
		picker.findViewById(R.id.show_contacts_with_groups).performClick();
		assertEquals(View.VISIBLE, groups.getVisibility());
		// Three rows are expected: the two groups added above, plus a last entry for contacts in
		// no group.
		assertEquals(3, groups.getCount());
		assertEquals("家人", PhoneBook.text(PhoneBook.row(groups, 0), R.id.contact_group_name));
		assertEquals("朋友", PhoneBook.text(PhoneBook.row(groups, 1), R.id.contact_group_name));
		assertEquals("未分组", PhoneBook.text(PhoneBook.row(groups, 2), R.id.contact_group_name));
		PhoneBook.tap(groups, 1);
		assertEquals(1, contacts.getCount());
		assertEquals("张三", PhoneBook.text(PhoneBook.row(contacts, 0), R.id.contact_name));
		// 王五 was added with no group ids, so he is the only contact the ungrouped entry lists.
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
		// The result holds the ticked phone contacts and also 赵六, who was given but is not in the
		// phone; order is not checked, so name and number pairs are compared as a set.
		assertEquals(expected, names);

		// Closed, the picker leaves no observer on the shared adapter.
		controller.pause().stop().destroy();
		// BaseAdapter keeps its observers in the private mDataSetObservable, and Observable keeps
		// the registered list in mObservers, so both are read by reflection.
		Field observable = BaseAdapter.class.getDeclaredField("mDataSetObservable");
		observable.setAccessible(true);
		Field observers = Observable.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		Object adapter = ContactListAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
		// The adapter is a process-wide singleton, so a list observer left registered by the
		// destroyed picker would show here as a non-zero size.
		assertEquals(0, ((List<?>) observers.get(observable.get(adapter))).size());
	}

	@Test
	public void leavingWhileTheContactsLoadClosesThePopupAndIsNotCalledBack() throws Exception {
		PhoneBook.open();
		PhoneBook.add("张三", "13800000001");
		ContactLoader2 loader = ContactLoader2.getDefaultLoader(RuntimeEnvironment.getApplication());
		ActivityController<SelectContactActivity> picker;
		PopupWindow loading;
		// The loader hands its lists over under its own lock: held here, they are still loading.
		synchronized (loader) {
			// setup() runs the picker's create and resume while the lock is held, so the popup it
			// shows stays up for the checks.
			picker = Robolectric.buildActivity(SelectContactActivity.class).setup();
			loading = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(loading.isShowing());
			picker.get().onBackPressed();
			picker.pause().stop().destroy();
			// The popup must be dismissed while the load is still blocked, before any callback
			// could reach the picker.
			assertFalse(loading.isShowing());
		}
		// Leaving the synchronized block lets the loader finish, and the wait ends once the shared
		// adapter reports the contacts loaded.
		UiWait.until("contacts loaded", new Callable<Boolean>() {
			public Boolean call() {
				return ContactListAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())
						.isContactsLoaded();
			}
		});
		ListView contacts = (ListView) picker.get().findViewById(R.id.available_contacts_list);
		// A null adapter shows that the finished load never reached the destroyed picker's list.
		assertNull(contacts.getAdapter());
	}
}
