/*
 * Introduction screen with no title. Its single button opens BackupActivity and closes this
 * screen.
 */
package com.dorvonor.mmeeting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

public class BusinessIntroductionActivity extends WoodHeaderActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_business_introduction);
		setTitle("");
		ImageButton experience = (ImageButton) findViewById(R.id.st_experience);
		experience.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BusinessIntroductionActivity.this, BackupActivity.class);
				startActivity(intent);
				// Finishing here means Back from BackupActivity does not return to the
				// introduction.
				finish();
			}
		});
		
	}
}
