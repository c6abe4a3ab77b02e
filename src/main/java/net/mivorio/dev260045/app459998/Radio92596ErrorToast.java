/*
 * Runnable that, when run, removes dialog 3 from the Radio92596 activity and shows the
 * unable-to-get-track-info string as a long toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92596ErrorToast implements Runnable {

   final net.mivorio.dev260045.app459998.Radio92596 radio;

   Radio92596ErrorToast(net.mivorio.dev260045.app459998.Radio92596 radio) {
      this.radio = radio;
   }

   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      return;
   }
}
