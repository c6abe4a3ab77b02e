/*
 * Answers player-setting queries. getPlayerMode ignores its context.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;

/**
 * The player settings. No code sets a player mode, so it is always STREAM.
 */
public final class PodcastPreferences
{
	/**
	 * Only static methods, so no instances.
	 */
	private PodcastPreferences()
	{
	}

	public static PlayerMode getPlayerMode(Context context)
	{
		return PlayerMode.STREAM;
	}
}
