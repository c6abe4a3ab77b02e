/*
 * StatusListener receives a track uri and its new state each time an AudioCacheMap's status
 * changes.
 */
package net.mivorio.dev260045.app459998;

/**
 * What the audio cache reports: AudioCacheService implements it and passes status changes of
 * its maps to a StatusListener.
 */
public interface CacheEvents
{
	interface StatusListener
	{
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}
}
