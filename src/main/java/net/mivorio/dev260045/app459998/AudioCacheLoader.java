/*
 * Loads a saved cache map on a worker thread and answers through a local broadcast. IntentService
 * handles the requests one at a time. read is also called directly by AudioCacheUpdater when no
 * map is registered. The reply action ends in the result, so a receiver registers for each outcome
 * it wants.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads a cache file (EXTRA_FILENAME, in the app's files directory) into a new map, registers it
 * with AudioCacheService under that name and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	/** Throws FileNotFoundException when the file is not there. */
	@SuppressWarnings("unchecked")
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// The new map has no delete listener, so deletions made through it are reported to no one.
		AudioCacheMap map = new AudioCacheMap(null);
		try (ObjectInputStream in = new ObjectInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead()))
		{
			// The file holds the one object AudioCacheSaver writes. Anything that is not a Map
			// fails the cast and ends in ERROR.
			map.items.putAll((Map<String, CacheItem>) in.readObject());
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "LOADED";
		try
		{
			AudioCacheService.register(filename, read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("net.mivorio.dev260045.app459998.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The request's extras come back in the reply, so a receiver can tell which file the
		// answer is for.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
