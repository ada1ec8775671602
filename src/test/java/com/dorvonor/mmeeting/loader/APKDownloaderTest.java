/*
 * Runs APKDownloader against the UpdateServer from the standin package with a Recorder listener.
 * The listener pauses the download on the first progress call. The test then waits until the
 * loader thread is blocked, resumes, and waits for completion or failure. It checks the part
 * count, the final offset and total, and that the saved file matches the release bytes. The second
 * test turns off range support after the pause to see how the downloader copes.
 */
package com.dorvonor.mmeeting.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import standin.StandInServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class APKDownloaderTest {

	/**
	 * The fields are volatile because the loader thread writes them while the test thread reads
	 * them in waitFor.
	 */
	private static class Recorder implements APKDownloader.EventListener {
		APKDownloader downloader;
		volatile Thread loaderThread;
		volatile int parts;
		volatile long offset;
		volatile long total;
		volatile String savedFile;
		volatile String failure;

		@Override
		public void onDownloadStart() {
			// This counts the requests the downloader opens, one per part.
			parts++;
		}

		@Override
		public void onDownloadProgressing(long got, long all) {
			// Only the first progress call pauses, because it sets loaderThread. Later calls just
			// record the offset and total.
			if (loaderThread == null) {
				// The user presses "pause" as the first bytes arrive.
				loaderThread = Thread.currentThread();
				downloader.pause();
			}
			offset = got;
			total = all;
		}

		@Override
		public void onDownloadCompleted(String saveFilePath) {
			savedFile = saveFilePath;
		}

		@Override
		public void onDownloadFailed(String message) {
			failure = String.valueOf(message);
		}
	}

	/**
	 * This polls every 20 ms until done is true. It fails with the given description once the
	 * deadline has passed.
	 */
	private static void waitFor(String what, long millis, Callable<Boolean> done)
			throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (!done.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadsTheApkInRangedPartsAndHoldsWhilePaused() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// This gives the external storage directory 100000 blocks, all free and available, so
		// there is a free-space figure to read.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		Application app = RuntimeEnvironment.getApplication();
		// Larger than two parts of 2 000 KiB, so three ranged requests are needed.
		UpdateServer.Release release = UpdateServer.setLatestRelease(12, "1.2", false, "新版本", 4500000);

		final Recorder recorder = new Recorder();
		recorder.downloader = new APKDownloader(app, release.apkUrl(), recorder);
		recorder.downloader.start();

		// Polling for WAITING proves the loader is blocked by the pause rather than merely slow,
		// before the offset is read.
		waitFor("the pause to hold the loader", 10000, new Callable<Boolean>() {
			public Boolean call() {
				Thread t = recorder.loaderThread;
				return t != null && t.getState() == Thread.State.WAITING;
			}
		});
		long pausedAt = recorder.offset;
		// The pause must land after some bytes but before the end. Otherwise the test would not
		// exercise resuming.
		assertTrue(pausedAt > 0 && pausedAt < release.apk.length);
		assertNull(recorder.savedFile);

		recorder.downloader.resume();
		waitFor("the download to end", 20000, new Callable<Boolean>() {
			public Boolean call() {
				return recorder.savedFile != null || recorder.failure != null;
			}
		});
		assertNull(recorder.failure);
		// 4500000 bytes need three requests: two parts of 2000 KiB cover 4096000 bytes, and the
		// third carries the other 404000.
		assertEquals(3, recorder.parts);
		assertEquals(release.apk.length, recorder.total);
		assertEquals(release.apk.length, recorder.offset);
		// A byte-for-byte match shows that resuming neither repeats nor skips the bytes from
		// before the pause.
		assertArrayEquals(release.apk, Files.readAllBytes(new File(recorder.savedFile).toPath()));
	}

	@Test
	public void aHostThatStopsServingPartsGivesTheWholeFileOnce() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		UpdateServer.Release release = UpdateServer.setLatestRelease(13, "1.3", false, "新版本", 4500000);
		final Recorder recorder = new Recorder();
		recorder.downloader = new APKDownloader(RuntimeEnvironment.getApplication(), release.apkUrl(), recorder);
		recorder.downloader.start();
		waitFor("the pause to hold the loader", 10000, new Callable<Boolean>() {
			public Boolean call() {
				Thread t = recorder.loaderThread;
				return t != null && t.getState() == Thread.State.WAITING;
			}
		});

		// From the second part on, the host answers as a server without range support: the whole
		// file, chunked, with no length.
		UpdateServer.setRanges(false);
		try {
			recorder.downloader.resume();
			waitFor("the download to end", 20000, new Callable<Boolean>() {
				public Boolean call() {
					return recorder.savedFile != null || recorder.failure != null;
				}
			});
		} finally {
			UpdateServer.setRanges(true);
		}
		assertNull(recorder.failure);
		// There are two starts: the first ranged part, then one request that receives the whole
		// file. The byte comparison shows the first part's bytes are not doubled.
		assertEquals(2, recorder.parts);
		assertArrayEquals(release.apk, Files.readAllBytes(new File(recorder.savedFile).toPath()));
	}
}
