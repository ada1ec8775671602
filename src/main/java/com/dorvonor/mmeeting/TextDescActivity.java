package com.dorvonor.mmeeting;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.widget.TextView;

import com.dorvonor.mmeeting.view.BoldTextSpan;

public class TextDescActivity extends WoodHeaderActivity {

	public static final String EXTRA_TYPE = "type";

	public static final int TYPE_USER_SERVICE_PROTOCAL = 1;
	public static final int TYPE_COPYRIGHT_DESCRIPTION = 2;
	public static final int TYPE_CONTACT_US = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_text_desc);

		int titleId = R.string.user_service_protocol;
		int contentId = R.string.user_service_protocal_content;

		int type = getIntent().getIntExtra(EXTRA_TYPE,
				TYPE_USER_SERVICE_PROTOCAL);
		switch (type) {
		case TYPE_COPYRIGHT_DESCRIPTION:
			titleId = R.string.copyright_description;
			contentId = R.string.copyright_description_content;
			break;
		case TYPE_CONTACT_US:
			titleId = R.string.contact_us;
			contentId = R.string.contact_us_content;
			break;
		case TYPE_USER_SERVICE_PROTOCAL:
		default:

			break;
		}

		setTitle(titleId);

		TextView descView = (TextView) findViewById(R.id.text_desc_content);

		switch (type) {
		case TYPE_USER_SERVICE_PROTOCAL:
			String protocal = getString(contentId);
			SpannableString sp = new SpannableString(protocal);

			String[] boldedStrings = getResources().getStringArray(
					R.array.bolded_texts);
			// Each listed phrase is bolded only at its first occurrence, and a phrase absent from
			// the text is skipped.
			for (int i = 0; i < boldedStrings.length; i++) {
				int start = protocal.indexOf(boldedStrings[i]);
				if (start >= 0) {
					int end = start + boldedStrings[i].length();
					sp.setSpan(new BoldTextSpan(), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			descView.setText(sp);
			break;
		case TYPE_COPYRIGHT_DESCRIPTION:
		case TYPE_CONTACT_US:
		default:
			descView.setText(contentId);
			break;
		}

		if (type == TYPE_COPYRIGHT_DESCRIPTION) {
			String versionName = "";
			try {
				PackageInfo info = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				versionName = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			descView.setText(String.format(
					getString(R.string.copyright_description_content),
					getString(R.string.app_name), versionName));
		}

		if (type == TYPE_CONTACT_US || type == TYPE_COPYRIGHT_DESCRIPTION) {
			// Uses an 18 sp text size with 3 px of extra line spacing and a multiplier of 1.
			descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			descView.setLineSpacing(3, 1);
		}
	}
}
