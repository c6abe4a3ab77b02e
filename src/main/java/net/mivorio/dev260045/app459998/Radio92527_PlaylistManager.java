/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every state change goes through setStatus. It
 * keeps the status in a volatile field and also writes it to shared preferences, so the static
 * helpers can read the state without a running instance. The loaded or expanded playlist is kept
 * in a static field that outlives the service. A CANCEL intent is handled in onStartCommand on the
 * main thread, which sets flags and cancels the in-flight loader or expander; onHandleIntent
 * checks these after its work returns.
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

public class Radio92527_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared across service instances and survives onDestroy. It is replaced only
	 * after a successful load or expand, and setCurrentPlaylist can set it from outside.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 * setStatus keeps it in step with the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only from onStartCommand on the main thread. onHandleIntent checks it after a load and
	 * before an expand is built.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on every load and save, so onStartCommand and onDestroy reach whichever loader is
	 * current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio92527_PlaylistManager() {
		super("Radio92527_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a stored playlist of any age. An intent without
	 * this extra gets the one-day default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.LOAD", null,
				context, Radio92527_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.";
	}

	/**
	 * Returns null on failure, cancellation or staleness, and the status tells these apart. On
	 * cancellation the status is left at LOADING for onHandleIntent to change.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from the start of the request, not
				// from its end.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed loader sets ERROR_LOADING. onHandleIntent turns
				// a cancelled loader into CANCELLED_LOADING.
				if (loader.isCancelled()
						|| loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// With maxAgeMillis 86400000, a timestamp 90000000 ms before now gives age
				// 90000000, which is over the limit, so the result is STALE. A timestamp after now
				// gives a negative age and is also treated as STALE.
				long age = now - loader.timestamp;
				// a non-positive max age accepts a stored playlist of any age
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent stores it in
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any context, not only the service. Enum.valueOf
	 * throws IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				"net.mivorio.dev260045.app459998.Radio92527.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Reports the current status field rather than a parameter, so setStatus must be called first,
	 * as every caller does.
	 */
	private void broadcastError(final String filename,
			final String playlistID) {
		final Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio92527_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Null or empty filename, or a null playlist, ends in ERROR_SAVING with an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED or ERROR_SAVING, and a successful save sends
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field, but onDestroy leaves it running because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"net.mivorio.dev260045.app459998.Radio92527.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus current = readStatus(contextWrapper);
		return current == PlaylistStatus.LOADING
				|| current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus current = readStatus(contextWrapper);
		return current == PlaylistStatus.SAVING
				|| current == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent, because every broadcast path uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; any other pending or running loader is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The load itself only reports cancellation through the loader, so the cancel
					// flags are checked here before the result is used.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getCurrentPlaylist
							// see the new playlist.
							Radio92527_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						final Intent broadcast = new Intent();
						broadcast.setAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.EXPAND".equals(action)) {
				// Expanding needs a current playlist; without one the request ends in
				// ERROR_EXPANDING with no id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					final String plID = pl.id;
					final int filesResID = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
					final int namesResID = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResID = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResID = intent.getIntExtra(
							"net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = ((!"".equals(filename)) && intent
							.getBooleanExtra(
									"net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else {
						if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								// The new playlist keeps the current id, name, description,
								// category and extra. Its tracks come from four string arrays
								// read from resources.
								expander = new Playlist.PlaylistExpander(pl.id,
										pl.name);
								if (expander != null) {
									String[] files = res.getStringArray(filesResID);
									String[] names = res.getStringArray(namesResID);
									String[] descs = res.getStringArray(descsResID);
									String[] types = res.getStringArray(typesResID);
									Playlist.PlaylistExpander builder = expander;
									builder.name = pl.name;
									builder.category = pl.category;
									builder.description = pl.description;
									builder.extra = pl.extra;
									// The four arrays supply the tracks, and pl supplies the id
									// and the remaining fields.
									playlist = builder.expand(files, names, descs, types).build();
								}
							}
						}
					}

					// A cancel that arrived while expanding takes precedence over a built
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, and
						// currentPlaylist is replaced just after.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Radio92527_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// May be null when nothing has been loaded; savePlaylist then reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
