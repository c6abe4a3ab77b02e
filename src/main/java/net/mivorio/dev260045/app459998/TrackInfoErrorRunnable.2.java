package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Radio253126 outer;

    TrackInfoErrorRunnable(Radio253126 outer1) {
        outer = outer1;
    }

    @Override
    public void run() {

                        outer.removeDialog(3);
                        // The literal 1 equals Toast.LENGTH_LONG, so the message stays up the
                        // longer time.
                        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();

    }
}
