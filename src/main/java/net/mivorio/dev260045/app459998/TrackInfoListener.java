/*
 * A single-method callback, so a lambda or small class can receive the tags.
 */
package net.mivorio.dev260045.app459998;

/**
 * Called on the main thread by AssetInfoTask and UrlInfoTask with the file's tags, or with null
 * when the file cannot be opened or has no tag.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
