/*
 * Shows a dialog-style low-battery alert for one widget, titled with the device name. It reads
 * that widget's stored active and used times, turns the remaining time into a clamped percentage
 * and formats both into the message. It ends with no content when the intent lacks a valid widget
 * id or a display name.
 */
package ua.ellerel.btbatterymonpro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class Alert extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		int mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);
		// Without a widget id there is no preference file to read, so setup stops before any
		// content view is set.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			return;
		}

		String name = intent.getStringExtra("display_name");
		if (name != null) {
			// A window feature must be requested before setContentView, which comes later in this
			// block.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			SharedPreferences prefs = getSharedPreferences(
					"widget_pref_" + mAppWidgetId,
					Context.MODE_PRIVATE);
			long time = prefs.getLong("active_time", 0L);
			long used = prefs.getLong("used_time", 0L);
			// Remaining time may go negative once used time passes active time, which is why the
			// lower clamp allows large negative percentages.
			long left = time - used;

			// Example: time 3600 and used 900 give left 2700, so 100 * 2700 / 3600 = 75. The long
			// arithmetic keeps 100 * left from overflowing an int.
			int percent = Math.round(100L * left / time);
			if (percent < -999) {
				percent = -999;
			} else if (percent > 100) {
				percent = 100;
			}

			String text = String.format(this.getString(R.string.notify_low_title), name);
			String status = String.format(this.getString(R.string.notify_status_title),
					name, percent)
					+ ".\n"
					+ String.format(
							this.getString(R.string.notify_low_text),
							Config.formatTime(this, left, ":"));
			setTitle(text);
			setContentView(R.layout.alert);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					R.drawable.ic_dialog_alert_holo_dark);
			((TextView) findViewById(R.id.alert_text)).setText(status);

			((Button) findViewById(R.id.btn_ok_alert))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					});
		}
	}
}
