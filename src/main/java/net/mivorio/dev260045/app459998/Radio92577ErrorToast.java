/*
 * Runnable that closes Radio92577's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92577ErrorToast implements Runnable {
	final Radio92577 radio;

	Radio92577ErrorToast(Radio92577 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
