/*
 * Returning true from enoughToFilter stops the typed-character threshold from holding back
 * filtering and the dropdown.
 */
package com.dorvonor.mmeeting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 会议主题输入框: the suggestion list shows whatever has been typed, even nothing.
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}
}
