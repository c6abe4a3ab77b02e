/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a volatile field and in SharedPreferences, so other components
 * can poll it through the static getters without binding to the service. Results go out as local
 * broadcasts, and successful loads and expansions are first handed to AudioService and stored in
 * the static currentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the running loader or expander so that the worker-thread handler reports a cancelled
 * status instead of a result.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev260045.app459998.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app459998.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app459998.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling playlist requests in
 * a service on a separate handler thread.
 * <p>
 * Handles actions:
 * <ul>
 * <li>LOAD - loads a playlist file and parses it into a Playlist object</li>
 * <li>EXPAND - expands the current Playlist from string array resources, optionally saving it afterwards</li>
 * <li>SAVE - saves the current Playlist to a file</li>
 * <li>CANCEL - cancels a running load or expansion (handled in onStartCommand)</li>
 * </ul>
 * <p>
 * Broadcasts back:
 *   PlaylistManager.broadcast.PLAYLIST_LOADED
 *   PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 *   PlaylistManager.broadcast.PLAYLIST_EXPANDED
 *   PlaylistManager.broadcast.PLAYLIST_SAVED
 *   PlaylistManager.broadcast.ERROR
 * <p>
 * Can get the Playlist model object via:
 *   Radio253128_PlaylistManager.getCurrentPlaylist()
 * <p>
 * The current status is stored in SharedPreferences and can be read via:
 *   Radio253128_PlaylistManager.getStatus(ctx)
 */

public class Radio253128_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file and key that hold the last status name written by setStatus;
     * getStatus reads the same pair.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process with that manager get them; each one also carries CATEGORY_DEFAULT.
     */
    private static final String PLAYLIST_LOADED = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it is shared by every instance of this service in the process and outlives each
     * one; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;

    // Volatile reference to the currently running loader/expander, so it can be cancelled.
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set only from onStartCommand on the main thread and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status, read by broadcastError and onDestroy; the persisted copy is
     * what the static getters see.
     */
    private volatile PlaylistStatus status;

    /**
     * Assigned in onCreate, which runs before any onHandleIntent call, so every broadcast in this
     * class relies on it being set there.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    public Radio253128_PlaylistManager() {
        super("Radio253128_PlaylistManager");
        // Only the field is set here; the persisted status keeps whatever value was last committed
        // until the first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        // Matches the leading part of the ACTION_ and broadcast strings, so callers can build or
        // filter those names from it.
        return "net.mivorio.dev260045.app459998.Radio253128.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ---------- Status getters, read from SharedPreferences: ----------

    static PlaylistStatus getStatus(android.content.ContextWrapper ctx) {
        // Falls back to UNKNOWN when the preferences file or key is absent; SharedPreferences
        // persist across process restarts, so a value written in an earlier run is still returned.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name; setStatus always writes status.name(), which keeps the two
                // in step.
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    // Flag to say if the playlist expander is currently running
    static boolean isExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    // Return true if the PlaylistManager hasn't finished loading or expanding a Playlist:
    static boolean isLoadingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(android.content.ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        // Like the other helpers, this reads the persisted status rather than the field, so it
        // works from any ContextWrapper without a service instance.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the write so broadcastError, called right after a setStatus,
        // reports the new value.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so a getStatus call made after a broadcast
                // already sees this status.
                editor.commit();
            }
        }
    }

    // ---------- Action intent creators: ----------

    static Intent createLoadIntent(Context ctx, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio253128_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A maximum age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    // ---------- Local PlaylistManager implementation: ----------

    // Use the filename or the latest Playlist, based on the maxAgeOfFileBeforeRefresh:
    private Playlist loadPlaylist(String playlistFilename, long maxAgeOfFileBeforeRefresh) {
        // Stored in the volatile field so onStartCommand and onDestroy can mark it CANCELLED while
        // load() runs on the worker thread.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                Playlist playlist = null;
                // Captured before load() so the age is measured from when the request began.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A value of 0 or less accepts any age; otherwise, for example, with a maximum
                    // of 86,400,000 ms and a timestamp 7,200,000 ms before now, fileAge is
                    // 7,200,000 and the playlist is FRESH, while a timestamp later than now gives
                    // a negative age and a STALE result.
                    if (maxAgeOfFileBeforeRefresh <= 0 || (fileAge >= 0 && fileAge <= maxAgeOfFileBeforeRefresh)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    // A loader that was cancelled without failing leaves the status at LOADING and
                    // returns null; onHandleIntent then detects the cancellation and sets
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it has to be caught first to be
                // reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so while the status is SAVING the field holds a saving
            // loader, which onDestroy leaves alone.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Returning here is what keeps a successful save from falling through to the
                    // error status below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad input or an IOException from save(); the error broadcast carries
        // ERROR_SAVING and the filename when there is one.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }
    // ---------- Start Service Impl: ----------

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is only marked cancelled when the status is not SAVING, so a save in progress
        // is not flagged, while a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    // ---------- End Service Impl ----------

    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell which failure occurred, for example
        // NOT_FOUND, ERROR_SAVING or CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms;
                // createLoadIntent always sets it to 0.
                final long maxFileAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxFileAgeMs);
                    // Checked after loading because onStartCommand may set the flag or cancel the
                    // loader at any point while load() runs on this thread.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so a
                                // receiver calling getCurrentPlaylist() sees the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Works on a snapshot, so a later change to currentPlaylist does not affect this
                // expansion.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // Each id must name a string-array resource; a missing extra gives 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                final int filesResId =          intent.getIntExtra(EXTRA_FILES_RESID, 0);
                final int titlesResId =         intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                final int descriptionsResId =   intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                final int trackTypesResId =     intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
                final String saveFilename =     intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a missing filename with the save flag set still
                // triggers a save, which savePlaylist then reports as ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources res = getResources();
                    if (res != null) {
                        expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is built from id and name only, so the remaining
                            // metadata is copied over so that the expanded playlist keeps it.
                            expander.extra = playlistToExpand.extra;
                            expander.name = playlistToExpand.name;
                            expander.category = playlistToExpand.category;
                            expander.description = playlistToExpand.description;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is tested before success, so a cancelled expander that still built
                // a playlist is reported as CANCELLED_EXPANDING and the result is dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename =     intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, saveFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Handles the Cancel action as soon as it arrives, setting a flag
    // so that any currently running intent cancels itself.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches
        // a load or expansion that is still running on the worker thread.
        if (intent != null)
        {
            if (ACTION_CANCEL.equals(intent.getAction()))
            {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then also cancels any pending or running
                // expander and any loader that is not saving.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
