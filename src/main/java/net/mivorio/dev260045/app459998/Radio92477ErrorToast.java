/*
 * A Runnable that closes dialog 3 on the radio activity and shows a long toast saying track info
 * could not be fetched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92477ErrorToast implements Runnable {
	final Radio92477 radio;
	Radio92477ErrorToast(Radio92477 radio) {
		this.radio = radio;
	}
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
