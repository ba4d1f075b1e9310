/*
 * Lets the user give a Bluetooth device a custom display name, kept in a SharedPreferences file
 * named after the device address. The dialog opens with the stored custom name, or else the name
 * passed in, in a single-line field of up to 32 characters. OK stores the is_custom flag and the
 * name, then passes the name and spinner position to Config.updateDeviceName. When the dialog
 * closes it reselects that position in the activity's device spinner and italicizes the entry if a
 * new name was set.
 */
package ua.ellerel.btbatterymonpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ua.ellerel.common.BaseDialogFragment;

public final class DeviceRenameDialog extends BaseDialogFragment implements DialogInterface.OnClickListener {
	private EditText nameEdit;
	/**
	 * Set only on OK when the text is non-empty and differs from the shown name; onDismiss reads
	 * it.
	 */
	private boolean nameChanged;
	/**
	 * Index of the device in the activity's device spinner.
	 */
	private int position;
	private Bundle arguments;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			String newDeviceName = nameEdit.getText().toString();
			// The device comes from the arguments; without it nothing is saved.
			BluetoothDevice device = arguments.getParcelable("device");
			if (device == null) {
				Toast.makeText(getActivity(), getResources().getString(R.string.no_device), Toast.LENGTH_SHORT).show();
				return;
			}
			String deviceAddress = device.getAddress();
			String displayName = device.getName() == null? deviceAddress : device.getName();
			// Empty text, or the unchanged name, stores is_custom false, which returns the device
			// to its own name, or to its address when it has none.
			if (!newDeviceName.equals("") && !newDeviceName.equals(displayName)) {
				this.nameChanged = true;
				displayName = newDeviceName;
			}
			SharedPreferences prefs = getActivity().getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putBoolean("is_custom", this.nameChanged);
			// Without a change no display_name is written; any older value stays but is ignored
			// while is_custom is false.
			if (this.nameChanged)
				prefsEditor.putString("display_name", displayName);
			prefsEditor.apply();
			Config.updateDeviceName(displayName, this.position);
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		this.nameChanged = false;
		arguments = getArguments();
		String oldDeviceName = "";
		if (arguments == null)
			this.dismiss();
		else {
			// A flagged custom name overrides the name passed in.
			oldDeviceName = arguments.getString("device_name");	
			String deviceAddress = getArguments().getString("device_address");
			SharedPreferences prefs = getActivity().getSharedPreferences(deviceAddress, Context.MODE_PRIVATE);
			boolean isCustom = prefs.getBoolean("is_custom", false);
			if (isCustom)
				oldDeviceName = prefs.getString("display_name", oldDeviceName);
			this.position = arguments.getInt("position");
		}
		nameEdit = new EditText(getActivity());
		nameEdit.setSingleLine(true);
		InputFilter [] inputFilters = new InputFilter[1];
		inputFilters[0] = new InputFilter.LengthFilter(32);
		nameEdit.setFilters(inputFilters);
		// Text typed before the dialog was recreated wins over the stored name.
		if (savedInstanceState != null)
			oldDeviceName = savedInstanceState.getString("edit_text", oldDeviceName);
		nameEdit.setText(oldDeviceName);
		// The whole text is selected, so typing replaces it.
		nameEdit.selectAll();
		TextView tv = new TextView(getActivity());
		tv.setText(R.string.enter_name_text);
		int textPadding = getActivity().getResources().getDimensionPixelSize(R.dimen.margin);
		tv.setPadding(textPadding, textPadding, textPadding, 0);
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tv);
		layout.addView(nameEdit);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.enter_name).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this).setView(layout);
		return builder.create();
	}
	@Override
	public final void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// arguments is null when the dialog was dismissed during creation, and then the spinner is
		// left alone.
		if (this.arguments != null && getActivity() != null) {
			Spinner mSpinner = (Spinner) getActivity().findViewById(R.id.device_spinner);
			mSpinner.setSelection(this.position);
			if (this.nameChanged) {
				// getSelectedView may return null, hence the check before the italic style is
				// applied.
				TextView spinnerText = ((TextView)mSpinner.getSelectedView());
				if (spinnerText != null)
					spinnerText.setTypeface(spinnerText.getTypeface(), Typeface.ITALIC);
			}
		}
	}
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Keeps the unfinished text so onCreateDialog can put it back after recreation.
		outState.putString("edit_text", nameEdit.getText().toString());
		super.onSaveInstanceState(outState);
	}
}
