/*
 * Turns a millisecond count into a clock string, dropping the part below one second.
 */
package net.mivorio.dev260045.app459998;

import java.util.Locale;

/**
 * Elapsed time as shown by the stations.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
	public static String format(int ms)
	{
		int seconds = ms / 1000;
		int hours = seconds / 3600;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
