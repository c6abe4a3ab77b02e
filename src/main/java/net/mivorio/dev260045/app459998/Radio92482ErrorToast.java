/*
 * Handles a failed Radio92482 lookup by removing the TRACK_INFO_LOOKUP_PROGRESS_DIALOG and showing
 * a long toast, leaving the track fields as they were.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92482ErrorToast implements Runnable {
	/**
	 * Holds the same value, 3, that the Radio92482 fallback and track info listener use.
	 */
	private static final int TRACK_INFO_LOOKUP_PROGRESS_DIALOG = 3;

	private final Radio92482 radio;

	Radio92482ErrorToast(Radio92482 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// On failure only the progress dialog is removed and a toast is shown; no info dialog
		// opens.
		radio.removeDialog(TRACK_INFO_LOOKUP_PROGRESS_DIALOG);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
