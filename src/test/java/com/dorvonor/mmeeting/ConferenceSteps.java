/*
 * Steps the conference tests share: waiting for the latest dialog and tapping it, reading a text
 * view, and counting the requests that reach the conference server. Every wait goes through
 * UiWait.until and does not assume the screen has already acted.
 */
package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowDialog;

import standin.ConferenceServer;
import standin.StandInServer;

/** What a user does on the conference screens: wait for the screen, read and tap its dialogs. */
public final class ConferenceSteps {

	private ConferenceSteps() {
	}

	/** The dialog on top, once it shows. */
	public static View dialog() throws Exception {
		UiWait.until("a dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the most recent dialog is checked, so a dialog still open beneath it is
				// never picked.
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
		// Idling runs the work the click posted to the main thread, so the next step sees the
		// dialog's outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the screens run for the given seconds and gives the number of requests the conference server got. */
	public static int serverRequestsWithin(int seconds) throws Exception {
		final AtomicInteger requests = new AtomicInteger();
		StandInServer server = StandInServer.start();
		// The counting handler only wraps ConferenceServer, so the screens get the same answers
		// while each request is tallied.
		server.addHost(ConferenceServer.HOST, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				ConferenceServer.getInstance().handle(exchange);
			}
		});
		try {
			// Multiplying by a long keeps large spans from overflowing an int: 30 seconds gives
			// 30000 ms.
			final long end = SystemClock.uptimeMillis() + seconds * 1000L;
			UiWait.until(seconds + " s", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return SystemClock.uptimeMillis() >= end;
				}
			});
		} finally {
			// Restoring the handler in finally stops later requests from being counted, even when
			// the wait throws.
			server.addHost(ConferenceServer.HOST, ConferenceServer.getInstance());
		}
		return requests.get();
	}

	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
