/*
 * Runs when track info cannot be obtained: it removes dialog 3 from the owner and shows a long
 * toast with the unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio92502 owner;

    TrackInfoErrorRunnable(Radio92502 o) {
        super();
        owner = o;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
