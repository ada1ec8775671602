/*
 * Shows one app entry that the intent passes as a serializable extra: its icon, name, size, a
 * shortened update time, its description and one action button. The button's label and look come
 * from PackageInfoPreloader's status for the entry, and its tag holds the download URL. The click
 * handler picks its action by comparing the label with string resources. While the screen lives it
 * is registered with PackageInfoPreloader, so status updates redraw the button.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvonor.mmeeting.entity.GMCCAppEntry;
import com.dorvonor.mmeeting.util.AppStatusUpdateListener;
import com.dorvonor.mmeeting.util.PackageInfoPreloader;
import com.dorvonor.mmeeting.util.PackageUtil;
import com.dorvonor.mmeeting.util.imageview.ImageViewUtil;

import java.io.FileNotFoundException;

public class GMCCAppDetailActivity extends WoodHeaderActivity implements AppStatusUpdateListener {
	/**
	 * Key under which the caller puts the GMCCAppEntry; the list screen uses it when a row is
	 * tapped.
	 */
	public static String EXTRA_GMCC_APP_ENTRY = "extra_gmcc_all_entry";
	
	private ImageView appIcon;
	private TextView appName;
	private TextView appSize;
	private TextView appUpdateTime;
	private Button appDownload;
	private TextView appDesc;
	private GMCCAppEntry mGMCCAppEntry;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_gmcc_app_detail);
		setTitle(R.string.gmcc_app_detail);
		Intent intent = getIntent();
		mGMCCAppEntry = (GMCCAppEntry) intent.getSerializableExtra(EXTRA_GMCC_APP_ENTRY);
		appIcon = (ImageView)findViewById(R.id.app_icon);
		appName = (TextView)findViewById(R.id.app_name);
		appSize = (TextView)findViewById(R.id.app_size);
		appUpdateTime = (TextView)findViewById(R.id.app_update_time);
		appDownload = (Button)findViewById(R.id.app_download);
		appDesc = (TextView)findViewById(R.id.app_desc);
		
		ImageViewUtil.showNetImage(appIcon, mGMCCAppEntry.getImageUrl());
		appName.setText(mGMCCAppEntry.getAppName());
		// The size is divided by 1048576 before formatting, so 3145728 becomes 3.0 in the app_size
		// string.
		appSize.setText(String.format(getString(R.string.app_size), mGMCCAppEntry.getSize() / (1024f * 1024f)));
		String updateTime = mGMCCAppEntry.getUpdateTime();
		// A null time becomes empty, which leaves only the label text. Otherwise at most the first
		// 10 characters are kept, so "abcdefghijkl" shows as "abcdefghij" and a 7-character value
		// stays whole.
		if (updateTime == null) {
			updateTime = "";
		}
		if (!TextUtils.isEmpty(updateTime)) {
			updateTime = updateTime.substring(0, 10 <= updateTime.length() ? 10 : updateTime.length());
		}
		appUpdateTime.setText(getString(R.string.app_update_time) + updateTime);
		appDesc.setText(mGMCCAppEntry.getDescription());
		
		refreshDownloadButton();
		appDownload.setOnClickListener(onDownloadClicked);
		
		// Paired with the unregister in onDestroy, so status updates stop once the screen is gone.
		PackageInfoPreloader.registerAppStatusUpdateListener(this);
	}
	@Override
	protected void onDestroy() {
		PackageInfoPreloader.unregisterAppStatusUpdateListener(this);
		super.onDestroy();
	}
	
	private View.OnClickListener onDownloadClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// The action follows the visible label. Download or update opens the URL in a viewer,
			// installed does nothing, and install hands the downloaded file to PackageUtil. An
			// empty URL tag ends the click with no action.
			if (view instanceof Button) {
				Button button = (Button)view;
				String downloadUrl = null;
				String status = button.getText().toString();
				downloadUrl = (String) view.getTag();
				if (TextUtils.isEmpty(downloadUrl)) {
					return;
				}
				if (getString(R.string.download).equals(status) || getString(R.string.update).equals(status)) {
					Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));  
			        startActivity(intent);
				} else if (getString(R.string.installed).equals(status)) {
					// already installed: nothing to do
				} else if (getString(R.string.install).equals(status)) {
					// A missing file and any other exception both end in the same failure toast,
					// with the install label filled into operation_failed2.
					try {
						PackageUtil.installPackage(GMCCAppDetailActivity.this, PackageInfoPreloader.getDownloadFilePath(downloadUrl));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						Toast.makeText(GMCCAppDetailActivity.this, getString(R.string.operation_failed2,
								getString(R.string.install)), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(GMCCAppDetailActivity.this, getString(R.string.operation_failed2,
								getString(R.string.install)), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	};

	private void refreshDownloadButton() {
		// The tag is reset on every refresh, so the click handler reads this entry's URL.
		appDownload.setTag(mGMCCAppEntry.getDownloadUrl());
		switch (PackageInfoPreloader.getAppStatus(mGMCCAppEntry)) {
		case 0:
			appDownload.setBackgroundResource(R.drawable.btn_download);
			appDownload.setTextColor(getResources().getColorStateList(R.color.download_text_color));
			appDownload.setText(R.string.download);
			break;
		case 1:
			appDownload.setBackgroundResource(R.drawable.btn_open);
			appDownload.setTextColor(getResources().getColorStateList(R.color.white));
			appDownload.setText(R.string.update);
			break;
		case 2:
			appDownload.setBackgroundResource(R.drawable.btn_installed);
			appDownload.setTextColor(getResources().getColorStateList(R.color.installed_text_color));
			appDownload.setText(R.string.installed);
			break;
		case 3:
			appDownload.setBackgroundResource(R.drawable.btn_download);
			appDownload.setTextColor(getResources().getColorStateList(R.color.install_text_color));
			appDownload.setText(R.string.install);
			break;
		// Any other status leaves the button's earlier look and label in place, including the
		// layout's defaults on the first call.
		default:
			break;
		}
	}

	@Override
	public void onAppStatusUpdate() {
		refreshDownloadButton();
	}
}
