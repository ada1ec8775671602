/*
 * Checks that a stored contact group survives a trip through the backup file. The test saves one
 * group with two attendees through the ContactGroupControl singleton and writes every group to
 * BACKUP_FILE_NAME under SDCARD_STORE_PATH. It then deletes the stored group and imports the file.
 * Exactly one group must come back, with its name, create time and each attendee's name still
 * paired to its number.
 */
package com.dorvonor.mmeeting.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dorvonor.mmeeting.Constants;
import com.dorvonor.mmeeting.entity.AddressEntry;
import com.dorvonor.mmeeting.entity.Attendee;
import com.dorvonor.mmeeting.entity.ContactGroup;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * J18: groups saved, written to the backup file, and read back from it as new groups.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactGroupControlTest {

	@Test
	public void groupsAreBackedUpAndImportedBack() throws Exception {
		// A device with its storage card in.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The group store starts empty in this test, so the size check after the import counts
		// only what the import added.
		ContactGroupControl control = ContactGroupControl.getInstance();
		ContactGroup group = new ContactGroup();
		group.setName("项目组");
		group.setCreateTime(1300000000000L);
		// Each name comes from the number's last digit: substring(10) of "13800138001" is "1", so
		// the name is "成员1". The check in the final loop rebuilds it the same way, so attendees
		// may come back in any order.
		for (String number : new String[] { "13800138001", "13800138002" }) {
			AddressEntry address = new AddressEntry();
			address.setAddress(number);
			Attendee attendee = new Attendee();
			attendee.setAttendeeName("成员" + number.substring(10));
			attendee.setAddressEntry(address);
			group.getAttendees().add(attendee);
		}
		control.saveContactGroup(group);

		// The backup must succeed before the delete, or the import below would read a file without
		// this group.
		assertEquals(ContactGroupControl.RESULT_CODE_OK,
				control.backupContactGroup(ContactGroupControl.BACKUP_FILE_NAME));
		File backup = new File(Constants.SDCARD_STORE_PATH, ContactGroupControl.BACKUP_FILE_NAME);
		// This assumes the saved group is listed, so get(0) finds it.
		control.deleteContactGroup(control.getAllContactGroup().get(0).getId());
		assertTrue(control.importContactGroup(backup));

		List<ContactGroup> groups = control.getAllContactGroup();
		assertEquals(1, groups.size());
		ContactGroup imported = groups.get(0);
		assertEquals("项目组", imported.getName());
		// The create time is set by hand above, so it must survive the round trip unchanged rather
		// than being replaced on import.
		assertEquals(1300000000000L, imported.getCreateTime());
		assertEquals(2, imported.getAttendees().size());
		for (Attendee attendee : imported.getAttendees()) {
			String number = attendee.getAddressEntry().getAddress();
			assertEquals("成员" + number.substring(10), attendee.getAttendeeName());
		}
	}
}
