package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Waits, up to a deadline, for a result that a background thread delivers, running the main
 * looper meanwhile so that results posted to the UI thread go on.
 */
public final class Await {

	private Await() {
	}

	public static <T> T result(AtomicReference<T> result) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (result.get() == null) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no result before the deadline");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result.get();
	}
}
