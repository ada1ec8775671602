package com.dorvonor.mmeeting;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the conference screens: wait for the screen, read and tap its dialogs. */
public final class ConferenceSteps {

	private ConferenceSteps() {
	}

	/**
	 * Runs the main looper, its clock going on 100 ms a turn so that the screens' polls come, until
	 * the condition holds, up to a deadline.
	 */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue(what, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** The dialog on top, once it shows. */
	public static View dialog() throws Exception {
		until("no dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	public static String dialogMessage() throws Exception {
		return ((TextView) dialog().findViewById(R.id.dialogMsgText)).getText().toString();
	}

	/** Taps the dialog's right (confirm) button. */
	public static void confirm() throws Exception {
		dialog().findViewById(R.id.dialogRightBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
