package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio253128ErrorToast
  implements Runnable
{
  final Radio253128 this$0;

  Radio253128ErrorToast(Radio253128 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
