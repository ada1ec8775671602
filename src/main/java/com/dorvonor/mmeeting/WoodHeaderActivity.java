/*
 * Gives subclass screens a shared custom title bar. onCreate requests the custom-title feature,
 * and each setContentView overload then installs the header layout, looks up its back button,
 * right button and title, and applies the wood backgrounds. Header fields stay null until that
 * lookup succeeds, so the button and title helpers check for null and do nothing before then.
 * Header clicks go to overridable hooks, and the back hook finishes the screen. A separate panel
 * can be shown to lock the header buttons and hidden again to unlock them.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * 
 * 使用页头统一风格的Activity
 * 
 */
@SuppressLint("Registered")
public class WoodHeaderActivity extends TracingActivity {
	protected View mHeaderContainer;
	protected Button mButtonGoback;
	protected Button mButtonRight;
	protected TextView mTitle;

	protected View wifi_control;
	protected TextView wifi_tip;
	protected Button wifi_btn;

	protected Button btnGoback;
	protected Button btnRight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This has to run before any setContentView call, which is why subclasses call
		// super.onCreate first.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

	}

	private void initHeader() {
		// Loads the header layout into the custom title slot, which needs the feature requested in
		// onCreate.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.layout_wood_header);
		mHeaderContainer = findViewById(R.id.wood_header);
		ViewGroup parent = (ViewGroup) mHeaderContainer.getParent();
		// Without a parent, the header fields are left unset.
		if (parent != null) {
			// Forces the title container to full width and content height, and creates params if
			// it had none.
			ViewGroup.LayoutParams lp = parent.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			} else {
				lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			parent.setLayoutParams(lp);
			parent.setBackgroundResource(R.drawable.wood_header_bg);
			parent.setPadding(0, 0, 0, 0);
			mButtonGoback = (Button) mHeaderContainer
					.findViewById(R.id.btnGoback);
			mButtonRight = (Button) mHeaderContainer.findViewById(R.id.btnRight);
			mTitle = (TextView) mHeaderContainer.findViewById(R.id.tvTitle);
			mButtonGoback.setOnClickListener(mOnClickListener);
			mButtonRight.setOnClickListener(mOnClickListener);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, so layout params on the layout's root element are dropped.
		View view = getLayoutInflater().inflate(layoutResID, null);
		setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);

		initHeader();
		view.setBackgroundResource(R.drawable.wood_body_bg);
		// Copies the current activity title into the header text view, which did not exist when
		// any earlier title was set.
		setTitle(getTitle());
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Unlike the single-argument overload, this one does not copy the title into the header.
		super.setContentView(view, params);
		initHeader();
		view.setBackgroundResource(R.drawable.wood_body_bg);
	}

	public void setLeftButton(int resId, int strId) {
		if (mButtonGoback != null) {
			mButtonGoback.setBackgroundResource(resId);
			mButtonGoback.setText(strId);
		}
	}

	public void hideLeftButton() {
		if (mButtonGoback != null) {
			mButtonGoback.setVisibility(View.INVISIBLE);
		}
	}

	public void setRightButtonText(int resId) {
		if (mButtonRight != null) {
			mButtonRight.setText(resId);
		}
	}

	public void setLeftButtonEnabled(boolean bEnable) {
		if (mButtonGoback != null) {
			mButtonGoback.setEnabled(bEnable);
		}
	}
	
	public void setRightButtonEnabled(boolean bEnable) {
		if (mButtonRight != null) {
			mButtonRight.setEnabled(bEnable);
		}
	}

	/**
	 * 显示右边按钮
	 */
	public void showRightButton() {
		if (mButtonRight != null) {
			mButtonRight.setVisibility(View.VISIBLE);
		}
	}

	public void hideRightButton() {
		if (mButtonRight != null) {
			mButtonRight.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		if (mTitle != null) {
			mTitle.setText(title);
		}
		super.setTitle(title);
	}

	public void setTitle(CharSequence title, int resId) {
		if (mTitle != null) {
			mTitle.setText(title);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			// Leaves a 4 px gap between the left icon and the title text.
			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		if (mTitle != null) {
			mTitle.setText(titleId);
		}
		super.setTitle(titleId);
	}

	public void setTitle(int titleId, int resId) {
		if (mTitle != null) {
			mTitle.setText(titleId);
			mTitle.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);

			mTitle.setCompoundDrawablePadding(4);
		}
		super.setTitle(titleId);
	}

	/**
	 * 页面顶部按钮点击监听
	 */

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			switch (viewId) {
			// 返回
			case R.id.btnGoback:
				onGobackClick(v);
				break;
			// 右侧
			case R.id.btnRight:
				onRightClick(v);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 返回
	 * 
	 * @param v
	 */
	protected void onGobackClick(View v) {
		finish();
	}

	/**
	 * 右侧
	 * 
	 * @param v
	 */
	protected void onRightClick(View v) {

	}

	protected void setRightBtnDisable() {
		// Looks the button up again instead of using mButtonRight, and changes only the text
		// color, not the enabled state.
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setTextColor(getResources().getColorStateList(
				R.color.text_color));
	}

	protected void setRightBtnEnable() {
		btnRight = (Button) findViewById(R.id.btnRight);
		btnRight.setTextColor(getResources().getColorStateList(
				R.color.tab_text_color));
	}

	protected void hideSuperControl() {

		btnGoback = (Button) findViewById(R.id.btnGoback);
		btnRight = (Button) findViewById(R.id.btnRight);
		wifi_control = findViewById(R.id.wifi_control);
		// Unlocks the header buttons and removes the panel, reversing setSuperControlText.
		btnGoback.setClickable(true);
		btnRight.setEnabled(true);
		btnRight.setClickable(true);
		wifi_control.setVisibility(View.GONE);

	}

	protected void setSuperControlText(int tipId, int btnTextId) {
		wifi_tip = (TextView) findViewById(R.id.wifi_tip);
		wifi_btn = (Button) findViewById(R.id.wifi_btn);

		wifi_tip.setText(getString(tipId));
		wifi_btn.setText(getString(btnTextId));

		wifi_control = findViewById(R.id.wifi_control);
		btnGoback = (Button) findViewById(R.id.btnGoback);
		btnRight = (Button) findViewById(R.id.btnRight);

		// Locks the header buttons while the panel is shown; hideSuperControl reverses this.
		btnGoback.setClickable(false);
		btnRight.setClickable(false);
		btnRight.setEnabled(false);
		wifi_control.setVisibility(View.VISIBLE);

	}

}
