/*
 * Checks the main tab host: it opens on the tab saved under defaultView, and a tap switches tabs
 * and recolors the labels. With a redirectAfterLogin extra of 1, it goes straight on to scheduling
 * a new conference.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J7: the main tabs open on the tab the preferences name, switch on a tap, and carry on to the
 * screen a login was asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTabActivityTest {

	@Test
	public void opensOnThePreferredTabAndSwitchesOnATap() {
		// defaultView 2 must select the tab tagged group.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dorvonor.mmeeting.perf", 0)
				.edit().putInt("defaultView", 2).commit();
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		assertEquals("group", tabs.getTabHost().getCurrentTabTag());

		LinearLayout contact = (LinearLayout) tabs.findViewById(R.id.tabBtnContact);
		contact.performClick();
		assertEquals("contact", tabs.getTabHost().getCurrentTabTag());
		// The tapped tab's label takes the press color and every other tab's label takes the
		// normal one.
		int press = tabs.getResources().getColor(R.color.tab_text_color_press);
		int normal = tabs.getResources().getColor(R.color.tab_text_color_normal);
		// A tab button's label is its second child view.
		assertEquals(press, ((TextView) contact.getChildAt(1)).getCurrentTextColor());
		LinearLayout group = (LinearLayout) tabs.findViewById(R.id.tabBtnGroup);
		assertEquals(normal, ((TextView) group.getChildAt(1)).getCurrentTextColor());
	}

	@Test
	public void aLoginForANewConferenceGoesOnToSchedulingIt() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainTabActivity.class);
		intent.putExtra("redirectAfterLogin", 1);
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, intent).setup().get();
		Intent started = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ConferenceEditActivity.class.getName(), started.getComponent().getClassName());
		// The scheduling screen is started with requestCode 2 while the conference tab is
		// selected.
		assertEquals(2, started.getIntExtra("requestCode", -1));
		assertEquals("conference", tabs.getTabHost().getCurrentTabTag());
	}
}
