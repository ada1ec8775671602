/*
 * until() is the core: dialogShowing and result build their conditions on it, and click runs the
 * looper once after a tap. Each round of waiting advances the main looper's clock, so delayed
 * messages fire, and sleeps briefly in real time so background threads make progress.
 */
package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.shadows.ShadowDialog;

/**
 * Bounded waits for what a screen shows after a click, running the main looper (and its clock)
 * meanwhile so that results posted, or posted with a delay, go on.
 */
public final class UiWait {

	private UiWait() {
	}

	/**
	 * The condition is tested before any looper run, so one that is already true returns at once.
	 * Each round runs 100 ms of looper time and sleeps 10 ms; after 20 seconds of wall time it
	 * fails with an AssertionError naming what it waited for.
	 */
	public static void until(String what, Callable<Boolean> done) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
		}
	}

	/** The value a background thread delivers, once it is there. */
	public static <T> T result(final AtomicReference<T> result) throws Exception {
		until("a result", new Callable<Boolean>() {
			public Boolean call() {
				return result.get() != null;
			}
		});
		// Null counts as not yet delivered, so a thread cannot deliver null as its value.
		return result.get();
	}

	/** The latest dialog, once it shows the text. */
	public static Dialog dialogShowing(final String text) throws Exception {
		until("a dialog showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Only the latest dialog is searched; an earlier dialog still showing the text
				// does not satisfy the wait.
				return dialog != null && dialog.isShowing()
						&& shows(dialog.getWindow().getDecorView(), text);
			}
		});
		// Reads the latest dialog again; this is the one that passed the check unless another
		// dialog was shown in between.
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks a view of the dialog and lets the main looper run what the click posted. */
	public static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean shows(View view, String text) {
		// Any visibility other than VISIBLE hides the view and its whole subtree from the search.
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		// A substring match, so a formatted message can be found by any part of its text.
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (shows(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
