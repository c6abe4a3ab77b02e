/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the action string. A load reads a file
 * through a Playlist.PlaylistLoader, an expand rebuilds the current playlist from four resource
 * string arrays through a Playlist.PlaylistExpander, and a save writes the current playlist to a
 * file. Status changes after construction go through setStatus, which also stores the status name
 * in shared preferences, so the static is-queries can report progress without an instance. A
 * cancel intent is acted on in onStartCommand, so it can stop work that is already running on the
 * worker thread.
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

public class Radio223629_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.";

	private static final String BROADCAST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Request actions and broadcast actions share one prefix and differ only by their "action." or
	 * "broadcast." segment.
	 */
	private static final String LOCAL_ACTION_PREFIX = ACTION_PREFIX;
	private static final String ACTION_CANCEL = LOCAL_ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = LOCAL_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = LOCAL_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = LOCAL_ACTION_PREFIX + "action.SAVE";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Only the STATUS key is written to this preferences file, and its value is always a
	 * PlaylistStatus constant name.
	 */
	private static final String PLAYLIST_BACKUP_PREFS_FILENAME = "net.mivorio.dev260045.app459998.Radio223629.PlaylistManager";
	private static final String PLAYLIST_BACKUP_STATUS_KEY = "STATUS";

	/* The current playlist. */
	private static Playlist currentPlaylist = null;


	/**
	 * These fields are volatile because onStartCommand and onDestroy read them and set
	 * cancellation while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * onDestroy reads this field to decide whether to leave a save running.
	 */
	private volatile PlaylistStatus status;
	/**
	 * This field is assigned in onCreate, and every broadcast helper depends on that having
	 * happened first.
	 */
	private LocalBroadcastManager broadcaster;

	/** Create intent for 'load' operation. */
	static Intent loadIntent(Context context, String filename)
	{
		// A max age of 0 turns off the staleness check in loadPlaylistFile, because that check
		// applies only when maxAge > 0. Intents built without this extra get the one-day default
		// instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio223629_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // Unlimited/ignore age.
		return intent;
	}

	/** Prefix applied to all PlaylistManager actions. */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/** Load the playlist from a file, unless it is older than maxAge. */
	private Playlist loadPlaylistFile(String filename, long maxAge)
	{
		Playlist playlist = null;
		// The loader is kept in a field so that a cancel request or onDestroy can mark it
		// CANCELLED while load is blocking.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			// A missing file maps to NOT_FOUND and any other I/O error maps to ERROR_LOADING. The
			// FileNotFoundException catch must stay first because that exception is a subclass of
			// IOException.
			try {
				// The clock is read before the file, so age is measured from the start of the
				// read. For example, a timestamp 10,000 ms before now with maxAge 5,000 gives age
				// 10,000 > 5,000, which is STALE. A timestamp in the future gives a negative age,
				// which is also treated as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled read returns null without changing the status, which stays LOADING; a
				// failed one sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = this.loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told about the playlist before onHandleIntent makes it the
					// current playlist and broadcasts it.
					AudioService.onPlaylistLoaded(playlist);

				}
				else if (this.loader.hasFailed() && !this.loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
			catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		}

		return playlist;
	}

	/** Read the last stored status. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_BACKUP_PREFS_FILENAME, Context.MODE_PRIVATE);
		// Without the preferences file or the key, the result stays UNKNOWN. valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		if (prefs != null && prefs.contains(PLAYLIST_BACKUP_STATUS_KEY))
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_BACKUP_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return playlistStatus;
	}


	/**
	 * The broadcast carries the current status name, so receivers can tell the kinds of failure
	 * apart. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * This only replaces the shared reference. It sets no status and sends no broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast. Only success returns early, after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the saving loader in the field makes it reachable by a cancel request.
			// onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e) { e.printStackTrace(); }
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/** Set the status and store it in the shared preferences. */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		// The field is set before persisting, so broadcasts use the new status even when no
		// preferences are available. commit writes synchronously, so readStatus sees the value
		// once this method returns.
		this.status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(PLAYLIST_BACKUP_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_BACKUP_STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{	return Radio223629_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * This checks the persisted status, so it reflects the last value written by any instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/** Check whether a load or an expansion is in progress. */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio223629_PlaylistManager()
	{
		// The string names the worker thread that IntentService creates.
		super("Radio223629_PlaylistManager");
		// This initial status is not persisted, so readStatus keeps returning whatever an earlier
		// run stored.
		this.status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// LocalBroadcastManager keeps every broadcast from this class inside the app process.
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel a running load unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending() || this.loader.isRunning())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		// The expander is cancelled whatever the status is, unlike the loader above.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning())
				this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	/** Handle the 'load', 'expand' and 'save' actions. */
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is persisted before the extras are checked, so isLoading reports true
				// for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the default max age is 86,400,000 ms, which is one
				// day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylistFile(filename, maxAge);

				// Cancellation is checked before the null result, so a cancelled read is reported
				// as CANCELLED_LOADING rather than NOT_LOADED. The expander test looks at an
				// expander left by an earlier expand in this instance.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// The status sent here is the one loadPlaylistFile set: STALE, NOT_FOUND or
				// ERROR_LOADING.
				if (playlist == null) {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);		
					broadcaster.sendBroadcast(localIntent);
					return;
				}

				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast, so receivers that
					// call getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intent2);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;

				// Each id must name a string-array resource. 0 is the value used when an extra is
				// absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off the save. A null filename passes this test, but
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;

				// The cancel flag is checked only once, before expanding. A cancellation during
				// the expansion is caught later through expander.isCancelled.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}
				else if (current != null) {

					// Expand the playlist from the resource arrays.
					final Resources res = getResources();
					if (res != null) {
						// The expanded playlist keeps the current playlist's id and name.
						this.expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (this.expander != null) {

							String[] fileNames = res.getStringArray(filesResId);
							String[] displayNames = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							/* Carry over the current playlist's properties */
							this.expander.name = current.name;
							this.expander.description = current.description;
							this.expander.category = current.category;
							this.expander.extra = current.extra;

							playlist = this.expander.expand(fileNames, displayNames, descriptions, trackTypes).build();
						}
					}
				}

				if (this.expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist, ahead of the replacement below.
					AudioService.onPlaylistExpanded(playlist);

					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, as in the load
						// path.
						currentPlaylist = playlist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(intent2);
					}

					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// If there is no current playlist, savePlaylist sets ERROR_SAVING and sends an
				// error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread, so this branch can reach a loader or
			// expander that the worker thread is still running.
			if (ACTION_CANCEL.equals(action)) {

				/* Flag the cancellation */
				this.cancelled = true;

				/* Stop a running load or expansion. */
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();

				// stopSelf asks the system to stop the service, which leads to onDestroy and its
				// own cancellation checks.
				stopSelf();
			}
		}

		// The cancel intent is still passed to IntentService, which queues it, and onHandleIntent
		// then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
