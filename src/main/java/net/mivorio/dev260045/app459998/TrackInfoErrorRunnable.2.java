/*
 * Dismisses dialog 3 on the activity and shows a long toast saying track info could not be
 * fetched.
 */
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
                        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
