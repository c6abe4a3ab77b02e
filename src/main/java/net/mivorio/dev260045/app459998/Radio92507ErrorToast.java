/*
 * Runnable holding a Radio92507 activity that, when run, reports a failed track info request with
 * a long toast saying track info could not be obtained.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92507ErrorToast implements Runnable {
	Radio92507ErrorToast(Radio92507 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the toast. The track info fields are left unchanged.
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Radio92507 radio;
}
