/*
 * Runnable that removes dialog 3 from the given Radio92547 and shows a long toast about missing
 * track info.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

/* package */final class ErrorToastRunnable implements Runnable {
	final Radio92547 radio;

	/* package */ErrorToastRunnable(Radio92547 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
