package net.mivorio.dev260045.app459998;

import android.widget.Toast;

final class Radio92572ErrorToast implements Runnable {

	final Radio92572 this$0;

	Radio92572ErrorToast(Radio92572 arg1) {
		super();
		this.this$0 = arg1;
	}

	@Override
	public final void run() {
		// Closes dialog 3, then reports the failure in a long toast.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
