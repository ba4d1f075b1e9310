/*
 * Keeps each widget's Bluetooth connection and playback flags up to date from system broadcasts
 * and reports changes to WidgetBase. Adapter-off events reset every widget; other events are
 * filtered to definite states and mapped to one widget through a preference file named after the
 * device address. The overall connection counts as up while either the headset or the A2DP profile
 * is connected, with each profile's flag kept separately in the widget's preferences. A
 * NullPointerException anywhere in handling, for example from a missing action or device extra,
 * makes the broadcast be ignored.
 */
package ua.ellerel.btbatterymonpro;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class BluetoothReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			int state;
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Only a full power-off is handled here; other adapter states fall through to the
				// return without changes.
				if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
					// Every widget is visited because with the adapter off no device extra ties
					// the event to a single widget.
					int[] wids = WidgetBase.getWidgetIds(context);
					for (int wid : wids) {
						SharedPreferences prefs = context.getSharedPreferences(
								"widget_pref_" + wid,
								Context.MODE_PRIVATE);
						// воспроизведение
						if (prefs.getBoolean("is_playing", false)) {
							WidgetBase.onPlayingChanged(context, true, false, prefs, wid);
						}
						// соединение
						if (prefs.getBoolean(
								"is_connected", false)) {
							// Both profile flags are cleared before the disconnection is reported,
							// so a later profile-disconnect event cannot leave a stale connected
							// flag behind.
							Editor editor = prefs.edit();
							editor.putBoolean("is_a2dp_connected",
									false);
							editor.putBoolean(
									"is_headset_connected", false);
							editor.apply();
							WidgetBase.onConnectionChanged(context, true, false, prefs, wid);
						}
					}
				}
				return;
			} else if (action
					.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
				state = intent.getIntExtra(
						BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
				// Intermediate states such as connecting or disconnecting are dropped so that only
				// settled transitions reach the switch below.
				if ((state != BluetoothAdapter.STATE_CONNECTED) && (state != BluetoothAdapter.STATE_DISCONNECTED)) {
					return;
				}
			} else {
				// Profile-specific actions carry their state in the profile extra. The accepted
				// set covers both connection states and both audio or playback states used by the
				// switch.
				state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
				// BluetoothA2dp.STATE_PLAYING has the value of BluetoothHeadset.STATE_AUDIO_DISCONNECTED.
				if ((state != BluetoothProfile.STATE_CONNECTED) && (state != BluetoothProfile.STATE_DISCONNECTED)
						&& (state != BluetoothHeadset.STATE_AUDIO_CONNECTED)
						&& (state != BluetoothA2dp.STATE_NOT_PLAYING) && (state != BluetoothA2dp.STATE_PLAYING)) {
					return;
				}
			}

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			SharedPreferences macPrefs = context.getSharedPreferences(device.getAddress(), Context.MODE_PRIVATE);
			// 0 is the missing-key default and marks a device bound to no widget, so its events
			// are ignored.
			int mAppWidgetId = macPrefs.getInt("widget_id", 0);
			if (mAppWidgetId == 0) {
				return;
			}
			SharedPreferences prefs = context.getSharedPreferences(
					"widget_pref_" + mAppWidgetId,
					Context.MODE_PRIVATE);
			
			// Current flags are read first so each case compares old and new values and notifies
			// WidgetBase only on a real change.
			boolean isConnected = prefs.getBoolean(
					"is_connected", false);
			boolean isHeadsetConnected = prefs.getBoolean(
					"is_headset_connected", false);
			boolean isA2dpConnected = prefs.getBoolean(
					"is_a2dp_connected", false);
			boolean isPlaying = prefs.getBoolean(
					"is_playing", false);
			Editor editor;
			boolean newconnected;
			boolean newplaying;
			
			// Only the five actions below are acted on; any other action that passed the filter
			// does nothing.
			switch (action) {
			case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
				if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
					newplaying = true;
				} else
					if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
					newplaying = false;
				} else {
					newplaying = isPlaying;
				}
				if (newplaying != isPlaying) {
					WidgetBase.onPlayingChanged(context, isPlaying, newplaying, prefs,
							mAppWidgetId);
				}
				break;
			case BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED:
				if (state == BluetoothA2dp.STATE_PLAYING) {
					newplaying = true;
				} else
					if (state == BluetoothA2dp.STATE_NOT_PLAYING) {
					newplaying = false;
				} else {
					newplaying = isPlaying;
				}
				if (newplaying != isPlaying) {
					WidgetBase.onPlayingChanged(context, isPlaying, newplaying, prefs,
							mAppWidgetId);
				}
				break;
			case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
				if (state == BluetoothAdapter.STATE_CONNECTED) {
					newconnected = true;
				} else
					if (state == BluetoothAdapter.STATE_DISCONNECTED) {
					newconnected = false;
				} else {
					newconnected = isConnected;
				}
				if (newconnected != isConnected) {
					WidgetBase.onConnectionChanged(context, isConnected, newconnected, prefs,
							mAppWidgetId);
				}
				break;
			case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
				if (state == BluetoothProfile.STATE_CONNECTED) {
					isHeadsetConnected = true;
					newconnected = true;
				} else
					if (state == BluetoothProfile.STATE_DISCONNECTED) {
					// Example: with A2DP still connected, a headset disconnect keeps the overall
					// state connected and only clears the headset flag.
					if (isA2dpConnected == false) {
						newconnected = false;
					} else {
						newconnected = isConnected;
					}
					isHeadsetConnected = false;
				} else {
					newconnected = isConnected;
				}
				
				// The profile flag is saved on every event in this case, even when the overall
				// state does not change, and before onConnectionChanged is called.
				editor = prefs.edit();
				editor.putBoolean("is_headset_connected",
						isHeadsetConnected);
				editor.apply();
				if (newconnected != isConnected) {
					WidgetBase.onConnectionChanged(context, isConnected, newconnected, prefs,
							mAppWidgetId);
				}
				break;
			case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
				if (state == BluetoothProfile.STATE_CONNECTED) {
					isA2dpConnected = true;
					newconnected = true;
				} else
					if (state == BluetoothProfile.STATE_DISCONNECTED) {
					// Mirrors the headset case: A2DP dropping leaves the overall state connected
					// while the headset profile remains connected.
					if (isHeadsetConnected == false) {
						newconnected = false;
					} else {
						newconnected = isConnected;
					}
					isA2dpConnected = false;
				} else {
					newconnected = isConnected;
				}
				
				editor = prefs.edit();
				editor.putBoolean("is_a2dp_connected",
						isA2dpConnected);
				editor.apply();
				if (newconnected != isConnected) {
					WidgetBase.onConnectionChanged(context, isConnected, newconnected, prefs,
							mAppWidgetId);
				}
				break;
			}
		} catch (NullPointerException e) {
			return;
		}
	}
}
