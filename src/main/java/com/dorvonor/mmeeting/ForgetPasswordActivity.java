/*
 * Lets a user ask for a temporary password by user name. onCreate fills the name field from the
 * launching intent's "tel" extra. The submit listener checks the name, starts the request through
 * LoginControl, then shows a loading popup. Both callbacks move to the UI thread, hide that popup
 * and show a dialog; only closing the success dialog ends the screen, with
 * ResultCodeGetPasswordOk.
 */
package com.dorvonor.mmeeting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

public class ForgetPasswordActivity extends BaseActivity {
	/**
	 * Both constants are 2: the request code is for the screen that starts this one for a result,
	 * and the result code is set when the success dialog closes.
	 */
	public static final int RequestCodeGetPassword = 2;
	public static final int ResultCodeGetPasswordOk = 2;

	private View layout;
	private EditText userNameEdit;
	private Button submitBtn;
	private LoadingPopupWindow loadingPopupWindow;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNeedCheckLoginTimeOut(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_forget_password);
		layout = findViewById(R.id.layout);
		userNameEdit = (EditText)findViewById(R.id.userNameEdit);
		submitBtn = (Button)findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(submitOnClickListener);
		Intent it = getIntent();
		// A missing "tel" extra gives null, which leaves the field empty.
		userNameEdit.setText(it.getStringExtra("tel"));

		StatisticsUtil.getLogAgent().onEvent("0142"); // 忘记密码页面

	}

	private View.OnClickListener submitOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userName = userNameEdit.getEditableText().toString();
			// An empty name stops here with a dialog, so no request is sent and no popup is shown.
			if (TextUtils.isEmpty(userName)) {
				CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ForgetPasswordActivity.this);
				dlgBuilder.setMessage(R.string.empty_login_name).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
				return;
			}
			// The callbacks may be called off the UI thread, so each one posts its view and dialog
			// work through runOnUiThread.
			LoginControl.getInstance().getTempPassword(userName, new LoginControl.GetTempPasswordListener() {
				@Override
				public void onSuccess(Response response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingPopupWindow.hide();
							CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ForgetPasswordActivity.this);
							// Closing the success dialog, by its button or otherwise, finishes
							// this screen with the result LoginActivity waits for.
							dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									setResult(ResultCodeGetPasswordOk);
									finish();
								}
							});
							dlgBuilder.setMessage(R.string.temp_password_sent).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
						}
					});
				}
				
				@Override
				public void onFail(final Response response) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadingPopupWindow.hide();
							CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(ForgetPasswordActivity.this);
							// The failure dialog shows the response's own description and leaves
							// the screen open for another try.
							dlgBuilder.setMessage(response.getDescription()).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
						}
					});
				}
			});
			// The popup is anchored on the root layout and stays up until one of the callbacks
			// hides it.
			loadingPopupWindow = new LoadingPopupWindow(ForgetPasswordActivity.this);
			loadingPopupWindow.show(layout, getString(R.string.getting_temp_password));
		}
	};
}
