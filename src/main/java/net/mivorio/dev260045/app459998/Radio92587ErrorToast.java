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
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
