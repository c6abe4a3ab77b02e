/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught in onStartCommand on the main thread and only raises flags that the
 * worker checks. Each step records its PlaylistStatus through setStatus in SharedPreferences, so
 * the static readStatus and is... helpers see the last step taken by any instance. The playlist
 * lives in the static currentPlaylist: a successful load or expansion replaces it, and EXPAND and
 * SAVE read it, so they need a playlist put there first by a load or by setCurrentPlaylist, or
 * they report an error. Results go out as local broadcasts whose action is INTENT_NAME plus a
 * suffix, carrying the status, the file name or the playlist id.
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

/**
 * A background task (running in a separate thread) that loads / expands / saves a playlist.
 *
 * Broadcasts:<br>
 * - PLAYLIST_SAVED, when a playlist is saved successfully<br>
 * - PLAYLIST_EXPANDED, when a playlist is expanded successfully<br>
 * - PLAYLIST_LOADED, when loading a playlist successfully<br>
 * - PLAYLIST_NOT_LOADED, when a playlist file could not be read, was not found or is too old<br>
 * - ERROR, when loading, expanding or saving fails or is cancelled<br>
 *
 * Actions:<br>
 * - LOAD: Load playlist. You provide the file name and the maximum age.<br>
 * - CANCEL: Cancel loading or expanding which is in progress.<br>
 * - SAVE: Save current playlist. You provide the file name.<br>
 * - EXPAND: Expand current playlist. You provide resource Ids of metadata, and optionally a file name to save to.<br>
 *
 * The status is stored in SharedPreferences, so always use this class's static is... methods
 * to query it instead of inspecting a service instance.
 */
public class Radio92497_PlaylistManager extends IntentService {
    /**
     * IntentService actions.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.SAVE";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000. It is used only when a LOAD intent carries no
     * max-age extra; createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L; //Default 1 day

    /**
     * Broadcast actions.
     */
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ".broadcast.ERROR";

    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Constants for User Preferences, used to store the current PlaylistStatus
     */
    private static final String INTENT_NAME = "net.mivorio.dev260045.app459998.Radio92497.PlaylistManager";
    private static final String PREFS_NAME = INTENT_NAME;
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives each service instance. IntentService destroys an instance
     * once its queue is empty, and the static accessors below read and write this same field.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread and
     * cancel or replace them while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last setStatus value, used for broadcast extras and in onDestroy. Each
     * new instance starts at UNKNOWN, while the stored preference keeps the previous value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Radio92497_PlaylistManager() {
        super("Radio92497_PlaylistManager");
    }

    public static String getActionPrefix() {
        return INTENT_NAME + ".";
    }

