/*
 * Every read and write holds the map's monitor. Entries are created on first write, and getItem
 * hands out copies, so callers never hold a live entry. File deletion and listener calls run after
 * the lock is released.
 */
package net.mivorio.dev260045.app459998;

import android.net.Uri;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache's entries, track uri -> CacheItem, shared between the main thread and the
 * loader, saver and updater threads (every access holds the map's lock). AudioCacheLoader and
 * AudioCacheSaver read and write it as a cache file.
 */
public class AudioCacheMap
{
	interface DeleteListener
	{
		void onDeleted(String fromUri, String toPath, boolean succeeded);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Package-private so the loader and saver can serialize it directly; any access must hold this
	 * map's lock.
	 */
	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	DeleteListener deleteListener;
	CacheEvents.StatusListener statusListener;

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Creates a missing entry on demand; every caller already holds the lock.
	 */
	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	/** A copy of the entry, or an empty one. */
	synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		CacheItem copy = CacheItem.empty();
		if (item != null)
		{
			// Any new CacheItem field must be copied here too, or copies lose it.
			copy.state = item.state;
			copy.fileName = item.fileName;
			copy.saved = item.saved;
			copy.progress = item.progress;
		}
		return copy;
	}

	synchronized CacheItem.CacheState getStatus(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	synchronized boolean isSaved(String uri)
	{
		CacheItem item = items.get(uri);
		return item != null && item.saved;
	}

	String getDirectory()
	{
		return CachePrefs.directory != null ? CachePrefs.directory.getPath() : "";
	}

	/** The file of an entry (by its uri; empty while it has none), or of a cache file name. */
	synchronized String getLocalPath(String uriOrFileName)
	{
		CacheItem item = items.get(uriOrFileName);
		// Example: "song.mp3" with no entry becomes the cache directory plus "/song.mp3", while a
		// known uri whose fileName is "" gives "".
		String fileName = item != null ? item.fileName : uriOrFileName;
		return fileName == null || fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
	}

	/** A file name for the uri's download: its last path segment, made unique by the uri's hash. */
	String createFilename(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		return Integer.toHexString(uri.hashCode()) + "_"
			+ (name == null ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	synchronized void setFilename(String uri, String fileName)
	{
		item(uri).fileName = fileName;
	}

	synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	/** An entry that is no longer saved loses its file. */
	void setSaved(String uri, boolean saved)
	{
		String path = null;
		// The path is taken under the lock but the file is deleted after it. Only a
		// saved-to-unsaved change deletes anything; setting true never does.
		synchronized (this)
		{
			CacheItem item = item(uri);
			if (item.saved && !saved)
				path = getLocalPath(uri);
			item.saved = saved;
		}
		if (path != null && path.length() > 0 && new File(path).exists())
		{
			boolean deleted = new File(path).delete();
			if (deleteListener != null)
				deleteListener.onDeleted(uri, path, deleted);
		}
	}

	void setStatus(String uri, CacheItem.CacheState status)
	{
		synchronized (this)
		{
			CacheItem item = item(uri);
			// An unchanged status returns early, so the listener hears only real changes, and it
			// runs outside the lock.
			if (item.state == status)
				return;
			item.state = status;
		}
		if (statusListener != null)
			statusListener.onStatusChanged(uri, status);
	}

	/** Takes in the other map's entries; where both hold a uri, the other map's entry wins. */
	void merge(AudioCacheMap other)
	{
		HashMap<String, CacheItem> copies = new HashMap<String, CacheItem>();
		// Copies are taken under other's lock and stored under this one, so the two locks are
		// never held together.
		synchronized (other)
		{
			for (String uri : other.items.keySet())
				copies.put(uri, other.getItem(uri));
		}
		synchronized (this)
		{
			items.putAll(copies);
		}
	}
}
