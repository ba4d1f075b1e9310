/*
 * Robolectric tests that send the platform's Bluetooth broadcasts and check each widget's
 * is_connected, is_playing and used_time, plus the widget view and status notification.
 * placeWidget creates a widget and maps ADDRESS to it through the address's own preferences. It
 * also gives the widget 36000 seconds active and 360000 standby. send backdates last_accounting so
 * the state before the event seems to have held for the given seconds, then drains the main looper
 * so the receiver runs before the asserts.
 */
package ua.ellerel.btbatterymonpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The platform's Bluetooth broadcasts, through the manifest's BluetoothReceiver, drive each
 * widget's account in WidgetBase.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private Application app;
	private int widgetId;
	private SharedPreferences prefs;

	@Before
	public void placeWidget() {
		app = RuntimeEnvironment.getApplication();
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetBase.class, R.layout.widget);
		// A broadcast for ADDRESS finds its widget through this widget_id, the same entry Config
		// writes on confirm.
		app.getSharedPreferences(ADDRESS, Context.MODE_PRIVATE).edit().putInt("widget_id", widgetId).apply();
		// 10 hours of play, 100 hours of standby: idle time counts a tenth.
		prefs = app.getSharedPreferences("widget_pref_" + widgetId, Context.MODE_PRIVATE);
		prefs.edit().putString("display_name", "Headset").putLong("active_time", 36000).putLong("standby_time", 360000).apply();
	}

	/** Sends the event after the previous state has held for the given seconds. */
	private void send(String action, int state, long secondsBefore) {
		// account takes elapsed time from last_accounting, so moving it back stands in for time
		// that has passed.
		prefs.edit().putLong("last_accounting", System.currentTimeMillis() - secondsBefore * 1000).apply();
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
				.putExtra(BluetoothProfile.EXTRA_STATE, state));
		// Broadcasts are delivered on the main looper; idling it runs the receiver synchronously.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertState(boolean connected, boolean playing, long usedTime) {
		assertEquals(connected, prefs.getBoolean("is_connected", false));
		assertEquals(playing, prefs.getBoolean("is_playing", false));
		assertEquals(usedTime, prefs.getLong("used_time", 0));
	}

	@Test
	public void usedTimeGrowsAtTheRateOfEachState() {
		// The state before was disconnected, rate 0, so 1000 seconds add nothing.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 1000);
		assertState(true, false, 0);
		// 1000 seconds connected and idle: 1000 * 36000 / 360000 = 100.
		send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_PLAYING, 1000);
		assertState(true, true, 100);
		// 1000 seconds playing at rate 1: 100 + 1000 = 1100.
		send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_NOT_PLAYING, 1000);
		assertState(true, false, 1100);
		prefs.edit().putBoolean("always_active", true).apply();
		// always_active makes the idle, connected state count at rate 1: 1100 + 1000 = 2100.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, 1000);
		assertState(false, false, 2100);
	}

	@Test
	public void widgetShowsNameAndPercentLeftAndOpensConfig() {
		// 3600 used of 36000 leaves 32400, which is 90%, and level 4 gives alpha 4 * 255 / 10 =
		// 102.
		prefs.edit().putLong("used_time", 3600).putBoolean("custom_bg_transparency", true)
				.putInt("bg_transparency_level", 4).apply();
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 0);
		View widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
		assertEquals("Headset", ((TextView) widget.findViewById(R.id.widget_name)).getText().toString());
		assertEquals("90%", ((TextView) widget.findViewById(R.id.widget_percent)).getText().toString());
		assertEquals(102, ((ColorDrawable) widget.findViewById(R.id.widget_layout).getBackground()).getAlpha());
		// The click fires the PendingIntent set in updateWidget, which should start Config for
		// this widget.
		widget.findViewById(R.id.widget_layout).performClick();
		Intent config = shadowOf(app).getNextStartedActivity();
		assertEquals(Config.class.getName(), config.getComponent().getClassName());
		assertEquals(widgetId, config.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}

	@Test
	public void widgetStaysConnectedWhileEitherProfileIs() {
		// The headset and A2DP profiles are tracked separately; the widget shows disconnected only
		// when both have dropped.
		send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 0);
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 0);
		send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, 0);
		assertTrue(prefs.getBoolean("is_connected", false));
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, 0);
		assertFalse(prefs.getBoolean("is_connected", false));
	}

	@Test
	public void adapterTurningOffStopsAndDisconnects() {
		send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 0);
		// Headset audio counts as playing just as A2DP playback does.
		send(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED, BluetoothHeadset.STATE_AUDIO_CONNECTED, 0);
		assertState(true, true, 0);
		// An adapter turning off carries no device, yet it clears both flags; with under a second
		// elapsed, used_time stays 0.
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertState(false, false, 0);
	}

	@Test
	public void lowTimeStartsAlertAndStatusIconFollowsTheConnection() {
		// 35300 used leaves 700 seconds, above the 600 threshold, so connecting with 0 elapsed
		// starts no Alert.
		prefs.edit().putLong("used_time", 35300).putLong("low_notify_time", 600)
				.putBoolean("notify_when_low", true).putBoolean("status_icon", true).apply();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_CONNECTED, 0);
		// 100L * 700 / 36000 = 1 in long division, so the title shows 1%.
		assertEquals("Headset: 1%", shadowOf(notifications).getNotification(widgetId).extras.getString("android.title"));
		assertNull(shadowOf(app).getNextStartedActivity());

		// 1000 idle connected seconds add 100, taking the time left from 700 to 600, at or below
		// the threshold, so Alert starts.
		send(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED, BluetoothA2dp.STATE_PLAYING, 1000);
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(Alert.class.getName(), alert.getComponent().getClassName());
		assertEquals(widgetId, alert.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals("Headset", alert.getStringExtra("display_name"));

		// With the connection gone updateWidget cancels the status notification.
		send(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.STATE_DISCONNECTED, 0);
		assertNull(shadowOf(notifications).getNotification(widgetId));
	}
}
