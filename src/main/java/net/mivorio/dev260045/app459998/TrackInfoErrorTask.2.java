/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio92601 owner;

    TrackInfoErrorTask(Radio92601 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // dialog 3: loading track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                                      Toast.LENGTH_LONG).show();
    }
}
