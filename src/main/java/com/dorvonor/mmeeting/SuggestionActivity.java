/*
 * Collects a feedback message and optional contact text and submits them through
 * SuggestionControl, showing a loading popup until the response is handled. A live counter tracks
 * the message length. The keyboard is dismissed when the root layout takes focus, either from a
 * tap on it or from a downward drag over either text field, detected by a shared GestureDetector.
 * Response handling waits 1500 ms on the main thread, then closes the screen on success or keeps
 * it open on failure.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.control.SuggestionControl;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

public class SuggestionActivity extends WoodHeaderActivity implements
		View.OnTouchListener {

	private View layout;
	private EditText suggestion_edit, suggestion_contact;
	private TextView suggestion_edit_count, suggestion_submit;
	private LoadingPopupWindow popup;
	/**
	 * Bound to the main looper so the response Runnables update views and show toasts on the UI
	 * thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_suggestion);
		initUI();
	}

	private void initUI() {
		hideRightButton();
		setTitle(R.string.suggestion);

		layout = findViewById(R.id.layout);

		suggestion_edit = (EditText) findViewById(R.id.suggestion_edit);
		suggestion_contact = (EditText) findViewById(R.id.suggestion_contact);
		suggestion_edit_count = (TextView) findViewById(R.id.suggestion_edit_count);
		suggestion_submit = (TextView) findViewById(R.id.suggestion_submit);

		// Shows a count of zero before any text change fires.
		suggestion_edit_count.setText(String.format(
				getString(R.string.other_suggestion_count), 0));

		suggestion_edit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Counts the whole current text, untrimmed, so spaces are included.
				suggestion_edit_count.setText(String.format(
						getString(R.string.other_suggestion_count),
						suggestion_edit.getText().toString().length()));

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		suggestion_submit.setOnClickListener(submitListener);
		popup = new LoadingPopupWindow(this);
		layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!(v instanceof EditText) && hasFocus) {
					hideSoftInput();

				}

			}

		});
		// Tapping the background moves focus to the layout, which fires the focus listener above
		// and hides the keyboard.
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				layout.requestFocus();

			}
		});

		// Created before the touch listeners are attached, since onTouch forwards every event to
		// it.
		gd = new GestureDetector(this, new MyGesture());
		suggestion_contact.setOnTouchListener(this);

		suggestion_edit.setOnTouchListener(this);

	}

	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String content = suggestion_edit.getText().toString().trim();
			String contact = suggestion_contact.getText().toString().trim();
			// Only the message must be non-empty after trimming; the contact may be blank.
			if (!TextUtils.isEmpty(content)) {
				popup.show(layout, "正在提交...");
				SuggestionControl.getInstance().sendSuggestion(content,
						contact, new SuggestionControl.OnResponseListener() {

							@Override
							public void onResponseSuccess(HttpResponseEntity res) {

								// The popup stays up for 1500 ms after the response, then success
								// closes the screen.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										popup.hide();
										Toast.makeText(SuggestionActivity.this,
												"提交成功", Toast.LENGTH_SHORT)
												.show();
										finish();
									}
								}, 1500);

							}

							@Override
							public void onResponseFail(HttpResponseEntity res) {

								// Failure keeps the screen open with the entered text intact.
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										popup.hide();
										Toast.makeText(SuggestionActivity.this,
												"提交失败", Toast.LENGTH_SHORT)
												.show();
									}
								}, 1500);

							}
						});

			} else {
				Toast.makeText(SuggestionActivity.this, "请输入您的反馈意见",
						Toast.LENGTH_SHORT).show();
			}

		}
	};

	private GestureDetector gd;

	private class MyGesture extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Running sum of vertical scroll distances for the current gesture, reset on each down
		 * event.
		 */
		private float deltaY = 0;

		@Override
		public boolean onDown(MotionEvent e) {
			deltaY = 0;
			return super.onDown(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// Counts only mostly-vertical steps with negative distanceY, where the finger moves
			// down; for example, steps of -25, -25 and -15 sum to -65, which passes 60 on the
			// third step.
			if (Math.abs(distanceY) > Math.abs(distanceX) && distanceY < 0) {
				deltaY += distanceY;
				if (Math.abs(deltaY) > 60) {
					hideSoftInput();
					layout.requestFocus();
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// The layout's window token identifies the window that both text fields share.
		imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returns the detector's result, so events it does not report as handled still reach the
		// EditText.
		return gd.onTouchEvent(event);
	}

}
