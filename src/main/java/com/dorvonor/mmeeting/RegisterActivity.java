/*
 * Shows the service agreement with chosen phrases in bold, plus an activate button that registers
 * by sending a fixed SMS. Activation needs the agreement box ticked and then a confirm dialog. On
 * confirm the SMS is sent and copied into the sent-message store, and the caller gets
 * ResultCodeRegisterOk. If sending throws, a failure dialog appears and the screen stays open.
 * Statistics event 1 is logged when the confirm dialog opens, and event 2 after confirm whatever
 * the outcome.
 */
package com.dorvonor.mmeeting;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.view.BoldTextSpan;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

public class RegisterActivity extends WoodHeaderActivity {
	public static final int RequestCodeRegister = 1;
	/**
	 * Set as the result only after the SMS send returns without an exception.
	 */
	public static final int ResultCodeRegisterOk = 1;
	private CheckBox agreeProtocolCb;
	private Button activateBtn;
	private TextView userServiceTitle;
	private TextView userServiceContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setNeedCheckLoginTimeOut(false);
		this.setContentView(R.layout.layout_register);

		setTitle(R.string.register);

		agreeProtocolCb = (CheckBox) findViewById(R.id.agree_protocol_cb);
		activateBtn = (Button) findViewById(R.id.activate_btn);
		activateBtn.setOnClickListener(activateOnClickListener);

		userServiceTitle = (TextView) findViewById(R.id.user_service_protocal_title);
		userServiceContent = (TextView) findViewById(R.id.user_service_protocal_content);

		String title = getString(R.string.user_service_protocal_title);
		SpannableString ssTitle = new SpannableString(title);
		// Spans the whole title; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge
		// unbolded.
		ssTitle.setSpan(new BoldTextSpan(), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		userServiceTitle.setText(ssTitle);

		String content = getString(R.string.user_service_protocal_content);
		SpannableString ssContent = new SpannableString(content);
		String[] boldedTexts = getResources().getStringArray(R.array.bolded_texts);
		int start;
		int end;
		// Only the first occurrence of each phrase is bolded, and a phrase that is not found
		// (indexOf -1) is skipped. For example, "terms" in "Read the terms" gives start 9 and end
		// 14.
		for (int i = 0; i < boldedTexts.length; i++) {
			start = content.indexOf(boldedTexts[i]);
			if (start >= 0) {
				end = start + boldedTexts[i].length();
				ssContent.setSpan(new BoldTextSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		userServiceContent.setText(ssContent);
	}

	private View.OnClickListener activateOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!agreeProtocolCb.isChecked()) {
				showActivateWarning(R.string.activate_warning);
			} else {
				CustomerDialogBuilder builder = new CustomerDialogBuilder(RegisterActivity.this);
				builder.setMessage(R.string.register_comfirm_msg);

				builder.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Any exception from sending skips setResult and finish, so the user stays
						// here and sees the failure message.
						try {
							sendSmsRegister();
							setResult(ResultCodeRegisterOk);
							finish();
						} catch (Exception e) {
							new CustomerDialogBuilder(RegisterActivity.this).setMessage(R.string.register_fail_msg)
									.setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
						}
						// Logged after both success and failure, once per confirm press.
						StatisticsUtil.operationEvent(2);
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				builder.show();
				// Logged every time the confirm dialog opens, whichever button the user then
				// presses.
				StatisticsUtil.operationEvent(1);
			}
		}
	};

	private void showActivateWarning(int msgId) {
		CustomerDialogBuilder dlgBuilder = new CustomerDialogBuilder(this);
		dlgBuilder.setMessage(msgId).setPositiveButton(R.string.confirm, null).disableNegativeButton().show();
	}

	private void sendSmsRegister() {
		String address = getString(R.string.register_msg_number);
		String body = getString(R.string.register_msg_content);
		// The SMS goes out first, so a failure to record it below cannot stop registration.
		sendSMS(address, body);
		try {
			ContentValues values = new ContentValues();
			values.put("address", address);
			values.put("body", body);
			// Writes the message into the sent folder of the SMS provider; any exception here is
			// only printed and is not passed on.
			getContentResolver().insert(Uri.parse("content://sms/sent"), values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		StatisticsUtil.getLogAgent().onEvent("0071");
	}

	private void sendSMS(String phonenumber, String msg) {
		SmsManager sms = SmsManager.getDefault();
		// Null sent and delivery intents mean no callback reports whether the message actually
		// left or arrived.
		sms.sendTextMessage(phonenumber, null, msg, null, null);
	}
}
