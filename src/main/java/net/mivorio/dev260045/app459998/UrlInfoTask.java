/*
 * AsyncTask that takes one URL, reads its ID3v1 tag in the background and hands the result to the
 * listener in onPostExecute. Any IOException, from connecting, a timeout or reading, becomes a
 * null result.
 */
package net.mivorio.dev260045.app459998;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3v1 tag of an audio file at a URL; the listener gets null when the file cannot
 * be fetched or has no tag.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
	/**
	 * Used for both the connect and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 15000;

	private final TrackInfoListener listener;

	public UrlInfoTask(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		try
		{
			// Only the first argument is read.
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			// Asks for the last 128 bytes only; a server that ignores the range sends the whole
			// file, which is read to its end.
			connection.setRequestProperty("Range", "bytes=-128");
			try
			{
				InputStream in = connection.getInputStream();
				try
				{
					// A ranged reply holds just the 128 tag bytes, which readId3v1 accepts, since
					// it keeps only the last 128 bytes of any stream.
					return TrackInfo.readId3v1(in);
				}
				finally
				{
					// Closing the stream and then disconnecting run on every path, including when
					// readId3v1 throws.
					in.close();
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		// onPostExecute runs on the main thread, so the listener may touch views.
		listener.onTrackInfo(info);
	}
}
