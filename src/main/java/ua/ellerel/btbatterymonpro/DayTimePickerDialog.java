/*
 * Edits one duration in a widget's settings, chosen by picker_type: 1 standby_time, 2 active_time,
 * 3 low_notify_time. The dialog opens with the stored seconds split into day, hour and minute
 * pickers. On OK it stores the new total in seconds and writes its formatted text straight into
 * the matching view of the host activity.
 */
package ua.ellerel.btbatterymonpro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import ua.ellerel.common.BaseDialogFragment;

public final class DayTimePickerDialog extends BaseDialogFragment implements View.OnClickListener {
	private int widgetId = 0;
	private SharedPreferences prefs;
	/**
	 * Which duration this dialog edits; 0 means the argument was missing.
	 */
	private int pickerType = 0;
	private NumberPicker dayPicker, hourPicker, minutePicker;
	private Activity activity;

	@Override
	public final void onClick(View v) {
		if (v.getId() == R.id.btn_ok_picker) {
			// Total in seconds, e.g. 1 day, 2 hours and 30 minutes give 86400 + 7200 + 1800 =
			// 95400; even 999 in every picker stays far inside int range.
			long pickerTime = dayPicker.getValue() * 24 * 3600 + hourPicker.getValue() * 3600 + minutePicker.getValue() * 60;
			// A zero total is not saved; OK then just closes the dialog.
			if (pickerTime > 0) {
				SharedPreferences.Editor editor = prefs.edit();
				switch (pickerType) {
				case 1:
					editor.putLong("standby_time", pickerTime).apply();
					((TextView) activity.findViewById(R.id.set_standby_time)).setText(Config.formatTime(activity, pickerTime, " : "));
					break;
				case 2:
					editor.putLong("active_time", pickerTime).apply();
					((TextView) activity.findViewById(R.id.set_active_time)).setText(Config.formatTime(activity, pickerTime, " : "));
					break;
				case 3:
					editor.putLong("low_notify_time", pickerTime).apply();
					((TextView) activity.findViewById(R.id.set_notify_time)).setText(Config.formatTime(activity, pickerTime, " : "));
					break;
				}
			}
			dismiss();
		} else if (v.getId() == R.id.btn_cancel_picker) {
			dismiss();
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		if (arguments != null) {
			this.pickerType = arguments.getInt("picker_type", 0);
			this.widgetId = arguments.getInt("widget_id", 0);
		}
		// Dismiss is only requested here; setup goes on and reads the preferences for whatever id
		// was given.
		if (this.pickerType == 0 || this.widgetId == 0) {
			Toast.makeText(getActivity(), R.string.invalid_widget_id, Toast.LENGTH_LONG).show();
			this.dismiss();
		}
		this.activity = getActivity();
		this.prefs = this.activity.getSharedPreferences("widget_pref_" + this.widgetId, Context.MODE_PRIVATE);
		long pickerTime = 0;
		if (this.pickerType == 1) {
			getDialog().setTitle(R.string.set_standby_time_title);
			pickerTime = this.prefs.getLong("standby_time", 0);
		} else if (this.pickerType == 2) {
			getDialog().setTitle(R.string.set_active_time_title);
			pickerTime = this.prefs.getLong("active_time", 0);
		} else if (this.pickerType == 3) {
			getDialog().setTitle(R.string.set_notify_time_title);
			pickerTime = this.prefs.getLong("low_notify_time", 0);
		}
		View mView = inflater.inflate(R.layout.day_time_picker, null);

		dayPicker = (NumberPicker) mView.findViewById(R.id.day_picker);
		// All three pickers allow 0 to 999, so hours past 23 or minutes past 59 are accepted and
		// simply add to the total.
		dayPicker.setMaxValue(999);
		dayPicker.setMinValue(0);
		hourPicker = (NumberPicker) mView.findViewById(R.id.hour_picker);
		hourPicker.setMaxValue(999);
		hourPicker.setMinValue(0);
		minutePicker = (NumberPicker) mView.findViewById(R.id.minute_picker);
		minutePicker.setMaxValue(999);
		minutePicker.setMinValue(0);
		if (pickerTime > 0) {
			// Splits the seconds back up: 95400 gives 1 day with 9000 left, then 2 hours with 1800
			// left, then 30 minutes. Leftover seconds under a minute are dropped.
			int days = (int) (pickerTime / 86400);
			pickerTime -= days * 86400;
			int hours = (int) (pickerTime / 3600);
			pickerTime -= hours * 3600;
			int minutes = (int) (pickerTime / 60);
			dayPicker.setValue(days);
			hourPicker.setValue(hours);
			minutePicker.setValue(minutes);
		}

		Button btnOk = (Button) mView.findViewById(R.id.btn_ok_picker);
		btnOk.setOnClickListener(this);
		Button btnCancel = (Button) mView.findViewById(R.id.btn_cancel_picker);
		btnCancel.setOnClickListener(this);
		return mView;
	}

}
