/*
 * Builds a date picker and a 24-hour time picker from one inflated layout, seeds them from the
 * caller's Calendar, and shows them in a CustomerDialogBuilder dialog. Only the confirm button
 * produces a result; cancel dismisses without calling the listener.
 */
package com.dorvonor.mmeeting.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.dorvonor.mmeeting.R;

import java.util.Calendar;

/**
 * 选择日期和时间的对话框
 */
public class DialogDateTimeAlert {

	public interface OnSetDateTimeListener {
		void onSetDateTime(Calendar dateTime);
	}

	/**
	 * Opens on initial; confirm hands the chosen date and minute to the listener.
	 */
	public static void show(Activity activity, Calendar initial, final OnSetDateTimeListener listener) {
		// activity and initial must be non-null.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout_date, null);
		final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker1);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker1);
		// Calendar.MONTH is zero-based, as DatePicker expects, so no conversion is needed.
		datePicker.updateDate(initial.get(Calendar.YEAR), initial.get(Calendar.MONTH),
				initial.get(Calendar.DAY_OF_MONTH));
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(initial.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(initial.get(Calendar.MINUTE));

		new CustomerDialogBuilder(activity).setTitle(R.string.conference_start_time)
				.setContentView(view)
				.setPositiveButton(R.string.comfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus first commits any value still being typed into a picker's
						// text field before it is read.
						datePicker.clearFocus();
						timePicker.clearFocus();
						Calendar dateTime = Calendar.getInstance();
						// clear() zeroes the seconds and milliseconds, so the result falls exactly
						// on the chosen minute, e.g. 09:30:00.000.
						dateTime.clear();
						dateTime.set(datePicker.getYear(), datePicker.getMonth(),
								datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
								timePicker.getCurrentMinute());
						dialog.dismiss();
						// Runs after dismiss; listener must not be null.
						listener.onSetDateTime(dateTime);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
