/*
 * Holds only the Radio92512 activity it reports to, and no track info fields are changed when it
 * runs.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports the failure in a toast.
 */
final class Radio92512ErrorToast implements Runnable {

	final Radio92512 outer;

	Radio92512ErrorToast(final Radio92512 radio) {
		outer = radio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	} // run
}
