/*
 * Ends a failed track info lookup on Radio223631 by dropping dialog 3 and showing a long toast.
 * The track info fields are left as they were.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio223631ErrorToast
implements Runnable {
    final Radio223631 activity;

    Radio223631ErrorToast(Radio223631 radio223631) {
        this.activity = radio223631;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The lookup dialog is removed before the failure toast is shown.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
