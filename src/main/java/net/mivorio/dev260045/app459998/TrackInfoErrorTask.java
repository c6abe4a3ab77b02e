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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
