/*
 * Drives ConferenceWidget through Robolectric's widget shadow. A logged-in user schedules
 * conferences, and the test checks the widget's count and its first three entries in start-time
 * order. After refresh, a newly scheduled conference appears. Tapping an entry and the add button
 * opens the right activities. After logout, a tapped entry goes to SplashActivity, and the
 * redirection carried onward still opens the tapped conference after the list changed.
 */
package com.dorvonor.mmeeting.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.dorvonor.mmeeting.ConferenceDetailActivity;
import com.dorvonor.mmeeting.ConferenceEditActivity;
import com.dorvonor.mmeeting.MainTabActivity;
import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.SplashActivity;
import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.TestSession;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * J27: the home-screen widget lists the next scheduled conferences, refreshes, and its add button
 * and entries lead where the code sends them, through the login when logged out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConferenceWidgetTest.HomeScreen.class)
public class ConferenceWidgetTest {

	/**
	 * The home screen's part, which Robolectric leaves out: views sent for the provider's component
	 * go to each of its widgets.
	 */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Updates sent for a provider are passed to the id-based overload with all of that
			// provider's widget ids.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private String user;

	private void schedule(String subject, int inMinutes) throws Exception {
		// The start time is now plus the given minutes, so later calls can still land earlier. The
		// user is chair with one other attendee.
		ConferenceInfo conference = TestSession.conference(System.currentTimeMillis() + inMinutes * 60000L,
				user, "13800138001");
		conference.setSubject(subject);
		TestSession.create(conference);
	}

	/**
	 * This returns the rows of the entries list in display order.
	 */
	private static List<View> entries(View widget) {
		ViewGroup list = (ViewGroup) widget.findViewById(R.id.widget_conf_entries_list);
		List<View> entries = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			entries.add(list.getChildAt(i));
		}
		return entries;
	}

	private static List<String> subjects(View widget) {
		List<String> subjects = new ArrayList<String>();
		for (View entry : entries(widget)) {
			subjects.add(((TextView) entry.findViewById(R.id.widget_conf_entry_subject)).getText().toString());
		}
		return subjects;
	}

	private static String count(View widget) {
		return ((TextView) widget.findViewById(R.id.widget_confs_count)).getText().toString();
	}

	/**
	 * Idling the main looper lets the click's pending intent be handled before the started
	 * activity is read.
	 */
	private Intent tap(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void listsTheNextConferencesAndLeadsToThem() throws Exception {
		TestSession.start();
		user = TestSession.loginNewUser();
		// The conferences are scheduled out of order, so the widget's order can only come from
		// start times.
		schedule("三", 180);
		schedule("一", 60);
		schedule("四", 240);
		schedule("二", 120);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widget = widgets.createWidget(ConferenceWidget.class, R.layout.widget_conference);
		// The count shows all 4, while the list shows at most three entries.
		assertEquals("4", count(widgets.getViewFor(widget)));
		assertEquals(Arrays.asList("一", "二", "三"), subjects(widgets.getViewFor(widget)));

		// The new conference starts in 30 minutes, earlier than all the others. It only shows up
		// after the refresh.
		schedule("零", 30);
		widgets.getViewFor(widget).findViewById(R.id.widget_refresh_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View view = widgets.getViewFor(widget);
		assertEquals("5", count(view));
		assertEquals(Arrays.asList("零", "一", "二"), subjects(view));

		Intent detail = tap(entries(view).get(0));
		assertEquals(ConferenceDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Opening the detail also puts the tapped conference in PhoneGolbal.editConference.
		assertEquals("零", PhoneGolbal.editConference.getSubject());
		ConferenceInfo first = PhoneGolbal.editConference;
		Intent add = tap(view.findViewById(R.id.widget_add_conf_button));
		assertEquals(ConferenceEditActivity.class.getName(), add.getComponent().getClassName());
		// The add button's intent carries requestCode 2.
		assertEquals(2, add.getIntExtra("requestCode", -1));

		LoginControl.getInstance().logout();
		// Entry 1 is "一". While logged out, the tap leads to SplashActivity instead of the detail.
		Intent splash = tap(entries(view).get(1));
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		// The first entry is deleted before the login returns, so the list has shifted.
		ConferenceControl.getInstance().deleteConference(first);
		Intent afterLogin = new Intent(app, MainTabActivity.class);
		// The splash intent's redirection is carried over to the intent the login would open.
		Utils.forwardRedirection(splash, afterLogin);
		// setup runs the activity's lifecycle, and in it MainTabActivity follows the redirection
		// and starts the detail.
		MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, afterLogin).setup().get();
		detail = shadowOf(tabs).getNextStartedActivity();
		assertEquals(ConferenceDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("一", PhoneGolbal.editConference.getSubject());
	}
}
