/*
 * Checks that Alert fills its text only when the intent carries both the widget id and
 * display_name. With active_time 36000 and used_time 32400, 3600 seconds are left: 10% and one
 * hour.
 */
package ua.ellerel.btbatterymonpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

	private Alert start(Intent intent) {
		// setup() runs the activity through create, start and resume, so the views exist when the
		// test reads them.
		return Robolectric.buildActivity(Alert.class, intent).setup().get();
	}

	@Test
	public void showsTimeLeftOnlyWithWidgetIdAndName() {
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("widget_pref_7", Context.MODE_PRIVATE).edit()
				.putLong("active_time", 36000).putLong("used_time", 32400).apply();
		Intent intent = new Intent(context, Alert.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);

		// The copy holds only the widget id, because display_name is added to the original later.
		assertNull(start(new Intent(intent)).findViewById(R.id.alert_text));
		assertNull(start(new Intent(context, Alert.class).putExtra("display_name", "Headset")).findViewById(R.id.alert_text));
		// putExtra changes intent itself, so this start has both extras.
		Alert alert = start(intent.putExtra("display_name", "Headset"));
		assertEquals("Headset: battery low", alert.getTitle().toString());
		assertEquals("Headset: 10%.\nTime left: 0 d:1 h:0 min",
				((TextView) alert.findViewById(R.id.alert_text)).getText().toString());
	}
}
