/*
 * The test loop builds each activity from the intent the previous one started, saves a PNG and
 * prints the visible texts. It stops at the first TabActivity, a null intent or MAX_SCREENS
 * screens. On the tab screen it clicks each id in OTHER_TABS and saves a picture named after the
 * activity the tab then shows. next() waits for the started intent while running the looper and
 * moving any ViewPager on, and save, printTexts and find walk the decor view tree.
 */
package com.dorvonor.mmeeting;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import standin.ContactsProvider;
import standin.StandInServer;

/**
 * Starts the app as Android does, under Robolectric: the stand-ins and the contacts provider run,
 * the device's proxy points at the stand-in server, and the manifest's launcher activity opens.
 * Each screen the app reaches is saved to target/screens/ and its visible texts are printed; on the
 * main screen each tab button is tapped in turn. Robolectric's own shadows of the tab classes only
 * record each tab's intent, so the empty shadows below step them aside and the app's own code
 * embeds the tab screens. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { Start.RealTabHost.class, Start.RealTabSpec.class, Start.RealTabActivity.class,
		Start.RealActivityGroup.class, Start.NoSandboxActivity.class })
public class Start {

	// The cap on the loop: a chain of screens that keeps starting new ones stops after 8.
	private static final int MAX_SCREENS = 8;
	// The first tab is already shown on arrival; these three are clicked in order and saved with
	// numbers 2 to 4 after the screen number.
	private static final int[] OTHER_TABS = { R.id.tabBtnContact, R.id.tabBtnGroup, R.id.tabBtnSetting };

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/** The embedded screens are the app's own, never an SDK sandbox's. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false)
	public static class NoSandboxActivity {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			// Returning false makes every intent count as an ordinary activity intent.
			return false;
		}
	}

	@Test
	public void start() throws Exception {
		StandInServer.start();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);

		Application app = RuntimeEnvironment.getApplication();
		// The tab screens' LocalActivityManager starts them through the thread's system context.
		ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mSystemContext", app.getBaseContext());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		File screens = new File("target/screens");
		screens.mkdirs();

		// intent becomes null when next() gives up, which ends the walk.
		for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// idle() runs whatever the activity posted while being set up, so the picture shows
			// the result.
			shadowOf(Looper.getMainLooper()).idle();
			save(activity, new File(screens, screen + "-" + type.getSimpleName() + ".png"));
			if (activity instanceof TabActivity) {
				for (int tab = 0; tab < OTHER_TABS.length; tab++) {
					activity.findViewById(OTHER_TABS[tab]).performClick();
					shadowOf(Looper.getMainLooper()).idle();
					// The name comes from the activity the tab host holds after the click, not
					// from the button.
					String shown = ((TabActivity) activity).getCurrentActivity().getClass().getSimpleName();
					save(activity, new File(screens, screen + "-" + (tab + 2) + "-" + shown + ".png"));
				}
				// Only the first tab screen is explored; nothing started after it is followed.
				break;
			}
			intent = next(activity);
		}
	}

	/** Runs the main looper, paging on as a user swipes, until the screen starts another one. */
	private static Intent next(Activity activity) throws Exception {
		ViewPager pager = find(activity.getWindow().getDecorView(), ViewPager.class);
		// 100 rounds of 200 ms of looper time give the screen up to 20 seconds on its own clock,
		// with 20 ms of real time per round for background threads.
		for (int step = 0; step < 100; step++) {
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			// On steps 9, 19, 29 and so on the pager moves one page, so a guide that finishes on
			// its last page gets swiped through; at most 10 moves happen.
			if (pager != null && step % 10 == 9) {
				pager.setCurrentItem(pager.getCurrentItem() + 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(20);
		}
		return null;
	}

	private static void save(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + " -> " + file);
		printTexts(root);
		// A view not yet laid out has a width or height of 0, which Bitmap.createBitmap rejects,
		// so each side is at least 1 pixel.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1),
				Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private static void printTexts(View view) {
		// A view that is not shown hides its whole subtree, so none of its children is visited.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, so the printout lists only text that is actually displayed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	// Searches depth-first and returns the first match in child order, or null when the tree holds
	// none.
	private static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
