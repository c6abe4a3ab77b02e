/*
 * Handles a failed Radio92487 lookup by removing dialog 3 and showing the unable_to_get_track_info
 * string as a long toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast, leaving the info fields unchanged.
 */
final class Radio92487ErrorToast implements Runnable {
    private final Radio92487 radio;

    Radio92487ErrorToast(Radio92487 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
