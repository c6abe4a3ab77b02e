/*
 * Serializable because the cache maps are written whole with ObjectOutputStream, so changing its
 * fields changes what old cache files load into.
 */
package net.mivorio.dev260045.app459998;

import java.io.Serializable;

/**
 * One entry of an audio cache map: what the cache knows about one track, keyed by its uri.
 */
public class CacheItem implements Serializable
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	/** The downloaded file's name in the cache directory; empty before a download. */
	public String fileName = "";
	/** True while the downloaded file is kept. */
	public boolean saved;
	/**
	 * Copied by AudioCacheMap.getItem along with the other fields.
	 */
	int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
