/*
 * Runnable tied to a Radio92527 activity that reports a failed track info request; it changes no
 * trackInfo fields and only affects dialog 3 and the toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92527ErrorToast implements Runnable {
    final Radio92527 radio;

    Radio92527ErrorToast(Radio92527 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Takes down dialog 3 and reports the failure with a long toast.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
