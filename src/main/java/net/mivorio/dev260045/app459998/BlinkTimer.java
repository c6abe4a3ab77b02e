/*
 * Each run reposts the tick 500 ms later, so the first run comes 500 ms after start. Runs keep
 * coming until stop removes the pending post.
 */
package net.mivorio.dev260045.app459998;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every 500 ms on the main thread between start() and stop().
 */
public class BlinkTimer
{
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable runnable)
	{
		tick = new Runnable()
		{
			@Override
			public final void run()
			{
				runnable.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	public void start()
	{
		// A second start does not add a second tick.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 500);
	}

	public void stop()
	{
		handler.removeCallbacks(tick);
	}
}
