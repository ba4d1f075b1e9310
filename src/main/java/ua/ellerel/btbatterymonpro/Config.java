/*
 * Settings activity for one app widget, keyed by the widget id in the launching intent. onCreate
 * loads the bonded Bluetooth devices into three parallel lists whose indexes match spinner
 * positions. It then fills the time labels, check boxes and seek bar from the widget's
 * "widget_pref_<id>" preferences, and each control writes its own change straight back. onClick
 * sends time labels to DayTimePickerDialog with a picker_type, the export/import button to
 * BackupDialog and rename to DeviceRenameDialog; confirm binds the selected device and returns
 * RESULT_OK. deviceNames and deviceAdapter are static and replaced on each onCreate, so
 * updateDeviceName acts on the screen created last.
 */
package ua.ellerel.btbatterymonpro;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ua.ellerel.common.BaseDialogFragment;

/**
 * The widget's settings screen. The launcher opens it when a widget is placed, and a tap on the
 * widget opens it again; every setting is stored in the widget's preferences at once.
 */
public class Config extends Activity implements View.OnClickListener {
	/**
	 * Static so that DeviceRenameDialog can replace an entry through updateDeviceName.
	 */
	private static List<String> deviceNames;
	/**
	 * Backs deviceSpinner; updateDeviceName calls notifyDataSetChanged on it so the spinner
	 * redraws a renamed entry.
	 */
	private static ArrayAdapter<String> deviceAdapter;
	/**
	 * Set only when the stored device_address is found among the bonded devices; ConfigTest reads
	 * it to check that a reopened screen keeps the bound device.
	 */
	boolean selectionLocked = false;
	/**
	 * Parallel to devices and deviceNames: index i in each list is the same bonded device and
	 * spinner position i.
	 */
	List<String> deviceAddresses = new ArrayList<String>();
	Spinner deviceSpinner;
	private List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
	/**
	 * Read from the intent in onCreate; it names both the preferences file and the result returned
	 * to the launcher.
	 */
	private int widgetId;
	/**
	 * The per-widget file that WidgetBase reads under the same "widget_pref_" name.
	 */
	private SharedPreferences prefs;

	/**
	 * A duration in seconds as days, hours and minutes joined by the separator, e.g. 95400 gives
	 * "1 d : 2 h : 30 min"; a negative duration keeps its sign in front.
	 */
	static String formatTime(Context context, long seconds, String separator) {
		// The sign is split off first because the divisions below would otherwise give a minus on
		// every part.
		String sign = seconds < 0 ? "-" : "";
		seconds = Math.abs(seconds);
		// Trace for 95400: 95400 / 86400 = 1 day, 95400 % 86400 = 9000 and 9000 / 3600 = 2 h,
		// 95400 % 3600 = 1800 and 1800 / 60 = 30 min; leftover seconds are dropped.
		return sign + context.getString(R.string.days, seconds / 86400) + separator
				+ context.getString(R.string.hours, seconds % 86400 / 3600) + separator
				+ context.getString(R.string.minutes, seconds % 3600 / 60);
	}

	/**
	 * Needs a Config to have run onCreate, since both static fields are set there, and position
	 * must be within the current list or set throws.
	 */
	static void updateDeviceName(String name, int position) {
		deviceNames.set(position, name);
		deviceAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any way out but the confirm button tells the launcher to drop the widget.
		setResult(RESULT_CANCELED);
		// With no extra the default INVALID_APPWIDGET_ID is returned, which leads to the early
		// exit below.
		this.widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (this.widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			Toast.makeText(this, R.string.invalid_widget_id, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.config);
		// Opened before any control is set up, because every helper below reads and writes through
		// it.
		this.prefs = getSharedPreferences("widget_pref_" + this.widgetId, Context.MODE_PRIVATE);

		// An entry shows the custom name given by DeviceRenameDialog, else the device's own name,
		// else its address.
		deviceNames = new ArrayList<String>();
		// Spinner order follows the iteration order of the bonded set, so positions are only
		// meaningful through these lists.
		for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
			String address = device.getAddress();
			// Per-address file shared with DeviceRenameDialog for the custom name and with the
			// confirm step for widget_id.
			SharedPreferences macPrefs = getSharedPreferences(address, Context.MODE_PRIVATE);
			// A device with no reported name is listed under its address.
			String name = device.getName() == null ? address : device.getName();
			if (macPrefs.getBoolean("is_custom", false))
				name = macPrefs.getString("display_name", name);
			this.devices.add(device);
			this.deviceAddresses.add(address);
			deviceNames.add(name);
		}
		deviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, deviceNames);
		deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.deviceSpinner = (Spinner) findViewById(R.id.device_spinner);
		this.deviceSpinner.setAdapter(deviceAdapter);
		// A widget that already has a device keeps it.
		int boundPosition = this.deviceAddresses.indexOf(this.prefs.getString("device_address", null));
		if (boundPosition >= 0) {
			this.deviceSpinner.setSelection(boundPosition);
			this.selectionLocked = true;
			// The spinner is disabled so a widget that already has a device cannot be moved to
			// another one from here.
			this.deviceSpinner.setEnabled(false);
		}

