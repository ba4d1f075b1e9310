/*
 * Robolectric tests of Config, each with two shadow devices paired and a fresh widget. start
 * builds the activity with the configure intent and a given widget id. click performs a click and
 * drains the main looper so posted work runs. dialogView looks inside the fragment shown under the
 * "dialog" tag. waitFor polls up to 500 times at 10 ms each for work done off the main thread,
 * then asserts the condition.
 */
package ua.ellerel.btbatterymonpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Config as the launcher starts it for a placed widget.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	private static final String HEADSET = "00:11:22:33:44:55", SPEAKER = "66:77:88:99:AA:BB";
	private Application app;
	private int widgetId;
	private SharedPreferences prefs;

	@Before
	public void pairDevices() {
		app = RuntimeEnvironment.getApplication();
		// The bonded devices come from a HashSet, so tests find a device's position with indexOf
		// rather than assume an order.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				Start.pairedDevice(HEADSET, "Headset"), Start.pairedDevice(SPEAKER, "Speaker"))));
		widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetBase.class, R.layout.widget);
		prefs = app.getSharedPreferences("widget_pref_" + widgetId, Context.MODE_PRIVATE);
	}

	private Config start(int widgetId) {
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, Config.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return Robolectric.buildActivity(Config.class, intent).setup().get();
	}

	private void click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View dialogView(Config config, int viewId) {
		return ((DialogFragment) config.getFragmentManager().findFragmentByTag("dialog")).getDialog().findViewById(viewId);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		// About five seconds at most, idling the main looper between checks so results posted back
		// can land.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void confirmingBindsTheChosenDevice() {
		Config config = start(widgetId);
		// Chosen by address because the spinner order follows the set.
		int position = config.deviceAddresses.indexOf(SPEAKER);
		config.deviceSpinner.setSelection(position);
		click(config, R.id.btn_confirm);

		assertEquals(widgetId, app.getSharedPreferences(SPEAKER, Context.MODE_PRIVATE).getInt("widget_id", 0));
		assertEquals("Speaker", prefs.getString("display_name", null));
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(widgetId, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// Opened again from the widget, the bound device stays selected.
		config = start(widgetId);
		assertTrue(config.selectionLocked);
		assertEquals(position, config.deviceSpinner.getSelectedItemPosition());
	}

	@Test
	public void withoutWidgetIdOrDeviceNothingIsConfirmed() {
		// An invalid id makes onCreate finish at once.
		assertTrue(start(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
		// With no bonded devices the spinner is empty, the position is -1 and confirm only shows a
		// toast.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		Config config = start(widgetId);
		click(config, R.id.btn_confirm);
		assertEquals(app.getString(R.string.no_device), ShadowToast.getTextOfLatestToast());
		assertFalse(config.isFinishing());
		// The RESULT_CANCELED set first in onCreate is still the result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}

	@Test
	public void pickerStoresSecondsAndShowsThem() {
		Config config = start(widgetId);
		// The active-time label opens the picker with picker_type 2.
		click(config, R.id.set_active_time);
		((NumberPicker) dialogView(config, R.id.day_picker)).setValue(1);
		((NumberPicker) dialogView(config, R.id.hour_picker)).setValue(2);
		((NumberPicker) dialogView(config, R.id.minute_picker)).setValue(30);
		dialogView(config, R.id.btn_ok_picker).performClick();

		// 1 * 86400 + 2 * 3600 + 30 * 60 = 95400.
		assertEquals(95400, prefs.getLong("active_time", 0));
		assertEquals("1 d : 2 h : 30 min", ((TextView) config.findViewById(R.id.set_active_time)).getText().toString());
		// The separator is passed through as given, and the sign goes in front of the days.
		assertEquals("-1 d:2 h:30 min", Config.formatTime(config, -95400, ":"));
	}

	private void rename(Config config, String name) {
		click(config, R.id.btn_rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void renameStoresACustomNameAndAnEmptyOneKeepsTheDevicesOwn() {
		Config config = start(widgetId);
		// No selection is made, so the default position is renamed.
		int position = config.deviceSpinner.getSelectedItemPosition();
		String address = config.deviceAddresses.get(position);
		SharedPreferences devicePrefs = app.getSharedPreferences(address, Context.MODE_PRIVATE);
		String ownName = (String) config.deviceSpinner.getSelectedItem();

		rename(config, "My phones");
		assertTrue(devicePrefs.getBoolean("is_custom", false));
		assertEquals("My phones", devicePrefs.getString("display_name", null));
		assertEquals("My phones", config.deviceSpinner.getItemAtPosition(position));
		// An empty name clears is_custom, and the entry goes back to the device's own name.
		rename(config, "");
		assertFalse(devicePrefs.getBoolean("is_custom", true));
		assertEquals(ownName, config.deviceSpinner.getItemAtPosition(position));
		// Without arguments the dialog closes itself.
		new DeviceRenameDialog().show(config.getFragmentManager(), "empty");
		shadowOf(Looper.getMainLooper()).idle();
		// The fragment was removed, so the tag no longer finds it.
		assertEquals(null, config.getFragmentManager().findFragmentByTag("empty"));
	}

	@Test
	public void restoreBringsBackTheBackedUpSettings() throws InterruptedException {
		// Backup needs the storage permission and mounted external storage.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		prefs.edit().putLong("active_time", 36000).putBoolean("status_icon", true).apply();
		final Config config = start(widgetId);
		String name = (String) config.deviceSpinner.getSelectedItem();
		click(config, R.id.btn_export_import);
		dialogView(config, R.id.btn_backup).performClick();
		// The backup file is named after the selected display name, with each ':' replaced by '_'.
		final File backup = new File(BackupStorage.getBackupDirectory(), name.replace(":", "_"));
		// Backup runs off the main thread; the restore button is enabled once a backup exists.
		waitFor(() -> backup.isFile() && dialogView(config, R.id.btn_restore).isEnabled());

		// Both settings are changed after the backup so that restore has to bring them back.
		prefs.edit().putLong("active_time", 600).apply();
		final CheckBox statusIcon = (CheckBox) config.findViewById(R.id.status_icon_chb);
		statusIcon.performClick();
		assertFalse(prefs.getBoolean("status_icon", true));
		dialogView(config, R.id.btn_restore).performClick();
		// The check box is updated when restore finishes, so it is the signal to wait for.
		waitFor(() -> statusIcon.isChecked());
		assertEquals(36000, prefs.getLong("active_time", 0));
		assertTrue(prefs.getBoolean("status_icon", false));
	}
}
