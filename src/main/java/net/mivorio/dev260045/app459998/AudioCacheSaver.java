/*
 * Saves a registered cache map to its file on a worker thread and answers by local broadcast.
 * AtomicFile writes the new data aside and swaps it in only on finishWrite, so a failed write
 * leaves the previous file. From Android 8 the service shows a notification in onCreate.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.AtomicFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to that cache file (in
 * the app's files directory) and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
		FileOutputStream out = file.startWrite();
		try
		{
			ObjectOutputStream objects = new ObjectOutputStream(out);
			// The lock is held only while the items are serialized, so no thread changes the map
			// mid-write. The flush and commit happen after it is released.
			synchronized (map)
			{
				objects.writeObject(map.items);
			}
			objects.flush();
			file.finishWrite(out);
		}
		catch (IOException e)
		{
			file.failWrite(out);
			// Rethrown after failWrite so the caller reports ERROR.
			throw e;
		}
	}

	/** Started with startForegroundService, a service must show a notification from Android 8 on. */
	static void showNotification(Service service)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		showNotification(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "SAVED";
		try
		{
			// If no map is registered under the name, findCache's null makes the synchronized
			// block throw, and the reply is ERROR.
			write(this, filename, AudioCacheService.findCache(filename));
		}
		catch (Exception e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent("net.mivorio.dev260045.app459998.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
