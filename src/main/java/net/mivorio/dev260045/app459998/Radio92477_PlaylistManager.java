/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, and the static query methods read that stored copy. A
 * loaded or expanded playlist becomes the static currentPlaylist. EXPAND then takes it as input
 * and SAVE writes it out, so both need a prior load or a setCurrentPlaylist call. Cancel intents
 * are caught in onStartCommand, which sets flags on the service and on the active loader or
 * expander. onHandleIntent checks those flags after loading and after expanding.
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

public class Radio92477_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app459998.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String PLAYLIST_MANAGER_STORE = "net.mivorio.dev260045.app459998.Radio92477.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86400000 ms, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;

	/**
	 * These fields are volatile because onStartCommand writes the cancel flags on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The playlist is static, so it outlives each service instance and is shared with the static
     * getter and setter at the end of the class.
     */
    private static Playlist currentPlaylist;

	// Intent factories
	
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio92477_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip its staleness check, so a playlist built by this
		// factory is accepted whatever the file's timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
	}

	// Convenience methods for querying state

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// The status is read from SharedPreferences, so it reflects the last setStatus call even
    	// after the service has stopped, until the next call overwrites it.
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Lets receivers build the broadcast action strings, which all start with this prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Radio92477_PlaylistManager() {
	    super("Radio92477_PlaylistManager");
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here, before queuing, because onHandleIntent would only see it after
    	// the job in progress finished. The intent is still passed to super, and onHandleIntent
    	// then ignores it.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
    	}
		return super.onStartCommand(intent, flags, startId);
    }

	@Override
    public void onCreate() {
		super.onCreate();
		// Created once per instance, so every broadcast stays inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy() {
		// The loader is left alone while status is SAVING, because savePlaylist reuses the same
		// loader field for writing.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maximum playlist file age defaults to 24 hours
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				if (filename == null || "".equals(filename)) {
					// got bad filename, error-out
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets STALE, NOT_FOUND, ERROR_LOADING or FRESH itself; only the
					// cancelled case leaves the status for the check below.
					Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the returned value, so even a successfully loaded
					// playlist is dropped, and currentPlaylist kept, if any cancel flag was raised
					// meanwhile, including a flag on an expander left from an earlier intent.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// was loading playlist from file when cancelled or loading interrupted
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
					} else if (newPlaylist == null) {
						// playlist file missing, stale or unreadable, broadcast not loaded
						Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// got a loaded playlist, broadcast ready
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						} 
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {    			
    			setStatus(PlaylistStatus.EXPANDING);
    			// The static field is copied into a local, so the rest of the expansion uses the
    			// same playlist even if setCurrentPlaylist runs meanwhile.
    			final Playlist inputPlaylist = currentPlaylist;
    			if (inputPlaylist == null) {
    				// nothing to expand
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			} else {
					final String inputPlaylistId = inputPlaylist.id;
	            	// Each of the four ids must name a string-array resource, because all four are
	            	// passed to getStringArray below; the default 0 names none.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// An empty filename disables the save. A null filename with the flag set still
	            	// passes this test, and savePlaylist then reports ERROR_SAVING.
	            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	      			Playlist expandedPlaylist = null;
	      			// This catches a cancel that arrived before the expander existed, since
	      			// onStartCommand could only set the service flag then.
	      			if (cancelled) {
	      				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	      				broadcastError(null, inputPlaylist.id);
	      				return;
	      			} else if (inputPlaylist != null){
		            	Resources res = getResources();
		            	if (res != null) {
			    			// The expander is stored in the field before expanding, so
			    			// onStartCommand and onDestroy can cancel it while expand runs.
			    			expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
			    			if (expander != null) {		    			
				            	String[] files = res.getStringArray(filesResId);
				            	String[] titles = res.getStringArray(titlesResId);
				            	String[] descriptions = res.getStringArray(descriptionsResId);
				            	String[] trackTypes = res.getStringArray(trackTypesResId);
			    				// pass the playlist's settings on to the expander...
			    				expander.name = inputPlaylist.name;
				    			expander.description = inputPlaylist.description;
				    			expander.category = inputPlaylist.category;
				    			expander.extra = inputPlaylist.extra;
				    			// ...and expand the resource arrays into a playlist
				    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			    			}
		            	}
	      			}
	    			// The expander's own flag is checked after expand returns, so a cancel during
	    			// expansion discards any result.
	    			if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistId);
	    			} else if (expandedPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
		    			// This is called with the expanded playlist, before currentPlaylist is
		    			// replaced.
		    			AudioService.onPlaylistExpanded(expandedPlaylist);
			            if (expandedPlaylist != null) {
			            	// only broadcast if expansion was a success to a non-null playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
			            }
			            // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
			            // first, and the stored status then moves on to SAVING and then SAVED or
			            // ERROR_SAVING.
			            if (saveAfterExpanding) {
			            	savePlaylist(expandedPlaylist, filename);
			            }
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, inputPlaylistId);
	    			}
    			}
			} else if (ACTION_SAVE.equals(action)) {
    			setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current now; if none was loaded or expanded,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// will instead go through onStartCommand()
			}
		}
    }

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a new loader that does the write, and only success is broadcast as
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				// On failure the catch block has already broadcast the error, so this check keeps
				// the success broadcast from being sent as well.
				if (status == PlaylistStatus.SAVED) {
					// only bother broadcasting the success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} 
		}
	}

	/**
	 * With no stored key the result is UNKNOWN; stored values come only from setStatus, which
	 * writes an enum name that valueOf maps back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences(PLAYLIST_MANAGER_STORE, MODE_PRIVATE);
		if (store != null && store.contains(KEY_STATUS)) {
			statusValue = PlaylistStatus.valueOf(store.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusValue;
	}
    
	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns, not after a delayed write.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences store = getSharedPreferences(PLAYLIST_MANAGER_STORE, MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}			
	}

    /**
     * Returns null when the file is missing, stale, failed or cancelled, and sets the matching
     * status except in the cancelled case.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// The loader is stored in the field before loading, so a cancel from onStartCommand can
    	// mark it while load runs.
    	loader = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	if (loader != null) {
    		try {
    			// take the current time BEFORE loading the file, in case it gets saved in the interim...
    			final long dateNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
		    		final long dateModified = loader.timestamp;
		    		// For example, with dateNow 100000000 and timestamp 10000000 the age is
		    		// 90000000, under the default 86400000, so the file is fresh; a timestamp of
		    		// 5000000 gives 95000000 and STALE.
		    		final long realMaxAge = dateNow - dateModified;
		    		// With maxAge at 0 or below the whole check is skipped, and a negative age
		    		// means the file's timestamp is later than the moment before loading.
		    		if (maxAge > 0 && (realMaxAge < 0 || realMaxAge > maxAge)) {
		    			// file either modified in future or older than maxAge
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
					// finally ready to generate the playlist in memory
	    			playlist = loader.createPlaylist(this);
	    			setStatus(PlaylistStatus.FRESH);
	    			// let the audio service know about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				// A cancelled load returns null and leaves the status to the caller; a failed one is an error.
				if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// no playlist file saved yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }

	/**
	 * The status extra always carries the current status field, so callers set the error status
	 * before calling this. Filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The same static playlist that LOAD and EXPAND replace and that SAVE writes.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the input for a later EXPAND or SAVE without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