		// An unset key shows as zero seconds; each label also opens its picker through onClick.
		showTime(R.id.set_standby_time, "standby_time");
		showTime(R.id.set_active_time, "active_time");
		showTime(R.id.set_notify_time, "low_notify_time");
		bindCheckBox(R.id.low_notify_chb, "notify_when_low");
		bindCheckBox(R.id.status_icon_chb, "status_icon");
		bindCheckBox(R.id.custom_bg_trans_chb, "custom_bg_transparency");
		bindCheckBox(R.id.always_active_chb, "always_active");
		SeekBar seekBar = (SeekBar) findViewById(R.id.trans_seek_bar);
		// The default 10 matches WidgetBase, where 10 * 255 / 10 = 255, full opacity.
		seekBar.setProgress(this.prefs.getInt("bg_transparency_level", 10));
		// The listener is attached after setProgress, so the initial value is not written back as
		// a change.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Every step of a drag is stored, whether or not the user made it, with no
				// separate save.
				prefs.edit().putInt("bg_transparency_level", progress).apply();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		findViewById(R.id.btn_rename).setOnClickListener(this);
		findViewById(R.id.btn_export_import).setOnClickListener(this);
		findViewById(R.id.btn_confirm).setOnClickListener(this);
	}

	private void showTime(int viewId, String key) {
		TextView timeView = (TextView) findViewById(viewId);
		timeView.setText(formatTime(this, this.prefs.getLong(key, 0), " : "));
		timeView.setOnClickListener(this);
	}

	private void bindCheckBox(int viewId, final String key) {
		CheckBox checkBox = (CheckBox) findViewById(viewId);
		checkBox.setChecked(this.prefs.getBoolean(key, false));
		// Attached after setChecked for the same reason as the seek bar: loading does not rewrite
		// the stored value.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.edit().putBoolean(key, isChecked).apply();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// -1 when the spinner is empty, which happens when no device is bonded.
		int position = this.deviceSpinner.getSelectedItemPosition();
		// Only rename and confirm index the lists; time pickers and backup still open with no
		// device, and device_name is then null.
		if (position < 0 && (v.getId() == R.id.btn_rename || v.getId() == R.id.btn_confirm)) {
			Toast.makeText(this, R.string.no_device, Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle arguments = new Bundle();
		arguments.putInt("widget_id", this.widgetId);
		arguments.putString("device_name", (String) this.deviceSpinner.getSelectedItem());
		// The picker is the default for the three time labels; the other cases replace it.
		BaseDialogFragment dialog = new DayTimePickerDialog();
		switch (v.getId()) {
		case R.id.set_standby_time:
			// Standby, active and notify labels pass 1, 2 and 3 so that one dialog class knows
			// which field it edits.
			arguments.putInt("picker_type", 1);
			break;
		case R.id.set_active_time:
			arguments.putInt("picker_type", 2);
			break;
		case R.id.set_notify_time:
			arguments.putInt("picker_type", 3);
			break;
		case R.id.btn_export_import:
			dialog = new BackupDialog();
			break;
		case R.id.btn_rename:
			arguments.putParcelable("device", this.devices.get(position));
			arguments.putString("device_address", this.deviceAddresses.get(position));
			// Passed so the dialog can write the new name back into this list through
			// updateDeviceName.
			arguments.putInt("position", position);
			dialog = new DeviceRenameDialog();
			break;
		case R.id.btn_confirm:
			// The device address preferences map the device to this widget for BluetoothReceiver.
			String address = this.deviceAddresses.get(position);
			// display_name is what WidgetBase draws and passes to Alert.
			this.prefs.edit().putString("device_address", address).putString("display_name", deviceNames.get(position)).apply();
			getSharedPreferences(address, Context.MODE_PRIVATE).edit().putInt("widget_id", this.widgetId).apply();
			// Drawn now so the widget shows name and percent as soon as the screen closes.
			WidgetBase.updateWidget(this, this.prefs, this.widgetId);
			// The launcher keeps the widget only on RESULT_OK carrying the same widget id.
			setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.widgetId));
			finish();
			// Returning here skips the dialog shown below.
			return;
		}
		dialog.setArguments(arguments);
		// ConfigTest finds the open dialog by this "dialog" tag.
		dialog.show(getFragmentManager(), "dialog");
	}
}
