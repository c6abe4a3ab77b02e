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
 * Loads, expands and saves {@link Playlist} objects in a background
 * thread. Results are reported through local broadcasts.
 * 
 * @see Playlist
 * @see PlaylistStatus
 */
public class Radio92502_PlaylistManager extends IntentService {
	
	// Intent constants
	
	/**
	 * Runs an intent in a separate thread to load a playlist from the
	 * specified filename if it is no more than {@link #EXTRA_MAX_AGE_MILLISECS}
	 * milliseconds old.
	 */
	public static final String ACTION_LOAD =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.LOAD";
	
	/**
	 * Key of the filename for the playlist, necessary for {@link #ACTION_LOAD}.
	 * If not provided, {@link #ACTION_LOAD} fails with an error broadcast.
	 */
	public static final String EXTRA_FILENAME =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
	
	/**
	 * Key of the maximum age in milliseconds for the playlist, used with
	 * {@link #ACTION_LOAD}. If this age is zero or less, the age of the loaded
	 * playlist is not checked. If missing, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** 
	 * Runs an intent in a separate thread to expand the last loaded playlist
	 * from the string array resources given in the intent's extras.
	 * The expanded playlist is only saved if
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} is set.
	 */
	public static final String ACTION_EXPAND =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.EXPAND";
	
	/**
	 * Key of the res file resource to a string array listing music file
	 * names.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Key of the res file resource to a string array giving a type for
	 * each track.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Key of the res file resource to a string array listing titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Key of the res file resource to a string array listing descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** 
	 * Key of the boolean specifying whether to save the expanded playlist after
	 * the {@link #ACTION_EXPAND} has succeeded, to the file given by
	 * {@link #EXTRA_FILENAME}. If you do not provide this, its default is false.
	 * 
	 * @see #ACTION_EXPAND
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** 
	 * Runs an intent in a separate thread to save the last loaded
	 * {@link Playlist} to a file, the name of which is stored in the intent's
	 * extras using the key {@link #EXTRA_FILENAME}.
	 */
	public static final String ACTION_SAVE =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.SAVE";

	/**
	 * Signals an intent to broadcast that a playlist could not be loaded from
	 * the provided file because of errors, or it is older than was allowed.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Signals an intent has been done by the manager successfully to load a
	 * playlist from a file. The filename is contained in the intent extras
	 * using the key {@link #EXTRA_FILENAME}. The playlist itself can be obtained
	 * by calling {@link #getLastPlaylist()} from the same process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Signals an intent that a playlist has been expanded. The playlist itself
	 * can be obtained by calling {@link #getLastPlaylist()} from the same
	 * process.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Signals an intent that a playlist has been saved to a file. The filename
	 * is contained in the intent extras using the key {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Signals an intent that there has been an error or a cancellation while
	 * running an intent. If a filename was involved, it is in
	 * {@link #EXTRA_FILENAME}.
	 */
	public static final String BROADCAST_ERROR =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.ERROR";

	/** 
	 * Cancels any current work and stops the service.
	 */
	public static final String ACTION_CANCEL =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.CANCEL";

	/**
	 * Key of the {@link PlaylistStatus} used with some broadcasts
	 */
	public static final String EXTRA_STATUS =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
	
	/**
	 * Key of the playlist's ID used with some broadcasts
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preferences constants

	/** The master preferences file name */
	public static final String PM_PREFERENCES =
			"net.mivorio.dev260045.app459998.Radio92502.PlaylistManager";

	/** Key of a string holding the manager's last status */
	private static final String PK_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service in this process and kept after the service stops.
	 * Receivers of the loaded and expanded broadcasts read it through getLastPlaylist().
	 */
	private static Playlist lastPlaylist;
	
	public Radio92502_PlaylistManager() {
		super("Radio92502_PlaylistManager");
	}

