/*
 * Lets the user save one widget's settings to a backup file and load them back, from a dialog
 * shown over the Config activity. Backup and restore each run on a new worker thread. That thread
 * talks to the UI only through a Handler created on the main thread. A start message disables the
 * controls. An end message re-enables them, refreshes the file list and, after a successful
 * restore, pushes the restored values into the activity's views. The static restorePending flag
 * and pendingDeviceAddress carry a restore's result from the worker to that Handler, while
 * BackupStorage does the file reading and writing.
 */
package ua.ellerel.btbatterymonpro;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import ua.ellerel.common.BaseDialogFragment;

public final class BackupDialog extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Read from the dialog arguments; zero means the argument was missing. It also names the
	 * SharedPreferences file, "widget_pref_" plus this id.
	 */
	private int widgetId;
	private Activity activity;
	/**
	 * backupFileName is the file a backup writes to, derived from the device name;
	 * selectedFileName is the spinner's current choice for restore and is kept across list
	 * refreshes.
	 */
	private String backupFileName, selectedFileName, backupDirPath;
	private SharedPreferences prefs;
	/**
	 * Static so the worker thread's write is seen by the Handler; it is set only after a restore's
	 * preferences were applied.
	 */
	private static boolean restorePending = false;
	private Button backupButton, restoreButton;
	private Spinner fileSpinner;
	private ArrayList<String> fileNames;
	/**
	 * Device address from the last restored backup, held until the end message selects it in the
	 * activity's device spinner; null when the backup had none.
	 */
	private static String pendingDeviceAddress = null;
	private Handler handler;
	/**
	 * Message codes for the Handler; they also serve as case labels, so they must stay
	 * compile-time constants.
	 */
	private final int startMessage = 11, endMessage = 12;
	/**
	 * Quits a worker thread's looper, ending the thread, well after its short toast has been shown
	 * and hidden.
	 */
	private final Runnable quitLooper = new Runnable() {
		@Override
		public void run() {
			Looper.myLooper().quit();
		}
	};
	
	/**
	 * Rebuilds the spinner from the plain files in the backup directory. When there are none, or
	 * the directory can't be listed (listFiles returns null), one placeholder text is shown and
	 * both the spinner and the restore button are disabled, so the placeholder can't be restored.
	 * Otherwise the earlier choice is reselected by name, e.g. a file chosen before a backup added
	 * another file stays chosen.
	 */
	private void refreshFileList() {
		this.fileNames.clear();
		boolean fileNotExists = false;
		File backupDir = new File(this.backupDirPath);
		if (backupDir.listFiles() != null) {
			File[] dirContents = backupDir.listFiles();
			for (int i = 0; i < dirContents.length; ++i) {
				if (dirContents[i].isFile()) {
					this.fileNames.add(dirContents[i].getName());
				}
			}
		}
		if (this.fileNames.isEmpty()) {
			String backupNotExist = this.activity.getString(R.string.no_backup);
			this.fileNames.add(backupNotExist);
			fileNotExists = true;
		}
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, this.fileNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSpinner.setAdapter(dataAdapter);
		if (fileNotExists) {
			fileSpinner.setEnabled(false);
			restoreButton.setEnabled(false);
		} else {
			// Copies the chosen name into selectedFileName, which the restore thread reads.
			fileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
					selectedFileName = fileNames.get(selectedPosition);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			if (this.fileNames.contains(this.selectedFileName)) {
				this.fileSpinner.setSelection(this.fileNames.indexOf(this.selectedFileName));
			}
			fileSpinner.setEnabled(true);
			restoreButton.setEnabled(true);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onClick(View v) {
		// The widget's preferences are opened again on each click, and the workers read this
		// field.
		this.prefs = getActivity().getSharedPreferences("widget_pref_" + this.widgetId, Context.MODE_PRIVATE);
		switch (v.getId()) {
		case R.id.btn_backup:
			final Thread backupThread = new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(startMessage);
					// The whole preference map is written, but restore copies back only a fixed
					// set of keys.
					boolean operationStatus = BackupStorage.writeBackup(prefs.getAll(), backupFileName);
					// The worker thread gets a Looper so a Toast can be made on it; Looper.loop
					// blocks until quitLooper runs, so the thread stays alive while the toast shows.
					Looper.prepare();
					Toast statusMsg = Toast.makeText(activity, R.string.backup_successful, Toast.LENGTH_SHORT);
					statusMsg.setGravity(Gravity.CENTER, 0, 0);
					// One toast is reused; its text is swapped to the error string when the write
					// failed.
					if (operationStatus)
						statusMsg.show();
					else {
						statusMsg.setText(R.string.backup_error);
						statusMsg.show();
					}
					// Re-enables the controls and refreshes the list, so a newly written file
					// shows up at once.
					handler.sendEmptyMessage(endMessage);
					new Handler().postDelayed(quitLooper, 10000);
					Looper.loop();
				}
			});
			backupThread.start();
			break;
		case R.id.btn_restore:
			// Cleared here, before the worker can set it, so a failed restore leaves the
			// activity's controls untouched.
			restorePending = false;
			final Thread restoreThread = new Thread(new Runnable() {
				@Override
				public void run() {
					handler.sendEmptyMessage(startMessage);
					Map<String, Object> restoredPrefs = null;
					// With no selection the read is skipped and control falls through to the error
					// toast.
					if (selectedFileName != null) {
						restoredPrefs = (Map<String, Object>) BackupStorage.readBackup(selectedFileName);
					}
					Looper.prepare();
					Toast statusMsg = Toast.makeText(activity, R.string.restore_successful, Toast.LENGTH_SHORT);
					statusMsg.setGravity(Gravity.CENTER, 0, 0);
					if (selectedFileName != null && restoredPrefs != null) {
						// Each value is cast to its expected type. A wrong type throws
						// ClassCastException before editor.apply is reached, so nothing is written
						// and the error toast shows.
						try {
							SharedPreferences.Editor editor = prefs.edit();
							// Only these keys are copied; other keys in the backup are ignored,
							// and a key the backup lacks keeps its current value.
							if (restoredPrefs.containsKey("standby_time")) {
								editor.putLong("standby_time", (Long) restoredPrefs.get("standby_time"));
							}
							if (restoredPrefs.containsKey("active_time"))
								editor.putLong("active_time", (Long) restoredPrefs.get("active_time"));
							if (restoredPrefs.containsKey("used_time"))
								editor.putLong("used_time", (Long) restoredPrefs.get("used_time"));
							if (restoredPrefs.containsKey("interval_time"))
								editor.putLong("interval_time", (Long) restoredPrefs.get("interval_time"));
							if (restoredPrefs.containsKey("notify_when_low"))
								editor.putBoolean("notify_when_low", (Boolean) restoredPrefs.get("notify_when_low"));
							if (restoredPrefs.containsKey("low_notify_time"))
								editor.putLong("low_notify_time", (Long) restoredPrefs.get("low_notify_time"));
							if (restoredPrefs.containsKey("status_icon"))
								editor.putBoolean("status_icon", (Boolean) restoredPrefs.get("status_icon"));
							if (restoredPrefs.containsKey("custom_bg_transparency"))
								editor.putBoolean("custom_bg_transparency", (Boolean) restoredPrefs.get("custom_bg_transparency"));
							if (restoredPrefs.containsKey("bg_transparency_level"))
								editor.putInt("bg_transparency_level", (Integer) restoredPrefs.get("bg_transparency_level"));
							if (restoredPrefs.containsKey("always_active"))
								editor.putBoolean("always_active", (Boolean) restoredPrefs.get("always_active"));
							// top and bottom are copied only when the backup came from a widget
							// with is_1x1_widget true.
							if (restoredPrefs.containsKey("is_1x1_widget")) {
								if ((Boolean) restoredPrefs.get("is_1x1_widget")) {
									if (restoredPrefs.containsKey("top"))
										editor.putInt("top", (Integer) restoredPrefs.get("top"));
									if (restoredPrefs.containsKey("bottom"))
										editor.putInt("bottom", (Integer) restoredPrefs.get("bottom"));
								}
							}
							editor.apply();
							// The address is not put into preferences; the Handler uses it only to
							// reselect the device in the activity.
							if (restoredPrefs.containsKey("device_address"))
								pendingDeviceAddress = (String) restoredPrefs.get("device_address");
							else
								pendingDeviceAddress = null;
							// Set after apply, so the end message updates the activity only for a
							// restore that went through.
							restorePending = true;
							statusMsg.show();
						} catch (Exception e) {
							statusMsg.setText(R.string.restore_error);
							statusMsg.show();
						}
					}
					else {
						statusMsg.setText(R.string.restore_error);
						statusMsg.show();
					}
					handler.sendEmptyMessage(endMessage);
					new Handler().postDelayed(quitLooper, 10000);
					Looper.loop();
				}
			});
			restoreThread.start();
			break;
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		this.widgetId = arguments.getInt("widget_id", 0);
		// Dismiss is only requested here; the method still goes on to build and return the view.
		if (this.widgetId == 0) {
			Toast.makeText(getActivity(), R.string.invalid_widget_id, Toast.LENGTH_LONG).show();
			this.dismiss();
		}
		this.activity = getActivity();
		this.backupDirPath = BackupStorage.getBackupDirectory();
		// An absent or empty name falls back to widget.dat, and colons are replaced, so a name
		// like AA:BB becomes the file AA_BB.
		this.backupFileName = arguments.getString("device_name", "widget.dat");
		if (this.backupFileName.equals(""))
			this.backupFileName = "widget.dat";
		else if (backupFileName.contains(":")) {
			this.backupFileName = this.backupFileName.replace(":", "_");
		}
		getDialog().setTitle(R.string.export_import_title);
		View mView = inflater.inflate(R.layout.export_import, null);
		this.backupButton = (Button) mView.findViewById(R.id.btn_backup);
		this.backupButton.setOnClickListener(this);
		this.restoreButton = (Button) mView.findViewById(R.id.btn_restore);
		this.restoreButton.setOnClickListener(this);
		TextView exportText = (TextView) mView.findViewById(R.id.export_tv);
		String exportTextFormat = getActivity().getString(R.string.export_text);
		// Shows the full path a backup will be written to.
		exportText.setText(String.format(exportTextFormat, this.backupDirPath + File.separator + this.backupFileName));
		this.fileNames = new ArrayList<String>();
		this.fileSpinner = (Spinner) mView.findViewById(R.id.restore_spinner);
		// From API 23 on, storage access needs a runtime grant, so the list is read only once the
		// permission is held; otherwise the request is sent instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (this.activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
			else
				refreshFileList();
		}
		else
			refreshFileList();
		Button btnOk = (Button) mView.findViewById(R.id.btn_ok_backup);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Created on the main thread, so its callback runs there and may touch views; the workers
		// only send message codes to it.
		this.handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {
				// Disables the controls so no second operation can be started while one runs.
				case startMessage:
					backupButton.setEnabled(false);
					restoreButton.setEnabled(false);
					fileSpinner.setEnabled(false);
					break;
				// Restore and the spinner are not enabled here; refreshFileList enables them only
				// when backup files exist.
				case endMessage:
					backupButton.setEnabled(true);
					refreshFileList();
					// Copies the restored preferences into the Config activity's views. A time of
					// zero or less leaves the existing text. When a key is absent, checkboxes fall
					// back to false and the seek bar to 10.
					if (restorePending) {
						long savedStandbyTimeLong = prefs.getLong("standby_time", 0);
						if (savedStandbyTimeLong > 0) {
							TextView mStandbyTV = (TextView) activity.findViewById(R.id.set_standby_time);
							mStandbyTV.setText(Config.formatTime(activity, savedStandbyTimeLong, " : "));
						}
						long savedActiveTimeLong = prefs.getLong("active_time", 0);
						if (savedActiveTimeLong > 0) {
							TextView mActiveTV = (TextView) activity.findViewById(R.id.set_active_time);
							mActiveTV.setText(Config.formatTime(activity, savedActiveTimeLong, " : "));
						}
						boolean savedCheckboxStatus = prefs.getBoolean("notify_when_low", false);
						CheckBox mCheckBox = (CheckBox) activity.findViewById(R.id.low_notify_chb);
						mCheckBox.setChecked(savedCheckboxStatus);
						long savedNotifyTime = prefs.getLong("low_notify_time", 0);
						if (savedNotifyTime > 0) {
							TextView mNotifyTimeTV = (TextView) activity.findViewById(R.id.set_notify_time);
							mNotifyTimeTV.setText(Config.formatTime(activity, savedNotifyTime, " : "));
						}
						savedCheckboxStatus = prefs.getBoolean("status_icon", false);
						mCheckBox = (CheckBox) activity.findViewById(R.id.status_icon_chb);
						mCheckBox.setChecked(savedCheckboxStatus);
						savedCheckboxStatus = prefs.getBoolean("custom_bg_transparency", false);
						mCheckBox = (CheckBox) activity.findViewById(R.id.custom_bg_trans_chb);
						mCheckBox.setChecked(savedCheckboxStatus);
						SeekBar mSeekBar = (SeekBar) activity.findViewById(R.id.trans_seek_bar);
						mSeekBar.setProgress(prefs.getInt("bg_transparency_level", 10));
						savedCheckboxStatus = prefs.getBoolean("always_active", false);
						mCheckBox = (CheckBox) activity.findViewById(R.id.always_active_chb);
						mCheckBox.setChecked(savedCheckboxStatus);
						if (pendingDeviceAddress != null) {
							// The saved device is selected only if selection is not locked and its
							// address is in the activity's list; the pending address is cleared
							// either way.
							Config configActivity = ((Config) activity);
							if (!configActivity.selectionLocked && configActivity.deviceAddresses.contains(pendingDeviceAddress)) {
								configActivity.deviceSpinner.setSelection(configActivity.deviceAddresses.indexOf(pendingDeviceAddress));
							}
							pendingDeviceAddress = null;
						}
						// Cleared so a later end message, such as after a backup, doesn't apply
						// the values again.
						restorePending = false;
					}
					break;
				}
				return true;
			}
		});
		return mView;
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 100) {
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				android.os.Process.killProcess(android.os.Process.myPid());
			else {
				Toast.makeText(activity, R.string.permission_error, Toast.LENGTH_LONG).show();
				dismiss();
			}
		}
	}

}
