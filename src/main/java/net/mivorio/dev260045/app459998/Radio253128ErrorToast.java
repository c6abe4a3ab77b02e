/*
 * Failure path for a Radio253128 track info lookup: dialog 3 is removed and a long toast reports
 * the error, with the track fields untouched.
 */
package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio253128ErrorToast
  implements Runnable
{
  final Radio253128 radio;

  Radio253128ErrorToast(Radio253128 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
