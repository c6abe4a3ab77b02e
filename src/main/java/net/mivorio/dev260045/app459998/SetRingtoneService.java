/*
 * IntentService that handles each request on its worker thread and always ends by sending one
 * local broadcast. The reply starts as the ERROR action. It becomes RINGTONE_SET only after the
 * copy and setActualDefaultRingtoneUri both succeed, so any exception on the way leaves an error
 * carrying the message. RINGTONE_TYPE picks both the label used in messages and the public
 * directory the copy goes into.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track (AUDIO_ITEM, with its playlist's AUDIO_FOLDER for an asset) as the default sound of
 * RINGTONE_TYPE: copies it (downloaded, or from the assets) into the public Ringtones,
 * Notifications or Alarms directory as a MediaStore audio entry and makes it the default. Answers with the local broadcast RINGTONE_SET, or
 * ERROR with extra.ERROR_MESSAGE; a live stream is refused.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of every action and extra name this service reads or replies with.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app459998.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type defaults to TYPE_RINGTONE. Any value other than alarm or notification is
		// labelled and stored as a ringtone, but then none of the IS_ flags below is true.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
			: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
		Intent reply = new Intent(PREFIX + "ERROR");
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		if (item.source.isLiveStream())
		{
			reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_live_stream, typeName));
		}
		else
		{
			try
			{
				String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
				// The copy takes the last path segment of the track's uri as its name, e.g. a uri
				// ending in files/song.mp3 gives song.mp3. The MIME type is guessed from that
				// name's extension.
				String name = Uri.parse(item.uri).getLastPathSegment();
				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.TITLE, item.title);
				values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
				values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
				// From Android 10 the copy is written through the MediaStore; before, as a file it then lists.
				Uri soundUri = null;
				File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
				OutputStream out;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
					// The row is inserted before copying because its Uri is the stream to write
					// into and, later, the new default sound.
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					out = getContentResolver().openOutputStream(soundUri);
				}
				else
				{
					// Creates the public directory first, as FileOutputStream fails when it is
					// missing.
					file.getParentFile().mkdirs();
					out = new FileOutputStream(file);
				}
				// Both streams are closed whether or not the copy succeeds. An asset gets the
				// playlist folder in front when that is non-empty, e.g. folder music and uri a.mp3
				// open music/a.mp3. Any other item is opened through HttpHelper.
				try (OutputStream copy = out; InputStream in = item.isAsset()
						? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
						: HttpHelper.openConnection(item.uri, "audio/*", null, 15000, 30000).getInputStream())
				{
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; )
						copy.write(buffer, 0, n);
				}
				catch (Exception e)
				{
					// On Android 10 and later a failed copy deletes the half-written MediaStore
					// row, then rethrows so the outer catch builds the error reply.
					if (soundUri != null)
						getContentResolver().delete(soundUri, null, null);
					throw e;
				}
				// Still null only on the pre-Android 10 path: the finished file is registered now,
				// with its absolute path as DATA.
				if (soundUri == null)
				{
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				}
				// If that insert returned null, the plain file Uri becomes the default instead.
				RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri != null ? soundUri : Uri.fromFile(file));
				reply.setAction(PREFIX + "RINGTONE_SET");
			}
			catch (Exception e)
			{
				reply.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound, typeName, e.getMessage()));
			}
		}
		// Sent on every path, so each request gets exactly one reply.
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
