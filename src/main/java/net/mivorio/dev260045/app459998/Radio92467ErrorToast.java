/*
 * Handles a failed Radio92467 track info lookup by removing dialog 3 and showing the
 * unable_to_get_track_info text as a long toast.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

/*package*/final class Radio92467ErrorToast
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is removed first so it does not stay on screen behind the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio92467ErrorToast(Radio92467 radio)
    {
        this.radio = radio;
    }

    /**
     * Set once in the constructor; run uses it as both the dialog owner and the toast context.
     */
    final Radio92467 radio;
}
