/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by action strings built from getActionPrefix(). Each step records a
 * PlaylistStatus both in the status field and in a private SharedPreferences file, so other
 * components can poll it through readStatus() and the isLoading, isExpanding and
 * isSavingOrExpanding helpers. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error that carries the status name. A successful load or expand replaces the static
 * currentPlaylist, which the expand and save actions then read as their input. Cancel requests are
 * acted on in onStartCommand, which flags the loader and expander the worker may be using.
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

/**
 * PlaylistManager is an {@link IntentService} subclass for handling asynchronous
 * tasks in a service on a separate handler thread.
 * <p/>
 * This implementation loads, expands and saves the current playlist. It writes
 * status changes in SharedPreferences, and broadcasts certain events to the UI.
 */
public class Radio253127_PlaylistManager extends IntentService
{
	/**
	 * Current status of playlist.
	 */
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
	 * these while the worker thread assigns and uses them.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Only a cancel request sets this, and nothing here clears it, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Manager to manage and broadcast intents.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Static so the last loaded or expanded playlist outlives this service instance, which stops
	 * once its queue is empty.
	 */
	private static Playlist currentPlaylist = null;

	// ****************************************************************************************************************

	/**
	 * Creates the service; the class name is used as the worker thread name.
	 */
	public Radio253127_PlaylistManager()
	{
		super(Radio253127_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates an Intent that loads the given playlist file without checking its age.
	 * 
	 * @return		Intent that can be passed to startService().
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit class makes startService() deliver the intent to this service.
		Intent intent = new Intent(Radio253127_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Radio253127_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age, because
		// maxAgeMillisecs <= 0 skips the age test. Without this extra, onHandleIntent would use
		// its 86400000 ms (24 hour) default.
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	public static String getActionPrefix()
	{
		return "net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.";
	}

	// ****************************************************************************************************************

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		// Kept in a field rather than a local so a cancel request on the main thread can mark this
		// loader cancelled while load() runs.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled load returns null without changing status; onHandleIntent then sees
				// loader.isCancelled() and records CANCELLED_LOADING. A failed load records
				// ERROR_LOADING here.
				if (loader.isCancelled() || loader.hasFailed())
				{
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// For example, with maxAgeMillisecs 86400000 and a timestamp two hours old, the
				// age is 7200000, so the playlist counts as FRESH. A timestamp later than now
				// gives a negative age and is STALE unless the age test is skipped.
				long ageMillisecs = now - loader.timestamp;

				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
				{					
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// Caught before IOException because FileNotFoundException is its subclass;
				// onHandleIntent then broadcasts PLAYLIST_NOT_LOADED with status NOT_FOUND.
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
	
	/**
	 * Save current playlist that has been expanded at runtime by user.
	 * 
	 * @param playlist		Current in-memory playlist.
	 * @param filename		Destination filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Try and save current playlist.

		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set here as well as in onHandleIntent, because the expand path calls this method
			// directly. While status is SAVING, onDestroy leaves the loader running.
			setStatus(PlaylistStatus.SAVING);

			// This loader wraps the in-memory playlist for writing.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null)
			{
				try
				{					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast a message to let listeners know that the current playlist has been saved.

					Intent intent = new Intent();

					intent.setAction(Radio253127_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);					
					intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);

					// Listeners receive the destination filename, so they can tell which file was
					// written.
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			// Reached when no playlist is current or no filename was given, for example a SAVE
			// request before any load.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends a broadcast carrying the status field's name, so callers set the status first. The
	 * filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(Radio253127_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	// ****************************************************************************************************************

	/**
	 * Write current playlist processing status to SharedPreferences.
	 * 
	 * @param status		PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first, so a broadcast sent later on the same thread carries this
		// value.
		this.status = status;

		SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so another component that calls readStatus()
				// right after sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Retrieve current playlist processing status from SharedPreferences.
	 * 
	 * @param context		Context.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		boolean loading = false;
		
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading too, so callers that check only this also wait for an
		// expansion.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			loading = true;
		}
		
		return loading;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			expanding = true;
		}
		
		return expanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean saving = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			saving = true;
		}
		
		return saving;
	}

	// ****************************************************************************************************************
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast in this class goes through this manager, which is created here before
		// any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);				
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone; otherwise a pending or running load is marked
		// cancelled. Any active expansion is cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	// ****************************************************************************************************************
	
	/**
	 * Handles load, expand and save requests on the service's worker thread and broadcasts the results.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((Radio253127_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is written before the filename is checked, so even an invalid request
				// briefly reports LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				// When the extra is absent, a stored file older than 86400000 ms (24 hours) is
				// treated as stale.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// The service's cancel flag, a cancelled loader or a cancelled expander each
					// lead to CANCELLED_LOADING and an error broadcast, even if a playlist was
					// built.
					if (!cancelled)
					{
						if (loader == null || !loader.isCancelled())
						{
							if (expander == null || !expander.isCancelled())
							{
								if (playlist != null)
								{
									// Broadcast a message to let the main activity know that the playlist has been loaded.

									if (playlist != null)
									{
										Intent broadcastIntent = new Intent();

										// The static playlist is replaced before the broadcast, so
										// receivers can fetch it through getCurrentPlaylist().
										currentPlaylist = playlist;

										// Broadcast that playlist <b>has</b> been loaded.

										broadcastIntent.setAction(Radio253127_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
										broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

										broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
										broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

										broadcastManager.sendBroadcast(broadcastIntent);
									}
								}
								else
								{
									Intent broadcastIntent = new Intent();

									// Broadcast that playlist <b>has not</b> been loaded.

									broadcastIntent.setAction(Radio253127_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
									broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
									// The status tells receivers why nothing was loaded: STALE,
									// NOT_FOUND or ERROR_LOADING.
									broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
									broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);

									broadcastManager.sendBroadcast(broadcastIntent);
								}
							}
							else
							{
								setStatus(PlaylistStatus.CANCELLED_LOADING);
								broadcastError(filename, null);
							}
						}
						else
						{
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} 
				else
				{
					// A null or empty filename fails the request without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((Radio253127_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// A local copy keeps this request working on one playlist even if the static field
				// changes.
				Playlist current = currentPlaylist;
				
				if (current != null)
				{
					final String playlistId = current.id;

					// The four extras are resource ids of string arrays; callers must supply all
					// four, because each one is passed to getStringArray().
					int filesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test; savePlaylist then
					// records ERROR_SAVING.
					boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources res = this.getResources();

						if (res != null)
						{
							// Stored in the field so a cancel request or onDestroy can stop this
							// expansion.
							expander = new Playlist.PlaylistExpander(current.id, current.name);

							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);

								// Copying these fields from the current playlist lets the expanded
								// playlist keep its description, category, name and extra data.
								expander.description = current.description;
								expander.category = current.category;
								expander.name = current.name;
								expander.extra = current.extra;

								playlist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even if a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then the static playlist is replaced and
						// PLAYLIST_EXPANDED is sent.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast a message to let the main activity know that the playlist has been expanded.

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							currentPlaylist = playlist;

							// Broadcast that playlist <b>has</b> been expanded.

							broadcastIntent.setAction(Radio253127_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand)
						{
							// Saving after expanding moves the status from EXPANDED to SAVING,
							// then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	
				}
				else
				{
					// With no current playlist, both the filename and the playlist id in the error
					// broadcast are null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((Radio253127_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist was last loaded or expanded.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ((Radio253127_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	// ****************************************************************************************************************

	/**
	 * Handles a cancel request immediately, before it is queued for onHandleIntent().
	 * 
	 * @param intent		The Intent supplied to startService().
	 * @param flags			Additional data about this start request.
	 * @param startId		Unique Integer representing this specific request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		// A cancel intent stops any loading or expansion in progress.

		if (intent != null)
		{

			final String action = intent.getAction();

			if ((Radio253127_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				// This runs on the main thread as each startService() call arrives, before the
				// intent is queued, so it can reach a load or expansion already running on the
				// worker thread.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
                
                // Asks the service to stop, which leads to onDestroy and its own cancellation of
                // the loader and expander.
                stopSelf();

			}
		}

		// The superclass still queues the cancel intent; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// ****************************************************************************************************************

}
