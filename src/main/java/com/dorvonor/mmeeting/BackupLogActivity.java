/*
 * Lists stored sync records in a ListView, one row per SyncLog returned by SyncLogControl, and
 * reveals a no-record text when that list is empty. Each row shows the record time, the action
 * label with a suffix chosen by the result, and the local and cloud counts.
 */
package com.dorvonor.mmeeting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvonor.mmeeting.control.SyncLogControl;
import com.dorvonor.mmeeting.entity.SyncLog;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class BackupLogActivity extends WoodHeaderActivity {

	private ListView logList;
	private TextView noRecordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.record);
		setContentView(R.layout.layout_backup_log);

		logList = (ListView) findViewById(R.id.backup_log);
		noRecordText = (TextView) findViewById(R.id.norecord);
		SyncLogAdapter synclogAdapter = new SyncLogAdapter(this,
				SyncLogControl.getInstance().getSyncLog(BackupLogActivity.this),
				R.layout.item_log);
		logList.setAdapter(synclogAdapter);

		// The empty-state text is only ever shown, since the list is loaded once here.
		if (synclogAdapter.getCount() == 0)
			noRecordText.setVisibility(View.VISIBLE);
	}

	/**
	 * Adapter over a fixed list. It keeps every built row in views, keyed by position, so each row
	 * is inflated and filled once and convertView is never used.
	 */
	private class SyncLogAdapter extends BaseAdapter {

		private List<SyncLog> list;
		private Context context;
		private int itemLayoutId;
		private HashMap<Integer, View> views = new HashMap<Integer, View>();
		private SimpleDateFormat simpleDateFormat ;

		public SyncLogAdapter(Context context, List<SyncLog> list,
				int itemLayoutId) {
			// The pattern uses a two-digit year and 24-hour time.
			simpleDateFormat= new SimpleDateFormat("yy-MM-dd HH:mm");
			this.list = list;
			this.context = context;
			this.itemLayoutId = itemLayoutId;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = views.get(position);
			if (view == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				view = layoutInflater.inflate(itemLayoutId, parent, false);
				TextView syncTime = (TextView) view.findViewById(R.id.sync_time);
				TextView syncType = (TextView) view.findViewById(R.id.sync_type);
				TextView syncStatusLocal = (TextView) view
						.findViewById(R.id.sync_status_local);
				TextView syncStatusCloud = (TextView) view
						.findViewById(R.id.sync_status_cloud);
				SyncLog syncLog = list.get(position);
				
				Integer typeTextId = null;

				// logged type: 0 = download, 1 = upload, 2 = merge
				switch (syncLog.getType()) {
					// This type numbering differs from the 2, 4 and 5 action codes used in
					// BackupActivity.
					case 0:
						typeTextId = R.string.download_address;
						break;
					case 1:
						typeTextId = R.string.upload_address;
						break;
					case 2:
						typeTextId = R.string.merge_address;
						break;
					// Any other type falls back to the upload label.
					default:
						typeTextId = R.string.upload_address;
						break;
				}
				syncTime.setText(simpleDateFormat.format(syncLog.getTime().getTime()));
				// A result of 0 picks the first suffix; any other value picks the second.
				syncType.setText(getString(typeTextId)
						+ (syncLog.getResult() == 0?"\u5931\u8d25":"\u6210\u529f"));
				syncStatusLocal.setText(getString(R.string.sync_local_status) + 
										syncLog.getLocalAdded() + ";\u4fee\u6539" + 
										syncLog.getLocalUpdated() +  ";\u5220\u9664" + 
										syncLog.getLocalDeleted());
				syncStatusCloud.setText(getString(R.string.sync_cloud_status) + 
										syncLog.getCloudAdded() +  ";\u4fee\u6539" + 
										syncLog.getCloudUpdated() + ";\u5220\u9664" + 
										syncLog.getCloudDeleted());
				// Cached so that scrolling back reuses the filled row without rebuilding it.
				views.put(position, view);
			}
			return view;
		}
	}

}
