/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports the outcomes as local broadcasts whose actions share the getActionPrefix()
 * prefix. Progress is recorded twice: in the volatile status field, which the error and not-loaded
 * broadcasts read, and in a private SharedPreferences entry that the static is… helpers read
 * without a service instance. The playlist from the last successful load or expand sits in a
 * static field, so expand and save requests work on whatever an earlier request left there. Cancel
 * requests are caught in onStartCommand on the main thread, where they set flags and cancel the
 * active loader or expander for the worker to notice.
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

public class Radio92572_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast goes through it, so nothing can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and reach this loader
	 * or expander to cancel it while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared on this instance, so afterwards any LOAD or
	 * EXPAND handled here ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Last value given to writeStatus; its name becomes the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; expand and save requests read it, and it
	 * is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	public Radio92572_PlaylistManager() {
		super("Radio92572_PlaylistManager");
	}

	public static String getActionPrefix() {
		// Actions are this prefix plus a suffix such as "action.LOAD" or "broadcast.ERROR"; the
		// extra keys use a different prefix without the Radio92572 part.
		return "net.mivorio.dev260045.app459998.Radio92572" + ".PlaylistManager.";
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio92572_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		// An age of 0 turns off the age check in loadPlaylist, which only tests when maxAgeMillis
		// > 0; an intent lacking this extra gets the one-day default instead.
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * A null playlist or a null or empty filename reports ERROR_SAVING without creating a loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);

		// Storing the saving loader in the shared field lets a CANCEL mark it cancelled, while
		// onDestroy leaves it alone as long as status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);

			// SAVED and its broadcast follow only when save returns without an IOException.
			writeStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The STATUS extra copies the current status field, so callers write the error status first;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any component; an absent
	 * key gives UNKNOWN, and a stored string naming no PlaylistStatus constant makes valueOf
	 * throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app459998.Radio92572" + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	/**
	 * commit() writes synchronously, so a readStatus on another thread right after this returns
	 * sees the new value.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences("net.mivorio.dev260045.app459998.Radio92572" + ".PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks reflect only the last status written, not whether a worker thread is actually
	 * busy.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is cancelled here only when no save is under way; an expander that is pending
		// or running is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		Playlist loadedPlaylist;
		long maxAgeMillis;
		if (intent != null) {
			action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is written before the filename is checked, so a bad request still passes
				// through LOADING before ERROR_LOADING.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day, when the extra is absent.
				maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

				// The expander check also catches a cancel left over from an earlier expand on
				// this instance.
				if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
						|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist returns null for a missing file, a failure or a stale playlist; the
				// STATUS extra tells receivers which.
				if (loadedPlaylist == null) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notLoadedIntent);
					return;
				}
				if (loadedPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = loadedPlaylist;
					loadedIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
					loadedIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				Playlist playlist;
				int filesResourceId;
				int titlesResourceId;
				int descriptionsResourceId;
				int trackTypesResourceId;
				writeStatus(PlaylistStatus.EXPANDING);
				// Works on the playlist from the last load or expand; with none, ERROR_EXPANDING
				// is broadcast with neither filename nor id.
				playlist = Radio92572_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids default to 0, which names no resource, so callers must supply
					// each of them.
					filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String savedFilename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(savedFilename) == false) && intent.getBooleanExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						// the cancellation is reported once and the expand stops here
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts with the source id and name, takes its metadata,
							// and build() turns the four parallel string arrays into the new
							// playlist.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								playlistExpander.name = playlist.name;
								playlistExpander.description = playlist.description;
								playlistExpander.category = playlist.category;
								playlistExpander.extra = playlist.extra;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand wins over any result it produced.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist == null) {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the broadcast and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent intentExpanded = new Intent();
							intentExpanded.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							intentExpanded.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcaster.sendBroadcast(intentExpanded);
						}
						// Saving runs after the EXPANDED broadcast, so status moves EXPANDED,
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savedFilename);
						}
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// savePlaylist writes SAVING again, or ERROR_SAVING when there is no current
				// playlist or filename.
				writeStatus(PlaylistStatus.SAVING);
				final String savedFilename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, savedFilename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		if (intent != null) {
			action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (this.playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
				}
				// Stopping the service triggers onDestroy, which cancels the loader and expander
				// again if still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader returns null without changing status; onHandleIntent then
				// reports CANCELLED_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long ageMs = now - playlistLoader.timestamp;
				// With maxAgeMillis 86400000 and a timestamp 90000000 ms old, ageMs exceeds the
				// limit and the playlist is STALE; a timestamp in the future gives a negative age
				// and is stale as well.
				if (maxAgeMillis > 0 && (ageMs < 0 || ageMs > maxAgeMillis)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = playlistLoader.createPlaylist(this);

				writeStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
}
