/*
 * When run, removes managed dialog 3 from the activity and shows a long toast saying the track
 * info could not be fetched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio190661ErrorToast
    implements Runnable
{
    final Radio190661 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio190661ErrorToast(Radio190661 theOuter)
    {
        outer = theOuter;
    }
}
