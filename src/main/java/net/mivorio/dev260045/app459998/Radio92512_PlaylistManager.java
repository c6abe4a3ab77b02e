/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. The working playlist lives in a static
 * field, so EXPAND and SAVE only have something to act on after a LOAD succeeds or
 * setCurrentPlaylist is called. Each status change goes through setStatus, which mirrors it into
 * private SharedPreferences so the static isLoading/isExpanding checks can read progress from any
 * context. CANCEL is caught in onStartCommand on the main thread, which sets flags that the worker
 * checks after its long steps.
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

public class Radio92512_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives this service instance; it is replaced by a successful LOAD or EXPAND
	 * and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by CANCEL and never cleared in this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Radio92512_PlaylistManager() {
		super("Radio92512_PlaylistManager");
	}
	
	/**
	 * Passing 0 explicitly overrides the one-day default that onHandleIntent uses when the extra
	 * is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.LOAD", null, context, Radio92512_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check when loading.
        long maxAgeMillis = 0L;
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
	}

	public static String getActionPrefix() {
	    return "net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.";
	  }

	/**
	 * The loader is stored in the field before loading so that CANCEL and onDestroy can reach it.
	 * Returns null on cancellation, loader failure, stale data or an I/O error; only a fresh
	 * playlist is also handed to AudioService.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillis) {
    	Playlist playlist = null;
	    loader = new Playlist.PlaylistLoader();
	    if(loader != null) {
		    try {
			    // Taken before load, so the measured age includes no loading time.
			    long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, url);
				// On cancel or failure no status is set here, so it stays LOADING and null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = currentTimeMillis - loader.timestamp;
					// Example: maxAgeMillis 86400000 with a timestamp 90000000 ms before the start
					// gives age 90000000 > 86400000, so STALE. A negative age, meaning a timestamp
					// after the start, is also treated as stale.
					if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
				    	playlist = loader.createPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; this catch must precede
				// IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return playlist;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last setStatus call even from another
	 * component; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "net.mivorio.dev260045.app459998.Radio92512.PlaylistManager",
            Context.MODE_PRIVATE);
        if(prefs != null) {
        	if(prefs.contains("STATUS")) {
        		String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusString);
        	}
        }
	    return status;
	}
	
	/**
	 * Carries the current status name, so callers set the specific failure status first. Filename
	 * and id are added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		if(id != null) intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcaster.sendBroadcast(intent);	
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename falls straight through to ERROR_SAVING. Success
	 * returns early, so the error lines at the end run only on invalid input or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one wrapping the playlist; onDestroy leaves it
			// running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
	            	loader.save(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
	    			Intent i = new Intent();
	    			i.setAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    			i.addCategory(Intent.CATEGORY_DEFAULT);
	    			i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
	    			broadcaster.sendBroadcast(i);	
	    			return;
	            } catch(IOException e) {
					e.printStackTrace();
				}
			}
		}            
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	/**
	 * commit() writes synchronously, so a getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev260045.app459998.Radio92512.PlaylistManager",
				Context.MODE_PRIVATE);
	
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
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
	

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * During a save the loader field holds the saving loader, hence the SAVING exception below.
	 * Only pending or running tasks are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel a running loader (unless saving) or expander
		if(status != PlaylistStatus.SAVING) if(loader != null) if(loader.isPending() || loader.isRunning()) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null) if(expander.isPending() || expander.isRunning()) expander.cancel();
		super.onDestroy();
	}

	/**
	 * IntentService handles these intents one at a time on its worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.LOAD".equals(action)) {
		        // Set before the filename is checked, so an invalid filename still passes through
		        // LOADING before ERROR_LOADING.
		        setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename != null && !"".equals(filename)) {
			    	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			    	// Cancellation is checked first, across the flag and both task fields, so it
			    	// takes priority over a playlist that did load.
			    	if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
			    	} else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = playlist;
		        			i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		        			i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        			broadcaster.sendBroadcast(i);	
		        		}
			    	} else {
			    		// The playlist is null here; the status sent is STALE, NOT_FOUND or
			    		// ERROR_LOADING, or still LOADING when the loader failed without an
			    		// exception.
			    		Intent i = new Intent();
			    		i.setAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		i.addCategory(Intent.CATEGORY_DEFAULT);
			    		i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
			    		i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
			    		broadcaster.sendBroadcast(i);	
					}
				} else {
					// A null or empty filename is reported without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.EXPAND".equals(action)) {
		        setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					// Kept so that error broadcasts name the playlist the expansion started from.
					String originalId = playlist.id;
					Playlist expandedPlaylist = null;
		
					// Callers must supply all four array resource ids; with the default 0,
					// getStringArray throws Resources.NotFoundException.
					int filesId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here; a null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resource work, so a CANCEL that arrived earlier skips the
					// expansion entirely.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
				    		// Stored in the field so CANCEL and onDestroy can stop it mid-expand;
				    		// the source playlist's descriptive fields are copied onto it below.
				    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				    		if(expander != null) {
				        		String[] files = resources.getStringArray(filesId);
				        		String[] titles = resources.getStringArray(titlesId);
				        		String[] descriptions = resources.getStringArray(descriptionsId);
				        		String[] trackTypeStrings = resources.getStringArray(trackTypesId);
				    			expander.description = playlist.description;
				    			expander.name = playlist.name;
				    			expander.extra = playlist.extra;
				    			expander.category = playlist.category;
								// The four arrays are passed to expand as parallel lists, and
								// build produces a new playlist that replaces the source.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						} 
				    }  

					// A cancel during expand wins over any result it returned.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        			i.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			i.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		        			broadcaster.sendBroadcast(i);	
		        		}
						// Saving runs after EXPANDED is recorded and overwrites it with SAVING,
						// then SAVED or ERROR_SAVING.
						if(saveAfterExpanding) {
			        		savePlaylist(expandedPlaylist, filename);	        		
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.SAVE".equals(action)) {
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME"));
			} else if("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while a worker job is still running. Unlike onDestroy, it cancels the loader even during a
	 * save. The CANCEL intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
 	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
	            if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if(expander != null) expander.cancel();
	            stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
