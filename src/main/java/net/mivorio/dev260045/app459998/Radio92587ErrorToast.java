/*
 * Runnable that closes Radio92587's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92587ErrorToast implements Runnable {
	final Radio92587 radio;

	Radio92587ErrorToast(Radio92587 activity) {
		radio = activity;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
