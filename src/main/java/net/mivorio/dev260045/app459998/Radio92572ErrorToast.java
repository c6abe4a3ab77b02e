/*
 * Runnable bound to a Radio92572 activity for a failed track info request; running it changes no
 * trackInfo fields or showingTrackInfo.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92572ErrorToast implements Runnable {

	final Radio92572 radio;

	Radio92572ErrorToast(Radio92572 arg1) {
		super();
		this.radio = arg1;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then reports the failure in a long toast.
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
