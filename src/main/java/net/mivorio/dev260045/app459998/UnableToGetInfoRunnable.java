package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Radio253127 owner;

    UnableToGetInfoRunnable(Radio253127 r) {
        owner = r;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
