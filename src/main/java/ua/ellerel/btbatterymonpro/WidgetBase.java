package ua.ellerel.btbatterymonpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

/**
 * The widget provider. Each widget keeps an account of the headset's battery in its preferences:
 * used_time, the seconds of active_time used, grows at the rate of the state the headset is in.
 */
public class WidgetBase extends AppWidgetProvider {

	/**
	 * The ids of every placed widget of this provider.
	 */
	static int[] getWidgetIds(Context context) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetBase.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Periodic too, so that time keeps being counted while a state holds.
		for (int widgetId : appWidgetIds) {
			SharedPreferences prefs = context.getSharedPreferences("widget_pref_" + widgetId, Context.MODE_PRIVATE);
			// Counts the time under the stored state before redrawing, so the percent shown is
			// current.
			account(context, prefs, widgetId, prefs.getBoolean("is_playing", false), prefs.getBoolean("is_connected", false));
			updateWidget(context, prefs, widgetId);
		}
	}

	/**
	 * Accounts at the old playing state before storing the new one, so the time that just passed
	 * counts at the rate that applied to it.
	 */
	static void onPlayingChanged(Context context, boolean wasPlaying, boolean playing, SharedPreferences prefs, int widgetId) {
		account(context, prefs, widgetId, wasPlaying, prefs.getBoolean("is_connected", false));
		prefs.edit().putBoolean("is_playing", playing).apply();
		updateWidget(context, prefs, widgetId);
	}

	/**
	 * Same order as onPlayingChanged, using the old connection state.
	 */
	static void onConnectionChanged(Context context, boolean wasConnected, boolean connected, SharedPreferences prefs, int widgetId) {
		account(context, prefs, widgetId, prefs.getBoolean("is_playing", false), wasConnected);
		prefs.edit().putBoolean("is_connected", connected).apply();
		updateWidget(context, prefs, widgetId);
	}

	/**
	 * Adds the seconds since the last accounting to used_time at the rate of the state that held
	 * until now: 1 while playing or always active, active_time / standby_time while connected and
	 * idle, 0 while disconnected or while standby_time is not set. Starts Alert when this takes the
	 * time left from above low_notify_time to at or below it.
	 */
	private static void account(Context context, SharedPreferences prefs, int widgetId, boolean playing, boolean connected) {
		long now = System.currentTimeMillis();
		// With no last_accounting yet, elapsed is 0. Milliseconds are dropped.
		long elapsed = (now - prefs.getLong("last_accounting", now)) / 1000;
		long activeTime = prefs.getLong("active_time", 0);
		long standbyTime = prefs.getLong("standby_time", 0);
		long usedTime = prefs.getLong("used_time", 0);
		long added = 0;
		if (playing || (connected && prefs.getBoolean("always_active", false))) {
			added = elapsed;
		} else if (connected && standbyTime > 0) {
			// Multiplies before dividing. For example, 1000 s idle with 36000 active and 360000
			// standby adds 100.
			added = elapsed * activeTime / standbyTime;
		}
		// last_accounting moves on even when nothing is added, so disconnected time is never
		// counted later.
		prefs.edit().putLong("used_time", usedTime + added).putLong("last_accounting", now).apply();
		long lowTime = prefs.getLong("low_notify_time", 0);
		// The time left before this addition. Comparing it with the value after lets the alert
		// fire once, on the crossing, and not again while below.
		long left = activeTime - usedTime;
		// For example, 700 s left, low at 600 and 100 s added gives 600, which starts the alert.
		if (prefs.getBoolean("notify_when_low", false) && left > lowTime && left - added <= lowTime) {
			// NEW_TASK is needed because the context here need not be an activity.
			context.startActivity(new Intent(context, Alert.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
					.putExtra("display_name", prefs.getString("display_name", "")));
		}
	}

	/**
	 * Draws the widget with its name and percent left, and shows or removes its status icon.
	 */
	static void updateWidget(Context context, SharedPreferences prefs, int widgetId) {
		long activeTime = prefs.getLong("active_time", 0);
		long left = activeTime - prefs.getLong("used_time", 0);
		String name = prefs.getString("display_name", "");
		// Share of active time left, as Alert computes it.
		int percent = 0;
		if (activeTime > 0) {
			// Long division truncates: 32400 left of 36000 gives 90, and 700 of 36000 gives 1.
			// Overuse shows a negative percent, no lower than -999.
			percent = Math.max(-999, Math.min(100, Math.round(100L * left / activeTime)));
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		views.setTextViewText(R.id.widget_name, name);
		// With no active time set, the percent is left blank.
		views.setTextViewText(R.id.widget_percent, activeTime > 0 ? context.getString(R.string.percent, percent) : "");
		// Opacity from 0 to 10 tenths.
		int alpha = 255;
		if (prefs.getBoolean("custom_bg_transparency", false)) {
			// Level 4 gives 4 * 255 / 10 = 102.
			alpha = prefs.getInt("bg_transparency_level", 10) * 255 / 10;
		}
		views.setInt(R.id.widget_layout, "setBackgroundColor", Color.argb(alpha, 0, 0, 0));
		Intent intent = new Intent(context, Config.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		// The widget id as request code keeps one PendingIntent per widget. Otherwise
		// FLAG_UPDATE_CURRENT would give every widget the last widget's extras.
		views.setOnClickPendingIntent(R.id.widget_layout,
				PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		AppWidgetManager.getInstance(context).updateAppWidget(widgetId, views);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (prefs.getBoolean("status_icon", false) && prefs.getBoolean("is_connected", false)) {
			// The notification id is the widget id, so each widget has at most one icon and cancel
			// finds it.
			notificationManager.notify(widgetId, new Notification.Builder(context)
					.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
					.setContentTitle(context.getString(R.string.notify_status_title, name, percent))
					.setContentText(Config.formatTime(context, left, " : "))
					.setOngoing(true)
					.build());
		} else {
			notificationManager.cancel(widgetId);
		}
	}
}