    /**
     * With a max age of 0, loadPlaylist skips the staleness check, so any file that reads without
     * error loads as FRESH.
     */
    static Intent createLoadIntent(Context context, String loadFileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio92497_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, loadFileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here because onCreate runs before any onHandleIntent, and every broadcast path
        // depends on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This is the method that does all the work.
     * It runs in a separate thread therefore ok to do things that might be "slow".
     * @param intent The value passed to {@link #startService(android.content.Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the file name is checked, so isLoading is true at once. It
                // ends as FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String loadFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day, and 0 or a negative value disables the
                // age check.
                final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                // A null or empty name gives ERROR_LOADING and an ERROR broadcast; a null name
                // adds no file-name extra.
                if (loadFileName != null && !"".equals(loadFileName)) {
                    Playlist playlist = loadPlaylist(loadFileName, maxAgeMilliSeconds);
                    // If any of these conditions holds, the load counts as cancelled:
                    // currentPlaylist is left unchanged and an ERROR broadcast carries
                    // CANCELLED_LOADING and the file name.
                    if (cancelled || ((loader != null) && (loader.isRunning())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(loadFileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_NAME + ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader itself reported a
                        // cancel or failure.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_NAME + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy keeps one playlist for the whole expansion, even if
                // setCurrentPlaylist changes the static field from another thread.
                Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist != null) {
                    String playlistId = unexpandedPlaylist.id;
                    // All four ids must name string arrays; a missing extra reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty name. A null name passes this
                    // test, but savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts skips all work and sends an
                    // ERROR with CANCELLED_EXPANDING and the playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else {
                        if (unexpandedPlaylist != null) {
                            //Expand playlist file into a more complete set of metadata
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                                if (expander != null) {
                                    // The four arrays go to the expander as they are; how they are
                                    // paired up is left to Playlist.PlaylistExpander.
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copying the header fields makes the built playlist keep the
                                    // name, category, description and extra of the unexpanded one.
                                    expander.name = unexpandedPlaylist.name;
                                    expander.category = unexpandedPlaylist.category;
                                    expander.description = unexpandedPlaylist.description;
                                    expander.extra = unexpandedPlaylist.extra;
                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // If onStartCommand or onDestroy cancelled the expander while it ran, the
                    // result is dropped and currentPlaylist stays unexpanded.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The AudioService is given the expanded playlist, before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(INTENT_NAME + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the field is replaced before the broadcast, so
                            // receivers read the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when getResources returned null, so no expansion took place.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist was loaded or set, so there is nothing to expand and the ERROR
                    // broadcast carries neither a name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a null or empty name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        //Cancel a load or expansion that has not finished yet.
        if (status != PlaylistStatus.SAVING) {
            // This is skipped while saving, because savePlaylist keeps its save wrapper in the
            // same loader field, and a save in progress must not have its loader marked CANCELLED.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, so an expansion cut off by destruction is
        // discarded at the check after expand returns.
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before IntentService queues the intent. So a
        // CANCEL reaches the running task at once instead of waiting behind it, and onHandleIntent
        // checks the flags after the load or expansion returns.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file, unless it is older than maxAgeMilliSeconds (when that is positive).
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading, so the time spent reading the file does not add
                // to the playlist's age.
                final long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled or failed load reads nothing. The status stays LOADING and null is
                // returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms old,
                    // the playlist is STALE. A timestamp in the future gives a negative age, which
                    // is STALE too.
                    final long playlistAgeMilliSeconds = (currentTimeMillis - loader.timestamp);
                    if ((maxAgeMilliSeconds > 0L) && ((playlistAgeMilliSeconds < 0L) || (playlistAgeMilliSeconds > maxAgeMilliSeconds))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay before the
                // general one to give NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the status of the PlaylistManager stored in SharedPreferences.
     * This is NOT the status held in memory in this service object. Therefore, always returns same value regardless of who asks the question.
     * @return status read from SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        // Without a stored value the result is UNKNOWN. valueOf throws IllegalArgumentException if
        // the stored text is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * The status extra comes from the in-memory field, so callers set the status before calling
     * this. The name and id extras are added only when they are non-null.
     */
    private void broadcastError(String loadFileName, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_NAME + ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (loadFileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, loadFileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * This lets a playlist be installed for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String saveFileName) {
        if (playlistToSave != null) {
            // A null playlist or a null or empty name falls through to ERROR_SAVING.
            if (saveFileName != null && !"".equals(saveFileName)) {
                setStatus(PlaylistStatus.SAVING);
                // The loader field is reused to wrap the playlist for writing, which is why
                // onDestroy leaves it alone while saving.
                loader = new Playlist.PlaylistLoader(playlistToSave);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, saveFileName);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_NAME + ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, saveFileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returning here skips the error tail, which every failure path reaches.
                    return;
                } catch (IOException e) {
                    // After a failed write the code falls out of the try to ERROR_SAVING and an
                    // ERROR broadcast naming the file.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFileName, null);
    }

    /**
     * Store the current status in SharedPreferences, so it can be read by the static is... methods.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus after this returns sees the new
                // value. Every caller of setStatus runs on the worker thread, so blocking here
                // does not stall the main thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus result = readStatus(cw);
        // EXPANDING also counts as loading, so isExpanding, isLoading and isSaving are all true
        // during an expansion.
        return ((result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus result = readStatus(cw);
        // EXPANDING counts as saving as well, since an expansion can end with a save.
        return ((result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING));
    }
}
