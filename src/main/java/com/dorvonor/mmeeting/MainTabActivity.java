/*
 * Hosts the app's four main screens (conference list, contacts, groups, settings) as tabs of a
 * TabHost, switched by four custom LinearLayout buttons rather than the host's own indicators.
 * onCreate wires the buttons into mTabLayouts and registers the tabs. It then selects the tab
 * saved as "defaultView" in the shared preferences file and, when the launching intent carries
 * "redirectAfterLogin", opens the edit or detail screen on top. Clicks, and a new intent with the
 * create-conference flag, both go through updateTabById, which restyles every button and switches
 * the host by tag. The login profile is saved to and restored from the instance state bundle.
 */
package com.dorvonor.mmeeting;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.entity.Profile;
import com.dorvonor.mmeeting.util.PackageInfoPreloader;
import com.dorvonor.mmeeting.util.UncaughtExceptionUtil;
import com.dorvonor.mmeeting.util.ViewUtil;
import com.dorvonor.mmeeting.widget.ConferenceWidget;

import java.util.Collections;
import java.util.List;

/** 首页tab页面 */
public class MainTabActivity extends TabActivity {

	/** 标记额外信息，创建会议的标记key */
	public static final String EXTRA_FOR_CREATE_CONFERENCE = "extra_for_create_conference";

	/**
	 * Tags given to the tabs in setupIntent; updateTabById switches tabs by these same tags, so
	 * each must match between the two places.
	 */
	private static final String TAB_SPEC_CONFERENCE = "conference";
	private static final String TAB_SPEC_CONTACT = "contact";
	private static final String TAB_SPEC_GROUP = "group";
	private static final String TAB_SPEC_SETTINGS = "settings";

	private TabHost mHost;
	/**
	 * Buttons indexed 0 to 3 in the same order the tabs are added in setupIntent, so index i here
	 * and tab i of mHost are the same screen.
	 */
	private final LinearLayout[] mTabLayouts = new LinearLayout[4];

