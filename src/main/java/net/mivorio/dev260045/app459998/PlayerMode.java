/*
 * Names the playback modes. STREAM is the only one, and PodcastPreferences always returns it.
 */
package net.mivorio.dev260045.app459998;

/**
 * How the stations play their tracks.
 */
public enum PlayerMode
{
	STREAM
}
