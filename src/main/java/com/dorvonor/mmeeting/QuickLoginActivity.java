/*
 * Lets a user request a password for a phone-number account and then log in with it, returning the
 * account to the caller on success. Each button click shows a loading popup, then a worker thread
 * checks the input, writes it into the shared requestData map and calls
 * GMCCIcloudControl.getInstance().opreate with an operation code. The response listener moves back
 * to the UI thread to hide the popup and either show a message or set RESULT_OK and finish.
 * requestData is filled once in init and then reused by both buttons, so keys written by one click
 * stay in the map for later requests.
 */
package com.dorvonor.mmeeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.dorvonor.mmeeting.control.GMCCIcloudControl;
import com.dorvonor.mmeeting.entity.GMCCIcloudEntry.EntryGroup;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QuickLoginActivity extends WoodHeaderActivity {

	/**
	 * Loading popup shown over layout while a request runs; every validation failure and every
	 * response callback hides it again.
	 */
	private LoadingPopupWindow prgDialog;
	/**
	 * One builder reused for all response messages; each use resets its message and positive
	 * button before show.
	 */
	private CustomerDialogBuilder dialog;
	private View layout;
	/**
	 * Request parameters shared by both click handlers. It keeps appid and channel for its whole
	 * life and keeps any account, password or pwdType from earlier clicks.
	 */
	private Map<String, String> requestData;

	// 帐号，密码，获取密码，登陆
	private EditText account = null;
	private EditText password = null;
	private Button getPwd = null;
	private Button login = null;

	/**
	 * init looks up views, so the content view must be set before it runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_quick_login);
		init();

	}

	/**
	 * 初始化字段
	 */
	private void init() {

		setTitle(R.string.quick_login);
		dialog = new CustomerDialogBuilder(this);// 对话框
		layout = findViewById(R.id.backup_quick_login);
		prgDialog = new LoadingPopupWindow(this);// 提示框
		prgDialog.setTitle(R.string.tip);
		account = (EditText) this.findViewById(R.id.quick_account);
		password = (EditText) this.findViewById(R.id.quick_password);
		getPwd = (Button) this.findViewById(R.id.quick_getpwd);
		login = (Button) this.findViewById(R.id.quick_login);
		getPwd.setOnClickListener(new GetPasswordOnClickListener());
		login.setOnClickListener(new LoginOnClickListener());

		// The two fixed parameters are set once here; the click handlers only add or overwrite the
		// per-request keys.
		requestData = new HashMap<String, String>();
		// 发请求的时候，通过requestData这个map将参数添加进去
		requestData.put("appid", "YOUR_APP_ID");
		requestData.put("channel", "mcontact_hwsxyandroid");

		account.requestFocus();
	}

	/**
	 * Only resultCode is checked, and requestCode is ignored. On RESULT_OK the "msg" string array
	 * from the returned intent is copied onto this activity's own intent and passed up to its
	 * caller, so data must be non-null then.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (resultCode) {
		case RESULT_OK:
			getIntent().putExtra("msg", data.getStringArrayExtra("msg"));
			setResult(RESULT_OK, getIntent());
			// 直接登陆了，就结束当前Activity
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 获取密码按钮事件
	 * 
	 */
	private class GetPasswordOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// onClick already runs on the UI thread, so the popup appears right away, before the
			// worker thread starts.
			runOnUiThread(new Runnable() {
				public void run() {
					prgDialog.show(layout, "正在获取密码...");
				}
			});

			// Validation and the request run off the UI thread, so each early return posts its own
			// dialog and hides prgDialog there.
			new Thread() {
				public void run() {
					String account = QuickLoginActivity.this.account.getText().toString();

					if (TextUtils.isEmpty(account)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								prgDialog.hide();
								new CustomerDialogBuilder(QuickLoginActivity.this).setMessage(
										R.string.empty_login_name).setPositiveButton(R.string.confirm, null)
										.disableNegativeButton().show();
							}
						});
						return;
					}
					// 手机号正则表达式，以13、15、18开始的数字
					Pattern p = Pattern
							.compile("^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$");
					Matcher m = p.matcher(account);
					if (!m.matches()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								prgDialog.hide();
								new CustomerDialogBuilder(QuickLoginActivity.this).setMessage(
										R.string.pls_correct_tel).setPositiveButton(R.string.confirm, null)
										.disableNegativeButton().show();
							}
						});
						return;
					}

					final int OPT_SEND_PASSWORD = 2;

					// Overwrites any earlier account; a password and pwdType left by a previous
					// login click are still in the map and go out with this request too.
					requestData.put("account", account);

					// Both callbacks post to the UI thread before touching the popup or the shared
					// dialog.
					GMCCIcloudControl.getInstance().opreate(requestData, OPT_SEND_PASSWORD,
							new GMCCIcloudControl.OnResponseListener() {

								@Override
								public void onResponseSuccess(HttpResponseEntity response) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											prgDialog.hide();
											// The builder created in init is reused for every
											// response message, replacing its earlier text and
											// button. A status other than "0" is a refusal.
											EntryGroup group = (EntryGroup) response.getResponseObject();
											dialog.setMessage(group != null && "0".equals(group.entries[0])
													? R.string.send_success : R.string.send_fail);
											dialog.setPositiveButton(R.string.comfirm,
													dialogDismissListener);
											dialog.disableNegativeButton();
											dialog.show();
										}
									});
								}

								@Override
								public void onResponseFail(HttpResponseEntity response) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											prgDialog.hide();
											dialog.setMessage(R.string.send_fail);
											dialog.setPositiveButton(R.string.comfirm,
													dialogDismissListener);
											dialog.disableNegativeButton();
											dialog.show();
										}
									});
								}

							});
				}
			}.start();

		}
	}

	/**
	 * 登录按钮事件
	 * 
	 */
	private class LoginOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			runOnUiThread(new Runnable() {

				public void run() {
					prgDialog.show(layout, "正在登陆...");
				}
			});

			// Same pattern as the password request, without the phone-number format check.
			new Thread() {

				public void run() {
					String account = QuickLoginActivity.this.account.getText().toString();
					String password = QuickLoginActivity.this.password.getText().toString();

					if (TextUtils.isEmpty(account)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								prgDialog.hide();

								new CustomerDialogBuilder(QuickLoginActivity.this).setMessage(
										R.string.empty_login_name).setPositiveButton(R.string.confirm, null)
										.disableNegativeButton().show();
							}
						});

						return;
					}

					// Checked after the account, so if both fields are empty only the empty-name
					// message appears.
					if (TextUtils.isEmpty(password)) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								prgDialog.hide();

								new CustomerDialogBuilder(QuickLoginActivity.this).setMessage(
										R.string.empty_password).setPositiveButton(R.string.confirm, null)
										.disableNegativeButton().show();
							}
						});

						return;
					}

					// These three keys stay in requestData after this request, so a later password
					// request sends them as well.
					requestData.put("account", account);
					requestData.put("password", password);
					requestData.put("pwdType", "1");

					final int OPT_QUICK_LOGIN = 3;

					GMCCIcloudControl.getInstance().opreate(requestData, OPT_QUICK_LOGIN,
							new GMCCIcloudControl.OnResponseListener() {

								@Override
								public void onResponseFail(HttpResponseEntity response) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											prgDialog.hide();
											dialog.setMessage(R.string.web_login_fail);
											dialog.setPositiveButton(R.string.comfirm,
													dialogDismissListener);
											dialog.disableNegativeButton();
											dialog.show();
										}
									});

								}

								@Override
								public void onResponseSuccess(HttpResponseEntity response) {
									runOnUiThread(new Runnable() {

										@Override
										public void run() {

											EntryGroup group = (EntryGroup) response.getResponseObject();
											String[] result = null;
											// result refers to the same array as group.entries,
											// and the success branch reads result[1], so a "0"
											// reply needs at least two entries.
											if (group != null) {

												result = group.entries;
												result[0] = group.entries[0];
												result[1] = group.entries[1];
											}

											// A reply without a status, or with any status
											// other than "0", is shown as a wrong password.
											if (result == null || !"0".equals(result[0])) {
												prgDialog.hide();
												dialog.setMessage(R.string.wrong_password);
												dialog.setPositiveButton(R.string.comfirm,
														dialogDismissListener);
												dialog.disableNegativeButton();
												dialog.show();

											} else {
												prgDialog.hide();
												// Returns {typed account, result[1]} as "msg", the
												// same shape onActivityResult forwards. For example,
												// with the account 13812345678 and entries
												// {"0","x"}, msg is {"13812345678","x"}.
												String[] data = { QuickLoginActivity.this.account.getText()
														.toString(), result[1] };

												Intent intent = getIntent();
												intent.putExtra("msg", data);
												setResult(RESULT_OK, intent);
												finish();
											}
										}
									});
								}
							});
				}
			}.start();

		}
	}

	/**
	 * Created as a field initializer, so it already exists before any response can use it; it only
	 * closes the dialog.
	 */
	private final DialogInterface.OnClickListener dialogDismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

}
