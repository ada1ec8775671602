/*
 * Shows a cancellable login prompt on the UI thread. Confirming dismisses it, starts the login
 * screen with a redirect extra of 3, and then records a statistics action chosen by the calling
 * activity's class name.
 */
package com.dorvonor.mmeeting.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dorvonor.mmeeting.LoginActivity;
import com.dorvonor.mmeeting.R;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

public class LoginHintUtils {
    public static void askToLogin(final Activity activity, final int textId) {
    	// Posting to the UI thread lets callers invoke this from any thread, since the dialog must
    	// be built and shown there.
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CustomerDialogBuilder askToLogin = new CustomerDialogBuilder(activity);
				askToLogin.setMessage(textId)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
							}
						})
				.setPositiveButton(R.string.comfirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								final Intent goToLogin = new Intent(activity,
										LoginActivity.class);
								goToLogin
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								goToLogin
										.putExtra(
												"redirectAfterLogin",
												3);
								activity.startActivity(goToLogin);
								// Runs after the launch; the calling activity object is still used
								// to read its class name.
								traceConfirmOp(activity);
							}
						}).show();
			}
    	});
    }
    
    /**
     * Matches the full class name: the conference list records "0073", the contact list records
     * "0090" or "0085" depending on StatisticsUtil.IsImmediate(), the settings screen clears the
     * login-from-settings flag, and any other activity records nothing.
     */
    private static void traceConfirmOp(Activity activity) {
		String name = activity.getComponentName().getClassName();
		LogUtils.e("Login", "name=" + name);
		if (name.equals("com.dorvonor.mmeeting.ConferenceListActivity")) {
			StatisticsUtil.getLogAgent().onEvent("0073");
		} else if (name.equals("com.dorvonor.mmeeting.ContactListActivity")) {
			if (StatisticsUtil.IsImmediate()) {
				StatisticsUtil.getLogAgent().onEvent("0090");
			} else {
				StatisticsUtil.getLogAgent().onEvent("0085");
			}
		} else if (name.equals("com.dorvonor.mmeeting.SettingsActivity")) {
			StatisticsUtil.setLoginButtonFromSetting(false);
		}
    }
}
