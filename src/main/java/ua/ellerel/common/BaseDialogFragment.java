/*
 * Dialog fragment base that blocks a second show while one is already pending or visible. A flag
 * is set on show, cleared on dismiss, and also cleared when the framework rejects the show with
 * IllegalStateException, so a later show can retry.
 */
package ua.ellerel.common;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;

public abstract class BaseDialogFragment extends DialogFragment {
	/**
	 * Set before calling the framework so that repeated calls in the same moment return without
	 * showing.
	 */
	protected boolean showing = false;

	@Override
	public void onDismiss(DialogInterface dialog) {
		showing = false;
		super.onDismiss(dialog);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		// Stays 0 when the show is skipped or rejected; otherwise it holds the framework's result.
		int r = 0;
		if (!showing) {
			showing = true;
			try {
				r = super.show(transaction, tag);
			} catch (IllegalStateException e) {
				// Resetting the flag lets a later call try again instead of being blocked by a
				// dialog that never appeared.
				showing = false;
			}
		}
		return r;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		if (!showing) {
			showing = true;
			try {
				super.show(manager, tag);
			} catch (IllegalStateException e) {
				showing = false;
			}
		}
	}
}
