/*
 * Opens AboutUsActivity and SettingsActivity under Robolectric and follows each entry. follow()
 * taps the view and builds the activity named by the intent that was started, then the texts,
 * spans and list rows shown are compared with the app's resources.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.view.BoldTextSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J22: the about screen and the screens it and the settings open show their texts and the version. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

	/** Clicks the view and opens the screen it starts. */
	private static Activity follow(Activity from, int id) {
		from.findViewById(id).performClick();
		// Reads the intent the click started, then builds its class with that same intent so its
		// extras reach the new screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(type, next).setup().get();
		} catch (ClassNotFoundException e) {
			// A class name that cannot be loaded fails the test instead of returning null.
			throw new AssertionError(e);
		}
	}

	private static CharSequence text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}

	@Test
	public void aboutShowsTheVersionAndOpensEachText() {
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		// The version label shows the prefix text followed by 1.0.
		assertEquals("当前版本：1.0", text(about, R.id.current_version).toString());

		Spanned agreement = (Spanned) text(follow(about, R.id.user_service_protocol), R.id.text_desc_content);
		assertEquals(about.getString(R.string.user_service_protocal_content), agreement.toString());
		// One bold span is expected per entry of the bolded_texts array.
		assertEquals(about.getResources().getStringArray(R.array.bolded_texts).length,
				agreement.getSpans(0, agreement.length(), BoldTextSpan.class).length);
		assertTrue(text(follow(about, R.id.copyright_description), R.id.text_desc_content).toString()
				.startsWith("MMeeting 1.0"));
		assertEquals(about.getString(R.string.contact_us_content),
				text(follow(about, R.id.contact_us), R.id.text_desc_content).toString());

		ListView faq = (ListView) follow(about, R.id.st_faq).findViewById(R.id.faq_list);
		String[] questions = about.getResources().getStringArray(R.array.faq_title);
		assertEquals(questions.length, faq.getAdapter().getCount());
		// The last row is built straight from the adapter with no recycled view, so the check
		// doesn't depend on the list having laid out its rows.
		View last = faq.getAdapter().getView(questions.length - 1, null, faq);
		assertEquals(questions[questions.length - 1], ((TextView) last.findViewById(R.id.faq_title)).getText());
		assertEquals(about.getResources().getStringArray(R.array.faq_content)[questions.length - 1],
				((TextView) last.findViewById(R.id.faq_content)).getText());

		assertEquals(about.getString(R.string.tariff_list), follow(about, R.id.st_tariff_list).getTitle());
	}

	@Test
	public void webCallAndTheBackupIntroductionOpenFromTheSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals(settings.getString(R.string.web_call), follow(settings, R.id.st_web_call).getTitle());

		Activity introduction = follow(settings, R.id.st_address_list_backup);
		// Tapping the experience entry starts BackupActivity and finishes the introduction screen.
		introduction.findViewById(R.id.st_experience).performClick();
		assertEquals(BackupActivity.class.getName(),
				shadowOf(introduction).getNextStartedActivity().getComponent().getClassName());
		assertTrue(introduction.isFinishing());
	}
}
