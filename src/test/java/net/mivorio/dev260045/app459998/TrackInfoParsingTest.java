/*
 * Exercises three background lookups under Robolectric. MetadataFetchTask turns a status page of
 * comma-separated fields into a LookupResult. AssetInfoTask and UrlInfoTask read an ID3v1 tag from
 * an asset descriptor or an HTTP download into a TrackInfo. Local HttpServer instances on free
 * ports answer the requests and are stopped in finally blocks. Every task reports to a Recorder,
 * and finish must run before its fields are read.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoParsingTest
{
	/**
	 * Only handed to parse as the uri; the tests expect it echoed back in each error string.
	 */
	private static final String STREAM = "http://127.0.0.1:1/stream";

	/** Records what a lookup tells its listener, as "uri code" and the result. */
	private static class Recorder implements MetadataFetchTask.LookupListener, TrackInfoListener
	{
		/**
		 * Errors accumulate across calls, while result and info are overwritten, so a reused
		 * Recorder keeps every error but only the latest result.
		 */
		final List<String> errors = new ArrayList<>();
		LookupResult result;
		TrackInfo info;

		@Override
		public void onLookupError(String uri, int code)
		{
			errors.add(uri + " " + code);
		}

		@Override
		public void onLookupResult(LookupResult result)
		{
			this.result = result;
		}

		@Override
		public void onTrackInfo(TrackInfo info)
		{
			this.info = info;
		}
	}


	/** Some audio bytes, then an ID3v1 tag when artist is given. */
	private static byte[] audioFile(String artist, String album, String year)
	{
		// The last 128 bytes are the tag slot: offset 1000 = 1128 - 128. "TAG" plus three 30-byte
		// fields plus a 4-byte year fills 97 bytes, and the remaining 31 stay zero.
		byte[] file = new byte[1000 + 128];
		if (artist != null)
		{
			byte[] tag = ("TAG" + pad("Title", 30) + pad(artist, 30) + pad(album, 30) + year)
				.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(tag, 0, file, 1000, tag.length);
		}
		return file;
	}

	private static String pad(String text, int length)
	{
		return text + new String(new char[length - text.length()]);
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// get blocks until the background work ends and rethrows its failure; idling the main
		// looper then runs anything the task posted there before the Recorder is checked.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void streamLookupReadsTheStatusPageOfTheStreamsServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which the request URL reads back from
		// getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Fields map in order to 12 current, 1 status, 40 peak, 100 max, 9 unique and 128
			// bitrate; the title keeps its own comma, so everything after the sixth comma belongs
			// to it.
			byte[] page = "<HTML><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		Recorder recorder = new Recorder();
		try
		{
			finish(new MetadataFetchTask(recorder).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream"));
		}
		finally
		{
			server.stop(0);
		}

		LookupResult result = recorder.result;
		assertEquals("[]", recorder.errors.toString());
		assertEquals("12 1 40 100 9 128", result.currentListeners + " " + result.status + " " + result.peakListeners
			+ " " + result.maxListeners + " " + result.uniqueListeners + " " + result.bitrate);
		assertEquals("Band - Song, live", result.getSongTitle());
	}


	@Test
	public void unreachableServerGivesCodeMinus2AndTheEmptyResult() throws Exception
	{
		// Binding port 0 and closing at once leaves a port that nothing listens on, so the
		// connection is refused.
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		String stream = "http://127.0.0.1:" + closedPort + "/stream";
		Recorder recorder = new Recorder();
		finish(new MetadataFetchTask(recorder).execute(stream));

		assertEquals("[" + stream + " -2]", recorder.errors.toString());
		// assertSame requires the single shared empty instance, not an equal copy.
		assertSame(LookupResult.empty(), recorder.result);
	}


	@Test
	public void shortAndGarbledPagesGiveTheirCodesAndTheEmptyResult()
	{
		Recorder recorder = new Recorder();
		assertSame(LookupResult.empty(), MetadataFetchTask.parse(STREAM, "<html><body>12,1,40</body></html>", recorder));
		assertSame(LookupResult.empty(), MetadataFetchTask.parse(STREAM, "ICY 404 Resource Not Found", recorder));
		assertSame(LookupResult.empty(), MetadataFetchTask.parse(STREAM, "<body>12,up,40,100,9,128,Song</body>", recorder));

		// Three fields give -3, while a page without a body and a non-numeric status ("up") each
		// give -1, in call order.
		assertEquals("[" + STREAM + " -3, " + STREAM + " -1, " + STREAM + " -1]", recorder.errors.toString());
	}


	@Test
	public void assetTagIsReadAndAnUntaggedAssetGivesNull() throws Exception
	{
		File tagged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tagged.mp3");
		Files.write(tagged.toPath(), audioFile("The Stand-ins", "Quiet Hours", "2024"));
		Recorder recorder = new Recorder();
		finish(new AssetInfoTask(recorder).execute(new AssetFileDescriptor(
			ParcelFileDescriptor.open(tagged, ParcelFileDescriptor.MODE_READ_ONLY), 0, tagged.length())));

		assertEquals("The Stand-ins|Quiet Hours|2024", recorder.info.artist + "|" + recorder.info.album + "|" + recorder.info.year);

		File untagged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "untagged.mp3");
		Files.write(untagged.toPath(), audioFile(null, null, null));
		// The Recorder is reused, so this assertNull passes only if the second task reported null
		// and replaced the earlier TrackInfo.
		finish(new AssetInfoTask(recorder).execute(new AssetFileDescriptor(
			ParcelFileDescriptor.open(untagged, ParcelFileDescriptor.MODE_READ_ONLY), 0, untagged.length())));

		assertNull(recorder.info);
	}


	@Test
	public void urlTagIsReadFromAServerThatIgnoresTheRangeAndAMissingFileGivesNull() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/song.mp3", exchange -> {
			// The handler never reads a Range header and always answers 200 with all 1128 bytes.
			byte[] file = audioFile("Artist", "Album", "1999");
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.createContext("/files/missing.mp3", exchange -> {
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		String files = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
		Recorder recorder = new Recorder();
		try
		{
			finish(new UrlInfoTask(recorder).execute(files + "song.mp3"));
			assertEquals("Artist|Album|1999", recorder.info.artist + "|" + recorder.info.album + "|" + recorder.info.year);

			finish(new UrlInfoTask(recorder).execute(files + "missing.mp3"));
			assertNull(recorder.info);
		}
		finally
		{
			server.stop(0);
		}
	}
}