	/**
	 * The maximum age is set to 0 so the age check in loadPlaylist is skipped. Leaving it out
	 * would apply the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String res_filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio92502_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, res_filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The broadcast intents, and actions using intents, listened to or by the
	 * manager start with this string.
	 */
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ constants. The EXTRA_ keys and
		// PM_PREFERENCES do not begin with this string followed by a dot.
		return "net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.";
	}

	// The last used playlist loader and expander
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// Status
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, so it must stay
	 * volatile. It is never reset, so a cancel lasts for the rest of this instance.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running the loader is not marked cancelled. The expander is cancelled in
		// every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with an intent.
	 * {@link #ACTION_LOAD}, {@link #ACTION_EXPAND} or {@link #ACTION_SAVE}
	 * may be processed here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may pass a null intent. In that case nothing happens.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String res_filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long max_age_millis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty filename is treated the same as a missing one.
				if (res_filename == null || "".equals(res_filename)) {
					// Bad parameters
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(res_filename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(res_filename, max_age_millis);
					// Cancellation is checked after loading returns. A cancel that arrives during
					// the load gives CANCELLED_LOADING even if a playlist was read, and the last
					// playlist is left unchanged.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Success!
							if (playlist != null) {
								// Broadcast that the playlist was loaded
								// successfully
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The last playlist is set before the broadcast is sent, so
								// receivers that call getLastPlaylist() get this playlist.
								setLastPlaylist(playlist);
								// Include the filename
								broadcastIntent.putExtra(EXTRA_FILENAME, res_filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else {
							// Failed to load the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							// It stays LOADING if the loader reported cancelled or failed without
							// throwing.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, res_filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(res_filename, null);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This local shadows the static field of the same name.
				final Playlist lastPlaylist = getLastPlaylist();
				if (lastPlaylist == null) {
					// No last playlist!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String id = lastPlaylist.id;
					final Playlist expandedPlaylist;
					// A missing extra gives 0. All four ids must name string arrays, because
					// getStringArray throws Resources.NotFoundException otherwise and nothing here
					// catches it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String res_filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(res_filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lastPlaylist.id);
						expandedPlaylist = null;
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources == null) {
							// No resources!
							expandedPlaylist = null;
						}
						else {
							// Kept in the field so that onStartCommand and onDestroy can cancel it
							// from another thread.
							expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
							if (expander == null)
								expandedPlaylist = null;
							else {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackType = resources.getStringArray(trackTypes_res_id);
								// The id and name come through the constructor. The remaining
								// metadata is copied from the loaded playlist.
								expander.name = lastPlaylist.name;
								expander.category = lastPlaylist.category;
								expander.description = lastPlaylist.description;
								expander.extra = lastPlaylist.extra;
								expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackType).build();
							}
						}
					}
					// Checked before the result, so a cancel wins even if expand() returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. The expanded one also
							// becomes the last playlist below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							// Broadcast that the playlist was expanded successfully
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setLastPlaylist(expandedPlaylist);
								// Broadcast the id
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// Save the expanded playlist
							if (save_after_expanding) {
								// Overwrites the EXPANDED status with SAVED or ERROR_SAVING and
								// sends its own broadcast.
								savePlaylist(expandedPlaylist, res_filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// The SAVING status keeps onDestroy from marking the loader cancelled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the loader field is replaced by one that wraps the playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null ||
				filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				boolean saved = false;
				// Only IOException is caught. Any other exception reaches the caller.
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
				}
				catch (IOException e) {
					// File could not be found, or some other I/O
					// problem
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				if (saved) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
		}
	}

	// Preferences methods

	private void setStatus(PlaylistStatus status) {
		// The field is set first so that broadcastError reports the same status. commit() writes
		// synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PK_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so setStatus must be called before this. Null
	 * filename and id extras are left out.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static PlaylistStatus readStatus(ContextWrapper context_wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Try to load the manager's status from preferences
		SharedPreferences preferences = context_wrapper.getSharedPreferences(PM_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PK_STATUS)) {
			String statusName = preferences.getString(
					PK_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		// EXPANDING counts as loading. isSaving also counts it as saving.
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper) {
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context_wrapper) {
		PlaylistStatus status = readStatus(context_wrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio92502_PlaylistManager.lastPlaylist = lastPlaylist;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect at once
		// instead of waiting behind queued work. The intent is still passed to super, and
		// onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel any running load, save or expansion
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(final String res_filename,
			final long max_age_millis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading so the load time does not count toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, res_filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age_millis = now - loader.timestamp;
					// A timestamp in the future also counts as stale. For example, with max
					// 86400000 (one day), a playlist saved two days ago gives age 172800000, which
					// is greater than max, so the status is STALE. A max of zero or less skips the
					// check.
					if (max_age_millis > 0 && (age_millis < 0 || age_millis > max_age_millis)) {
						// Playlist loaded successfully, but it's too old
						// to use
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					Playlist store = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(store);
					return store;
				}
			}
			catch (FileNotFoundException e) {
				// File did not exist!
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Returned on cancel, failure, stale data or I/O error. The status tells these apart,
		// except cancel and failure, which leave it at LOADING.
		return null;
	}
}
