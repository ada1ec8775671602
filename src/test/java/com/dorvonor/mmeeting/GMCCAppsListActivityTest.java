package com.dorvonor.mmeeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.util.PackageInfoPreloader;
import com.dorvonor.mmeeting.util.imageview.BitmapLoader;
import com.dorvonor.mmeeting.util.imageview.ImageViewLoader;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import standin.AppsPortal;
import standin.StandInServer;

/**
 * J23: the partner apps from the portal with their icons, each row's button following the
 * package's state on the phone, a download, and an app's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GMCCAppsListActivityTest {

	@Test
	public void listsThePortalsAppsWithIconsAndStatusAndOpensTheDetail() throws Exception {
		// The list loads during setup, so the server that serves AppsPortal's entries and icons
		// must be up before the activity is built.
		StandInServer.start();
		// The package cache is static: one that an earlier test's application filled (the start's
		// main screen, say) would keep this application's package receiver from registering.
		for (String name : new String[] { "mContext", "mReceiver" }) {
			// These field names must match the private static fields exactly, or getDeclaredField
			// throws NoSuchFieldException. Nulling both lets the preloader register again for this
			// run's application.
			Field field = PackageInfoPreloader.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		Field cache = PackageInfoPreloader.class.getDeclaredField("mPackageList");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		Application app = RuntimeEnvironment.getApplication();
		GMCCAppsListActivity activity = Robolectric.buildActivity(GMCCAppsListActivity.class)
				.setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.gmcc_apps_list);
		final List<AppsPortal.App> apps = AppsPortal.apps();
		AppsPortal.App contacts = apps.get(0);
		AppsPortal.App mail = apps.get(1);
		// icon returns null while the placeholder is shown, so this waits until every app has a
		// row and the second row shows its own bitmap.
		UiWait.until("the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == apps.size() && icon(list.getChildAt(1)) != null;
			}
		});
		assertEquals(contacts.name, text(list.getChildAt(0), R.id.app_entry_name));
		assertEquals(mail.description, text(list.getChildAt(1), R.id.app_entry_desc));
		// The pixel at (24, 24) must be the app's color made fully opaque: a color of 0x336699
		// must read back as 0xff336699.
		assertEquals(0xff000000 | mail.color, icon(list.getChildAt(1)).getPixel(24, 24));
		assertEquals("下载", text(list.getChildAt(0), R.id.app_entry_download));

		// The contacts app gets installed while the list is open.
		final ShadowApplication shadowApp = shadowOf(app);
		// A broadcast sent before the list's PACKAGE_ADDED receiver is registered reaches nobody,
		// so this waits until some registered receiver's filter has that action.
		UiWait.until("the list", new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowApplication.Wrapper receiver : shadowApp.getRegisteredReceivers()) {
					if (receiver.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED))
						return true;
				}
				return false;
			}
		});
		// Only the package name, the version code (copied from the portal's entry) and an
		// ApplicationInfo are filled in.
		PackageInfo installed = new PackageInfo();
		installed.packageName = contacts.pkg;
		installed.versionCode = contacts.versionCode;
		installed.applicationInfo = new ApplicationInfo();
		installed.applicationInfo.packageName = contacts.pkg;
		shadowOf(app.getPackageManager()).installPackage(installed);
		// The package: URI carries the package name in its scheme-specific part, in the same form
		// as the platform's own PACKAGE_ADDED broadcasts.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + contacts.pkg)));
		UiWait.until("the list", new Callable<Boolean>() {
			public Boolean call() {
				return "打开".equals(text(list.getChildAt(0), R.id.app_entry_download));
			}
		});
		// Only the installed app's row changes, so the mail row still offers the download.
		assertEquals("下载", text(list.getChildAt(1), R.id.app_entry_download));

		list.getChildAt(1).findViewById(R.id.app_entry_download).performClick();
		// getNextStartedActivity removes the intent it returns, so the next call below gets the
		// detail intent and not this one.
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(mail.apkUrl(), download.getDataString());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		GMCCAppDetailActivity detailActivity = Robolectric.buildActivity(GMCCAppDetailActivity.class,
				detail).setup().get();
		assertEquals(contacts.name, ((TextView) detailActivity.findViewById(R.id.app_name)).getText()
				.toString());
		// The size is the byte count divided by 1024 × 1024, shown to two decimals: 1,572,864
		// bytes gives 大小：1.50M.
		assertEquals(String.format("大小：%.2fM", contacts.apk.length / (1024f * 1024f)),
				((TextView) detailActivity.findViewById(R.id.app_size)).getText().toString());
		assertEquals("更新时间：2013-05-01", ((TextView) detailActivity
				.findViewById(R.id.app_update_time)).getText().toString());
		assertEquals("已安装", ((Button) detailActivity.findViewById(R.id.app_download)).getText()
				.toString());
	}

	@Test
	public void sixIconsLoadAtOnceAndAWaitingOneCancelledAsItStartsIsNotDelivered() throws Exception {
		StandInServer.start();
		final BitmapLoader loader = BitmapLoader.getInstance(RuntimeEnvironment.getApplication());
		final String icon = AppsPortal.apps().get(0).iconUrl();
		final List<String> delivered = Collections.synchronizedList(new ArrayList<String>());
		// The first six hold their slots until the test lets each one go.
		final Semaphore letGo = new Semaphore(0);
		// Each id is stored when its start call returns. The seventh waits for a slot, so its
		// begin callback runs only after ids[6] has been stored.
		final Object[] ids = new Object[8];
		for (int i = 0; i < 8; i++) {
			final int n = i;
			// The ?n= suffix makes each of the eight addresses different.
			ids[i] = loader.startLoaderFromCacheOrServer(icon + "?n=" + i, new BitmapLoader.BitmapEventListener() {
				public void onBitmapLoadBegin(String url) {
					// The caller gives up on the seventh as soon as it starts.
					if (n == 6)
						loader.cancelLoader(ids[6]);
				}

				// The first six block here for up to 20 seconds waiting for a permit, and they
				// keep their slots taken until they get one.
				public void onBitmapLoadSuccess(String url, android.graphics.Bitmap bitmap) {
					delivered.add(url);
					try {
						if (n < 6)
							letGo.tryAcquire(20, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						throw new IllegalStateException(e);
					}
				}

				public void onBitmapLoadFail(String url, String reason) {
					delivered.add(url + " failed");
				}
			}, null);
		}
		// With all six slots held, both of the last two loads are still queued.
		assertTrue(loader.isTaskWaiting(ids[6]));
		assertTrue(loader.isTaskWaiting(ids[7]));

		// One slot frees: the seventh runs in it, and the eighth only after the seventh ends.
		letGo.release();
		UiWait.until("the eighth icon", new Callable<Boolean>() {
			public Boolean call() {
				return delivered.contains(icon + "?n=7");
			}
		});
		// The remaining five permits let the other blocked loads finish.
		letGo.release(5);
		assertFalse(delivered.contains(icon + "?n=6"));
		// Six first loads plus the eighth make 7. The cancelled seventh adds neither a success
		// entry nor a failed one.
		assertEquals(7, delivered.size());
	}

	@Test
	public void aViewGivenABadAddressHearsThatItsPictureFailed() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Boolean> changes = new ArrayList<Boolean>();
		// The listener records every onViewImageChanged flag in the order it arrives.
		ImageViewLoader views = new ImageViewLoader(app, new ImageViewLoader.ViewImageListener() {
			public android.graphics.Bitmap onViewImagePrepare(View iv, android.graphics.Bitmap bitmap) {
				return null;
			}

			public void onViewImageChanged(View iv, boolean success) {
				changes.add(success);
			}
		});
		views.startImageLoader(new ImageView(app), "", true);
		// Runs the work posted to the main looper, so the callback arrives before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one change is expected, and it reports failure.
		assertEquals(Arrays.asList(false), changes);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The row's icon once the app's own picture has replaced the placeholder, else null. */
	private static android.graphics.Bitmap icon(View row) {
		// A BitmapDrawable created from R.drawable.default_img is the placeholder, and any other
		// kind of drawable has no bitmap to read, so both give null.
		Drawable drawable = ((ImageView) row.findViewById(R.id.app_entry_icon)).getDrawable();
		if (!(drawable instanceof BitmapDrawable) || shadowOf(drawable).getCreatedFromResId() == R.drawable.default_img)
			return null;
		return ((BitmapDrawable) drawable).getBitmap();
	}
}
