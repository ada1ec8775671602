package com.dorvonor.mmeeting;

import android.os.Bundle;

public class WebCallActivity extends WoodHeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_web_call);

		initUI();
	}

	private void initUI() {
		// Works only because setContentView already built the header. Before that the button field
		// is null.
		hideRightButton();
		setTitle(R.string.web_call);
	}

}
