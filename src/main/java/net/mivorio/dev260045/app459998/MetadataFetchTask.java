/*
 * Fetches a stream's status page on a background thread, parses it into a LookupResult and passes
 * whatever doInBackground returned to the listener in onPostExecute. The fetch keeps at most about
 * 8 KB of the page. parse then cuts out the text between the body tags and splits it into seven
 * comma-separated fields. Every failure path calls onLookupError with its code before returning
 * the shared empty result, so the listener sees the error first and the empty result afterwards.
 */
package net.mivorio.dev260045.app459998;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Looks up a live stream on its SHOUTcast v1 status page: for the stream http://host:port/path
 * the page http://host:port/7.html, whose body is
 * "currentListeners,status,peak,max,unique,bitrate,song title". A failure is told to
 * onLookupError with the stream's uri and one of the codes below, and onLookupResult then gets
 * LookupResult.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String, LookupResult>
{
	/** The page is not a status page (no body, or a count that is not a number). */
	static final int GARBLED_PAGE = -1;
	/** The page could not be fetched (no connection, an HTTP error, a bad uri). */
	static final int NETWORK_ERROR = -2;
	/** The body has fewer than the seven fields. */
	static final int TOO_FEW_FIELDS = -3;

	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;
	// A status page is short; more than this is not one (a stream sent in its place, say).
	private static final int MAX_PAGE_SIZE = 8192;

	public interface LookupListener
	{
		/** Called on the lookup's own thread. Stations remember the uri for codes -1 and -3. */
		void onLookupError(String uri, int code);

		/** Called on the main thread. */
		void onLookupResult(LookupResult result);
	}

	private final LookupListener listener;

	public MetadataFetchTask(LookupListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected LookupResult doInBackground(String... uris)
	{
		String uri = uris[0];
		String page;
		try
		{
			page = fetchStatusPage(uri);
		}
		catch (IOException e)
		{
			// A malformed uri, a refused connection, a timeout and an HTTP error status all arrive
			// here as IOException.
			listener.onLookupError(uri, NETWORK_ERROR);
			return LookupResult.empty();
		}
		return parse(uri, page, listener);
	}

	@Override
	protected void onPostExecute(LookupResult result)
	{
		listener.onLookupResult(result);
	}

	private static String fetchStatusPage(String uri) throws IOException
	{
		URL stream = new URL(uri);
		// Keeps the stream's protocol, host and port but replaces the path. A uri with no port
		// gives -1, which makes the new URL use the protocol's default port.
		URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
		HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// SHOUTcast v1 sends the status page to browsers only; other clients get the stream.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try
		{
			InputStream in = connection.getInputStream();
			try
			{
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count;
				// The size check runs before each read, so the page can grow past MAX_PAGE_SIZE by
				// up to one buffer. At 8191 bytes another 1024-byte read still happens, leaving
				// 9215. A page cut short this way usually lacks its closing tag and fails as
				// GARBLED_PAGE.
				while (page.size() < MAX_PAGE_SIZE && (count = in.read(buffer)) != -1)
				{
					page.write(buffer, 0, count);
				}
				// Decoded as UTF-8; invalid byte sequences become replacement characters rather
				// than an error.
				return new String(page.toByteArray(), StandardCharsets.UTF_8);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** The result of a status page, or LookupResult.empty() after telling the listener why not. */
	static LookupResult parse(String uri, String page, LookupListener listener)
	{
		String lowerCase = page.toLowerCase(Locale.US);
		// Both tags are searched in a lower-cased copy so that "<BODY>" matches too.
		int start = lowerCase.indexOf("<body>");
		int end = lowerCase.indexOf("</body>");
		// end < start also catches a closing tag that comes before the opening one.
		if (start < 0 || end < start)
		{
			listener.onLookupError(uri, GARBLED_PAGE);
			return LookupResult.empty();
		}
		// The song title is last and may hold commas.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7)
		{
			listener.onLookupError(uri, TOO_FEW_FIELDS);
			return LookupResult.empty();
		}
		LookupResult result = new LookupResult();
		try
		{
			// Each field is trimmed before parsing, so spaces around commas are allowed. A single
			// field that is not an integer, including an empty one, discards the whole result.
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (NumberFormatException e)
		{
			listener.onLookupError(uri, GARBLED_PAGE);
			return LookupResult.empty();
		}
		// Reached only when all six numbers parsed. The title may end up empty.
		result.songTitle = fields[6].trim();
		return result;
	}
}
