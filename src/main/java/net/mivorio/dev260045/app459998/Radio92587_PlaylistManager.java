/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves playlists, reporting each result as a local broadcast. Load, expand and save intents run
 * one at a time on the IntentService worker thread. A CANCEL intent is caught earlier in
 * onStartCommand on the main thread and sets volatile flags that the worker checks after each
 * step. Every status change is kept in a field and also written to shared preferences, so static
 * helpers can query progress from other components. A loaded or expanded playlist is stored in a
 * static field, and expanding starts from that field.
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

public class Radio92587_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot and is joined with suffixes such as "broadcast.ERROR" to form
	 * broadcast actions; getPrefsName drops the trailing dot.
	 */
	public static String getActionPrefix() { return "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager."; } 

	private static final String ACTION_LOAD = "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance; it is set just before the loaded or expanded
     * broadcast is sent, and expand and save read from it.
     */
    private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Radio92587_PlaylistManager() {
		super("Radio92587_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while
	 * onHandleIntent is busy. The cancel intent is still passed to super and queued, but
	 * onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) { return; }
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
    		String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without the extra the age limit is one day; createLoadIntent passes 0, which turns
    		// the age check off.
    		long maxAgeInMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    		if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
    			broadcastError(filename, null);
    		} else {
    			Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
    			// Cancellation is checked after loading finishes and wins over any result, even a
    			// successfully loaded playlist.
    			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
    			} else if(playlist == null) {
                    // Bad file, file not found or file too old
                    broadcastPlaylistNotLoaded(filename);
    			} else {
                    broadcastPlaylistLoaded(filename, playlist);
    			}		
    		}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = getCurrentPlaylist();
			if(sourcePlaylist != null) {
				Resources res = this.getResources();
				String playlistId = sourcePlaylist.id;
	    		// A missing resource id defaults to 0, and getStringArray throws
	    		// Resources.NotFoundException for it, so callers must supply all four ids.
	    		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    		int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    		String filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// A null filename passes this test, so saving can still be attempted; savePlaylist
	    		// then rejects the null name with ERROR_SAVING.
	    		boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

	    		Playlist playlist = null;
	    		if(cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
	    			return;
	    		} else if(sourcePlaylist != null && res != null) { 
		            // Stored in the field rather than a local so onStartCommand and onDestroy can
		            // cancel it while it runs.
		            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if(expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);
                        
                        expander.name = sourcePlaylist.name;
                        expander.description = sourcePlaylist.description;
                        expander.category = sourcePlaylist.category;
                        expander.extra = sourcePlaylist.extra;
                        
                        // The four arrays are passed in parallel, so entry i of each describes the
                        // same track.
                        playlist = expander.expand(files, titles, descriptions, types).build();
                    }
                } else {
					playlist = null;
				}
            	// As with loading, a cancelled expander reports CANCELLED_EXPANDING even if a
            	// playlist was built.
            	if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
            	} else if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before the broadcast; the broadcast method then
                    // makes this playlist the current one, and the optional save happens last.
                    AudioService.onPlaylistExpanded(playlist);

                    if(playlist != null) {
    					broadcastPlaylistExpanded(playlist);
                    }
                    if(saveAfterExpanding) {
				        savePlaylist(playlist, filename);				
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
				}
			} else {
                // Expanding needs a current playlist from an earlier successful load or expand;
                // without one, the error carries neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
    			broadcastError(null, null);
			}
		} else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
		}
	}


	/**
	 * Returns null on failure, cancellation, a missing file or a stale file, and leaves the reason
	 * in status for the caller's broadcast. Example: now 10,000,000 and timestamp 9,000,000 give
	 * an age of 1,000,000 ms, under the default 86,400,000, so the file is accepted. A timestamp
	 * later than now gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
	        try {
	            // Time is read before loading, so time spent in load is not counted in the file's
	            // age.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if(loader.isCancelled() || loader.hasFailed()) {
	                // A cancelled load keeps the LOADING status; the caller then sets
	                // CANCELLED_LOADING.
	                if(!loader.isCancelled()) {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	                return null; // Failed (or cancelled)
	            }
	            long fileAge = now - loader.timestamp;
	            // A limit of 0 or below skips the age check, so any timestamp is accepted.
	            if(maxAgeInMilliSeconds > 0) {
                    if(fileAge < 0 || fileAge > maxAgeInMilliSeconds) {
                        setStatus(PlaylistStatus.STALE); // File is too old or has a bad timestamp
                        return null; 
                    }
	            }
	            playlist = loader.createPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException e) {
	            setStatus(PlaylistStatus.NOT_FOUND); // Broadcast error below
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING); // Broadcast error below
            }
        }
        return playlist;	    
	}

	/**
	 * The cast comes first so the product is computed as a long: 1000*60*60*24 = 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = (long)1000*60*60*24; // One day

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	/**
	 * <p>Broadcast an error.</p>
	 * @param filename
	 * @param playlist_id
	 */
	private void broadcastError(String filename, String playlist_id) {
		// The current status name goes with every error, so receivers can tell NOT_FOUND, STALE,
		// ERROR_SAVING and the cancel states apart.
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * <p>Save a playlist</p>
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}	
		
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field with one wrapping the playlist, so onDestroy sees this loader
        // while it saves.
        loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch(IOException ex) {
			ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		 
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone; a running or pending expander is
		// cancelled in every case.
		if(status != PlaylistStatus.SAVING) {  // Leave saving thread running
			// Cancel any running threads
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
    /**
     * The current playlist is set before sending, so receivers that call getCurrentPlaylist get
     * the new one.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio92587_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status names why nothing was loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio92587_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the status saved by setStatus, so other components can check progress without a
     * service instance; UNKNOWN means nothing has been saved yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(PREFS_STATUS)) {
            	// valueOf throws IllegalArgumentException for a string that is not a constant
            	// name; only setStatus writes this key, and it stores names.
            	status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
		}
		return status;		
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                // commit writes synchronously, so the new status can be read from preferences
                // before the broadcast that follows is sent.
                editor.commit();
            }
		}
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
	    // EXPANDING counts as loading too, because expanding also produces a new current playlist.
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as saving, because an expand can end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static private final String PREFS_STATUS = "STATUS";

    // Name of our preferences
    private static String getPrefsName() {
        // Example: the prefix "…PlaylistManager." becomes "…PlaylistManager" as the preferences
        // file name.
        return getActionPrefix().substring(0, getActionPrefix().length() - 1); }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio92587_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a file is loaded whatever its
        // timestamp.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
