/*
 * Tests FileDownloader end to end: a local HTTP server serves one file, the service handles one
 * intent, and the test reads the single local broadcast it answers with. The download helper
 * registers a receiver for both outcome actions and runs the intent service on the test thread. It
 * then drains the main looper so that queued broadcasts arrive, unregisters the receiver, and
 * requires exactly one reply. A server is created before each test and stopped after it, so every
 * test gets a fresh port.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
public class FileDownloaderTest
{
	// The extras AudioCacheService puts on its FileDownloader intents; its receiver filters as download does.
	private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app459998.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app459998.extra.TO_PATH";
	/**
	 * The exact body the server sends; a successful download must leave these same bytes in the
	 * target file.
	 */
	private static final byte[] AUDIO = "audio bytes".getBytes(StandardCharsets.US_ASCII);

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String baseUri;


	@Before
	public void startServer() throws IOException
	{
		// Serves /track.mp3 only; any other path gets 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			// The announced length equals the body size, so the client receives a complete
			// fixed-length response before the exchange closes.
			exchange.sendResponseHeaders(200, AUDIO.length);
			exchange.getResponseBody().write(AUDIO);
			exchange.close();
		});
		server.start();
		// Read after start so the URI carries the port actually bound.
		baseUri = "http://127.0.0.1:" + server.getAddress().getPort();
	}


	@After
	public void stopServer()
	{
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		server.stop(0);
	}


	/** Runs one request through the service and returns the DOWNLOADED or ERROR broadcast. */
	private Intent download(final String fromUri, final String toPath)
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
		// Both outcome actions go into one filter, so a success and a failure are captured the
		// same way and counted together.
		final IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
		filter.addAction(FileDownloader.BROADCAST_ERROR);
		// Every category an intent carries must appear in the filter, so broadcasts tagged with
		// CATEGORY_DEFAULT match only because it is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

		final Intent intent = new Intent(context, FileDownloader.class);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		// handleIntent runs the service's work on the test thread, so the download has finished
		// when this returns.
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
		// Local broadcasts are posted to the main looper; idling it delivers them before the
		// receiver is unregistered.
		shadowOf(Looper.getMainLooper()).idle();

		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		// Exactly one reply: neither silence nor both a success and an error.
		assertEquals(1, received.size());
		return received.get(0);
	}


	@Test
	public void downloadsTheFileAndBroadcastsItsPath() throws IOException
	{
		final File file = new File(context.getCacheDir(), "track.mp3");
		final Intent broadcast = download(baseUri + "/track.mp3", file.getPath());

		assertEquals(FileDownloader.BROADCAST_DOWNLOADED, broadcast.getAction());
		// The test passes getPath but expects getAbsolutePath back in the reply's TO_PATH extra.
		assertEquals(file.getAbsolutePath(), broadcast.getStringExtra(EXTRA_TO_PATH));
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
	}


	@Test
	public void broadcastsErrorForMissingFileAndMissingParameters()
	{
		final String toPath = new File(context.getCacheDir(), "missing.mp3").getPath();
		// The server has no handler for this path and answers 404, which must become an ERROR
		// broadcast.
		assertEquals(FileDownloader.BROADCAST_ERROR, download(baseUri + "/missing.mp3", toPath).getAction());

		// A null source URI must fail the parameter check and carry the invalid-parameters
		// message.
		final Intent broadcast = download(null, toPath);
		assertEquals(FileDownloader.BROADCAST_ERROR, broadcast.getAction());
		assertEquals(context.getString(R.string.error_invalid_parameters),
			broadcast.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}
}
