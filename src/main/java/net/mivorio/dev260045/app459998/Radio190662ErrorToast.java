/*
 * Works like Radio190661ErrorToast for Radio190662: when run, removes managed dialog 3 and shows a
 * long toast saying the track info could not be fetched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio190662ErrorToast implements Runnable {
    /**
     * Reference to the outer activity
     */
    final Radio190662 radio;


    Radio190662ErrorToast(final Radio190662 radio) {
        this.radio = radio;
    }

    @Override
	public final void run() {
		this.radio.removeDialog(3);
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
