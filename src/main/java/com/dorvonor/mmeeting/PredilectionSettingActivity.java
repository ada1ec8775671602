/*
 * Edits three preferences in the file MainTabActivity reads at startup: the tab shown first
 * ("defaultView"), the expected interval ("confInterval") and auto login ("autoLogin"). onCreate
 * loads them into fields with defaults 0, 1 and true. onClick opens a selection dialog for the
 * first two and toggles the third. Each change is written at once with commit, and confirming or
 * cancelling a dialog logs a statistics event chosen by the value involved.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;

/**
 * 偏好设置
 */
public class PredilectionSettingActivity extends WoodHeaderActivity implements View.OnClickListener {
	/** 默认视图包含的选择列表 */
	private String[] defaultViewOptions;
	/** 选择时间包含的选择列表 */
	private String[] selectHourOptions;

	// 自动登录
	private TextView autoLoginView = null;

	/**
	 * Opened with the same file name as in MainTabActivity, so a saved defaultView decides the
	 * first tab shown on the next launch.
	 */
	private SharedPreferences preference;
	/** 是否默认登录 */
	private boolean autoLogin;
	/** 默认视图 */
	private int defaultView;
	/** 预期时间段 */
	private int expectedInterval;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_predilection_setting);
		setTitle(R.string.predilection_setting);

		preference = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);

		autoLogin = preference.getBoolean("autoLogin", true);
		defaultView = preference.getInt("defaultView", 0);
		// Stored 1-based while the dialog index is 0-based; values of 5 or more are capped at 4,
		// e.g. a stored 7 becomes 4 and preselects dialog item 3.
		expectedInterval = preference.getInt("confInterval", 1);
		if (expectedInterval >= 5) {
			expectedInterval = 4;
		}

		selectHourOptions = getResources().getStringArray(R.array.select_hours);
		defaultViewOptions = getResources().getStringArray(R.array.default_view);

		findViewById(R.id.st_default_view).setOnClickListener(this);
		findViewById(R.id.st_expect_time_interval).setOnClickListener(this);
		autoLoginView = (TextView) findViewById(R.id.st_auto_login);
		autoLoginView.setOnClickListener(this);

		// 显示自动登录
		if (autoLogin) {
			autoLoginView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_press, 0);
		} else {
			autoLoginView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_normal, 0);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		// 默认视图
		case R.id.st_default_view:
			final CustomerDialogBuilder builder = new CustomerDialogBuilder(this);
			// Preselects the saved defaultView. Confirm saves the picked index and logs an event
			// for it; cancel only dismisses and logs by the picked but unsaved index.
			builder.setSelectView(R.string.default_view_title, defaultViewOptions, -1, defaultView,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							defaultView = builder.getItemSelectedIndex();
							preference.edit().putInt("defaultView", defaultView).commit();
							builder.dismiss();
							switch (defaultView) {
							case 0:
								StatisticsUtil.getLogAgent().onEvent("0057");
								break;
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0059");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0061");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0063");
								break;
							}
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							builder.dismiss();
							switch (builder.getItemSelectedIndex()) {
							case 0:
								StatisticsUtil.getLogAgent().onEvent("0058");
								break;
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0060");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0062");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0064");
								break;
							}
						}
					}).show();
			break;

		// 预期时间
		case R.id.st_expect_time_interval:
			final CustomerDialogBuilder intervalBuilder = new CustomerDialogBuilder(this);
			// The dialog works on the 0-based index, so expectedInterval - 1 preselects and the
			// confirmed index + 1 is stored, e.g. index 2 saves 3.
			intervalBuilder.setSelectView(R.layout.dialog_layout_selecter2, R.string.expect_time_interval, selectHourOptions,
					-1, expectedInterval - 1, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							expectedInterval = intervalBuilder.getItemSelectedIndex() + 1;
							preference.edit().putInt("confInterval", expectedInterval).commit();
							intervalBuilder.dismiss();
							switch (expectedInterval) {
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0035");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0037");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0039");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0041");
								break;
							}
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							intervalBuilder.dismiss();
							// Cancel switches on the saved expectedInterval, not on the dialog's
							// selection, so it reports the value left in place.
							switch (expectedInterval) {
							case 1:
								StatisticsUtil.getLogAgent().onEvent("0036");
								break;
							case 2:
								StatisticsUtil.getLogAgent().onEvent("0038");
								break;
							case 3:
								StatisticsUtil.getLogAgent().onEvent("0040");
								break;
							case 4:
								StatisticsUtil.getLogAgent().onEvent("0042");
								break;
							}
						}
					}).show();
			break;
		// 自动登录
		case R.id.st_auto_login:
			// Flips the flag, swaps the checkbox drawable on the clicked view and saves at once;
			// the field changes only here and in onCreate.
			if (autoLogin) {
				autoLogin = false;
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_normal, 0);
			} else {
				autoLogin = true;
				((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.checkbox_press, 0);
			}
			preference.edit().putBoolean("autoLogin", autoLogin).commit();
			break;
		}
	}
}
