/*
 * Runs playlist work in the background: it loads a named playlist file, expands the current
 * playlist from string-array resources, and saves playlists to files. Each start intent is queued
 * and handled on one worker thread, and results go out as in-process broadcasts. A LOAD reads the
 * file through PlaylistLoader and rejects it when it is older than a maximum age. An EXPAND feeds
 * the current playlist and four resource arrays through PlaylistExpander and can then save the
 * result. Every step records a PlaylistStatus in a field and in private shared preferences, and
 * the static status checks read those preferences. A CANCEL is acted on at once on the main thread
 * by flagging the running loader or expander.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app459998.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app459998.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app459998.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

import static net.mivorio.dev260045.app459998.PlaylistStatus.*;

public class Radio92601_PlaylistManager extends IntentService {
    /**
     * Preferences file where setStatus stores the status under the key "STATUS"; readStatus reads
     * the same file, so the two must use the same name and key.
     */
    private static final String prefsName = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager";
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read on the main
     * thread in onStartCommand and onDestroy.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a service instance; other classes reach it through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Mirrors the last value passed to setStatus; every error and not-loaded broadcast copies its
     * name into the STATUS extra.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    // Actions handled by this service
    private static final String PLAYLIST_LOAD_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.CANCEL";

    /**
     * The file name is read from start intents by LOAD, EXPAND and SAVE, and is echoed back in
     * broadcasts.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA  = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";  // Used in LOAD
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";         // Used in EXPAND
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";        // Used in EXPAND
    private static final String PLAYLIST_DESCRIPTIONS_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";   // Used in EXPAND
    private static final String PLAYLIST_TRACK_TYPES_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";     // Used in EXPAND
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // Used in EXPAND
    private static final String PLAYLIST_STATUS_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";

    // Broadcast actions
    private static final String PLAYLIST_LOADED_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_SAVED_ACTION = "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Carries the playlist id in loaded, expanded and error broadcasts.
     */
    private static final String PLAYLIST_ID_EXTRA = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * commit writes synchronously, so a readStatus call right after this returns the new value. If
     * the preferences or the editor are null, only the field changes.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise valueOf needs the stored text to
     * be a constant name, which setStatus writes through name().
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus retVal = UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            retVal = PlaylistStatus.valueOf(preferences.getString("STATUS", UNKNOWN.name()));
        return retVal;
    }

    // Last loaded or expanded playlist
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        lastPlaylist = newPlaylist;
    }

    public Radio92601_PlaylistManager() {
        super("Radio92601_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a maximum age of 0. That turns off the age check, so the
     * file is accepted however old it is.
     */
    static android.content.Intent createLoadIntent(final android.content.Context context, final String fileName) {
        android.content.Intent retVal = new android.content.Intent(PLAYLIST_LOAD_ACTION, null,
                context, Radio92601_PlaylistManager.class);
        retVal.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        retVal.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
        return retVal;
    }

    /**
     * Every action and broadcast action string starts with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; all broadcasts go through it and stay inside the
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start arrives, before the intent waits in the queue.
        // This lets a CANCEL reach work already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to the base class to be queued; the CANCEL
        // branch in onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_LOAD_ACTION.equals(action)) {
                setStatus(LOADING);

                // Mandatory arguments
                final String fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Optional arguments
                final long maxAgeInMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 24L * 3600 * 1000);

                // When the max-age extra is absent it defaults to 24 h, which is 86,400,000 ms. A
                // null or empty file name gives ERROR_LOADING and an error broadcast.
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeInMillis);

                    // Any of the three cancellation signals makes the result CANCELLED_LOADING,
                    // even when a playlist was produced.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(fileName, playlist);
                        } else {
                            // A null playlist means the file was stale, missing, failed or
                            // unreadable, and receivers tell which apart by the STATUS extra.
                            // Example: a 30-hour-old file under the default limit has age
                            // 108,000,000 > 86,400,000, so it is STALE.
                            android.content.Intent broadcastIntent = new android.content.Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
                setStatus(EXPANDING);

                // The raw input is the current playlist, so a LOAD or setCurrentPlaylist must come
                // first. Without one, the result is ERROR_EXPANDING with no ids.
                Playlist rawPlaylist = getCurrentPlaylist();
                if (rawPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    // The source id is kept because a successful expansion replaces the current
                    // playlist.
                    String sourceId = rawPlaylist.id;

                    // A resource id whose extra is absent reads as 0.
                    final int filesResourceId = intent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA, 0);
                    final int titlesResourceId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResourceId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_EXTRA, 0);
                    final int trackTypesResourceId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_EXTRA, 0);
                    final String fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // Saving requires the SAVE_AFTER_EXPANDING flag and a name other than "". A
                    // null name passes this test, but savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING_EXTRA, false);

                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError( null, rawPlaylist.id);
                        return;
                    } else if (rawPlaylist != null) {

                        android.content.res.Resources resources = getResources();
                        if (resources != null) {

                            // Stored in the field so onStartCommand can cancel it mid-expansion.
                            // The raw playlist's metadata is copied onto it before expanding.
                            expander = new PlaylistExpander(rawPlaylist.id, rawPlaylist.name);
                            if (expander != null) {

                                String[] urls = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] types = resources.getStringArray(trackTypesResourceId);
                                expander.description = rawPlaylist.description;
                                expander.name = rawPlaylist.name;
                                expander.category = rawPlaylist.category;
                                expander.extra = rawPlaylist.extra;
                                expandedPlaylist = expander.expand(urls, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is tested first, so a cancelled expansion is reported as an
                    // error even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, sourceId);     // Keep the id - source id but not an id of cancelled expanded.
                    } else if (expandedPlaylist != null) {
                        // When a save follows, the status then moves on to SAVING and then SAVED
                        // or ERROR_SAVING, and a second broadcast is sent.
                        setStatus(EXPANDED);
                        // AudioService gets the expanded playlist. Receivers of the broadcast get the
                        // expanded one through getCurrentPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_SAVE_ACTION.equals(action)) {
                setStatus(SAVING);
                final String fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // Saves whatever playlist is current. If there is none, or no file name, the
                // result is ERROR_SAVING and an error broadcast.
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);
            } else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                // Already processed in onStartCommand
            }
        }
    }

    /**
     * The status name is always included, but the file name and id only when non-null, so
     * receivers must handle absent extras.
     */
    private void broadcastError(final String fileName, final String sourceId) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(PLAYLIST_ERROR_ACTION);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        if (sourceId != null)
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, sourceId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers that call
            // getCurrentPlaylist get this expanded playlist.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, the current playlist is set before the broadcast is sent.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * playlistId is the file name passed in from onHandleIntent. When loading is cancelled or
     * fails without an exception, the status stays LOADING and null is returned.
     */
    private Playlist loadPlaylist(final String playlistId, final long maxAgeMillis) {

        Playlist retVal = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, playlistId);
                if (loader.isCancelled() || loader.hasFailed()) {
                    ;       // Cancelled or error - do nothing
                } else {
                    // An age below zero, meaning a timestamp in the future, also counts as stale
                    // while the check is enabled.
                    final long loadedFileAge = now - loader.timestamp;
                    // A non-positive maximum age disables the age check
                    if (maxAgeMillis > 0L && (loadedFileAge < 0L || loadedFileAge > maxAgeMillis)) {
                        setStatus(STALE);
                        retVal = null;
                    } else {
                        retVal = loader.createPlaylist(this);
                        setStatus(FRESH);

                        AudioService.onPlaylistLoaded(retVal);
                    }
                }
            } catch (FileNotFoundException exception) {
                // FileNotFoundException extends IOException, so this catch must stay ahead of the
                // general one; a missing file gets NOT_FOUND instead of ERROR_LOADING.
                setStatus(NOT_FOUND);
                retVal = null;
            } catch (IOException exception) {
                exception.printStackTrace();
                setStatus(ERROR_LOADING);
                retVal = null;
            }
        }
        return retVal;
    }

    /**
     * Replaces the loader field with a loader that wraps the playlist. It ends in SAVED plus a
     * saved broadcast, or ERROR_SAVING plus an error broadcast carrying the file name.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean operationOk = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(SAVING);

            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    operationOk = true;
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        if (operationOk) {
            setStatus(SAVED);
            broadcastPlaylistSaved(fileName);
        } else {
            setStatus(ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Like the two checks below, this reads the persisted status, so callers need no service
     * instance. The answer is the last status written, not whether the service is alive.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so a write already under way is not
        // cancelled. A running or pending load or expansion is cancelled.
        if (status != SAVING && loader != null && (loader.isRunning() || loader.isPending()))
           loader.state = LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
}
