/*
 * Ends a failed Radio92472 track info lookup by closing dialog 3 and showing a long toast, without
 * changing any track info field.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92472ErrorToast implements Runnable {
	final Radio92472 radio;

	Radio92472ErrorToast(Radio92472 radio) {
		this.radio = radio;
	}

   @Override
   public final void run() {
      // On failure, dialog 3 is closed and a toast is shown instead of dialog 2.
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
