/*
 * A static holder for the cache's switches and download folder, filled once by init. Before init,
 * both switches read true and the folder is null.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

/**
 * The audio cache's settings and storage. AudioCacheService hands it the app context when it
 * is created; until then the cache counts as enabled and its storage as unavailable.
 */
final class CachePrefs
{
	private static SharedPreferences prefs;
	/** Where downloaded audio goes: app storage on the external volume when mounted, else internal. */
	static File directory;

	private CachePrefs()
	{
	}

	static void init(Context context)
	{
		prefs = context.getSharedPreferences("CachePrefs", Context.MODE_PRIVATE);
		// getExternalFilesDir can return null even while mounted, and both null cases fall back to
		// the internal files directory, giving files/audio_cache there.
		File base = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
			? context.getExternalFilesDir(null) : null;
		directory = new File(base != null ? base : context.getFilesDir(), "audio_cache");
	}

	/** Cached files are kept only while this is true (the default). */
	static boolean isCacheEnabled()
	{
		return prefs == null || prefs.getBoolean("cache_enabled", true);
	}

	/** Queued tracks are downloaded again while this is true (the default). */
	static boolean isAutoDownloadEnabled()
	{
		return prefs == null || prefs.getBoolean("auto_download", true);
	}

	static boolean isStorageAvailable()
	{
		// The first check creates the folder. The result is false before init, when the folder
		// cannot be made, or when it is not writable.
		return directory != null && (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
	}
}
