/*
 * Shows the tariff list layout inside the shared wooden header and sets its title.
 */
package com.dorvonor.mmeeting;

import android.os.Bundle;

public class TariffInfoActivity extends WoodHeaderActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tariff_list);
		setTitle(R.string.tariff_list);

	}

}
