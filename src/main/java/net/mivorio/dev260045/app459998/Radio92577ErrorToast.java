package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92577ErrorToast implements Runnable {
	final Radio92577 this$0;

	Radio92577ErrorToast(Radio92577 radio)
	{
		this.this$0 = radio;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Flag 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
