/*
 * An IntentService that loads, expands and saves a playlist on its worker thread in response to
 * LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every step records
 * its progress through setStatus, which also writes it to shared preferences, so other components
 * can query it with readStatus and the isLoading, isExpanding and isSaving helpers. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or a
 * setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the main thread,
 * where it flags the service and cancels the running loader and expander.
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

public class Radio92507_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Shared by loading and saving: each operation replaces it, and onDestroy and onStartCommand
	 * read it from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never reset here, so later LOAD and EXPAND intents handled
	 * by this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives this service instance, which an IntentService destroys once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	// The playlist manager sends the following local broadcasts to its observers. All do so with the category android.intent.category.DEFAULT.

	// PLAYLIST_LOADED - When a playlist has been loaded. ("FILENAME", "PLAYLIST_ID")
	// PLAYLIST_NOT_LOADED - When loading finished without a playlist. ("STATUS", "FILENAME")
	// PLAYLIST_EXPANDED - When a playlist has been expanded. ("PLAYLIST_ID")
	// PLAYLIST_SAVED - When a playlist has been saved. ("FILENAME")
	// ERROR - When a playlist manager operation has failed or been cancelled. ("STATUS", "FILENAME", "PLAYLIST_ID")
	public static String getActionPrefix() {
		// Actions and broadcast names are built by appending "action.LOAD", "broadcast.ERROR" and
		// so on; the extra keys use a separate literal prefix.
		return "net.mivorio.dev260045.app459998.Radio92507.PlaylistManager.";
	}

	public Radio92507_PlaylistManager() {
		super("Radio92507_PlaylistManager");
	}
	
	/**
	 * Returns null whenever no usable playlist results. On a cancelled or failed loader the status
	 * is left as LOADING for onHandleIntent to interpret; stale, missing and unreadable files set
	 * STALE, NOT_FOUND and ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
		
			PlaylistStatus errorStatus;
			
			try {
				
				// Taken before loading so the age is measured from the time of the request, not
				// from when reading finished.
				final long beforeTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// Loading was cancelled or interrupted; don't use the playlist.
				if (loader.isCancelled() || loader.hasFailed()) {
					
					return playlist;
				} // if
				
				// For example, a timestamp of 1000 and beforeTime of 5000 give an age of 4000 ms,
				// fresh under the one-day default; a negative age (timestamp in the future) is
				// treated as stale, and maxAgeInMillis of 0 turns the check off.
				long playlistAge = beforeTime - loader.timestamp;
				
				// The playlist is stale; don't use it.
				if (maxAgeInMillis > 0 && (playlistAge < 0L || playlistAge > maxAgeInMillis)) {
					
					setStatus(PlaylistStatus.STALE);
					
					return null;
				} // if
				
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told before onHandleIntent makes the playlist current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch (FileNotFoundException e) {
				
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through the catch blocks, since every path through the try returns.
			setStatus(errorStatus);
		} // if
		
		return playlist;
	}
	
	/**
	 * Yields UNKNOWN until setStatus has written a value; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("net.mivorio.dev260045.app459998.Radio92507.PlaylistManager", Radio92507_PlaylistManager.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} // if
		
		return status;
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a load started this way
	 * never reports STALE.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92507.PlaylistManager.action.LOAD", null, context, Radio92507_PlaylistManager.class);
		
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Receivers learn the reason from the current status; filename and playlist id are attached
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
		
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		} // if
		
		if (playlistId != null) {
			
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		
		Radio92507_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
		
			setStatus(PlaylistStatus.SAVING);
			
			// Wraps the playlist in a loader to write it, replacing any loader left from a load.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				
				return;
			} // if
			
			try {
				loader.save(this, filename);
			
				setStatus(PlaylistStatus.SAVED);
			
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
			
				intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
			
				broadcastManager.sendBroadcast(intent);
				
				// Skips the error tail below, which every unsuccessful path reaches.
				return;
			}
			catch (IOException e) {
			
				e.printStackTrace();
			}
		} // if
			
		setStatus(PlaylistStatus.ERROR_SAVING);
			
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app459998.Radio92507.PlaylistManager", Radio92507_PlaylistManager.MODE_PRIVATE);
		
		if (prefs != null) {
			
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if (prefsEditor != null) {
				
				prefsEditor.putString("STATUS", status.name());
				
				prefsEditor.commit();
			} // if
		} // if
	}
	
	static Playlist getCurrentPlaylist() {
		
		return Radio92507_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Compares against the status persisted in preferences, not this instance's field, so any
	 * component with a ContextWrapper can call it.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Counts EXPANDING as loading too.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also returns true while EXPANDING, since an expand may end with a save.
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		
		PlaylistStatus status = readStatus(wrapper);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// onCreate runs before any intent reaches onHandleIntent, so the broadcast manager is set
		// before any send.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Cancel the loader unless we're saving, and any running expander.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
		
			// Marks the loader cancelled through its state field, which loadPlaylist then sees
			// through isCancelled.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} // if
		if (expander != null &&
				(expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
		} // if
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			
			final String action = intent.getAction();
			
			// Actions not matched below are ignored; CANCEL does its work in onStartCommand, so
			// its branch here is empty.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 × 60 × 60 × 1000; the default applies only when the extra is
				// absent.
				final long maxAgeInMillis = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L); // 1 day
				
				if (filename != null && !"".equals(filename)) {
					
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				
					// Cancellation is checked before the result, so a playlist that loaded fully
					// is discarded if cancellation arrived meanwhile; an expander left cancelled
					// from an earlier EXPAND also takes this branch.
					if (cancelled ||
							(loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						
						if (playlist != null) {
						
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set before sending so a receiver calling getCurrentPlaylist sees the
							// new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						
							broadcastManager.sendBroadcast(broadcastIntent);
						} // if
					}
					else {
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
						// failed without throwing.
						broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = currentPlaylist;
				
				Playlist newPlaylist = null;
				
				if (playlist != null) {

					final String playlistId = playlist.id;
					
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist, so a missing id extra (default 0) fails the expand.
					final int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// A null filename passes the emptiness test, so savePlaylist then rejects it
					// with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null && getResources() != null) {
						
						// Builds the expander from the current playlist's id and name and copies
						// its metadata across, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						
						if (expander != null) {
							
							final Resources resources = getResources();
							
							final String[] filenames = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.extra = playlist.extra;
							expander.name = playlist.name;
							
							newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
						} // if
					} // if
					
					// A cancelled expander is reported as cancelled even if it produced a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before currentPlaylist is replaced and before
						// the broadcast.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							currentPlaylist = newPlaylist;
							
							broadcastIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						} // if

						// Runs after the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED
						// first, then PLAYLIST_SAVED or ERROR.
						if (saveAfterExpanding) {
							
							savePlaylist(newPlaylist, filename);
						} // if
					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} // if
				}
				else {
					
					// No current playlist: a LOAD or setCurrentPlaylist must come first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				} // if
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				
				// Saves whatever playlist is current; savePlaylist repeats the SAVING status
				// before it writes.
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				
			}
		} // if
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread while the worker may be busy, so CANCEL takes
		// effect at once rather than waiting behind queued intents.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			
			cancelled = true;
			
			if (loader != null) {
				
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} // if
			if (expander != null) {
				
				expander.cancel();
			} // if
			
			stopSelf();
		} // if
		
		// The CANCEL intent is still passed on to the superclass, but its branch in onHandleIntent
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
} // Radio92507_PlaylistManager
