/*
 * Opens the preference screen, picks entries through its list dialogs and a toggle, and checks the
 * values left in the "com.dorvonor.mmeeting.perf" preferences.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J19: the preferences the main tabs, the conference screens and the splash read. */
@RunWith(RobolectricTestRunner.class)
public class PredilectionSettingActivityTest {

	/**
	 * Clicks the entry view, waits until a dialog shows the title text, clicks the list row at the
	 * given index (using the index as its id too), then confirms with the dialog's right button.
	 */
	private static void choose(PredilectionSettingActivity screen, int entry, int title, int row)
			throws Exception {
		screen.findViewById(entry).performClick();
		Dialog dialog = UiWait.dialogShowing(screen.getString(title));
		ListView list = (ListView) dialog.findViewById(R.id.dialogListView);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		UiWait.click(dialog, R.id.dialogRightBtn);
	}

	@Test
	public void choicesAreStoredForTheScreensThatReadThem() throws Exception {
		PredilectionSettingActivity screen = Robolectric.buildActivity(PredilectionSettingActivity.class)
				.setup().get();
		SharedPreferences prefs = screen.getSharedPreferences("com.dorvonor.mmeeting.perf", 0);

		choose(screen, R.id.st_default_view, R.string.default_view_title, 2);
		assertEquals(2, prefs.getInt("defaultView", 0));
		choose(screen, R.id.st_expect_time_interval, R.string.expect_time_interval, 2);
		// Row 2 of the interval list is stored as 3, one more than its index, whereas the default
		// view stores its index unchanged.
		assertEquals(3, prefs.getInt("confInterval", 1));
		screen.findViewById(R.id.st_auto_login).performClick();
		// The default of true makes the check meaningful, since only a stored false passes.
		assertFalse(prefs.getBoolean("autoLogin", true));
	}
}
