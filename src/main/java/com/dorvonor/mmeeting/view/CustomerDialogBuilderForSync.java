/*
 * Passes the sync layout to the CustomerDialogBuilder constructor and adds no behaviour of its
 * own.
 */
package com.dorvonor.mmeeting.view;

import android.app.Activity;

import com.dorvonor.mmeeting.R;

/**
 * 同步结果对话框: the dialog of CustomerDialogBuilder on the sync layout, whose two message lines
 * hold the local and the cloud changes.
 */
public class CustomerDialogBuilderForSync extends CustomerDialogBuilder {

	public CustomerDialogBuilderForSync(Activity mActivity) {
		super(mActivity, R.layout.dialog_layout_sync);
	}
}
