/*
 * Login screen: it fills the fields from the stored account, keeps the three "save" checkboxes
 * consistent, stores their states, and sends the name and password to LoginControl. On success it
 * opens the main screen unless the launch intent's redirect extra says otherwise. It then stores
 * the account on a background thread and closes itself. On failure it shows the server's
 * description. After a successful registration it listens for incoming SMS until onStop, copying
 * the name and password found in a message into the fields.
 */
package com.dorvonor.mmeeting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.Account;
import com.dorvonor.mmeeting.soap.LoginResponse;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.util.ViewUtil;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

public class LoginActivity extends BaseActivity {

	private static final String TAG = LoginActivity.class.getSimpleName();

	private LoadingPopupWindow loadingPopupWindow;
	// 保存旧的帐号和密码,如果与要保存的一致,则无需从新保存到手机
	private String olderName;
	private String olderPassword;
	/**
	 * Non-null only from a successful registration result until the next onStop, which is also the
	 * only place that unregisters it.
	 */
	private SmsReceiver smsReceiver = null;

	/**
	 * Static so the static SmsReceiver can write into the fields. They hold the views of the
	 * latest onCreate.
	 */
	private static EditText userNameEditText;

	private static EditText passwordEditText;
	private CheckBox saveNameCb;
	private CheckBox savePasswordCb;
	private CheckBox autoLoginCb;

