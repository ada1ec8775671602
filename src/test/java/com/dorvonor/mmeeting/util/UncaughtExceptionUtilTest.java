/*
 * Checks that a crash on any thread is mailed with its stack trace and is still passed to the
 * previous default handler. A GreenMail SMTP server starts on a free port, and JavaMail is pointed
 * at it through system properties. The test installs UncaughtExceptionUtil's handler over a
 * recording one and throws on a worker thread. It then starts the UncaughtExceptionService the
 * handler asked for and reads the received mail.
 */
package com.dorvonor.mmeeting.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UncaughtExceptionUtilTest {

	private GreenMail smtp;
	private Thread.UncaughtExceptionHandler original;

	@Before
	public void startMailServer() {
		// A dynamic port lets the server start even when the standard test port is taken.
		smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		smtp.setUser("sender@mail.example", "sender@mail.example", "PASSWORD_PLACEHOLDER");
		System.setProperty("mail.smtp.host", "127.0.0.1");
		// The mail code reaches this server only through these system properties. They must be set
		// before the report service sends.
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// The handler in place before the test is kept, so the After method can put it back.
		original = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void stopMailServer() {
		// Restoring the handler stops the one installed by this test from catching crashes in
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(original);
		smtp.stop();
	}

	@Test
	public void aCrashOnAnyThreadIsMailedWithItsStackTrace() throws Exception {
		final Throwable[] passedOn = new Throwable[1];
		// Stands where the platform's handler would end the process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				passedOn[0] = ex;
			}
		});
		Activity splash = Robolectric.buildActivity(Activity.class).create().get();
		UncaughtExceptionUtil.init(splash);
		// This is installed after the recording handler, so the recording handler is the one it
		// finds and passes crashes on to.
		UncaughtExceptionUtil.getInstance().installUncaughtExceptionHandler();

		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("worker broke");
			}
		});
		worker.start();
		// join waits for the worker to die, so the handler has run before the started service is
		// read. The 10000 ms limit stops a hung thread from blocking forever.
		worker.join(10000);

		// The system starts the report service that the handler asked for.
		Intent report = shadowOf(splash.getApplication()).getNextStartedService();
		// The service is created and started by hand from the intent the handler sent, using flags
		// 0 and start id 1.
		Robolectric.buildService(UncaughtExceptionService.class, report).create().startCommand(0, 1);

		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		MimeMessage mail = smtp.getReceivedMessages()[0];
		assertEquals("MMeeting Exception Report!", mail.getSubject());
		assertEquals("recipient@mail.example", mail.getAllRecipients()[0].toString());
		String body = GreenMailUtil.getBody(mail);
		// The body must carry the app's version name and code as well as the exception line.
		assertTrue(body, body.contains("versionName: 1.0, versionCode: 10"));
		assertTrue(body, body.contains("java.lang.IllegalStateException: worker broke"));
		// The crash must still reach the previous handler after the mail is queued.
		assertTrue(passedOn[0] instanceof IllegalStateException);
	}
}