	View.OnClickListener onTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v != null) {

				try {
					// Hides the soft keyboard before switching so it does not stay over the new
					// tab; any failure is printed and ignored so the switch below still runs.
					InputMethodManager inputManager = (InputMethodManager) MainTabActivity.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
				}

				int id = v.getId();
				updateTabById(id);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main_tabs);

		// Order matters: the tab buttons and mHost must both exist before initDefaultTab indexes
		// mTabLayouts and calls mHost.
		initTabLayout();
		setupIntent();

		// Same preferences file PredilectionSettingActivity writes; "defaultView" falls back to 0,
		// the conference tab, and must be 0 to 3 because it indexes mTabLayouts.
		SharedPreferences preference = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
		int defaultView = preference.getInt("defaultView", 0);

		initDefaultTab(defaultView);
		ViewUtil.showUpdateDialog(this);

		PackageInfoPreloader.preLoad(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the package info preloaded in onCreate and removes the uncaught-exception
		// handler when UncaughtExceptionUtil has an instance.
		PackageInfoPreloader.release();
		UncaughtExceptionUtil ueu = UncaughtExceptionUtil.getInstance();
		if (ueu != null) {
			ueu.unInstallUncaughtExceptionHandler();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only a logged-out state is touched: the saved profile is put back, and if isLogin still
		// reports logged out afterwards the global profile is set to null instead of keeping the
		// restored value.
		if (!LoginControl.getInstance().isLogin()) {
			PhoneGolbal.loginProfile = (Profile) savedInstanceState.getSerializable("LOGIN_PROFILE");
			if (!LoginControl.getInstance().isLogin()) {
				PhoneGolbal.loginProfile = null;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 直接记录登录成功后返回的用户信息，再次启动时，直接从内存中读取用户信息，而不再登录
		if (LoginControl.getInstance().isLogin()) {
			outState.putSerializable("LOGIN_PROFILE", PhoneGolbal.loginProfile);
		}
	}

	/**
	 * Gives only the chosen button the pressed background, text colour and icon; the other buttons
	 * keep the look from the layout. Example: defaultView 2 selects tab 2 and sets
	 * tab_group_press_icon, while 0 or any value not in the switch keeps the conference icon.
	 */
	private void initDefaultTab(int defaultView) {
		mHost.setCurrentTab(defaultView);
		LinearLayout layout = mTabLayouts[defaultView];
		layout.setBackgroundResource(R.drawable.tab_press_bg);
		ImageView imageView = (ImageView) layout.getChildAt(0);
		TextView textView = (TextView) layout.getChildAt(1);
		textView.setTextColor(this.getResources().getColor(R.color.tab_text_color_press));

		int drawableId = R.drawable.tab_conference_press_icon;
		switch (defaultView) {
		case 1:
			drawableId = R.drawable.tab_contact_press_icon;
			break;
		case 2:
			drawableId = R.drawable.tab_group_press_icon;
			break;
		case 3:
			drawableId = R.drawable.tab_setting_press_icon;
			break;
		default:
			break;
		}
		imageView.setImageResource(drawableId);

		// 从登录页面跳转回来参数值
		Intent intent;
		// Reads -1 when the extra is absent, which falls to the default branch and opens nothing.
		int redirect = getIntent().getIntExtra("redirectAfterLogin", -1);
		switch (redirect) {
		// A value of 1 opens the conference editor with requestOriginator 1 and requestCode 2 as
		// extras.
		case 1:
			intent = new Intent(this, ConferenceEditActivity.class);
			intent.putExtra("requestOriginator", 1);
			intent.putExtra("requestCode", 2);
			startActivity(intent);
			break;
		case 2:
			// A value of 2 opens the detail screen for the conference whose id matches "confID",
			// handing it over through PhoneGolbal.editConference before the start.
			intent = new Intent(this, ConferenceDetailActivity.class);

			long currentTime = System.currentTimeMillis();
			List<ConferenceInfo> confs = ConferenceControl.getInstance().getConferencesByTime(currentTime, false);
			// "confID" is the local id of the widget's entry, so a conference that has gone since
			// opens nothing, and a shifted list still opens the one tapped.
			Collections.sort(confs, ConferenceWidget.confInfoCmp);
			int id = getIntent().getIntExtra("confID", -1);
			for (ConferenceInfo conf : confs) {
				if (conf.getId() == id) {
					PhoneGolbal.editConference = conf;
					startActivity(intent);
				}
			}
			break;
		default:
			// do nothing
			break;
		}
	}

	private void initTabLayout() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.tabBtnConference);
		layout.setOnClickListener(onTabClickListener);
		mTabLayouts[0] = layout;

		LinearLayout contactLayout = (LinearLayout) findViewById(R.id.tabBtnContact);
		contactLayout.setOnClickListener(onTabClickListener);
		mTabLayouts[1] = contactLayout;

		LinearLayout groupLayout = (LinearLayout) findViewById(R.id.tabBtnGroup);
		groupLayout.setOnClickListener(onTabClickListener);
		mTabLayouts[2] = groupLayout;

		LinearLayout settingLayout = (LinearLayout) findViewById(R.id.tabBtnSetting);
		settingLayout.setOnClickListener(onTabClickListener);
		mTabLayouts[3] = settingLayout;
	}

	/**
	 * Walks all four buttons. The one whose view id equals id is pressed and its tab is shown by
	 * tag; every other button is reset to no background, normal colour and plain icon. An id
	 * matching no button resets all four and leaves the current tab as it is. Each button needs an
	 * ImageView as child 0 and a TextView as child 1.
	 */
	private void updateTabById(int id) {

		for (LinearLayout layout : mTabLayouts) {
			ImageView imageView = (ImageView) layout.getChildAt(0);
			TextView textView = (TextView) layout.getChildAt(1);

			if (layout.getId() == id) {
				layout.setBackgroundResource(R.drawable.tab_press_bg);
				textView.setTextColor(this.getResources().getColor(R.color.tab_text_color_press));

				switch (layout.getId()) {
				case R.id.tabBtnConference:
					imageView.setImageResource(R.drawable.tab_conference_press_icon);
					mHost.setCurrentTabByTag(TAB_SPEC_CONFERENCE);
					break;
				case R.id.tabBtnContact:
					imageView.setImageResource(R.drawable.tab_contact_press_icon);
					mHost.setCurrentTabByTag(TAB_SPEC_CONTACT);
					break;
				case R.id.tabBtnGroup:
					imageView.setImageResource(R.drawable.tab_group_press_icon);
					mHost.setCurrentTabByTag(TAB_SPEC_GROUP);
					break;
				case R.id.tabBtnSetting:
					imageView.setImageResource(R.drawable.tab_setting_press_icon);
					mHost.setCurrentTabByTag(TAB_SPEC_SETTINGS);
					break;
				}

			} else {
				layout.setBackgroundDrawable(null);
				textView.setTextColor(this.getResources().getColor(R.color.tab_text_color_normal));

				switch (layout.getId()) {
				case R.id.tabBtnConference:
					imageView.setImageResource(R.drawable.tab_conference_icon);
					break;
				case R.id.tabBtnContact:
					imageView.setImageResource(R.drawable.tab_contact_icon);
					break;
				case R.id.tabBtnGroup:
					imageView.setImageResource(R.drawable.tab_group_icon);
					break;
				case R.id.tabBtnSetting:
					imageView.setImageResource(R.drawable.tab_setting_icon);
					break;
				}
			}
		}
	}


	/**
	 * Adds the tabs in the order conference, contact, group, settings, which gives them indices 0
	 * to 3 matching mTabLayouts and the defaultView values.
	 */
	private void setupIntent() {
		mHost = getTabHost();

		// conference
		Intent conferenceIntent = new Intent(this, ConferenceListActivity.class);
		mHost.addTab(buildTabSpec(TAB_SPEC_CONFERENCE, R.string.conference, R.drawable.conference_list_icon,
				conferenceIntent));

		// contact
		Intent contactListIntent = new Intent(this, ContactListActivity.class);
		mHost.addTab(buildTabSpec(TAB_SPEC_CONTACT, R.string.contact, R.drawable.conference_list_icon,
				contactListIntent));

		// group
		Intent groupIntent = new Intent(this, GroupListActivity.class);
		mHost.addTab(buildTabSpec(TAB_SPEC_GROUP, R.string.group, R.drawable.tab_group_icon, groupIntent));

		// setting
		Intent settingsIntent = new Intent(this, SettingsActivity.class);
		mHost.addTab(buildTabSpec(TAB_SPEC_SETTINGS, R.string.setting, R.drawable.tab_setting_icon, settingsIntent));
	}

	/**
	 * 构建标签
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		// Each tab's content is an Intent, so TabActivity starts that activity inside the tab; the
		// label and icon come from resources.
		return mHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the value 1 selects the conference tab; a missing extra reads as -1 and leaves the
		// tabs unchanged.
		int flag = intent.getIntExtra(EXTRA_FOR_CREATE_CONFERENCE, -1);
		if (flag == 1) {
			updateTabById(R.id.tabBtnConference);
		}
	}

}
