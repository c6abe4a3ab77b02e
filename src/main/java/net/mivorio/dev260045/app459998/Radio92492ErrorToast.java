/*
 * Runnable that removes managed dialog 3 from a Radio92492 activity, then shows a long toast
 * saying track info could not be obtained.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92492ErrorToast
        implements Runnable {
    final /* synthetic */ Radio92492 radio;

    Radio92492ErrorToast(Radio92492 radio92492) {
        this.radio = radio92492;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
