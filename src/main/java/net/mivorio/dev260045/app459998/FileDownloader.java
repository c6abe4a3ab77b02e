/*
 * An IntentService that downloads one URL per queued intent, either to a file or into a directory,
 * and reports each stage through local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR) that carry the request's extras. onHandleIntent runs on the worker thread and calls
 * downloadFile. downloadFile holds a Wi-Fi lock while HttpHelper opens and streams the connection,
 * feeding a ProgressListener. Cancel intents are handled on the main thread in onStartCommand.
 * There they are matched against the running download's fromUri and timestamp, then set the
 * volatile cancelled flag and the listener's flag, which the worker reads.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * A caller-supplied stamp for a request; 0 means unset and matches any cancel.
	 */
	static final String EXTRA_TIMESTAMP = "net.mivorio.dev260045.app459998.extra.TIMESTAMP";
	private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app459998.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "net.mivorio.dev260045.app459998.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev260045.app459998.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev260045.app459998.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_OVERWRITE = "net.mivorio.dev260045.app459998.extra.OVERWRITE";

	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app459998.FileDownloader.action.CANCEL";

	/**
	 * Each broadcast copies the request intent's extras first, then puts EXTRA_FROM_URI and its
	 * own extras, so these values override any copied ones.
	 */
	static final String BROADCAST_DOWNLOADING = "net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADING";
	static final String BROADCAST_DOWNLOADED = "net.mivorio.dev260045.app459998.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_CANCELLED = "net.mivorio.dev260045.app459998.FileDownloader.broadcast.CANCELLED";
	static final String BROADCAST_ERROR = "net.mivorio.dev260045.app459998.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_PROGRESS = "net.mivorio.dev260045.app459998.FileDownloader.broadcast.PROGRESS";

	static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev260045.app459998.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev260045.app459998.extra.TOTAL_BYTES";

	/**
	 * These are written on the main thread by onStartCommand or onDestroy and read on the worker
	 * thread, hence volatile; fromUri and timestamp describe the download currently being handled.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String fromUri;

	LocalBroadcastManager broadcastManager;
	/**
	 * A new listener is created for each download, and cancel handling flips its flag.
	 */
	ProgressListener progressListener;


	public FileDownloader()
	{
		super("FileDownloader");
	}


	private void sendCancelledBroadcast(final String fromUri, final Intent eventData)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (eventData != null) broadcastIntent.putExtras(eventData.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void sendErrorBroadcast(final String fromUri, final String errorMessage, final Intent eventData)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (eventData != null) broadcastIntent.putExtras(eventData.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Setting both flags lets an in-flight download see the stop request through the listener's
	 * return value.
	 */
	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// Cancel requests are fully handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// These are stored in fields so onStartCommand can compare incoming cancel requests
		// against this download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
			EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri == null || toPath == null)
		{
			sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite,
			intent);

		// The flag is checked after downloadFile returns, so a cancel that arrived mid-download
		// yields CANCELLED even when a file was returned.
		if (cancelled)
		{
			sendCancelledBroadcast(fromUri, intent);
		}
		else if (file != null)
		{
			final String fromUriFinal = fromUri;
			final String toPathFinal = file.getAbsolutePath();

			final Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_DOWNLOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null) broadcast.putExtras(intent.getExtras());
			broadcast.putExtra(EXTRA_FROM_URI, fromUriFinal);
			broadcast.putExtra(EXTRA_TO_PATH, toPathFinal);
			broadcastManager.sendBroadcast(broadcast);
		}
	}


	/**
	 * Resolves the target and downloads into it. The file is returned when it is kept or written,
	 * and null when an IOException was reported as ERROR. For example, toPath "/sdcard/Download"
	 * plus a URL ending in "/report.pdf" resolves to "/sdcard/Download/report.pdf".
	 */
	private File downloadFile(final String fromUri, final String toPath, final String acceptHeader,
		final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent eventData)
	{
		File file = null;
		if (fromUri != null && toPath != null)
		{
			file = new File(toPath);
			if (file.isDirectory())
			{
				final String fileName = URLUtil.guessFileName(fromUri, null, null);
				// IllegalArgumentException is not an IOException, so it escapes the catch below
				// and leaves onHandleIntent.
				if (fileName == null) throw new IllegalArgumentException(
					getString(R.string.unable_to_determine_filename));
				file = new File(file, fileName);
			}
			// With overwrite false and an existing file, nothing is fetched and the existing file
			// is returned, so the caller still sends DOWNLOADED.
			if (overwrite || !file.exists())
			{
				WifiManager.WifiLock wifiLock = null;
				try
				{
					final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(
						WIFI_SERVICE);
					wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						"Mivorio-FileDownloader");
					if (wifiLock != null)
					{
						// Without reference counting, the single release in finally frees the
						// lock; an acquire failure is only logged and the download proceeds.
						wifiLock.setReferenceCounted(false);
						try
						{
							wifiLock.acquire();
						}
						catch (final UnsupportedOperationException ex)
						{
							ex.printStackTrace();
						}
					}
					final String toPathFinal = file.getAbsolutePath();

					final Intent initialBroadcast = new Intent();
					initialBroadcast.setAction(BROADCAST_DOWNLOADING);
					initialBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					if (eventData != null) initialBroadcast.putExtras(eventData.getExtras());
					initialBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
					initialBroadcast.putExtra(EXTRA_TO_PATH, toPathFinal);
					broadcastManager.sendBroadcast(initialBroadcast);

					// The listener gets its own copy of the request intent for its progress
					// broadcasts.
					progressListener = new ProgressListener(fromUri, new Intent(eventData));
					if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
					final HttpURLConnection conn = HttpHelper.openConnection(fromUri, acceptHeader,
						null, 30000, 60000);
					// When no connection is returned, no exception is raised and the resolved file
					// is still returned.
					if (conn != null)
					{
						// The content-type check runs only when a list was supplied. A rejection
						// is thrown as FileNotFoundException so the IOException handler reports it
						// as ERROR and nulls the file.
						if (unacceptableMimeTypes == null || !HttpHelper.isUnacceptableContentType(conn,
							unacceptableMimeTypes)) HttpHelper.download(conn, file, progressListener);
						else throw new FileNotFoundException("Unacceptable content-type.");
					}
				}
				catch (final IOException ex)
				{
					ex.printStackTrace();
					sendErrorBroadcast(fromUri, ex.getMessage(), eventData);
					file = null;
				}
				finally
				{
					// This runs on success and failure alike, releasing only a lock that is
					// actually held.
					if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
				}
			}
		}
		return file;
	}


	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is busy; the cancel intent is still queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL))
			{
				final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);

				// A cancel request older than the running download does not apply to it.
				final boolean cancelMatches = cancelTimestamp == 0L || timestamp == 0L ||
					cancelTimestamp >= timestamp;

				// Because && binds tighter than ||, a null URI alone cancels whatever is running,
				// while an empty one cancels nothing; any other URI must equal fromUri and pass
				// the timestamp check.
				if (cancelFromUri == null || cancelFromUri.length() > 0 &&
					cancelFromUri.equals(fromUri) && cancelMatches)
				{
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;
					sendCancelledBroadcast(fromUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A per-download callback that turns HttpHelper progress reports into PROGRESS broadcasts.
	 */
	private final class ProgressListener implements HttpHelper.ProgressCallback
	{
		boolean cancelled;
		private String fromUri;
		private Intent intent;
		private long totalBytes;


		ProgressListener(final String fromUri, final Intent intent)
		{
			super();
			this.fromUri = fromUri;
			this.intent = intent;
		}


		@Override
		public final int getUpdateInterval()
		{
			// The larger of 5% of the total and 2 MiB: 100 MiB gives about 5 MiB, while 10 MiB or
			// an unset total of 0 gives 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
		}


		@Override
		public final boolean onProgress(final long progressBytes)
		{
			if (!cancelled)
			{
				final String fromUriFinal = fromUri;
				final long totalBytesFinal = totalBytes;
				final Intent intentFinal = intent;

				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PROGRESS);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intentFinal != null) broadcast.putExtras(intentFinal.getExtras());
				broadcast.putExtra(EXTRA_FROM_URI, fromUriFinal);
				broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytesFinal);
				broadcastManager.sendBroadcast(broadcast);
			}
			// The cancel flag is handed back to HttpHelper; once it is set, no further progress
			// broadcasts go out.
			return cancelled;
		}


		@Override
		public final void setTotalBytes(final long totalBytes)
		{
			// totalBytes stays 0 until this is called, which affects both the interval and the
			// broadcast total.
			this.totalBytes = totalBytes;
		}
	}
}
