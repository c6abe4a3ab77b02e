/*
 * Tests SetRingtoneService by running one intent through it and reading the single local broadcast
 * it replies with. A local HTTP server supplies the audio for a file track. After a success, the
 * system default notification URI is opened to check both the copied bytes and the MediaStore row
 * flags. A second test checks that a live stream is refused with a message naming the requested
 * sound type. As in the downloader test, the helper drains the main looper before counting
 * replies.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Extras and reply actions are all this prefix plus a suffix, so it must match the service's
	 * own naming.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app459998.SetRingtoneService.";
	private static final byte[] AUDIO = "audio bytes".getBytes(StandardCharsets.US_ASCII);

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String baseUri;


	@Before
	public void startServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/tone.mp3", exchange -> {
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		baseUri = "http://127.0.0.1:" + server.getAddress().getPort();
	}


	@After
	public void stopServer()
	{
		server.stop(0);
	}


	/** Sets the track as the given type through the service, as a station starts it; returns its reply. */
	private Intent setSound(final AudioItem item, final int type)
	{
		final List<Intent> received = new ArrayList<>();
		final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				received.add(intent);
			}
		};
		// RINGTONE_SET and ERROR are the two outcomes; the filter takes both so a reply of either
		// kind is counted.
		final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		final Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// An empty folder extra is sent on every request.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work synchronously, including the HTTP fetch for file
		// tracks.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();

		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		assertEquals(1, received.size());
		return received.get(0);
	}


	@Test
	public void fileTrackIsCopiedAndBecomesTheDefaultNotificationSound() throws IOException
	{
		// A FILE item whose URI the server answers, so the copy has real bytes to store.
		final AudioItem item = new AudioItem(baseUri + "/files/tone.mp3", "Tone", "", AudioItemType.FILE);
		assertEquals(PREFIX + "RINGTONE_SET", setSound(item, RingtoneManager.TYPE_NOTIFICATION).getAction());

		// The service must have made the copy the actual default for TYPE_NOTIFICATION.
		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		try (InputStream in = context.getContentResolver().openInputStream(sound);
			Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null))
		{
			// The stored content must equal the served body byte for byte.
			assertArrayEquals(AUDIO, in.readAllBytes());
			assertTrue(row.moveToFirst());
			// A notification sound must be filed under the notifications directory.
			assertTrue(row.getString(0).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
			assertEquals(1, row.getInt(1));
			// Only the requested type is flagged: IS_NOTIFICATION is 1 and IS_RINGTONE stays 0.
			assertEquals(0, row.getInt(2));
		}
	}


	@Test
	public void liveStreamIsRefused()
	{
		// No server handler exists for this path; the LIVE_STREAM type alone must lead to the
		// refusal.
		final AudioItem item = new AudioItem(baseUri + "/stream", "Live", "", AudioItemType.LIVE_STREAM);
		final Intent reply = setSound(item, RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", reply.getAction());
		// The message is formatted with the ringtone type name and read through
		// AudioCacheService's extra key.
		assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.ringtone)),
			reply.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
	}
}
