/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A load request reads a cached
 * playlist file and rejects it when it is older than the requested maximum age. If accepted, the
 * playlist is stored as the static current playlist and handed to AudioService. An expand request
 * takes that current playlist, fills its tracks from four string-array resources, replaces it, and
 * can then save it to a file. Each step records a PlaylistStatus in a volatile field and in shared
 * preferences, where readStatus and the is… helpers read it back. Cancel intents are caught in
 * onStartCommand on the main thread, which sets flags the worker checks after loading and after
 * expanding.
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

// Service used to load and expand playlists in a separate thread.
public class Radio92591_PlaylistManager extends IntentService {

    /**
     * setStatus writes the status name under this file and key, and readStatus reads the same
     * pair, so the two must stay in step.
     */
    static final String PREFS = "net.mivorio.dev260045.app459998.Radio92591.PlaylistManager";
    static final String PREFS_STATUS = "STATUS";

    /**
     * Assigned in a static initializer, so actionPrefix() must not depend on instance state.
     */
    public static final String BROADCAST_ACTION_BASE = actionPrefix();
    public static final String ACTION_LOAD = BROADCAST_ACTION_BASE + "action.LOAD";
    public static final String ACTION_EXPAND = BROADCAST_ACTION_BASE + "action.EXPAND";
    public static final String ACTION_SAVE = BROADCAST_ACTION_BASE + "action.SAVE";
    public static final String ACTION_CANCEL = BROADCAST_ACTION_BASE + "action.CANCEL";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_BASE + "broadcast.ERROR";

    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader, which may come from a load or from a save, because
     * savePlaylist replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance. It links a load to a later expand or save,
     * and it can be changed from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String actionPrefix() {
        return "net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String sStatus = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(sStatus);
        }
        return status;
    }

    /**
     * Each of these helpers reads the persisted status rather than the instance field, so it works
     * from any context without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check in loadPlaylist, which applies only when
     * maxAgeMillis > 0, so any cached file is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio92591_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio92591_PlaylistManager() {
        // The name passed to super is used for the worker thread.
        super("Radio92591_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go only to receivers registered with LocalBroadcastManager in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService queues every intent for the worker thread. Handling cancel here lets it take
     * effect while an earlier request is still running, instead of waiting behind it. The cancel
     * intent is still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Special case: look for a cancel action immediately.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Set flag that is checked by the running thread.
            cancelled = true;

            // Mark the loader and the expander as cancelled as well.
            if(loader != null){
                // The loader's state is set directly; onHandleIntent and loadPlaylist check
                // isCancelled after load returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null){
                expander.cancel();
            }

            // stopSelf() with no start id stops the service even if requests are still queued.
            // onDestroy then cancels any loader or expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the sender omits the extra;
                // createLoadIntent always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the error broadcast; an empty one is
                    // included.
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets its own status and returns null unless the file was loaded and
                // fresh.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // The expander check also catches a cancelled expander left over from an earlier
                // expand request in this instance.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status extra tells receivers why nothing was loaded. For example, a file two
                // days old with a one-day max age gives STALE. It gives NOT_FOUND or ERROR_LOADING
                // on exceptions, or stays LOADING if the loader reported failure.
                if (playlist == null) {
                    // Report not found
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }else{

                    if(playlist != null) {
                        // Report load
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so a receiver
                        // calling getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding depends on an earlier successful load or on setCurrentPlaylist;
                // otherwise the request ends as ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String playlistId = playlist.id;
                // Missing resource extras default to 0, which getStringArray rejects with
                // Resources.NotFoundException, so all four ids must be sent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test because "".equals(null) is false. savePlaylist
                // then rejects it and reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // Expand the playlist with the track data from the resources
                    Resources resources = getResources();
                    if(resources != null) {
                        // The expander is kept in the field so onStartCommand or onDestroy can
                        // cancel it while expand is running.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Carries the loaded playlist's metadata over to the expanded one.
                            expander.category = playlist.category;
                            expander.description = playlist.description;
                            expander.name = playlist.name;
                            expander.extra = playlist.extra;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked only after expand returns, so a cancelled expand still
                // runs until the expander stops itself.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist before the broadcast and before
                    // the current playlist is replaced.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if(expandedPlaylist != null) {
                        // Report expanded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Saving runs on the same worker thread, so the status moves from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. A null playlist or a missing filename
                // produces ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }else if (ACTION_CANCEL.equals(action)) {
                // Already dealt with in onStartCommand
            }
        }
    }

    /**
     * commit() writes synchronously, so the persisted status is on disk before any broadcast that
     * follows, and readStatus in a receiver sees the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        this.status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                editor.putString(PREFS_STATUS, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns null on every path except a fresh, successfully created playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        // Load the cached playlist (if there is one)
        try {
            // The time is taken before load, so the age measured does not include the time spent
            // reading the file.
            long timeBefore = System.currentTimeMillis();
            loader.load(this, filename);
            // If cancelled or failed, return null
            if(loader.isCancelled() || loader.hasFailed()){
                return null;
            }
            // Example: with a timestamp 3,600,000 ms before timeBefore and a max age of
            // 86,400,000, the diff is within range and the playlist is FRESH. A timestamp later
            // than timeBefore makes the diff negative, which is also treated as STALE.
            long timeDiffMillis = timeBefore - loader.timestamp;
            if(maxAgeMillis > 0 && (timeDiffMillis < 0 || timeDiffMillis > maxAgeMillis)){
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Pass loaded playlist to the audio service
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist. onDestroy skips cancelling it
     * while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            // Save the playlist in a local file
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Report playlist file saved
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Here there was an error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Carries the current status so receivers can tell which failure or cancellation caused the
     * error.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding that is still in progress.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }
}
