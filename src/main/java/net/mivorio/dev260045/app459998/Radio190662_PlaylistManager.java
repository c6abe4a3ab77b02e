/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast carrying a
 * status name, filename or playlist id. A playlist that loads or expands successfully is kept in a
 * static field, which later EXPAND and SAVE requests read. Every status change is also written to
 * private SharedPreferences, so other components can query it through the static getters. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the running loader or expander
 * while the worker is still busy.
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

public class Radio190662_PlaylistManager extends IntentService {
	
	// Keep a reference to the current playlist.
	private static Playlist	currentPlaylist; 
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name, so it must be set before each broadcast.
	 */
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by onStartCommand and never reset on this instance, so once set, later LOAD and EXPAND
	 * requests queued here end as cancelled.
	 */
	private volatile boolean 							cancelled;
	/**
	 * Holds the active operation so the main thread can reach and cancel it.
	 */
	private volatile Playlist.PlaylistLoader			loader;
	private volatile Playlist.PlaylistExpander		expander;

	// Sends local broadcasts with the outcome of each operation.
    private LocalBroadcastManager broadcaster;
	
	public Radio190662_PlaylistManager() {
		super("Radio190662_PlaylistManager");
	}
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, unlike the 86400000 ms (24
	 * hour) default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.LOAD", null,
				context, Radio190662_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Also serves, without its trailing dot, as the SharedPreferences file name for the stored
	 * status.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.";
	}
	
	/**
	 * Returns null on cancel, loader failure, staleness or an exception. Staleness and exceptions
	 * record their own status; cancel and failure leave the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Example: with maxAge 86400000 and loader.timestamp 90000000 ms before now, delta
				// exceeds maxAge and STALE is set. A timestamp after now gives a negative delta,
				// which also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long delta = now - loader.timestamp;
				if(maxAge > 0 && (delta < 0 || delta > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller stores the playlist and broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			}
			catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * A null or empty filename, or a null playlist, yields ERROR_SAVING and an ERROR broadcast; a
	 * null filename is left out of that broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is replaced, because onDestroy spares a running
		// loader only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this instance, and onHandleIntent only runs after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If a save is in progress, let it complete; otherwise cancel a pending
		// load. An expand is always cancelled.
		if(status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			// Marks the loader cancelled through its state field; loadPlaylist and onHandleIntent
			// then see isCancelled().
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored without changing the status.
		if(intent != null) {
			final String action = intent.getAction();
			
			if("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.LOAD".equals(action)) {
				// Set before validation, so isLoading reports true even while the filename is
				// being checked.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra(
						"net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist result = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					result = loadPlaylist(filename, maxAge);
					// Cancellation wins over a result: a playlist returned after a cancel is
					// neither stored nor announced as loaded.
					if(cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(result != null) {
						if(result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Store
							currentPlaylist = result;
							
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// STATUS tells receivers why nothing loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the static field can change without affecting this run.
				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					Playlist result = null;
					
					// All four ids need to be supplied: getStringArray with id 0 throws
					// Resources.NotFoundException, which nothing here catches.
					final int filesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING true and a filename that is not empty; a
					// null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = !"".equals(playlistFilename) &&
						intent.getBooleanExtra(
								"net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resources are read, so a cancel that came in earlier
					// skips all the expansion work.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if(playlist != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if(expander != null) {
								final String[] files = resources.getStringArray(
										filesResId);
								final String[] titles = resources.getStringArray(
										titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								
								// Carry over some attributes from the original
								// playlist.
								expander.name = playlist.name;
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.extra = playlist.extra;
								
								// Expands the four parallel arrays and then builds the new
								// playlist; a null result falls through to ERROR_EXPANDING.
								result = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a playlist built just before
					// the cancel is discarded.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(result != null) {
						// Order here is status EXPANDED, AudioService, store and broadcast, then
						// the optional save, so after a save the final status is SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// The AudioService gets the expanded playlist; the
						// current playlist is replaced by the expanded one below.
						AudioService.onPlaylistExpanded(result);
						
						// Broadcast that expansion is complete.
						if(result != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
							// Store
							currentPlaylist = result;
							
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if(save) {
							savePlaylist(result, playlistFilename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No current playlist means playlistId is still null, so the ERROR broadcast
					// carries only STATUS.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static current playlist; if nothing is loaded yet, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread while the worker may be busy, so a cancel takes effect at once
	 * instead of waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.CANCEL".equals(action)) {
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
		// The CANCEL intent is still passed on and queued, and it later reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call that runs after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		final SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, 
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// Loading counts as in progress while the playlist is being loaded or
	// expanded.
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return 	playlistStatus == PlaylistStatus.LOADING ||
					playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored; the stored name always comes from name() in
	 * setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				getActionPrefix().substring(0, 
						getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			final String status = prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(status);
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return 	playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Also true during EXPANDING, because an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return 	playlistStatus == PlaylistStatus.SAVING ||
					playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