	private LinearLayout layout;
	private Button loginButton;
	private TextView registerText;
	private TextView forgetPasswordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNeedCheckLoginTimeOut(false);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_login);
		layout = (LinearLayout) findViewById(R.id.layout);
		userNameEditText = (EditText) findViewById(R.id.userNameEdit);
		passwordEditText = (EditText) findViewById(R.id.passwordEdit);
		loginButton = (Button) findViewById(R.id.loginBtn);
		registerText = (TextView) findViewById(R.id.registerText);
		forgetPasswordButton = (TextView) findViewById(R.id.forgetPasswordBtn);

		saveNameCb = (CheckBox) findViewById(R.id.saveNameCb);
		// Together these three listeners keep auto-login checked only while both save boxes are
		// checked. Unchecking either save box clears auto-login, and checking auto-login checks
		// both save boxes.
		saveNameCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					LoginActivity.this.autoLoginCb.setChecked(false);
				}
			}
		});

		savePasswordCb = (CheckBox) findViewById(R.id.savePasswrodCb);
		savePasswordCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					LoginActivity.this.autoLoginCb.setChecked(false);
				} else {
					LoginActivity.this.saveNameCb.setChecked(true);
				}
			}
		});

		autoLoginCb = (CheckBox) findViewById(R.id.autoLoginCb);
		autoLoginCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					LoginActivity.this.saveNameCb.setChecked(true);
					LoginActivity.this.savePasswordCb.setChecked(true);
				}
			}
		});
		loginButton.setOnClickListener(this.loginOnClickListener);
		registerText.setOnClickListener(registerOnClickListener);
		forgetPasswordButton.setOnClickListener(forgetPasswordOnClickListener);

		SharedPreferences settings = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
		boolean saveNamePreference = settings.getBoolean("saveName", true);
		boolean savePasswordPreference = settings.getBoolean("savePassword", true);
		boolean autoLoginPreference = settings.getBoolean("autoLogin", true);
		// Preferences can only clear boxes, and a missing key counts as true. A true value leaves
		// the box in the state the layout gives it.
		if (!saveNamePreference) {
			saveNameCb.setChecked(false);
		}
		if (!savePasswordPreference) {
			savePasswordCb.setChecked(false);
		}
		if (!autoLoginPreference) {
			autoLoginCb.setChecked(false);
		}

		// When no account is stored, olderName and olderPassword stay null, which the save check
		// after login relies on.
		Account account = LoginControl.getInstance().getAccount();
		if (account != null) {
			if (saveNamePreference) {
				userNameEditText.setText(account.getName());
			}
			if (savePasswordPreference) {
				passwordEditText.setText(account.getPassword());
			}

			// Kept to skip rewriting the account when neither name nor saved password has changed.
			olderName = account.getName();
			olderPassword = account.getPassword();
		}

		ViewUtil.showUpdateDialog(this);
	}

	private View.OnClickListener loginOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final String userName = userNameEditText.getEditableText().toString();
			final String password = passwordEditText.getEditableText().toString();

			final boolean isSaveName = saveNameCb.isChecked();
			final boolean isSavePassword = savePasswordCb.isChecked();
			final boolean isAutoLogin = autoLoginCb.isChecked();

			SharedPreferences preferences = getSharedPreferences("com.dorvonor.mmeeting.perf",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// Each default matches the one in onCreate. A key is written only when the box differs
			// from what is stored.
			boolean saveNamePerf = preferences.getBoolean("saveName", true);
			boolean savePasswordPerf = preferences.getBoolean("savePassword", true);
			boolean isAutoLoginPerf = preferences.getBoolean("autoLogin", true);

			if (isSaveName != saveNamePerf) {
				editor.putBoolean("saveName", isSaveName);
				editor.commit();
			}
			if (isSavePassword != savePasswordPerf) {
				editor.putBoolean("savePassword", isSavePassword);
				editor.commit();
			}
			// A missing autoLogin key reads as true, so without the contains check a checked box
			// would never be written.
			if (isAutoLogin != isAutoLoginPerf || !preferences.contains("autoLogin")) {
				editor.putBoolean("autoLogin", isAutoLogin);
				editor.commit();
			}

			// Validation runs after the box states are saved, so they are kept even when a field
			// is empty.
			if (TextUtils.isEmpty(userName)) {
				new CustomerDialogBuilder(LoginActivity.this).setMessage(R.string.empty_login_name)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
				return;
			}

			if (TextUtils.isEmpty(password)) {
				new CustomerDialogBuilder(LoginActivity.this).setMessage(R.string.empty_password)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
				return;
			}

			loadingPopupWindow = new LoadingPopupWindow(LoginActivity.this);
			loadingPopupWindow.show(layout, getString(R.string.logining));
			LoginControl.getInstance().login(userName, password, new LoginControl.LoginListener() {
				@Override
				public void onLoginSuccess(LoginResponse loginResponse) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							StatisticsUtil.getLogAgent().subscribe();
							loadingPopupWindow.hide();
							// Any value other than 3, including -1 when the extra is missing,
							// opens MainTabActivity with the redirect extras passed on.
							int redirectAction = getIntent().getIntExtra("redirectAfterLogin", -1);
							if (redirectAction != 3) {
								Intent intent = new Intent(LoginActivity.this, MainTabActivity.class);
								Utils.forwardRedirection(getIntent(), intent);
								startActivity(intent);
							}

							// Saving the account runs off the UI thread. When no account was
							// stored, olderName is null, so the check passes and the account is
							// saved. Without "save password" the account keeps an empty password.
							new Thread() {
								public void run() {
									String savedPassword = isSavePassword ? password : "";
									// Example: the stored account is ("a", ""), save name is on
									// and save password is off. savedPassword is then "", which
									// matches, so nothing is rewritten.
									if ((isSaveName || isSavePassword)
											&& !(userName.equals(olderName)
													&& savedPassword.equals(olderPassword))) {
										Account account = new Account();
										account.setName(userName);
										account.setPassword(savedPassword);
										LoginControl.getInstance().saveAccount(account);
									}
								}
							}.start();

							// The activity finishes without waiting for the save thread.
							finish();
						}
					});
				}

				@Override
				public void onLoginFail(final Response response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingPopupWindow.hide();
							new CustomerDialogBuilder(LoginActivity.this)
									.setTitle(R.string.login_fail)
									.setMessage(response.getDescription())
									.setPositiveButton(R.string.confirm, null).disableNegativeButton()
									.show();
						}
					});
				}
			});
			// Logged as soon as login is called, before any result arrives, whatever the outcome.
			StatisticsUtil.getLogAgent().onEvent("0143");
		}
	};

	private View.OnClickListener registerOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(intent, RegisterActivity.RequestCodeRegister);
			StatisticsUtil.operationEvent(0);
		}
	};

	private View.OnClickListener forgetPasswordOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
			// Passes the current name text as "tel".
			intent.putExtra("tel", LoginActivity.userNameEditText.getText().toString());
			startActivityForResult(intent, ForgetPasswordActivity.RequestCodeGetPassword);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d(TAG, "resu >" + resultCode + " requ >" + requestCode);
		switch (requestCode) {
		case RegisterActivity.RequestCodeRegister:
			if (resultCode == RegisterActivity.ResultCodeRegisterOk) {
				// The null check keeps a second registration result from registering another
				// receiver.
				if (this.smsReceiver == null) {
					IntentFilter intentFilter = new IntentFilter(
							"android.provider.Telephony.SMS_RECEIVED");
					this.smsReceiver = new SmsReceiver();
					registerReceiver(this.smsReceiver, intentFilter);
					LogUtils.d(TAG, "has register receiver");
				}

			}
			break;
		case ForgetPasswordActivity.RequestCodeGetPassword:
			if (resultCode == ForgetPasswordActivity.ResultCodeGetPasswordOk) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						new CustomerDialogBuilder(LoginActivity.this)
								.setMessage(R.string.get_password_success_msg)
								.setPositiveButton(R.string.confirm, null).disableNegativeButton()
								.show();
					}
				});

			}
			break;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (this.smsReceiver != null) {
			unregisterReceiver(this.smsReceiver);
			this.smsReceiver = null;
		}
	}

	public static class SmsReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Declared static, so it touches only the static fields, not the activity instance.
			if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
				LogUtils.i(TAG, "接收到短信");
				SmsMessage[] messages = null;
				String content = "";
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// Each element of "pdus" is one message part turned into an SmsMessage.
					Object[] pdus = (Object[]) bundle.get("pdus");
					messages = new SmsMessage[pdus.length];
					for (int i = 0; i < pdus.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					}

					// Only the body of the first message from that sender is used. Later ones are
					// skipped by the break.
					for (SmsMessage smsMessage : messages) {
						if (smsMessage.getDisplayOriginatingAddress().equals("10086")) {// 只读取10086的短信
							if (TextUtils.isEmpty(content)) {
								content = smsMessage.getMessageBody();
								break;
							}
						}
					}
				}

				if (!TextUtils.isEmpty(content)) {
					try {
						// The name is the 11 characters after the 3-character marker, and the
						// password is the 6 after the 2-character marker. If the marker is at
						// index 5, the name is substring(8, 19). A body too short for these ranges
						// throws, and the catch below ignores it.
						if (content.indexOf("用户名") != -1) {
							String tel = content.substring(content.indexOf("用户名") + 3,
									content.indexOf("用户名") + 14);
							LogUtils.i(TAG, "tel " + tel);
							String pwd = content.substring(content.indexOf("密码") + 2,
									content.indexOf("密码") + 8);
							userNameEditText.setText(tel);
							passwordEditText.setText(pwd);

						}
					} catch (Exception e) {
						// 短信格式不符时忽略
					}

				}
			}
		}
	}
}
