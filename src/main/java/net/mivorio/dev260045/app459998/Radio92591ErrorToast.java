/*
 * Runnable that, when run, removes the Radio92591 activity's dialog 3 and then shows the
 * unable-to-get-track-info string as a long toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92591ErrorToast implements Runnable
{

    final Radio92591 activity;

    Radio92591ErrorToast(Radio92591 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
