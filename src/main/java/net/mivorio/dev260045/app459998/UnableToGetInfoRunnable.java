/*
 * Removes one of the owner's dialogs, then shows the unable_to_get_track_info string as a long
 * toast.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
