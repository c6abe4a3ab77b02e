/*
 * Runs when a track info lookup fails for Radio223628. It does not touch the track info fields, so
 * the previously shown item's values remain.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio223628ErrorToast implements Runnable {
    final Radio223628 radio;

    Radio223628ErrorToast(Radio223628 radio) {
        this.radio = radio;
    }
    
    @Override
    public final void run() {
    	// Dismisses dialog 3 first, then reports the failure with a long toast.
    	radio.removeDialog(3);
        Toast.makeText(radio,
        		R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
