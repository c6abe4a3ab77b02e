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
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
  }
}
