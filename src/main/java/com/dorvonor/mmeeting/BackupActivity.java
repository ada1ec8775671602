/*
 * Drives contact backup between the device and a cloud account. It shows the local contact count
 * and, once logged in, the cloud count, and lets the user upload, download or merge after a
 * confirmation dialog. A login token, with "0" meaning logged out, comes back from
 * QuickLoginActivity through onActivityResult and is cached in shared preferences together with
 * the time it was saved. Each confirmed action stores an action code in SyncAction and calls
 * ContactManager.syncContacts on a worker thread, with this activity as the SyncListener. The
 * callbacks then drive the progress window, capture the parsed reply into syncLog, write it to the
 * sync log and show a result dialog.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chinamobile.icloud.im.sync.model.Auth;
import com.chinamobile.icloud.im.sync.platform.ContactManager;
import com.dorvonor.mmeeting.control.GMCCIcloudControl;
import com.dorvonor.mmeeting.control.SyncLogControl;
import com.dorvonor.mmeeting.entity.SyncLog;
import com.dorvonor.mmeeting.util.ConnectionDetector;
import com.dorvonor.mmeeting.util.CytxlSyncResultParser;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.CustomerDialogBuilderForSync;
import com.dorvonor.mmeeting.view.LoadingProgWindow;

import java.io.IOException;

public class BackupActivity extends WoodHeaderActivity implements
		ContactManager.SyncListener, android.view.View.OnClickListener {

	/**
	 * "0" is the logged-out sentinel: checkInternetConnection and onClick compare against it, and
	 * the logout handler writes it back.
	 */
	private String token = "0";
	private boolean isInternetPresent = false;

	private SharedPreferences pref;

	private ConnectionDetector cd;

	private LinearLayout upload_contact, download_contact, combine_contact;
	private TextView account = null;
	private TextView logout = null;
	private TextView tel_message = null;
	private TextView web_message = null;

	private CustomerDialogBuilder dialog;
	private CustomerDialogBuilder confirmDialog;
	private CustomerDialogBuilderForSync dialogForSync;

	private Context mContext;

	private LoadingProgWindow prgDialog;

	private View layout;

	private Cursor result = null;

	// 2 = merge, 4 = upload, 5 = download
	private int SyncAction;

	/**
	 * Filled by onProgress from the totals of progress codes 16, 17 and 19, and reset in onClick
	 * before each confirmation. After an upload or merge the cloud count shown is count + add -
	 * delete, e.g. 100 + 5 - 2 = 103.
	 */
	private int count = 0, add = 0, delete = 0;

	/**
	 * Created on the UI thread in onCreate, so runnables posted through it from the sync thread
	 * run on the UI thread.
	 */
	private Handler handler;

	/**
	 * Set by httpResponseText from the parsed server reply and cleared at the start of each sync
	 * run, so null means no parsable reply arrived for the current run.
	 */
	private SyncLog syncLog;

	/**
	 * Only closes whichever dialog was clicked; shared by the info, confirmation, result and retry
	 * dialogs.
	 */
	private final DialogInterface.OnClickListener dialogDismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_backup);

		ContactManager.init(this);

		this.mContext = this;
		this.handler = new Handler();
		this.pref = getSharedPreferences("com.dorvonor.mmeeting.perf",
				Context.MODE_PRIVATE);

		// init() must run first, because getInfo() reads the token that init restores and writes
		// into the views it looks up.
		init();
		getInfo();
	}

	private void init() {

		cd = new ConnectionDetector(BackupActivity.this);
		account = (TextView) findViewById(R.id.account);
		tel_message = (TextView) findViewById(R.id.tel_message);
		web_message = (TextView) findViewById(R.id.web_message);
		upload_contact = (LinearLayout) findViewById(R.id.upload_contact);
		download_contact = (LinearLayout) findViewById(R.id.download_contact);
		combine_contact = (LinearLayout) findViewById(R.id.combine_contact);
		logout = (TextView) findViewById(R.id.backup_logout);
		// Logout stays hidden until a saved or fresh login is found.
		logout.setVisibility(View.GONE);
		upload_contact.setOnClickListener(this);
		download_contact.setOnClickListener(this);
		combine_contact.setOnClickListener(this);

		layout = findViewById(R.id.layout_backup);

		setTitle(R.string.title_backup);
		setRightButtonText(R.string.record);
		showRightButton();

		dialog = new CustomerDialogBuilder(BackupActivity.this);
		confirmDialog = new CustomerDialogBuilder(BackupActivity.this);
		dialogForSync = new CustomerDialogBuilderForSync(BackupActivity.this);

		initDialog();

		prgDialog = new LoadingProgWindow(mContext);
		account.setText(R.string.login_now);
		web_message.setText(R.string.not_login);
		account.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		account.setOnClickListener(new LoginOnClickListener());

		// a saved login is reused for 23 hours
		Long time = pref.getLong("backup_time", 0);
		Long currentTime = Long.valueOf(System.currentTimeMillis());
		// 46 * 60 * 60 * 500 is 82,800,000 ms. A missing backup_time defaults to 0 and so always
		// fails this test, which leaves the logged-out state set just above.
		if (currentTime - 46 * 60 * 60 * 500 < time) {
			token = pref.getString("backup_token", "0");
			account.setText(pref.getString("backup_account", "0"));
			account.getPaint().setUnderlineText(false);
			account.setTextColor(Color.GRAY);
			logout.setVisibility(View.VISIBLE);
		}

		// Returns the screen to the logged-out look and removes all three saved keys, so the next
		// launch also starts logged out.
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				token = "0";
				account.setText(R.string.login_now);
				account.setTextColor(mContext.getResources().getColor(
						R.color.blue));
				web_message.setText(R.string.not_login);
				account.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				pref.edit().remove("backup_account").commit();
				pref.edit().remove("backup_token").commit();
				pref.edit().remove("backup_time").commit();
				logout.setVisibility(View.GONE);

			}
		});

	}

	/**
	 * Resets the shared info dialog to a title plus a single confirm button that only dismisses
	 * it.
	 */
	private void initDialog() {
		dialog.setTitle(R.string.tip);
		dialog.disableNegativeButton();
		dialog.setPositiveButton(R.string.comfirm, dialogDismissListener);
	}

	/**
	 * The right header button opens the sync history list.
	 */
	protected void onRightClick(View v) {
		Intent intent = new Intent(this, BackupLogActivity.class);
		startActivity(intent);

		StatisticsUtil.getLogAgent().onEvent("0140");
	}

	private void getInfo() {
		checkInternetConnection();
		getLocalMessage();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the result code is checked, so any request returning RESULT_OK is treated as a
		// login. The "msg" extra is read as the account name at index 0 and the token at index 1.
		switch (resultCode) {
		case RESULT_OK:
			String[] datas = data.getStringArrayExtra("msg");
			account.setText(datas[0]);
			token = datas[1];
			pref.edit().putString("backup_account", datas[0])
					.commit();
			pref.edit().putString("backup_token", datas[1]).commit();
			// This save time feeds the reuse check in init().
			pref.edit()
					.putLong("backup_time",
							System.currentTimeMillis()).commit();

			account.getPaint().setUnderlineText(false);
			account.setTextColor(Color.GRAY);
			logout.setVisibility(View.VISIBLE);
			getWebMessage();
			dialog.dismiss();
			initDialog();
			break;
		default:
			dialog.dismiss();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getLocalMessage();
		checkInternetConnection();
	}

	/**
	 * No connection takes priority over login state. The cloud count is fetched only when there is
	 * a connection and a token other than "0".
	 */
	public void checkInternetConnection() {
		isInternetPresent = cd.hasConnectivity();
		if (!isInternetPresent)
			web_message.setText(R.string.not_connect);
		else if (!token.equals("0"))
			getWebMessage();
		else
			web_message.setText(R.string.not_login);
	}

	private void getLocalMessage() {
		// This local variable shadows the field of the same name, so the sync counters are left
		// untouched.
		int count = GMCCIcloudControl.getInstance().getLocalContactsCount();
		tel_message.setText(String.valueOf(count) + "\u6761");
	}

	/**
	 * Sets a loading text, then asks ContactManager for the cloud contact count on a new thread
	 * and posts the answer back to the UI thread. A count of -1 is shown as a fetch failure.
	 */
	private void getWebMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				web_message.setText(R.string.fetch_info_ing);
			}
		});
		new Thread() {
			@Override
			public void run() {

				final int count = ContactManager.getInstance()
						.getContactListcount(getAuthToken());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count == -1)
							web_message.setText(R.string.fetch_info_fail);
						else
							web_message.setText(String.valueOf(count)
									+ "\u6761");

					}
				});

			}
		}.start();
	}

	/**
	 * Logs only when httpResponseText parsed a reply for this run; SyncAction records which of the
	 * three actions ran.
	 */
	private void writeSyncLog() {
		if (syncLog != null)
			SyncLogControl.getInstance().insertSyncLog(BackupActivity.this,
					syncLog, SyncAction);
	}

	@Override
	public void onClick(View v) {
		// With a token, the click opens a confirmation whose positive button starts the matching
		// sync. Without one, the user is sent to login instead.
		if (!token.equals("0")) {
			prgDialog.setTitle(R.string.tip);
			// Counters are reset so totals from an earlier run do not leak into the count shown
			// after this one.
			count = 0;
			add = 0;
			delete = 0;

			confirmDialog.show();
			confirmDialog.setNegativeButton(R.string.cancel, dialogDismissListener);

			switch (v.getId()) {
			case R.id.upload_contact:
				confirmDialog.setMessage(R.string.confirm_to_upload);
				confirmDialog.setPositiveButton(R.string.comfirm, UploadListener);
				StatisticsUtil.getLogAgent().onEvent("0137");
				break;
			case R.id.download_contact:
				confirmDialog.setMessage(R.string.confirm_to_download);
				confirmDialog.setPositiveButton(R.string.comfirm, DownloadListener);
				StatisticsUtil.getLogAgent().onEvent("0138");
				break;
			case R.id.combine_contact:
				confirmDialog.setMessage(R.string.confirm_to_combine);
				confirmDialog.setPositiveButton(R.string.comfirm, CombineListener);
				StatisticsUtil.getLogAgent().onEvent("0139");
				break;
			default:
				break;
			}
		} else {
			Intent intent = new Intent(BackupActivity.this,
					QuickLoginActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Merge, code 2. Each of the three listeners clears syncLog and sets SyncAction on the worker
	 * thread before calling syncContacts, so getAction and writeSyncLog see this run's values.
	 */
	private final DialogInterface.OnClickListener CombineListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					syncLog = null;
					SyncAction = 2;
					ContactManager.getInstance().syncContacts(BackupActivity.this);
				}
			}.start();
		}
	};

	/**
	 * Download, code 5; failToSync also reuses it as the retry button.
	 */
	private final DialogInterface.OnClickListener DownloadListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					syncLog = null;
					SyncAction = 5;
					ContactManager.getInstance().syncContacts(BackupActivity.this);
				}
			}.start();
		}
	};

	/**
	 * Upload, code 4; failToSync also reuses it as the retry button.
	 */
	private final DialogInterface.OnClickListener UploadListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			new Thread() {
				@Override
				public void run() {
					syncLog = null;
					SyncAction = 4;
					ContactManager.getInstance().syncContacts(BackupActivity.this);
				}
			}.start();
		}

	};

	/**
	 * No Auth object is supplied; getAuthToken is the only credential this class hands over.
	 */
	@Override
	public Auth getAuth() {
		return null;
	}

	@Override
	public String getAuthToken() {
		return token;
	}

	@Override
	public String getUser_2() {
		return null;
	}

	@Override
	public String getFrom() {
		return "mcontact_hwsxyandroid";
	}

	/**
	 * Runs off the UI thread, so UI work is posted through handler. Only a result code of 0 is
	 * acted on, by hiding progress and showing the login-failure message.
	 */
	@Override
	public void onAuthSession(final Auth auth, boolean succeed) {
		handler.post(new Runnable() {
			@Override
			public void run() {

				if (auth.getResult_code() == 0) {
					prgDialog.hide();
					dialog.setMessage(R.string.web_login_fail);

					dialog.show();
					dialog.disableNegativeButton();
					dialog.setPositiveButton(R.string.comfirm,
							dialogDismissListener);
				}
			}
		});
	}

	@Override
	public void onPreExecuteAuthSession() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				prgDialog.show(layout, getString(R.string.verifing));

			}
		});
	}

	/**
	 * The progress value is ignored; the window only switches to a submitting message.
	 */
	@Override
	public void onExecuting(int progress) {
		handler.post(new Runnable() {
			public void run() {
				prgDialog.show(layout, getString(R.string.submit_data));
			}
		});
	}

    /**
     * Builds the summary for one side. With no syncLog it is only the closing suffix. With all
     * three counts zero it uses the no-change text. Otherwise it joins the add, update and delete
     * counts, e.g. 3, 0 and 1 give three labelled numbers separated by semicolons.
     */
    private String getChangeResult( int addChange, int updateChange, int deleteChange){
        String resultString = "";
        if (syncLog != null) {
            if (addChange == 0 && updateChange == 0 && deleteChange == 0) {
                resultString += getString(R.string.no_change);
            }else{
                resultString += "\u589e\u52a0" + addChange + "\u6761";
                resultString += ";\u66f4\u65b0" + updateChange + "\u6761";
                resultString += ";\u5220\u9664" + deleteChange + "\u6761";
            }
        }
        return resultString + "\u3002";
    }

	@Override
	public void onSync(final int action, final boolean success) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The log is written first, whether the sync succeeded or failed.
				writeSyncLog();
				prgDialog.hide();
				if (success) {
					succeedToSync(action);
					dialogForSync.show();
				} else {
					failToSync(action);
					dialog.show();
				}
			}
		});
	}

	/**
	 * Builds a fresh result dialog each time. Upload (4) shows only the cloud summary. Download
	 * (5) shows only the local one and refreshes the local count. Merge (2) shows both and
	 * refreshes both counts. A success with no parsed syncLog shows the upload-failure text.
	 */
	private void succeedToSync(int action) {
		dialogForSync = new CustomerDialogBuilderForSync(BackupActivity.this);
		dialogForSync.setPositiveButton(R.string.comfirm, dialogDismissListener);
		dialogForSync.disableNegativeButton();
		if (syncLog != null) {
			String changeInLocal = getChangeResult(syncLog.getLocalAdded(), syncLog.getLocalUpdated(),syncLog.getLocalDeleted());
			String changeInCloud = getChangeResult(syncLog.getCloudAdded(), syncLog.getCloudUpdated(),syncLog.getCloudDeleted());
			LogUtils.d("synctest->", "success");
			switch (action) {
			case 4:
				// The cloud count is derived from the progress totals rather than fetched again.
				web_message.setText(String.valueOf(count + add - delete)
						+ "\u6761");
                dialogForSync.setMessage2(changeInCloud);
				break;
			case 5:
				getLocalMessage();
				dialogForSync.setMessage2(changeInLocal);
				break;

			case 2:
				getLocalMessage();
				web_message.setText(String.valueOf(count + add - delete)
						+ "\u6761");
                dialogForSync.setMessage(changeInLocal);
                dialogForSync.setMessage2(changeInCloud);
				break;
			}
		} else {
			dialogForSync.setMessage(R.string.upload_fail);
			LogUtils.d("synctest->", "fail");
		}
	}

    /**
     * Replaces the shared dialog with a new one. Its positive button reruns the same action
     * through that action's listener, and its negative button gives up. A code outside 2, 4 and 5
     * leaves only the give-up button and no message.
     */
    private void failToSync(int action){
        dialog = new CustomerDialogBuilder(BackupActivity.this);
        dialog.setNegativeButton(R.string.giveup, dialogDismissListener);
        switch (action) {
			case 4:
				web_message.setText(String.valueOf(count + add - delete)
						+ "\u6761");
				dialog.setMessage(R.string.upload_fail);
                dialog.setMessage2("");
			    dialog.setPositiveButton(R.string.retry_download, UploadListener);
				break;
			case 5:
				getLocalMessage();
				dialog.setMessage(R.string.download_fail);
                dialog.setMessage2("");
				dialog.setPositiveButton(R.string.retry_download, DownloadListener);
				break;

			case 2:
				getLocalMessage();
				web_message.setText(String.valueOf(count + add - delete)
						+ "\u6761");
				dialog.setMessage(R.string.combine_fail);
                dialog.setMessage2("");
				dialog.setPositiveButton(R.string.retry_download, CombineListener);
				break;
			}
    }
	/**
	 * Any exception ends the run with a generic error in the shared dialog. For an IOException,
	 * the library's retry flag is turned off first.
	 */
	@Override
	public void onThrowException(final int action, final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				writeSyncLog();
				if (e instanceof IOException)
					ContactManager.getInstance().setRetry(false);
				prgDialog.hide();
				dialog.setMessage(R.string.bewrong);
				dialog.show();
			}
		});
	}

	/**
	 * Returns the code set by the last confirmed action (2, 4 or 5); it is 0 before any sync has
	 * started in this activity.
	 */
	@Override
	public int getAction() {
		return SyncAction;
	}

	@Override
	public void httpResponseText(String result, String type) {
		// Parses the raw server reply into syncLog, which writeSyncLog and the result dialogs read
		// afterwards.
		syncLog = CytxlSyncResultParser.parse(result, false);
	}

	/**
	 * Called when a sync is already in progress; shows a notice instead of progress.
	 */
	@Override
	public void isRuning() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				prgDialog.hide();
				dialog = new CustomerDialogBuilder(BackupActivity.this);
				dialog.disableNegativeButton();
				dialog.setPositiveButton(R.string.comfirm, dialogDismissListener);
				dialog.setMessage(R.string.have_task);
				dialog.show();
			}
		});
	}

	/**
	 * Codes 16, 17 and 19 also record their totals into count, add and delete; code 18 only moves
	 * the bar. The label is the percentage rounded to a whole number, e.g. progress 3 of 8 gives
	 * 37.5, shown as "38%".
	 */
	@Override
	public void onProgress(final int action, final int progress, final int total) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				prgDialog.setTitle(String.valueOf(R.string.tip));
				switch (action) {
				case 16:
					count = total;
					prgDialog.setProgBar(total, progress);
					prgDialog.show(layout, String.format("%.0f",
							100 * ((float) progress / total)) + "%");
					break;
				case 18:
					prgDialog.setProgBar(total, progress);
					prgDialog.show(layout, String.format("%.0f",
							100 * ((float) progress / total)) + "%");
					break;
				case 17:
					add = total;
					prgDialog.setProgBar(total, progress);
					prgDialog.show(layout, String.format("%.0f",
							100 * ((float) progress / total)) + "%");
					break;
				case 19:
					delete = total;
					prgDialog.setProgBar(total, progress);
					prgDialog.show(layout, String.format("%.0f",
							100 * ((float) progress / total)) + "%");
					break;
				}
				// The title comes from the running action, not from the progress code.
				switch (getAction()) {
				case 2:

					prgDialog.setTitle(R.string.merge_address);
					break;
				case 4:
					prgDialog.setTitle(R.string.upload_address);
					break;
				case 5:
					prgDialog.setTitle(R.string.download_address);
					break;
				}
			}
		});

	}

	/**
	 * Attached only to the account label; it opens login with the same request code 1 that onClick
	 * uses.
	 */
	private class LoginOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(BackupActivity.this,
					QuickLoginActivity.class);
			startActivityForResult(intent, 1);
			StatisticsUtil.getLogAgent().onEvent("0136");
		}

	}

}
