/*
 * Ends a failed track info lookup on Radio223629 by closing dialog 3 and showing the
 * unable_to_get_track_info string in a long toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio223629ErrorToast implements Runnable {
	/**
	 * Serves as both the dialog owner and the toast context.
	 */
	final Radio223629 owner;

	Radio223629ErrorToast(final Radio223629 radio223629) {
		owner = radio223629;
	}

	@Override
	public final void run() {
		// Only the dialog and a toast change here, so the info fields keep their previous values.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
