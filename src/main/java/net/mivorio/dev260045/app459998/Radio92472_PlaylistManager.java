/*
 * Runs playlist work on a background IntentService worker thread, one queued intent at a time: it
 * loads a playlist file, expands the current playlist from string-array resources, or saves the
 * current playlist. Each step records a PlaylistStatus in private shared preferences, so other
 * components can poll it through the static readStatus helpers. Results go out as local
 * broadcasts. The playlist last loaded or expanded is kept in a static field that EXPAND and SAVE
 * read. A CANCEL intent is caught in onStartCommand on the main thread, before it is queued, so it
 * can flag work that is already running.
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

public class Radio92472_PlaylistManager extends IntentService {

	/**
	 * Also passed to super(TAG) as the name of the worker thread.
	 */
	private static final String TAG = Radio92472_PlaylistManager.class.getSimpleName();
	/**
	 * Preferences file and key under which the status enum's name is stored.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app459998.Radio92472.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String PREFIX = "net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.";
	// extras use a prefix without the "Radio92472." part
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app459998.PlaylistManager.";
	/**
	 * Action names are PREFIX plus a suffix; getPrefix exposes PREFIX so outside code can build or
	 * match them.
	 */
	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL";
	private static final String PLAYLIST_LOADED_ACTION = PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";
	private static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	static final String MAX_AGE_MSECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	
	/**
	 * The work fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile boolean cancelRequested = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander = null;
	private LocalBroadcastManager broadcaster = null;
	/**
	 * Static, so it outlives any one service instance; EXPAND and SAVE read it, and a successful
	 * load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;
		

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled on destroy, so a write in progress can finish;
		// the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(LOAD_ACTION, null, context,
				Radio92472_PlaylistManager.class);
		load.putExtra(FILENAME_EXTRA, filename);
		load.putExtra(MAX_AGE_MSECS_EXTRA, 0L);
		return load;
	}
	
	/**
	 * The status is kept in the field and also persisted with commit(), which writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * These helpers read the persisted status, so they work from any context without a service
	 * instance; isBusyLoading counts EXPANDING as busy too.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusyLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum name makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	
	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * The status extra carries the current field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String id) {
		Intent errorState = new Intent();
		errorState.setAction(ERROR_ACTION);
		errorState.addCategory(Intent.CATEGORY_DEFAULT);
		errorState.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			errorState.putExtra(FILENAME_EXTRA, filename);
		}
		if (id != null) {
			errorState.putExtra(PLAYLIST_ID_EXTRA, id);
		}
		broadcaster.sendBroadcast(errorState);
	}
	
	
	/**
	 * Returns the parsed playlist only when the load finished, was not cancelled, and the file is
	 * fresh enough; in every other case it returns null, and the reason is left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// load and parse the playlist file
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// parse the loaded file only if it hasn't been cancelled or failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// For example, start 10,000 and timestamp 4,000 give an age of 6,000, which is
					// fresh under any max age of at least 6,000; a negative age, meaning a
					// timestamp after the start, counts as STALE.
					long modAge = startTime - loader.timestamp;
					if (maxAgeMillis <= 0 || (modAge >= 0 && modAge <= maxAgeMillis)) {
						Playlist playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true, so a null playlist, an empty filename, or an IOException all end in
		// ERROR_SAVING plus an error broadcast; only a completed save clears it.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with a save-mode loader is what onDestroy sees when it skips
			// cancelling during SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent loadBroadcast = new Intent();
				loadBroadcast.setAction(PLAYLIST_SAVED_ACTION);
				loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadBroadcast.putExtra(FILENAME_EXTRA, filename);
				broadcaster.sendBroadcast(loadBroadcast);
				error = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	
	public Radio92472_PlaylistManager() {
		super(TAG);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				// With no extra, the max age is 24 × 60 × 60 × 1000 = 86,400,000 ms;
				// createLoadIntent always passes 0 instead.
				long maxAgeMillis = intent.getLongExtra(MAX_AGE_MSECS_EXTRA, 24 * 60 * 60 * 1000L); // 24 hours
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load returns and wins over a loaded
					// result, because the main thread may have flagged it mid-load.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// broadcast the load was successful
							Intent loadBroadcast = new Intent();
							loadBroadcast.setAction(PLAYLIST_LOADED_ACTION);
							loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadBroadcast.putExtra(FILENAME_EXTRA, filename);
							loadBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(loadBroadcast);
						}
					} else {
						// The not-loaded broadcast carries whatever status loadPlaylist left, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						Intent statusBroadcast = new Intent();
						statusBroadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
						statusBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						statusBroadcast.putExtra(STATUS_EXTRA, status.name());
						statusBroadcast.putExtra(FILENAME_EXTRA, filename);
						broadcaster.sendBroadcast(statusBroadcast);
					}
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String trackListId;
				String filename = "";
				int filenameResId, titlesResId, descriptionsResId, trackTypesResId;
				// Expanding requires a current playlist; without one, the final else reports
				// ERROR_EXPANDING with no id.
				Playlist playlist = null, confirmedPlaylist = getCurrentPlaylist();
				if (confirmedPlaylist != null) {
					trackListId = confirmedPlaylist.id;
					// Missing resource extras default to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					filenameResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfter = ! "".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, confirmedPlaylist.id);
						return;
					} else if (confirmedPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander takes the current playlist's id and name and copies its
							// description, category and extra, so the built playlist keeps that
							// metadata.
							expander = new Playlist.PlaylistExpander(confirmedPlaylist.id, confirmedPlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filenameResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.name = confirmedPlaylist.name;
								expander.description = confirmedPlaylist.description;
								expander.category = confirmedPlaylist.category;
								expander.extra = confirmedPlaylist.extra;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// As with loading, a cancelled expander wins over any playlist it built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, trackListId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded result.
						// currentPlaylist is replaced with the result just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// broadcast the expansion was successful
							Intent expandBroadcast = new Intent();
							expandBroadcast.setAction(PLAYLIST_EXPANDED_ACTION);
							expandBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandBroadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcaster.sendBroadcast(expandBroadcast);
						}
						// Saving comes after the expanded broadcast, so listeners see EXPANDED
						// before the SAVING or SAVED status.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, trackListId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE_ACTION.equals(action)) {
				// If no playlist is current, savePlaylist reports ERROR_SAVING and sends the error
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(FILENAME_EXTRA);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Nothing is left to do here; onStartCommand already set the cancel flags.
				;
			}
		}
	}
}
