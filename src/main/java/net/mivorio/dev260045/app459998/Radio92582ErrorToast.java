/*
 * Runnable bound to a Radio92582 activity for a failed track info request; it sets no trackInfo
 * fields and does not touch showingTrackInfo.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92582ErrorToast implements Runnable {
	final Radio92582 radio;
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	
	Radio92582ErrorToast(Radio92582 radio) {
		this.radio = radio;
	}
}
