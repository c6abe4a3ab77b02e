/*
 * Runnable that, when run, removes dialog 3 from the owning activity and shows a long toast saying
 * track info could not be fetched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final MivorioActivity owner;

    TrackInfoErrorTask(MivorioActivity radio)
    {
        owner = radio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
