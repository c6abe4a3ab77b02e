/*
 * Removes dialog 3 from the owning Radio223632, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio223632 owner;

    TrackInfoErrorRunnable(Radio223632 radioview) {
        owner = radioview;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
