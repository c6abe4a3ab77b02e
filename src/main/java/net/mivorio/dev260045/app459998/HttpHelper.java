/*
 * Sets up an HttpURLConnection with timeouts and optional Accept and User-Agent headers, lets the
 * caller reject a response by its MIME type, then streams the body into a file in 8 KB reads while
 * reporting progress. A caller opens the connection, may check its content type, and then calls
 * download, which always disconnects it. The ProgressCallback sets the reporting step, receives
 * the Content-Length and can stop the copy after any report.
 */
package net.mivorio.dev260045.app459998;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Opens HTTP connections and copies their body to a file for FileDownloader.
 */
final class HttpHelper
{
	interface ProgressCallback
	{
		int getUpdateInterval();

		/** Returns true to stop the download. */
		boolean onProgress(long progressBytes);

		void setTotalBytes(long totalBytes);
	}


	/**
	 * Only configures the request; nothing goes over the network until the response is first read.
	 * A null header argument leaves that header unset.
	 */
	static HttpURLConnection openConnection(final String uri, final String acceptHeader,
		final String userAgent, final int connectTimeout, final int readTimeout) throws IOException
	{
		final HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setReadTimeout(readTimeout);
		if (acceptHeader != null) conn.setRequestProperty("Accept", acceptHeader);
		if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
		return conn;
	}


	static boolean isUnacceptableContentType(final HttpURLConnection conn,
		final Collection<String> unacceptableMimeTypes)
	{
		final String contentType = conn.getContentType();
		// Compares only the media type: "Text/HTML; charset=UTF-8" becomes "text/html", so the
		// collection must hold lower-case types. A response with no Content-Type is never
		// rejected.
		return contentType != null && unacceptableMimeTypes.contains(
			contentType.split(";")[0].trim().toLowerCase());
	}


	/** Throws FileNotFoundException for a missing file (404), as getInputStream does. */
	static void download(final HttpURLConnection conn, final File file,
		final ProgressCallback progressCallback) throws IOException
	{
		try
		{
			// The response is opened before the file, so a failed request leaves no file.
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				// getContentLength gives -1 when the server sends no length, and the callback
				// receives that value as is.
				progressCallback.setTotalBytes(conn.getContentLength());
				final byte[] buffer = new byte[8192];
				long bytes = 0;
				long nextUpdate = progressCallback.getUpdateInterval();
				for (int n; (n = in.read(buffer)) != -1; )
				{
					out.write(buffer, 0, n);
					bytes += n;
					// A report fires each time the copied total reaches the next threshold. With
					// an interval of 65536 and full 8192-byte reads, the first report comes at
					// 65536 bytes and the next at 131072. Bytes copied after the last threshold
					// are never reported.
					if (bytes >= nextUpdate)
					{
						// Stopping returns after closing both streams, and the bytes copied so far
						// stay in the file.
						if (progressCallback.onProgress(bytes)) return;
						nextUpdate = bytes + progressCallback.getUpdateInterval();
					}
				}
			}
		}
		finally
		{
			conn.disconnect();
		}
	}
}
