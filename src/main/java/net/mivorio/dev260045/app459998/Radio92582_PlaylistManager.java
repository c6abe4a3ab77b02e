/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * request at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in shared preferences, so other components can poll it through the static getters
 * without binding to the service. The playlist being worked on is held in a static field: LOAD and
 * EXPAND replace it on success, and SAVE writes it out. CANCEL is caught on the main thread in
 * onStartCommand, which raises a flag and cancels the active loader or expander, and
 * onHandleIntent checks for that after its long work returns.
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

public class Radio92582_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file; setStatus and getStatus both use it for the "STATUS" key, so
	 * they must stay equal.
	 */
	private static final String prefsName = "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager";
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives one service instance and can be read through getCurrentPlaylist
	 * without a running service.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both are replaced for each load, save or expand and are not cleared afterwards; the
	 * main-thread cancel paths read whichever was set last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, so it stays raised for every later request this instance handles.
	 */
	private volatile boolean cancelled;
	
	public Radio92582_PlaylistManager() {
		super("Radio92582_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// All broadcasts go through this manager, so it must be set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save operation is never cancelled, so the file is not left half written.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// Unlike the loader, the expander is cancelled whatever the status is.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
				// sends 0, which loadPlaylist reads as no age limit.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A null filename gives an ERROR broadcast with no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after loading because a CANCEL can arrive on the main thread while
					// loadPlaylist runs. A loader that reports itself cancelled is also treated as
					// cancelled here.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// With no cancellation, the status sent here is what loadPlaylist left:
						// STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader failed
						// without throwing.
						Intent errorIntent = new Intent();
						errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(errorIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the shared static field once, so the whole expansion works on one
				// playlist.
				Playlist basePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				
				if (basePlaylist != null) {
					String playlistId = basePlaylist.id;
					
					// Callers must supply all four resource ids, because each is passed straight
					// to getStringArray.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check, so the flag alone decides;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A CANCEL that came in before expansion started ends the request here, before
					// any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Copies the base playlist's metadata, so the expanded playlist
								// keeps its description, category and extra.
								expander.description = basePlaylist.description;
								expander.name = basePlaylist.name;
								expander.category = basePlaylist.category;
								expander.extra = basePlaylist.extra;

								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked after expand returns, because a main-thread CANCEL can call
					// expander.cancel() while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is replaced
						// by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							setCurrentPlaylist(expandedPlaylist);
							
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename ends in ERROR_SAVING and an ERROR
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel takes effect while the worker is still busy with an
		// earlier request.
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
		
		// The CANCEL intent is still handed to super, so it is queued and reaches onHandleIntent,
		// which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist savePlaylist, String savePlaylistFilename) {
		if (savePlaylist != null && savePlaylistFilename != null  && !"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in the field while status is SAVING, so onDestroy leaves this loader running.
			loader = new Playlist.PlaylistLoader(savePlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, savePlaylistFilename);

				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				savedIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);

				broadcastManager.sendBroadcast(savedIntent);
				
				return;
			} catch (IOException e) {
				// Falls through to the ERROR_SAVING report below.
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent saveIntent = new Intent(ACTION_LOAD, null, context, Radio92582_PlaylistManager.class);
		
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age makes loadPlaylist accept the stored copy however old it is.
		saveIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return saveIntent;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only setStatus writes this key, and it always stores an enum name, so valueOf can
			// map it back.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	} 
	
    /**
     * Load the playlist specified by the filename.
     * 
     * @param filename - the name of the file from which to load the playlist.
     * @param maxAgeMillis - maximum age of playlist to load, in milliseconds. If the stored copy is older
     * than this value, it returns null. A value of zero or less means no limit.
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
	    	PlaylistStatus hitStatus = null;
	    	
			try {
		    	// Taken before load, so the time spent reading does not add to the playlist's age.
		    	long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				// When the loader was cancelled or failed, no playlist is built and the
				// status is left unchanged.
				if (! loader.isCancelled() && ! loader.hasFailed()) {
	    			long lastUpdated = loader.timestamp;
	    			long age = now - lastUpdated;
		    		// Example: with maxAge 86400000, a copy saved 1 hour ago has age 3600000 and
		    		// loads as FRESH, while one saved 25 hours ago is STALE. A timestamp in the
		    		// future gives a negative age and is STALE unless there is no limit.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
		    			playlist = loader.createPlaylist(this);
		    			
		        		setStatus(PlaylistStatus.FRESH);

		        		// AudioService gets the playlist here, before onHandleIntent makes it the
		        		// current one.
		        		AudioService.onPlaylistLoaded(playlist);
		    		} else {
		    			hitStatus = PlaylistStatus.STALE;
		    			playlist = null;
		    		}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass; otherwise a missing file
				// would be reported as ERROR_LOADING.
				hitStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();

				hitStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			if (hitStatus != null) {
				setStatus(hitStatus);
			}
		}
		
		return playlist;
	}

	/**
	 * The status extra comes from the field, so callers set the failure status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		
		// Counts an expansion as loading too.
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		
		// Counts an expansion as saving too, since an expansion can end in a save.
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio92582_PlaylistManager.currentPlaylist = playlist;
	}

    public static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.";
    /**
     * Unlike ACTION_PREFIX, this prefix has no "Radio92582." segment, so extra keys must be built
     * from it and not from the action prefix.
     */
    public static final String EXTRA_PREFIX = "net.mivorio.dev260045.app459998.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static String getActionPrefix() {
		// Returns the same text as ACTION_PREFIX; the two must be changed together.
		return "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.";
	}
}
