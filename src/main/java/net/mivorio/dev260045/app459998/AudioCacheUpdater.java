/*
 * Marks a finished download as saved in a cache that need not be loaded. It uses the registered
 * map if there is one, else the file, else an empty map, and then writes the result back to the
 * file.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Its one action, SET_DOWNLOADED: records a download (EXTRA_KEY, extra PATH) as saved in another
 * cache file than the current one (EXTRA_AUDIO_CACHE_FILENAME), in its registered map or else in
 * the file itself, and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// With no file yet, an empty map is used, so the write below creates the file.
					map = new AudioCacheMap(null);
				}
			}
			// Only the file's name is kept; getLocalPath later joins it with the cache directory.
			map.setFilename(fromUri, new File(intent.getStringExtra("net.mivorio.dev260045.app459998.extra.PATH")).getName());
			// Setting saved to true never deletes a file, so the order after setFilename is
			// harmless.
			map.setSaved(fromUri, true);
			// A map read or created here has no status listener, so this change is reported to no
			// one.
			map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("net.mivorio.dev260045.app459998.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
