package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowDialog;

/** What a user does on the conference screens: wait for the screen, read and tap its dialogs. */
public final class ConferenceSteps {

	private ConferenceSteps() {
	}

	/** The dialog on top, once it shows. */
	public static View dialog() throws Exception {
		UiWait.until("a dialog", new Callable<Boolean>() {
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
