/*
 * Removes dialog 3 from the activity and shows a long toast with the unable_to_get_track_info
 * string.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    TrackInfoErrorRunnable(final MivorioActivity app) {
        this.app = app;
    }

    private final MivorioActivity app;

    @Override public final void run() {
        app.removeDialog(3);
        Toast.makeText(app, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
