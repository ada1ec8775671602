/*
 * Checks the two closing broadcasts through FirstGuideActivity screens: back-home spares only the
 * screen started with ACTION_MAIN, and close finishes every screen of the named class. The main
 * looper is idled after each send so the registered receivers run before the asserts.
 */
package com.dorvonor.mmeeting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J30: the back-home broadcast closes every screen but the one started as MAIN; the close
 * broadcast closes the screens of the class it names.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void broadcastsCloseTheScreens() {
		// Started with an ACTION_MAIN intent, which marks it as the screen the back-home broadcast
		// spares.
		FirstGuideActivity home = Robolectric.buildActivity(FirstGuideActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		FirstGuideActivity other = Robolectric.buildActivity(FirstGuideActivity.class).setup().get();

		other.backToHomeActivity();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(other.isFinishing());
		assertFalse(home.isFinishing());

		FirstGuideActivity another = Robolectric.buildActivity(FirstGuideActivity.class).setup().get();
		// Naming another class, SplashActivity, leaves both FirstGuideActivity screens open.
		home.closeActivity(SplashActivity.class.getName());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isFinishing());
		assertFalse(another.isFinishing());

		home.closeActivity(FirstGuideActivity.class.getName());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.isFinishing());
		assertTrue(another.isFinishing());
	}
}
