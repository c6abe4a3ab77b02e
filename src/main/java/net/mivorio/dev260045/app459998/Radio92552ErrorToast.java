/*
 * Runnable holding a Radio92552 activity that reports a failed track info request with a long
 * toast and leaves every trackInfo field unchanged.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92552ErrorToast
	implements Runnable
{
	final Radio92552 owner;

	Radio92552ErrorToast( Radio92552 owner )
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3 first so the toast is not shown beneath it.
		this.owner.removeDialog( 3 );
		Toast.makeText( this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
