/*
 * Settings screen that sends taps on eleven entries to other screens, dialogs or background work.
 * onCreate routes every id in mViewsIds to onClick and treats the last one as the login/logout
 * button, whose label follows PhoneGolbal.loginProfile both there and in onResume. Two "new"
 * badges stay hidden once a tap on their entry has stored a false flag in the preferences.
 * Clearing conference records runs on a worker thread and reports back through runOnUiThread. An
 * update check shows a loading popup, and onResponse posts its result to mHandler, which swaps the
 * popup for a result dialog.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.control.UpdateControl;
import com.dorvonor.mmeeting.entity.MMeetingUpdateEntry;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.util.LoginHintUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;
import com.dorvonor.mmeeting.view.UpdateDetailsDialog;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("HandlerLeak")
public class SettingsActivity extends TracingActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_SELECT_CONTACTS_FOR_SHARING = 10086;

	/**
	 * These values are the selected indexes of clearConfOptions in the clear-records dialog,
	 * passed unchanged to clearConfRecord. They read in order of their values 0 to 6, not in
	 * declaration order.
	 */
	private static final int CCRI_OLDER_THANT_ONE_YEAR = 5;
	private static final int CCRI_OLDER_THAN_ONE_MONTH = 2;
	private static final int CCRI_OLDER_THAN_THREE_MONTH = 3;
	private static final int CCRI_OLDER_THAN_ONE_WEEK = 0;
	private static final int CCRI_OLDER_THAN_HALF_YEAR = 4;
	private static final int CCRI_OLDER_THAN_TWO_WEEKS = 1;
	private static final int CCRI_ALL = 6;

	/**
	 * Message codes that onResponse posts to mHandler, read in handleMessage's switch.
	 */
	private static final int UPDATE_AVAILABLE = 0;
	private static final int NO_UPDATE = 1;
	private static final int ERROR_OCCURRED = 2;

	private Button loginLogoutButton;
	private String[] clearConfOptions;

	private View layout;
	private ImageView suggestionNew;
	private ImageView webcallNew;
	private SharedPreferences pref;
	private LoadingPopupWindow inProgress;
	private CustomerDialogBuilder dlgBuilder;

	/**
	 * Order matters: onCreate treats the last id as the login/logout button and casts it to
	 * Button, so new entries must go before st_logout.
	 */
	private final int[] mViewsIds = {
			R.id.st_address_list_backup,
			R.id.st_predilection_setting,
			R.id.st_share,
			R.id.st_suggestion,
			R.id.st_gmcc_apps,
			R.id.st_web_call,
			R.id.st_clear_conf_record,
			R.id.st_modify_password,
			R.id.st_update_mmeeting,
			R.id.st_about_us,
			R.id.st_logout
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same preferences file is read by SplashActivity and holds the badge and
		// first-introduction flags used below.
		pref = getSharedPreferences("com.dorvonor.mmeeting.perf",
				Activity.MODE_PRIVATE);

		clearConfOptions = getResources().getStringArray(
				R.array.clear_conf_interval);

		setContentView(R.layout.layout_settings);
		layout = findViewById(R.id.layout_settings);

		suggestionNew = (ImageView) findViewById(R.id.suggestion_new);
		webcallNew = (ImageView) findViewById(R.id.web_call_new);
		// Badge flags default to true, so each badge shows until onClick first stores false for
		// it.
		if (!pref.getBoolean("suggestion_new", true)) {
			suggestionNew.setVisibility(View.GONE);
		}
		if (!pref.getBoolean("webcall_new", true)) {
			webcallNew.setVisibility(View.GONE);
		}

		for (int i = 0; i < mViewsIds.length; i++ ) {
			View view = findViewById(mViewsIds[i]);

			view.setOnClickListener(this);
			if (i == mViewsIds.length - 1) {
				// the view is the "logout" or "login" button
				loginLogoutButton = (Button) view;
				// onResume sets the same label again, so the button tracks logins and logouts made
				// on other screens while this one was paused.
				if (PhoneGolbal.loginProfile == null) {
					loginLogoutButton.setText(R.string.login);
				} else {
					loginLogoutButton.setText(R.string.logout);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.st_address_list_backup:
			gotoAddressListBackup();
			break;
		case R.id.st_predilection_setting:
			gotoPredilectionSetting();
			break;
		case R.id.st_share:
			sendShareSms();
			break;
		case R.id.st_suggestion:
			// commit() writes synchronously, so the flag is already stored before the next screen
			// opens and the badge stays hidden on the next onCreate.
			pref.edit().putBoolean("suggestion_new", false)
					.commit();
			suggestionNew.setVisibility(View.GONE);
			startActivity(new Intent(this, SuggestionActivity.class));

			break;
		case R.id.st_gmcc_apps:
			startActivity(new Intent(this, GMCCAppsListActivity.class));
			StatisticsUtil.getLogAgent().onEvent("0066");
			break;
		case R.id.st_web_call:
			pref.edit().putBoolean("webcall_new", false).commit();
			webcallNew.setVisibility(View.GONE);
			startActivity(new Intent(this, WebCallActivity.class));
			StatisticsUtil.getLogAgent().onEvent("0141");
			break;
		case R.id.st_clear_conf_record:
			// builder is final so both listeners can read its selected index. The first listener
			// clears records for that index; the second only dismisses. Each logs its own event,
			// so every index 0 to 6 has two event codes, one per button.
			final CustomerDialogBuilder builder = new CustomerDialogBuilder(
					this);
			builder.setSelectView(R.string.clear_conf_record, clearConfOptions,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int selectIndex = builder.getItemSelectedIndex();

							// This call returns at once; the delete and its result dialog happen
							// on a separate thread.
							clearConfRecord(selectIndex);
							builder.dismiss();

							switch (selectIndex) {
							case 0:
								StatisticsUtil.getLogAgent().onEvent("0043");
								break;
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0045");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0047");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0049");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0051");
								break;
							case 5:
								StatisticsUtil.getLogAgent().onEvent("0053");
								break;
							case 6:
								StatisticsUtil.getLogAgent().onEvent("0055");
								break;
							default:
								break;
							}
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int selectIndex = builder.getItemSelectedIndex();

							builder.dismiss();

							switch (selectIndex) {
							case 0:
								StatisticsUtil.getLogAgent().onEvent("0044");
								break;
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0046");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0048");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0050");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0052");
								break;
							case 5:
								StatisticsUtil.getLogAgent().onEvent("0054");
								break;
							case 6:
								StatisticsUtil.getLogAgent().onEvent("0056");
								break;
							default:
								break;
							}
						}
					}).show();
			break;
		case R.id.st_modify_password:
			// Changing the password needs a logged-in profile; without one, LoginHintUtils asks
			// the user to log in instead.
			if (PhoneGolbal.loginProfile == null) {
				LoginHintUtils.askToLogin(this, R.string.need_login_password);
			} else {
				Intent intent = new Intent(this, ModifyPasswordActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.st_update_mmeeting:
			checkUpdate();
			StatisticsUtil.getLogAgent().onEvent("0065");
			break;
		case R.id.st_about_us:
			gotoAboutUs();
			break;
		case R.id.st_logout:
			// With no profile this button opens LoginActivity and records through StatisticsUtil
			// that the login started from settings. With a profile it asks for confirmation before
			// logging out.
			if (PhoneGolbal.loginProfile == null) {
				Intent newLogin = new Intent(this, LoginActivity.class);
				startActivity(newLogin);
				StatisticsUtil.getLogAgent().onEvent("0078");
				StatisticsUtil.getLogAgent().onEvent("0079");
				StatisticsUtil.setLoginButtonFromSetting(true);
			} else {
				CustomerDialogBuilder builderLogout = new CustomerDialogBuilder(
						this);
				builderLogout.setMessage(R.string.logout_msg);
				builderLogout.setPositiveButton(R.string.comfirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

								Intent newLogin = new Intent(
										SettingsActivity.this,
										LoginActivity.class);
								// The logout runs before LoginActivity starts, and finish() then
								// takes this screen off the back stack.
								LoginControl.getInstance().logout();
								startActivity(newLogin);
								finish();
							}

						});
				builderLogout.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builderLogout.show();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When Utils.showExitDialog reports true, the key is consumed here; otherwise default key
		// handling runs.
		if (Utils.showExitDialog(SettingsActivity.this, keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void gotoPredilectionSetting() {
		Intent intent = new Intent(this, PredilectionSettingActivity.class);
		startActivity(intent);
	}

	private void gotoAddressListBackup() {
		StatisticsUtil.getLogAgent().onEvent("0135");

		// The first tap shows the introduction once and stores false, so every later tap opens
		// BackupActivity directly.
		boolean firstIntroduction = pref.getBoolean(
				"first_introduction",
				true);

		if (firstIntroduction) {
			Intent intent = new Intent(this, BusinessIntroductionActivity.class);
			startActivity(intent);

			pref.edit().putBoolean(
					"first_introduction",
					false).commit();
		} else {
			Intent intent = new Intent(this, BackupActivity.class);

			startActivity(intent);
		}
	}

	private void gotoAboutUs() {
		Intent intent = new Intent(this, AboutUsActivity.class);
		startActivity(intent);
	}

	/**
	 * The cutoff is now minus the chosen interval, and conferences older than it are deleted. For
	 * example, index 3 moves the cutoff back three calendar months, and index 0 moves it back
	 * seven days. CCRI_ALL leaves the cutoff at now, so every record up to this moment goes. Any
	 * unknown index falls back to one week.
	 */
	private void clearConfRecord(final int interval) {

		new Thread() {

			@Override
			public void run() {
				Calendar c = Calendar.getInstance();
				c.setTime(new Date());

				switch (interval) {
				case CCRI_OLDER_THAN_ONE_WEEK:
					c.add(Calendar.WEEK_OF_MONTH, -1);
					break;
				case CCRI_OLDER_THAN_TWO_WEEKS:
					c.add(Calendar.WEEK_OF_MONTH, -2);
					break;
				case CCRI_OLDER_THAN_ONE_MONTH:
					c.add(Calendar.MONTH, -1);
					break;
				case CCRI_OLDER_THAN_THREE_MONTH:
					c.add(Calendar.MONTH, -3);
					break;
				case CCRI_OLDER_THAN_HALF_YEAR:
					c.add(Calendar.MONTH, -6);
					break;
				case CCRI_OLDER_THANT_ONE_YEAR:
					c.add(Calendar.YEAR, -1);
					break;
				case CCRI_ALL:
					break;
				default:
					c.add(Calendar.WEEK_OF_MONTH, -1);
					break;
				}
				// The returned count drives the result message. The shared refresh flag is set
				// even when nothing was deleted.
				final int count = ConferenceControl.getInstance()
						.deleteConferenceByTimeBefor(c.getTimeInMillis());
				PhoneGolbal.needRefreshConferenceList = true;
				// The dialog must be built on the UI thread. A positive count fills the %d-style
				// placeholder in clear_conference_msg; zero shows the empty message.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(
								SettingsActivity.this);
						if (count > 0) {
							dlgBuilder
									.setMessage(
											String.format(
													getString(R.string.clear_conference_msg),
													count))
									.setPositiveButton(R.string.confirm, null)
									.disableNegativeButton().show();
						} else {
							dlgBuilder.setMessage(R.string.clear_conference_empty)
							.setPositiveButton(R.string.confirm, null)
									.disableNegativeButton().show();
						}
					}
				});
			}

		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Login state may have changed while this screen was paused, so the label is recomputed on
		// every resume.
		if (PhoneGolbal.loginProfile == null) {
			loginLogoutButton.setText(R.string.login);
		} else {
			loginLogoutButton.setText(R.string.logout);
		}
	}

	/**
	 * The popup and dialog builder are created once and reused for every check, including retries
	 * from the error dialog. UpdateControl reports back through onResponse, which only posts to
	 * mHandler.
	 */
	private void checkUpdate() {
		if (inProgress == null) {
			inProgress = new LoadingPopupWindow(this);
		}
		if (dlgBuilder == null) {
			dlgBuilder = new CustomerDialogBuilder(this);
		}
		inProgress.show(layout, getString(R.string.checking_update), true);
		UpdateControl.getInstance().checkUpdate(onResponse);
	}

	/**
	 * Created on the UI thread, so handleMessage runs there whatever thread onResponse is called
	 * on. Each case acts only while the popup is still showing, so a result that arrives after the
	 * popup is gone is ignored. UPDATE_AVAILABLE also needs a non-null entry in msg.obj.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_AVAILABLE:
				if (inProgress != null && inProgress.isShowing()
						&& msg.obj != null) {
					MMeetingUpdateEntry update = (MMeetingUpdateEntry) msg.obj;
					inProgress.hide();
					UpdateDetailsDialog udd = new UpdateDetailsDialog(
							SettingsActivity.this, update, true);
					udd.show();
				}
				break;
			case NO_UPDATE:
				if (inProgress != null && inProgress.isShowing()) {
					inProgress.hide();
					dlgBuilder
							.setMessage(R.string.no_update)
							.setPositiveButton(R.string.confirm, confirmResult)
							.disableNegativeButton().show();
				}
				break;
			case ERROR_OCCURRED:
				if (inProgress != null && inProgress.isShowing()) {
					inProgress.hide();
					// The retry button calls checkUpdate again, which reuses the same popup and
					// dlgBuilder.
					dlgBuilder
							.setMessage(R.string.update_error)
							.setPositiveButton(R.string.confirm, confirmResult)
							.setNegativeButton(R.string.retry_download, retry)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * A result counts as an update only when the response object is non-null and its mode is not
	 * "noUpdate"; a null object is reported as NO_UPDATE. Every failure becomes ERROR_OCCURRED.
	 */
	private final UpdateControl.OnResponseListener onResponse = new UpdateControl.OnResponseListener() {

		@Override
		public void onResponseSuccess(HttpResponseEntity response) {
			MMeetingUpdateEntry update = (MMeetingUpdateEntry) response
					.getResponseObject();
			if (update != null
					&& !"noUpdate".equals(update
							.getUpdateMode())) {
				mHandler.obtainMessage(UPDATE_AVAILABLE, update).sendToTarget();
			} else {
				mHandler.sendEmptyMessage(NO_UPDATE);
			}
		}

		@Override
		public void onResponseFail(HttpResponseEntity response) {
			mHandler.sendEmptyMessage(ERROR_OCCURRED);
		}
	};

	private final DialogInterface.OnClickListener confirmResult = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	private final DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			checkUpdate();
		}
	};

	@SuppressLint("DefaultLocale")
	private void sendShareSms() {
		// "smsto:" with no number opens the SMS composer without a recipient, with the sharing
		// text as the body.
		Uri uri = Uri.parse("smsto:");

		Intent sms = new Intent(
				Intent.ACTION_SENDTO, uri);
		sms.putExtra("sms_body",
				getString(R.string.content_sharing));
		sms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(sms);
		StatisticsUtil.getLogAgent().onEvent("0134");
	}
}
