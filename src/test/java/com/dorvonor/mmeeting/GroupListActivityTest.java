/*
 * Takes a local contact group through its whole life: it is created, opened to start a conference,
 * edited and deleted. The test logs in with TestSession and adds two phone contacts first.
 * Robolectric does not chain activities by itself, so open builds each screen from the intent the
 * previous one started, and receiveResult hands every result back by hand. Dialogs are read
 * through dialogMessage and confirmed through closeDialog, which also idles the main looper. Each
 * step's outcome is checked both in the group list's rows and in ContactGroupControl's stored
 * groups.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ContactGroupControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.ContactGroup;

import java.util.List;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J17: local groups made from the group tab: created with a member from the picker and one added
 * by hand and saved to the phone (one member alone is refused), a conference started from one,
 * edited and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {

	@Test
	public void createsEditsDeletesAndCallsAGroup() throws Exception {
		TestSession.start();
		assertEquals(200, TestSession.login("13800138000", "123456").getCode());
		PhoneBook.open();
		PhoneBook.add("张三", "13800000001");
		PhoneBook.add("李四", "13800000002");
		ActivityController<GroupListActivity> tab = Robolectric.buildActivity(GroupListActivity.class).setup();
		GroupListActivity groups = tab.get();
		ListView groupList = (ListView) groups.findViewById(R.id.groupList);
		// With no groups stored, the empty-state view is visible.
		assertEquals(View.VISIBLE, groups.findViewById(R.id.noGroup).getVisibility());

		// Create: one member from the picker is refused; one more by hand, saved to the phone.
		groups.findViewById(R.id.createText).performClick();
		Intent create = shadowOf(groups).getNextStartedActivity();
		// open builds whatever activity class the intent names.
		GroupEditActivity edit = (GroupEditActivity) open(create);
		edit.findViewById(R.id.btn_add).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		SelectContactActivity picker = (SelectContactActivity) open(pick);
		final ListView contacts = (ListView) picker.findViewById(R.id.available_contacts_list);
		UiWait.until("contacts listed", new Callable<Boolean>() {
			public Boolean call() {
				return contacts.getCount() == 2;
			}
		});
		// Which contact sits at position 0 is not fixed, so the member checks below accept either
		// order.
		PhoneBook.tap(contacts, 0);
		picker.findViewById(R.id.confirm_selection).performClick();
		// The picker's result code and intent reach the edit screen only through this call.
		shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		((EditText) edit.findViewById(R.id.et_group_name)).setText("项目组");
		edit.findViewById(R.id.btnRight).performClick();
		// A group with a single member is refused with a dialog and is not saved.
		assertEquals(edit.getString(R.string.group_people_too_less), dialogMessage());
		closeDialog();

		edit.findViewById(R.id.add_contact_manual).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.add_contact_number)).setText("139 0000 0009");
		((EditText) dialog.findViewById(R.id.add_contact_name)).setText("王五");
		((CheckBox) dialog.findViewById(R.id.save_contact)).setChecked(true);
		// Confirming the manual-entry dialog adds the member and, with save_contact checked, shows
		// the add_to_contacts toast.
		closeDialog();
		assertEquals(edit.getString(R.string.add_to_contacts), ShadowToast.getTextOfLatestToast());
		// The contact is saved to the phone in the background, so this polls the Phone table until
		// a row has that number in data1.
		UiWait.until("saved to the phone", new Callable<Boolean>() {
			public Boolean call() {
				Cursor phone = RuntimeEnvironment.getApplication().getContentResolver().query(
						Phone.CONTENT_URI, null, "data1=?", new String[] {"13900000009"}, null);
				try {
					// moveToFirst is true only when at least one row matched.
					return phone.moveToFirst();
				} finally {
					phone.close();
				}
			}
		});
		edit.findViewById(R.id.btnRight).performClick();
		assertEquals(edit.getString(R.string.create_group_success), dialogMessage());
		closeDialog();
		assertTrue(edit.isFinishing());
		// Pausing and resuming the tab is what makes it reload its groups from storage here.
		shadowOf(groups).receiveResult(create, shadowOf(edit).getResultCode(), null);
		tab.pause().resume();
		assertEquals(View.VISIBLE, groupList.getVisibility());
		View row = PhoneBook.row(groupList, 0);
		assertEquals("项目组", PhoneBook.text(row, R.id.groupName));
		String members = PhoneBook.text(row, R.id.groupMember);
		// Member names are joined with 、 in no fixed order, so both orders pass.
		assertTrue(members, members.equals("李四、王五") || members.equals("王五、李四"));

		// A conference with the group's members.
		PhoneBook.tap(groupList, 0);
		Intent details = shadowOf(groups).getNextStartedActivity();
		GroupDetailActivity detail = (GroupDetailActivity) open(details);
		assertEquals("项目组", ((TextView) detail.findViewById(R.id.group_name)).getText().toString());
		assertEquals(2, ((ListView) detail.findViewById(R.id.lv_show_member)).getCount());
		detail.findViewById(R.id.immediate_conference).performClick();
		Intent conference = shadowOf(detail).getNextStartedActivity();
		assertEquals(ConferenceEditActivity.class.getName(), conference.getComponent().getClassName());
		// Starting a conference from a group passes requestCode 1 to the edit screen.
		assertEquals(1, conference.getIntExtra("requestCode", 0));
		// The group's name and members reach the conference screen through
		// PhoneGolbal.editConference.
		assertEquals("项目组", PhoneGolbal.editConference.getSubject());
		assertEquals(2, PhoneGolbal.editConference.getAttendees().size());

		// Edit: rename and drop a member.
		detail.findViewById(R.id.btnRight).performClick();
		Intent update = shadowOf(detail).getNextStartedActivity();
		edit = (GroupEditActivity) open(update);
		((EditText) edit.findViewById(R.id.et_group_name)).setText("新项目组");
		ListView members2 = (ListView) edit.findViewById(R.id.lv_show_member);
		// The dropped member's name is kept so the remaining member can be checked afterwards.
		String dropped = PhoneBook.text(PhoneBook.row(members2, 0), R.id.txtName);
		PhoneBook.row(members2, 0).findViewById(R.id.imgDelete).performClick();
		edit.findViewById(R.id.btnRight).performClick();
		assertEquals(edit.getString(R.string.update_group_success), dialogMessage());
		closeDialog();
		shadowOf(detail).receiveResult(update, shadowOf(edit).getResultCode(), null);
		assertTrue(detail.isFinishing());
		// The detail screen finishes once the edit result reaches it, and its own result is then
		// passed on to the group tab.
		shadowOf(groups).receiveResult(details, shadowOf(detail).getResultCode(), null);
		List<ContactGroup> saved = ContactGroupControl.getInstance().getAllContactGroup();
		assertEquals("新项目组", saved.get(0).getName());
		assertEquals(1, saved.get(0).getAttendees().size());
		row = PhoneBook.row(groupList, 0);
		assertEquals("新项目组", PhoneBook.text(row, R.id.groupName));
		// After the drop, exactly the other member of the pair must remain.
		assertEquals(dropped.equals("李四") ? "王五" : "李四", PhoneBook.text(row, R.id.groupMember));

		// Delete.
		PhoneBook.tap(groupList, 0);
		details = shadowOf(groups).getNextStartedActivity();
		detail = (GroupDetailActivity) open(details);
		detail.findViewById(R.id.deleteGroup).performClick();
		// Deleting first asks for confirmation, then reports success in a second dialog.
		assertEquals(detail.getString(R.string.sure_delete_group), dialogMessage());
		closeDialog();
		assertEquals(detail.getString(R.string.delete_group_success), dialogMessage());
		closeDialog();
		shadowOf(groups).receiveResult(details, shadowOf(detail).getResultCode(), null);
		assertTrue(ContactGroupControl.getInstance().getAllContactGroup().isEmpty());
		assertEquals(View.VISIBLE, groups.findViewById(R.id.noGroup).getVisibility());
		assertEquals(View.GONE, groupList.getVisibility());
	}

	private static Activity open(Intent intent) throws Exception {
		// asSubclass throws ClassCastException if the named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMsgText)).getText()
				.toString();
	}

	/** Taps the latest dialog's confirm button. */
	private static void closeDialog() {
		// Idling the main looper lets whatever the confirm button posted finish before the next
		// check.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogRightBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
