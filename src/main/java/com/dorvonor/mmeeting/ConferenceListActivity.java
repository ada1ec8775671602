/*
 * Shows conferences in three expandable groups: ongoing (group 0), scheduled (group 1) and history
 * (group 2). The scheduled and history lists come from the local store, split by the current time.
 * The ongoing list is seeded from history entries that started within the last minute and then
 * replaced by a server query run on a background thread; ongoing entries are removed from the
 * other two lists by local id. Each query result posts another query 10 s later, but only between
 * onResume and onPause. Without connectivity, a broadcast receiver restarts the query when the
 * network returns. A one-time popup guide highlights the first ongoing row and closes on touch or
 * key.
 */
package com.dorvonor.mmeeting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorvonor.mmeeting.application.PhoneGolbal;
import com.dorvonor.mmeeting.control.ConferenceControl;
import com.dorvonor.mmeeting.control.LoginControl;
import com.dorvonor.mmeeting.entity.ConferenceInfo;
import com.dorvonor.mmeeting.util.ConnectionDetector;
import com.dorvonor.mmeeting.util.LogUtils;
import com.dorvonor.mmeeting.util.LoginHintUtils;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.Utils;
import com.dorvonor.mmeeting.view.ConferenceListHighlighterView;
import com.dorvonor.mmeeting.view.CustomerDialogBuilder;
import com.dorvonor.mmeeting.widget.ConferenceWidget;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ConferenceListActivity extends TracingActivity {

	/**
	 * 轮询时间，单位ms
	 */
	private static final int LOOPING_QUERY_TIME = 10 * 1000;

	private TextView createText;
	private ImageView noConference;
	private ExpandableListView mExpandableListView;
	/**
	 * The adapter reads these three lists by group index on every redraw; most updates replace a
	 * list reference instead of editing the list.
	 */
	private List<ConferenceInfo> mHisConferences;
	private List<ConferenceInfo> mScheduleConferences;
	private List<ConferenceInfo> mUnderGoingConferences;
	private MyExpandableListAdapter adapter;
	private SharedPreferences preference;
	/**
	 * Formats a conference start time with three spaces between the date and the clock time.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd   HH:mm");
	private final ConnectionDetector cd = new ConnectionDetector(this);
	/**
	 * Non-null after a query thread found no connectivity; checkInternetAndReceiver uses it to
	 * tell whether a query is still waiting for the network.
	 */
	private ConnectionChangeReceiver receiver = null;
	/**
	 * Counts retries after a first query returned null; only one retry is made, and the count is
	 * reset when onResume reloads the lists.
	 */
	private int retryTimes = 0;
	/**
	 * Created when the activity is constructed, so its delayed runnables run on that thread's
	 * looper.
	 */
	private final Handler queryHandler = new Handler();
	private final OnLoopingQueryResults onLoopingQueryResult = new OnLoopingQueryResults();
	/**
	 * Cleared in onPause and set in onResume; checked both before a query is posted and when it
	 * fires, so no looping query starts while the activity is paused.
	 */
	private boolean isLoopingQuery = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// loadConferenceList sets the visibility of mExpandableListView and noConference, so both
		// views must be found before it runs.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_conference_list);
		preference = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE);
		createText = (TextView) findViewById(R.id.createText);
		createText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//先检测是否登入
				if (LoginControl.getInstance().isLogin()) {
					showCreateConference();
					StatisticsUtil.getLogAgent().onEvent("0094");
					StatisticsUtil.getLogAgent().onEvent("0095");
				} else {
					LoginHintUtils.askToLogin(ConferenceListActivity.this, R.string.ask_to_login_create);
					StatisticsUtil.getLogAgent().onEvent("0077");
					StatisticsUtil.getLogAgent().onEvent("0072");
				}
			}
		});
		mExpandableListView = (ExpandableListView) findViewById(R.id.conferenceList);
		noConference = (ImageView) findViewById(R.id.noConference);

		// The lists must be non-null before the adapter is attached, because the list view asks
		// for child counts as soon as the adapter is set.
		loadConferenceList();

		adapter = new MyExpandableListAdapter();
		mExpandableListView.setAdapter(adapter);
		// 分组标题不响应点击
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes every group click, so the groups that expandGroup opened
				// can never be collapsed.
				return true;
			}
		});
		mExpandableListView.setOnChildClickListener(onChildClickListener);
		// Each notifyDataSetChanged with at least one ongoing conference calls showGuide, which
		// checks the stored flag and any open window itself.
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				//如果后台数据更新
				if (null != mUnderGoingConferences && mUnderGoingConferences.size() > 0 ) {
					showGuide();
				}
			}
		});
		expandGroup(adapter);

	}

	private final ExpandableListView.OnChildClickListener onChildClickListener = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			ConferenceInfo conferenceInfo = null;
			boolean toControl = false;
			// Ongoing rows open the control screen; scheduled and history rows open the detail
			// screen.
			if (groupPosition == 0) {
				conferenceInfo = mUnderGoingConferences.get(childPosition);
				toControl = true;
			} else if (groupPosition == 1) {
				conferenceInfo = mScheduleConferences.get(childPosition);
				// When a scheduled entry's access validate type is 0, the stored conference with
				// the same conference ID is fetched and its type is copied onto the list item
				// before the detail screen opens.
				if (conferenceInfo.getAccessValidateType() == 0)	{// 预约会议可能未设置密码
					ConferenceInfo updated = ConferenceControl.getInstance().getConferenceById(conferenceInfo.getConferenceKey().getConferenceID());
					if (updated != null)	{
						conferenceInfo.setAccessValidateType(updated.getAccessValidateType());
					}
				}
			} else if (groupPosition == 2) {
				conferenceInfo = mHisConferences.get(childPosition);
			}

			Intent intent = new Intent();

			if (toControl) {
				intent.setClass(ConferenceListActivity.this,
						ConferenceControlActivity.class);
			} else {
				intent.setClass(ConferenceListActivity.this,
						ConferenceDetailActivity.class);
			}
			// 这个值会不断变化，要注意
			PhoneGolbal.editConference = conferenceInfo;
			startActivity(intent);

			return false;
		}
	};

	/********************
	 * 以下是用户导航内容
	 * ************************/
	private PopupWindow guideWindow;
	/**
	 * Placed over the guide popup; it stays invisible until the runnable has found the row it
	 * highlights.
	 */
	private ConferenceListHighlighterView highlighter;
	/**
	 * Stays false until the highlight is placed, so earlier touches and keys are consumed without
	 * closing the guide.
	 */
	private boolean allowDismiss = false;
	/**
	 * Set when the guide is shown and cleared only by a user dismissal; onPause closes the window
	 * without clearing it, so the next onResume shows the guide again.
	 */
	private boolean showGuideOnResume = false;

	/**
	 * 显示用户导航
	 */
	@SuppressLint("InlinedApi")
	private void showGuide() {
		// Defaults to true, so the guide appears until dismissGuideWindow stores false.
		boolean shouldShowGuide = getSharedPreferences("com.dorvonor.mmeeting.perf", Context.MODE_PRIVATE)
				.getBoolean("showConferenceListGuide", true);
		// Scrolling to the top makes visible child 1 the first row of the ongoing group, which the
		// highlight runnable depends on.
		mExpandableListView.setSelection(0);
		if (shouldShowGuide && null == guideWindow) {
			if (guideWindow == null) {
				FrameLayout rootView = new FrameLayout(this);
				LayoutParams pl = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				rootView.setLayoutParams(pl);

				highlighter = new ConferenceListHighlighterView(this);
				highlighter.setImageResource(R.drawable.conference_list_highlighter_box);
				android.widget.FrameLayout.LayoutParams lp = new   android.widget.FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				highlighter.setLayoutParams(lp);
				highlighter.setVisibility(View.INVISIBLE);
				rootView.addView(highlighter);

				guideWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT,
						LayoutParams.MATCH_PARENT);
				// The popup must be focusable, or key events would not reach the root view's key
				// listener.
				guideWindow.setFocusable(true);

				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);
				rootView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (allowDismiss) {
							dismissGuideWindow();
						}
						// Every key is consumed while the guide is open, including back, whether
						// or not the guide can be dismissed yet.
						return true;
					}
				});
				rootView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (allowDismiss) {
							dismissGuideWindow();
						}
						return true;
					}
				});
			}

			guideWindow.showAtLocation(mExpandableListView,
					Gravity.LEFT, 0, 0);
			showGuideOnResume = true;
			// Rows may not be laid out yet, so the highlight is placed later by a runnable on the
			// list view's queue.
			mExpandableListView.post(showGuideRunnable);
		}
	}

	/**
	 * 等待列表项布局完成后高亮显示
	 */
	private final Runnable showGuideRunnable = new Runnable() {
		@Override
		public void run() {
			// Visible child 0 is the ongoing group header and child 1 its first conference row;
			// the runnable reposts itself until that row and its arrow view exist.
			View row = mExpandableListView.getChildAt(1);
			if (row == null) {
				mExpandableListView.post(this);
			} else {
				View rightArrow = row.findViewById(R.id.right_arrow);
				if (rightArrow == null) {
					mExpandableListView.post(this);
				} else {
					highlighter.highlight(rightArrow);
					allowDismiss = true;
				}
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// 显示用户引导
		if (showGuideOnResume) {
			showGuide();
		}
		// Must be set before checkInternetAndReceiver, because postQueryDelay does nothing while
		// the flag is false.
		isLoopingQuery = true;
		// 刷新会议
		checkInternetAndReceiver();
		// When the refresh flag is set, checkInternetAndReceiver has skipped the loop; reloading
		// the lists here starts a fresh async query, whose result starts the loop again.
		if (PhoneGolbal.needRefreshConferenceList) {
			retryTimes = 0;
			loadConferenceList();
			adapter.notifyDataSetChanged();
			PhoneGolbal.needRefreshConferenceList = false;
			// Tells the home-screen widget to refresh its own conference list.
			ConferenceWidget.sendBroadcast(this,
					"com.dorvonor.mmeeting.widget.refresh");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (receiver != null) {
			// Any receiver created by a query thread is unregistered here;
			// checkInternetAndReceiver registers it again on resume if there is still no network.
			unregisterReceiver(receiver);
		}

		// A query already posted still fires but finds the flag false and does nothing.
		isLoopingQuery = false;     // 停止轮询
		// Closes the popup without storing the dismissal and without a refresh, so the guide
		// returns on resume.
		doDismissGuideWindow(false);
	}

	/**
	 * 关闭用户引导
	 */
	private void dismissGuideWindow() {
		// 记住 不再显示
		preference
				.edit()
				.putBoolean("showConferenceListGuide", false)
				.commit();
		// Every key press that reaches onKeyDown comes through here, so it stores the flag whether
		// or not the guide was open.
		showGuideOnResume = false;
		doDismissGuideWindow(true);
	}

	private void doDismissGuideWindow(boolean refreshConf) {
		if (guideWindow != null) {
			guideWindow.dismiss();
			// The window is cleared before the refresh, because refreshOnGoingConfList returns
			// early while guideWindow is non-null.
			guideWindow = null;
			// 刷新会议列表
			if (refreshConf) {
				refreshOnGoingConfList();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		dismissGuideWindow();
		// A true result from Utils.showExitDialog consumes the key; otherwise the default handling
		// runs.
		return Utils.showExitDialog(this, keyCode) ? true
				: super.onKeyDown(keyCode, event);

	}

	private void showCreateConference() {
		final CustomerDialogBuilder builder = new CustomerDialogBuilder(this);
		String[] options = new String[2];
		options[0] = getString(R.string.schedule_conference);
		options[1] = getString(R.string.immediate_conference);

		// Index 1 picks an immediate conference; any other index keeps the schedule request code,
		// which is sent both as an extra and as the result request code.
		builder.setSelectView(R.string.select_conference_type, options,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						builder.dismiss();
						// 2：预约会议，1：即时会议
						int requestCode = ConferenceEditActivity.REQUEST_CODE_SCHEDULE_CONFERENCE;

						if (builder.getItemSelectedIndex() == 1) {
							requestCode = ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE;
						}

						Intent intent = new Intent(ConferenceListActivity.this,
								ConferenceEditActivity.class);
						intent.putExtra("requestCode", requestCode);
						startActivityForResult(intent, requestCode);
                        if (requestCode == ConferenceEditActivity.REQUEST_CODE_CREATE_IMMEDIATE_CONFERENCE) {
                            StatisticsUtil.setIsImmediate(true);
                            StatisticsUtil.getLogAgent().onEvent("0103");
                        } else {
                            StatisticsUtil.setIsImmediate(false);
                            StatisticsUtil.getLogAgent().onEvent("0096");
                        }

					}
				}, null);

		builder.show();
	}

	/**
	 * 删除已经在正在进行的会议表中的会议信息
	 */
	private void removeOnGoingConfFromHisAndSche() {
		// Builds new lists that keep only entries whose local id matches no ongoing entry, e.g.
		// history ids [3, 5, 7] with ongoing ids [5] become [3, 7].
		List<ConferenceInfo> temp = new ArrayList<ConferenceInfo>();
		// 移除历史会议
		for (int i = 0; i < mHisConferences.size(); i++) {
			int id = mHisConferences.get(i).getId();// 本地的id
			boolean isAdd = true;
			for (int j = 0; j < mUnderGoingConferences.size(); j++) {
				if (mUnderGoingConferences.get(j).getId() == id) {
					isAdd = false;
				}
			}
			if (isAdd) {
				temp.add(mHisConferences.get(i));
			}
		}
		mHisConferences = temp;

		temp = new ArrayList<ConferenceInfo>();
		// 移除预约会议
		for (int i = 0; i < mScheduleConferences.size(); i++) {
			int id = mScheduleConferences.get(i).getId();// 本地的id
			boolean isAdd = true;
			for (int j = 0; j < mUnderGoingConferences.size(); j++) {
				if (mUnderGoingConferences.get(j).getId() == id) {
					isAdd = false;
				}
			}
			if (isAdd) {
				temp.add(mScheduleConferences.get(i));
			}
		}
		mScheduleConferences = temp;
	}

	//判断查询出来的值和本地值是否不一致，不一致时返回true
	private boolean compareQueryAndLocal(List<ConferenceInfo> conferences){
		// Returns false only when the sizes match and every queried id is found locally: queried
		// [4, 9] against local [9, 4] gives false, while queried [4] against local [4, 9] gives
		// true on size alone.
		if (conferences.size() == mUnderGoingConferences.size()){
			boolean result = true;
			for (ConferenceInfo queried : conferences) {
				boolean has = false;
				for (ConferenceInfo conferenceInfo : mUnderGoingConferences) {
					if (queried.getId() == conferenceInfo.getId()) {
						has = true;
					}
				}
				if (!has) {
					result = false;
					break;
				}
			}
			if (result) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 延时后再次查询正在进行的会议
	 */
	private void postQueryDelay(){
			if (isLoopingQuery){
				// Drops the query still waiting, so a single chain of queries runs however many
				// results and resumes post one.
				queryHandler.removeCallbacksAndMessages(null);
				// The runnable checks the flag again because the activity may have paused during
				// the 10 s wait; its result goes to onLoopingQueryResult, which calls back here to
				// continue the loop.
				queryHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isLoopingQuery) {
							LogUtils.e("ConferenceListActivity", "loopingQuery");
							ConferenceControl.getInstance().queryOnGoingConference(onLoopingQueryResult);
						}
					}
				}, LOOPING_QUERY_TIME);
			}
	}


	/**
	 * 从服务器上获取正在进行中会议，没有网络时注册网络变化监听
	 */
	private void loadOnGoingConferenceAsync() {
		Thread queryConference = new Thread() {
			public void run() {
				LogUtils.e("queryConferenceInternet", "------");
				// The connectivity check and the query start both run on this new thread.
				boolean isConnection = cd.hasConnectivity();
				// 判断是否有上网
				if (isConnection) {
					LogUtils.e("isConnection", "true");
					if (receiver != null) {
						// onPause may already have unregistered the receiver, in which case
						// unregisterReceiver throws IllegalArgumentException; it is caught so the
						// query still runs.
						try {
							unregisterReceiver(receiver);
						} catch (Exception e) {
							e.printStackTrace();
						}
						receiver = null;
					}
					// The first query uses the retrying handler; later looping queries use
					// onLoopingQueryResult instead.
					OnGetQueryResultsImpl onResult = new OnGetQueryResultsImpl();
					ConferenceControl.getInstance().queryOnGoingConference(onResult);
				} else {
					LogUtils.e("isConnection", "false");
					receiver = new ConnectionChangeReceiver();
					IntentFilter filter = new IntentFilter(
							ConnectivityManager.CONNECTIVITY_ACTION);
					registerReceiver(receiver, filter);
				}

			}
		};
		queryConference.start();
	}

	/**
	 * 检测网络和广播接收者
	 */
	private void checkInternetAndReceiver() {
		// With no network and an existing receiver, it is registered again after onPause removed
		// it; with no network and no receiver, nothing happens.
		if (!cd.hasConnectivity()) {
			if (receiver != null) {
				//如果网络断开
				IntentFilter filter = new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(receiver, filter);
			}

		} else if (receiver != null) {
			//已经注册广播接收的对象，
			receiver = null;
			// The network came back while the activity was away, so the receiver is dropped and
			// the query runs now.
			loadOnGoingConferenceAsync();
		} else if (!PhoneGolbal.needRefreshConferenceList) { //不需要刷新列表时继续轮询
			postQueryDelay();
		}
	}

	/**
	 * 从本地数据库获取正在进行的会议
	 */
	private void loadOnGoingConferenceFromDB() {
		long time = System.currentTimeMillis();
		for (int i = 0; i < mHisConferences.size(); i++) {
			ConferenceInfo info = mHisConferences.get(i);
			// Moves entries that started within the last 60000 ms: with now at 1,000,000, a start
			// at 970,000 is moved, while one at 900,000 stays in history.
			if (time > info.getStartTime() && info.getStartTime() > time - 60000) {
				mHisConferences.remove(i);
				// Removal shifts the next element into index i, so i is stepped back to check it
				// on the next pass.
				i--;
				mUnderGoingConferences.add(info);
			}
		}
	}

	/**
	 * 加载本地的会议。进行的、预约的、历史的。
	 */
	private void loadConferenceList() {
		long time = System.currentTimeMillis();
		// The store call with true fills the history list, and with false the scheduled list, both
		// split at the same timestamp.
		mHisConferences = ConferenceControl
				.getInstance().getConferencesByTime(time, true);
		mScheduleConferences = ConferenceControl
				.getInstance().getConferencesByTime(time, false);
		mUnderGoingConferences = new ArrayList<ConferenceInfo>();

		loadOnGoingConferenceFromDB();
		// The server query only starts here; the visibility chosen below reflects local data, and
		// refreshOnGoingConfList updates it when results arrive.
		loadOnGoingConferenceAsync();

		// 还有数据库操作，还是检查一下
		if (mHisConferences == null) {
			mHisConferences = new ArrayList<ConferenceInfo>();
		}
		if (mScheduleConferences == null) {
			mScheduleConferences = new ArrayList<ConferenceInfo>();
		}

		// 判断是否显示空表示
		if (mHisConferences != null && mScheduleConferences != null
				&& mUnderGoingConferences != null && (!mHisConferences.isEmpty()
						|| !mScheduleConferences.isEmpty() || !mUnderGoingConferences.isEmpty())) {
			mExpandableListView.setVisibility(View.VISIBLE);
			noConference.setVisibility(View.GONE);
		} else {
			mExpandableListView.setVisibility(View.GONE);
			noConference.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 展开列表
	 */
	private void expandGroup(MyExpandableListAdapter adapter) {
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			mExpandableListView.expandGroup(i);
		}
		// Selecting group 0 scrolls the list to the ongoing section.
		mExpandableListView.setSelectedGroup(0);
	}

	/**
	 * 查询出正在进行的会议后，剔除 自己的历史或者预约会议
	 */
	private void refreshOnGoingConfList() {
		// While the guide is open the list is not changed under the highlight; dismissing the
		// guide calls this again.
		if (null != guideWindow ){
			return;
		}
		// Runs on the caller's thread; each shown caller already runs on the UI thread.
		removeOnGoingConfFromHisAndSche();
		// Runs on the UI thread, where the query callbacks hand their lists over.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// The list shows once a group has conferences, though none were there at load time.
				boolean empty = mHisConferences.isEmpty() && mScheduleConferences.isEmpty() && mUnderGoingConferences.isEmpty();
				mExpandableListView.setVisibility(empty ? View.GONE : View.VISIBLE);
				noConference.setVisibility(empty ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 
	 * 适配器
	 * 
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {

		@Override
		public ConferenceInfo getChild(int groupPosition, int childPosition) {
			ConferenceInfo info = null;
			if (groupPosition == 0) {
				info = mUnderGoingConferences.get(childPosition);
			} else if (groupPosition == 1) {
				info = mScheduleConferences.get(childPosition);
			} else if (groupPosition == 2) {
				info = mHisConferences.get(childPosition);
			}
			return info;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			int count = 0;
			if (groupPosition == 0) {
				count = mUnderGoingConferences.size();
			} else if (groupPosition == 1) {
				count = mScheduleConferences.size();
			} else if (groupPosition == 2) {
				count = mHisConferences.size();
			}
			return count;
		}

		private final class ConferenceViewHolder {
			public TextView conferenceName;
			public TextView conferenceDate;
			public TextView conferenceCount;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View view = null;
			ConferenceViewHolder cvh = null;
			ConferenceInfo ci = getChild(groupPosition, childPosition);
			// A null conference, which only happens for group positions outside 0 to 2, returns a
			// null view.
			if (ci != null) {
				LogUtils.i("child view", ci.toString());
				if (convertView == null) {
					// Rows are inflated once and then reused, with their text views kept in the
					// tag to avoid repeated lookups.
					convertView = getLayoutInflater().inflate(
							R.layout.item_conference_child, parent, false);
					cvh = new ConferenceViewHolder();
					cvh.conferenceName = (TextView) convertView
							.findViewById(R.id.conferenceName);
					cvh.conferenceDate = (TextView) convertView
							.findViewById(R.id.conferenceTime);
					cvh.conferenceCount = (TextView) convertView
							.findViewById(R.id.conferenceMemberCount);
					convertView.setTag(cvh);
				} else {
					cvh = (ConferenceViewHolder) convertView.getTag();
				}
				// 会议名称过长时省略显示
				cvh.conferenceName.setText(Utils.ellipsize(
						ci.getSubject(), 5));
				cvh.conferenceDate.setText(dateFormat.format(ci.getStartTime()));
				cvh.conferenceCount.setText(ci.getAttendees().size() + getString(R.string.people));
				view = convertView;
			}

			return view;
		}

		@Override
		public String getGroup(int groupPosition) {
			String groupName = "";
			switch (groupPosition) {
			case 0:
				groupName = getString(R.string.under_going_conference);
				break;
			case 1:
				groupName = getString(R.string.scheduled_conference);
				break;
			case 2:
				groupName = getString(R.string.history_conference_visited);
				break;

			default:
				groupName = "";
				break;
			}
			return groupName;
		}

		@Override
		public int getGroupCount() {
			return 3;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		private final class ConferenceGroupViewHolder {
			public TextView groupName;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			ConferenceGroupViewHolder cvh = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.item_conference_group, null);
				cvh = new ConferenceGroupViewHolder();
				cvh.groupName = (TextView) convertView
						.findViewById(R.id.conferenceGroupName);
				convertView.setTag(cvh);
			} else {
				cvh = (ConferenceGroupViewHolder) convertView.getTag();
			}
			cvh.groupName.setText(getGroup(groupPosition));

			// Scheduled and history headers get a 25 dp top margin converted to pixels, which
			// separates the sections; the ongoing header at the top gets none.
			if (groupPosition == 2) {
				cvh.groupName
						.setPadding(0, Utils.dip2px(ConferenceListActivity.this, 25f),
								0, 0);
			} else if (groupPosition == 1) {
				cvh.groupName
						.setPadding(0, Utils.dip2px(ConferenceListActivity.this, 25f),
								0, 0);
			} else if (groupPosition == 0) {
				cvh.groupName.setPadding(0, 0, 0, 0);
			}

			// Disabled and without a background, a header shows no press state, which matches the
			// group click listener that ignores clicks.
			convertView.setEnabled(false);
			convertView.setBackgroundResource(0);

			return convertView;

		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	/**
	 * 
	 * 网络状态监听
	 *
	 */
	public class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.e("receiver", "--------");
			// Any connectivity broadcast with a live connection restarts the query, and that query
			// unregisters this receiver.
			if (cd.hasConnectivity()) {
				loadOnGoingConferenceAsync();
			}
		}
	}

	private class OnLoopingQueryResults implements ConferenceControl.OnGetQueryResults{
		@Override
		public void onGetQueryResults(final List<ConferenceInfo> conferences) {
			// A null result leaves the lists unchanged but still schedules the next query.
			if (conferences != null) {
				// The lists the adapter reads are replaced on the UI thread, never while it draws.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only when the ongoing set changed are the scheduled and history lists
						// reloaded from the store, so entries removed earlier as ongoing can come
						// back once they end.
						if (compareQueryAndLocal(conferences)) {
							LogUtils.e("ConferenceListActivity", "query Result is different form local");
							long time = System.currentTimeMillis();
							mHisConferences = ConferenceControl.getInstance().getConferencesByTime(time, true);
							mScheduleConferences = ConferenceControl.getInstance().getConferencesByTime(time, false);

							mUnderGoingConferences = conferences;
							refreshOnGoingConfList();
						}
					}
				});
			}
			// Posting from the callback thread is allowed because queryHandler is bound to its own
			// looper.
			postQueryDelay();
		}
	}

	private class OnGetQueryResultsImpl implements ConferenceControl.OnGetQueryResults{
		@Override
		public void onGetQueryResults(
				final List<ConferenceInfo> conferences) {
			// 如果第一次查询失败，进行重试，重试一次
			synchronized (this) {
				// 会议查询为空，再次查询
				if (conferences == null && retryTimes < 1) {
					LogUtils.e("queryConference is null", "-----");
					loadOnGoingConferenceAsync();
					retryTimes++;
					// 会议查询成功或者重试次数达到
				} else {
					// An empty result keeps whatever ongoing entries were taken from the local
					// store, instead of clearing them.
					if (conferences != null && !conferences.isEmpty()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mUnderGoingConferences = conferences;
								refreshOnGoingConfList();
							}
						});
						notifyAll();
					}
					// Reached after success, after an empty result and after the retry is used up,
					// so the looping query starts in every case except a pending retry.
					postQueryDelay();
				}
			}
		}
	}

}
