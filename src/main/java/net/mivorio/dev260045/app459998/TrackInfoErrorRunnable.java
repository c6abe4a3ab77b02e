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
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

}
