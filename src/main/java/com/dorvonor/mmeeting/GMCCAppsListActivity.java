/*
 * Lists apps fetched by GMCCListAppsControl, each row with an action button, and opens
 * GMCCAppDetailActivity for a tapped row. onCreate waits until the root layout has been laid out
 * before showing a loading popup and starting the fetch. It also preloads package info and
 * registers for status updates. A successful fetch installs an AppsListAdapter and hides the
 * popup. A failed fetch hides the popup, hides the list, and shows an error text with a button to
 * system settings. Each row's button label comes from PackageInfoPreloader's status, and status
 * updates redraw the rows.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.control.GMCCListAppsControl;
import com.dorvonor.mmeeting.entity.GMCCAppEntry;
import com.dorvonor.mmeeting.loader.HttpResponseEntity;
import com.dorvonor.mmeeting.util.AppStatusUpdateListener;
import com.dorvonor.mmeeting.util.PackageInfoPreloader;
import com.dorvonor.mmeeting.util.PackageUtil;
import com.dorvonor.mmeeting.util.StatisticsUtil;
import com.dorvonor.mmeeting.util.imageview.ImageViewUtil;
import com.dorvonor.mmeeting.view.LoadingPopupWindow;

import java.io.FileNotFoundException;
import java.util.List;

public class GMCCAppsListActivity extends WoodHeaderActivity implements AppStatusUpdateListener {
	private static final String TAG = "GMCCAppsListActivity";
	protected static final int APPS_LIST_FETCHED = 0;
	private LinearLayout layout;
	private ListView appsList;
	private LayoutInflater inflater;
	/**
	 * Null until the first successful fetch that returns entries; the click and status callbacks
	 * check for that.
	 */
	private AppsListAdapter adapter;
	/**
	 * Created once inside the posted runnable and null until then, hence the null checks wherever
	 * it is hidden.
	 */
	private LoadingPopupWindow inProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gmcc_apps_list);
		setTitle(R.string.gmcc_apps_download);
		inflater = LayoutInflater.from(this);

		layout = (LinearLayout)findViewById(R.id.activity_layout);
		appsList = (ListView)findViewById(R.id.gmcc_apps_list);
		
		// Posting delays the popup until the layout is attached to its window, which a popup
		// anchored on a view needs. The fetch starts right after the popup is shown.
		layout.post(new Runnable() {
            @Override
            public void run() {
				if (inProgress == null) {
					inProgress = new LoadingPopupWindow(GMCCAppsListActivity.this);
					inProgress.show(layout, getString(R.string.loading_apps), false);
				}
				
				fetchAppsList();
            }
        });
		// The status lookups in getView come from PackageInfoPreloader, so its loading starts here
		// alongside the fetch.
		PackageInfoPreloader.preLoad(this);
		PackageInfoPreloader.registerAppStatusUpdateListener(this);
		
		StatisticsUtil.getLogAgent().onEvent("0132"); // 百宝箱页面
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back hides the loading popup first so it is not left showing over a finishing screen,
		// then finishes without the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (inProgress != null) {
				inProgress.hide();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Balances the registration in onCreate, so a destroyed screen is no longer notified.
		PackageInfoPreloader.unregisterAppStatusUpdateListener(this);
		super.onDestroy();
	}

	private void fetchAppsList() {
		// Both callbacks post to the UI thread before touching views, since the listener may be
		// called from another thread.
		GMCCListAppsControl.getInstance().fetchAppsList(new GMCCListAppsControl.OnResponseListener() {
			@Override
			public void onResponseSuccess(final HttpResponseEntity response) {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GMCCAppEntry.EntryGroup entries = (GMCCAppEntry.EntryGroup)response.getResponseObject();
						// A null result object leaves the list without an adapter, so it stays
						// empty, though the popup is still hidden.
						if (entries != null) {
							adapter = new AppsListAdapter(entries.entries);
							appsList.setAdapter(adapter);
							appsList.setOnItemClickListener(onAppClickListener);
						}

						if (inProgress != null) {
							inProgress.hide();
						}
					}
				});
			}

			@Override
			public void onResponseFail(HttpResponseEntity response) {
				Log.d(TAG, "Failed to fetch app lists.");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (inProgress != null) {
							inProgress.hide();
						}

						// The error view swaps the list for a message and a button that opens the
						// system settings screen.
						TextView noApp = (TextView) findViewById(R.id.noApp);
						noApp.setText(R.string.gmcc_apps_error);
						noApp.setVisibility(View.VISIBLE);
						Button check_internet = (Button) findViewById(R.id.check_internet);
						check_internet.setVisibility(View.VISIBLE);
						check_internet.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								startActivity(new Intent(
										Settings.ACTION_SETTINGS));
							}
						});
						appsList.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	private AdapterView.OnItemClickListener onAppClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(GMCCAppsListActivity.this, GMCCAppDetailActivity.class);
			// The entry extra is added only once an adapter exists; the detail screen reads it
			// back under the same key.
			if (adapter != null) {
				it.putExtra(GMCCAppDetailActivity.EXTRA_GMCC_APP_ENTRY, adapter.getItem(position));
			}
			startActivity(it);
		}
	};
	
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		public ImageView icon;
		public TextView name;
		public TextView desc;
		public Button downloadBtn;
	}
	
	private class AppsListAdapter extends BaseAdapter {
		private List<GMCCAppEntry> entries = null;

		public AppsListAdapter(List<GMCCAppEntry> appsEntries) {
			entries = appsEntries;
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows and yields null items.
			return entries != null ? entries.size() : 0;
		}

		@Override
		public GMCCAppEntry getItem(int position) {
			return entries != null ? entries.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports the same id, -1; clicks use the position instead.
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_app_entry, null);
				holder = new ViewHolder();
				holder.icon = (ImageView)convertView.findViewById(R.id.app_entry_icon);
				holder.name = (TextView)convertView.findViewById(R.id.app_entry_name);
				holder.desc = (TextView)convertView.findViewById(R.id.app_entry_desc);
				holder.downloadBtn = (Button)convertView.findViewById(R.id.app_entry_download);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			GMCCAppEntry entry = entries.get(position);
			
			ImageViewUtil.showNetImage(holder.icon, entry.getImageUrl());
			holder.name.setText(entry.getAppName());
			holder.desc.setText(entry.getDescription());
			// The shared listener needs the entry, so the button's tag carries it. Unlike the
			// detail screen, status 2 here shows open rather than installed, and status 1 uses the
			// update drawable.
			holder.downloadBtn.setOnClickListener(onDownloadClicked);
			holder.downloadBtn.setTag(entry);
			
			switch (PackageInfoPreloader.getAppStatus(entry)) {
			case 0:
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_download);
				holder.downloadBtn.setTextColor(getResources().getColorStateList(R.color.download_text_color));
				holder.downloadBtn.setText(R.string.download);
				break;
			case 1:
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_update);
				holder.downloadBtn.setTextColor(getResources().getColorStateList(R.color.download_text_color));
				holder.downloadBtn.setText(R.string.update);
				break;
			case 2:
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_open);
				holder.downloadBtn.setTextColor(getResources().getColorStateList(R.color.white));
				holder.downloadBtn.setText(R.string.open);
				break;
			case 3:
				holder.downloadBtn.setBackgroundResource(R.drawable.btn_download);
				holder.downloadBtn.setTextColor(getResources().getColorStateList(R.color.install_text_color));
				holder.downloadBtn.setText(R.string.install);
				break;
			// Other statuses keep whatever look the recycled row had before.
			default:
				break;
			}
			return convertView;
		}
		
		private View.OnClickListener onDownloadClicked = new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (view instanceof Button) {
					Button button = (Button)view;
					// As on the detail screen, the action follows the label. Download or update
					// views the URL, open launches the package by name, and install passes the
					// downloaded file to PackageUtil. An empty URL does nothing.
					String status = button.getText().toString();
					GMCCAppEntry entry = (GMCCAppEntry)view.getTag();
					if (TextUtils.isEmpty(entry.getDownloadUrl())) {
						return;
					}
					if (getString(R.string.download).equals(status) || getString(R.string.update).equals(status)) { 
						Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(entry.getDownloadUrl()));  
				        startActivity(intent);
					} else if (getString(R.string.open).equals(status)) {
						Intent intent = getPackageManager().getLaunchIntentForPackage(entry.getPkgName());  
						// A package without a launchable activity has no intent to start.
						if (intent != null) {
							startActivity(intent);
						}
					} else if (getString(R.string.install).equals(status)) {
						// Any failure, a missing file or otherwise, shows the same toast naming
						// the install action.
						try {
							PackageUtil.installPackage(GMCCAppsListActivity.this, PackageInfoPreloader.getDownloadFilePath(entry.getDownloadUrl()));
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(GMCCAppsListActivity.this, getString(R.string.operation_failed2,
									getString(R.string.install)), Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(GMCCAppsListActivity.this, getString(R.string.operation_failed2,
									getString(R.string.install)), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		};
	}

	@Override
	public void onAppStatusUpdate() {
		// notifyDataSetChanged re-runs getView, which re-reads each entry's status for its button.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
