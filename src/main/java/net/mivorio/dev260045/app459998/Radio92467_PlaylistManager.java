/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and keeps it
 * only if it is recent enough, EXPAND builds a new playlist from the current one plus four
 * resource string arrays and can then save it, and SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so other
 * code can query progress through the static helpers without binding to the service. Outcomes are
 * announced as local broadcasts carrying file name, playlist id or status extras. The static
 * currentPlaylist links intents: a successful load or expand replaces it, while expand and save
 * read it. CANCEL is acted on in onStartCommand, before queueing.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92467_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the single "STATUS" key that setStatus writes
	 * and getStatus reads.
	 */
	private static final String PREFS_FILE_NAME = "net.mivorio.dev260045.app459998.Radio92467.PlaylistManager";
	/**
	 * Static, so it outlives each service instance and carries a loaded or expanded playlist over
	 * to a later EXPAND or SAVE.
	 */
	static private Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The worker and status fields are volatile because onHandleIntent writes them on the worker
	 * thread while onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set; error and not-loaded broadcasts take their STATUS
	 * extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio92467_PlaylistManager() {
		super("Radio92467_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent();
		intent.setClass(context, Radio92467_PlaylistManager.class);
		intent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.LOAD");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
	/**
	 * Matches the start of the action and broadcast names, not the extra keys, which use a shorter
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.";
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the file's age is measured from when loading started.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName); // this will throw exception if file doesn't exist
				// On cancel or failure no status is set here, so it stays LOADING and null is
				// returned; the caller then checks cancellation.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now gives age 90,000,000, over the limit, so STALE and null. A timestamp in
					// the future gives a negative age, also stale unless maxAge is 0 or less.
					final long ageOfFile = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (ageOfFile >= 0 && ageOfFile <= maxAgeMillisecs)) {
						// build the playlist from the loaded file contents
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service is not
	 * running; UNKNOWN when the key was never written. valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusText);
		}
		
		return playlistStatus;
	}
	
	/**
	 * Reports the current status field, so callers set the status first; null file name or id
	 * leaves that extra out.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			errorIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			errorIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio92467_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all leave saved false, ending
	 * in ERROR_SAVING and an error broadcast with the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			
			// populate the PlaylistLoader fields using the Playlist object
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					// write the playlist to the file
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;

					// send a broadcast to indicate that the save was successful
					final Intent expandIntent = new Intent();
					expandIntent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_SAVED");
					expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
					expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(expandIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value before the
	 * next step runs.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		final SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager; onCreate runs before any onHandleIntent, so
		// it is set by then.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish; other loader work is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is pending or running is stopped by setting its state straight to
			// CANCELLED.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra(
						"net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				Playlist playlist = null;
				
				// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING;
				// only FRESH yields a playlist.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// Any of the three cancellation signals wins over the result, so even a loaded
					// playlist is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent loadIntent = new Intent();
							loadIntent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast is sent, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
							loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadIntent);
						}
					} else {
						final Intent loadIntent = new Intent();
						loadIntent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed or was cancelled.
						loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
						loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
						broadcastManager.sendBroadcast(loadIntent);
					}
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot, so a concurrent setCurrentPlaylist cannot change the base
				// partway through expanding.
				final Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				Playlist playlist = null;

				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					basePlaylistId = basePlaylist.id;
					// Each array id defaults to 0 when its extra is missing; getStringArray throws
					// Resources.NotFoundException for an id that names no array.
					final int filesArrayId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off; a null one passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean thenSave = !"".equals(fileName) && intent.getBooleanExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resource is read; returning here skips expanding and
					// saving.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist == null) {
						playlist = null;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								// Read the track arrays from resources
								final String[] files = resources.getStringArray(filesArrayId);
								final String[] titles = resources.getStringArray(titlesArrayId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								
								// Inherit some attributes
								expander.description = basePlaylist.description;
								expander.shuffleMode = basePlaylist.shuffleMode;
								expander.repeatMode = basePlaylist.repeatMode;
								expander.category = basePlaylist.category;
								
								// expand takes the four arrays and build produces the resulting
								// playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand wins even if a playlist was built, so it is neither
					// published nor saved.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, and is called before
						// currentPlaylist is replaced by it.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							final Intent expandIntent = new Intent();
							expandIntent.setAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandIntent);
						}
						// Saving runs after the expanded broadcast and sets SAVING then SAVED or
						// ERROR_SAVING, so the final persisted status is the save's.
						if (thenSave) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds; when none has been set, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String fileName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel reaches the
			// running job instead of waiting behind it.
			if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks the service to stop, which leads to onDestroy and its own cancel checks.
				stopSelf();
			}
		}
		// The super call still queues the intent, so a CANCEL also reaches onHandleIntent, which
		// takes no further action for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
