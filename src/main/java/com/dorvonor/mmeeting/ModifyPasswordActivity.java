/*
 * Lets the user change their password. The submit handler checks the three fields and shows a
 * dialog for the first problem found; otherwise it shows a loading popup and hands both passwords
 * to LoginControl.modifyPassword. The success and failure callbacks do their work through
 * runOnUiThread: each hides the popup and shows a dialog, and dismissing the success dialog
 * finishes the activity. Leaving by the back key or by the header's back button logs the same
 * statistics event.
 */
package com.dorvonor.mmeeting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.soap.Response;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends WoodHeaderActivity {

	/** 原密码 */
	private EditText originalPassword;
	/** 新密码 */
	private EditText newPassword;
	/** 再次输入密码 */
	private EditText reNewPassword;
	/** 提交按钮 */
	private Button submitBtn;
	/** popup居中显示 */
	private LoadingPopupWindow loadingPopupWindow;
	/**
	 * Anchor view the loading popup is shown over.
	 */
	private View layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_modify_password);

		layout = findViewById(R.id.layout);
		originalPassword = (EditText) findViewById(R.id.originalPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		reNewPassword = (EditText) findViewById(R.id.reNewPassword);
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(submitOnClickListener);

		this.setTitle(R.string.modify_password, R.drawable.lock_icon);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The event is logged, then the key still goes to the superclass, so back navigation
			// is unchanged.
			StatisticsUtil.getLogAgent().onEvent("0034");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onGobackClick(View v) {
		StatisticsUtil.getLogAgent().onEvent("0034");
		super.onGobackClick(v);
	}

	private View.OnClickListener submitOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Texts are not trimmed: TextUtils.isEmpty only catches length 0, so a password made
			// of spaces passes the checks.
			String origPasswordStr = originalPassword.getEditableText().toString();
			String newPasswordStr = ModifyPasswordActivity.this.newPassword.getEditableText().toString();
			String reNewPasswordStr = ModifyPasswordActivity.this.reNewPassword.getEditableText().toString();

			// Checks run in order and stop at the first failure. Example: original "a", new "abc",
			// repeat "abd" reports not_same_password; an empty repeat with a non-empty new
			// password reports the same mismatch.
			if (TextUtils.isEmpty(origPasswordStr)) {
				new CustomerDialogBuilder(ModifyPasswordActivity.this).setMessage(R.string.empty_orig_password)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
			} else if (TextUtils.isEmpty(newPasswordStr)) {
				new CustomerDialogBuilder(ModifyPasswordActivity.this).setMessage(R.string.empty_new_password)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
			} else if (!newPasswordStr.equals(reNewPasswordStr)) {
				new CustomerDialogBuilder(ModifyPasswordActivity.this).setMessage(R.string.not_same_password)
						.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
			} else {
				// Each submit stores a new popup in the field; the callbacks read the field when
				// they run, so they hide whichever popup was created last.
				loadingPopupWindow = new LoadingPopupWindow(ModifyPasswordActivity.this);
				loadingPopupWindow.show(layout, getString(R.string.modifing_password));

				LoginControl.getInstance().modifyPassword(origPasswordStr, newPasswordStr,
						new LoginControl.ModifyPasswordListener() {

							// 显示修改密码密码成功的提示弹窗
							@Override
							public void onSuccess(Response response) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadingPopupWindow.hide();

										CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(
												ModifyPasswordActivity.this);
										dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												// Finishing on dismiss closes the screen only after
												// the success message has been dismissed.
												finish();
											}
										});
										dlgBuilder.setMessage(R.string.modify_password__success)
												.setPositiveButton(R.string.confirm, null).disableNegativeButton()
												.show();
									}
								});
							}

							@Override
							public void onFail(final Response response) {

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										loadingPopupWindow.hide();
										CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(
												ModifyPasswordActivity.this);
										// The failure text shown is the Response's own
										// description, not a local string resource.
										dlgBuilder.setMessage(response.getDescription())
												.setPositiveButton(R.string.confirm, null).disableNegativeButton()
												.show();
									}
								});
							}
						});
				// Logged once modifyPassword returns, whatever outcome is later given to the
				// listener.
				StatisticsUtil.getLogAgent().onEvent("0033");
				StatisticsUtil.getLogAgent().onEvent("0131");
			}
		}
	};

}
