/*
 * Runs playlist jobs (load, expand and save) one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every job records its progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so the static helpers
 * can read the status from any context. The current playlist sits in a static field that expand
 * and save read and that load and expand replace, so a load normally has to come first. A cancel
 * request is acted on in onStartCommand on the main thread: it flags the running loader or
 * expander and stops the service.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio190661_PlaylistManager extends IntentService
{
	public static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";

	public static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * The status is stored under this file and key as the enum constant's name, and getStatus
	 * parses it back.
	 */
	static final String PREFS_NAME = "net.mivorio.dev260045.app459998.Radio190661.PlaylistManager";
	static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This field is static, so it outlives each service instance and stays readable after the
	 * service stops itself once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * The current status name is attached so receivers can tell which kind of failure happened,
	 * and the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_ERROR);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The field is set first, then commit writes synchronously, so a getStatus call from another
	 * component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored, and valueOf throws if the stored string is not a
	 * constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so an activity can
	 * call them without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	public Radio190661_PlaylistManager()
	{
		super("Radio190661_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled, but a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			boolean ok;
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename skips loading and falls through to ERROR_LOADING
				// below.
				if (filename == null || "".equals(filename))
					ok = false;
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins even if loadPlaylist returned a playlist, though by then
					// it may already have set FRESH and notified AudioService.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is replaced before sending, so a receiver calling
							// getLoadedPlaylist sees this playlist.
							loadedPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure
							// without throwing.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(localIntent);
					}

					// Returning here means the ok check below only runs for the empty-filename
					// case.
					return;
				}
				if (!ok)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// This local shadows the static field of the same name.
				Playlist loadedPlaylist = getLoadedPlaylist();

				if (loadedPlaylist != null)
				{
					String playlistId = loadedPlaylist.id;

					// An id left at 0 makes getStringArray throw a Resources.NotFoundException, so
					// every array extra must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test: with the flag true, savePlaylist
					// gets null, rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							// The expander is stored in the field before expand runs, so
							// onStartCommand or onDestroy can cancel it mid-expansion.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
							if (expander != null)
							{
								String[] srcFileNames = resources.getStringArray(filesResId);
								String[] srcTitles = resources.getStringArray(titlesResId);
								String[] srcDescriptions = resources.getStringArray(descriptionsResId);
								String[] srcTrackTypes = resources.getStringArray(trackTypesResId);

								// The expanded playlist keeps the loaded playlist's name,
								// description, category and extra.
								expander.name = loadedPlaylist.name;
								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.extra = loadedPlaylist.extra;

								// The four arrays are parallel resource lists handed to the
								// expander together.
								playlist = expander.expand(srcFileNames, srcTitles, srcDescriptions, srcTrackTypes).build();
							}
						}
					}

					// A cancellation during expand discards any built playlist and reports it as
					// cancelled.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before the static is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The static field is replaced only after AudioService has been told
							// and before the broadcast goes out.
							Radio190661_PlaylistManager.loadedPlaylist = playlist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(localIntent);
						}

						// Saving runs inside the same job, so the status goes from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null static playlist is not checked here, and savePlaylist reports it as
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as soon as the intent is delivered, whereas
		// onHandleIntent waits behind the job in progress. This is what lets a cancel reach a
		// running load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}

		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The start time is taken before loading, so the age is measured against when the
				// load began.
				long start = System.currentTimeMillis();

				loader.load(this, filename);

				// A cancelled or failed load returns null and leaves the status at LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					;
				else
				{
					long lastModified = loader.timestamp;

					// For example, with maxAge 86400000 and a file modified two hours before
					// start, the age is 7200000, so the file is FRESH. A timestamp after start
					// gives a negative age, which counts as STALE unless maxAge is 0 or less, in
					// which case any age is accepted.
					long age = start - lastModified;
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService receives the playlist before the caller stores it in the
						// static field.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean ok = true;
		if (playlist == null || filename == null || "".equals(filename))
			ok = false;
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// The loader field is replaced by one wrapping the playlist, which is the loader
			// onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					// SAVED is set only once save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(localIntent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					ok = false;
				}
			}
		}

		// Invalid input and a failed write both end here with ERROR_SAVING.
		if (!ok)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio190661_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age, so this load fails only if the file is missing
		// or unreadable.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
