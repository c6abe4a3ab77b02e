/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Work arrives as LOAD, EXPAND, SAVE or CANCEL intents. CANCEL
 * is acted on in onStartCommand, which runs on the main thread, so it can flag a job that is
 * already running on the worker thread. Each step records a PlaylistStatus in SharedPreferences,
 * so other components can poll it through getStatus and its helpers. The static currentPlaylist
 * links the steps: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import net.mivorio.dev260045.app459998.Playlist.PlaylistExpander;
import net.mivorio.dev260045.app459998.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio92487_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     * Its name is copied into the EXTRA_STATUS of error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so any LOAD or EXPAND that this service
     * instance handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and each save, so it refers to whichever job ran last; onStartCommand
     * and onDestroy mark it cancelled from the main thread.
     */
    private volatile PlaylistLoader playlistLoader;

    /**
     * Created anew by each EXPAND and cancelled from the main thread by CANCEL or onDestroy.
     */
    private volatile PlaylistExpander playlistExpander;


    private static final String ACTION_PREFIX =
            "net.mivorio.dev260045.app459998.Radio92487.PlaylistManager."; //$NON-NLS-1$

    private static final String EXTRA_PREFIX =
            "net.mivorio.dev260045.app459998.PlaylistManager."; //$NON-NLS-1$

    public static final String
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$

    public static final String
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$

    public static final String
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$

    public static final String
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

    /**
     * Broadcast action names; every broadcast is sent through LocalBroadcastManager with the
     * default category.
     */
    public static final String
        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$

    public static final String
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$

    public static final String
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

    public static final String
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

    public static final String
        BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR"; //$NON-NLS-1$

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "extra.PLAYLIST_ID"; //$NON-NLS-1$

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME"; //$NON-NLS-1$

    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "extra.TITLES_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "extra.FILES_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$

    /**
     * Read by LOAD; when absent it defaults to one day, and a value of zero or less turns off the
     * age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$

    /**
     * Saving only happens when the EXPAND intent also carries a filename.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$

    /**
     * Carries the enum name of the status, for example "ERROR_LOADING", and not its ordinal.
     */
    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS"; //$NON-NLS-1$

    /**
     * This is the same text as ACTION_PREFIX without its trailing dot, for example
     * "net.mivorio.dev260045.app459998.Radio92487.PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_KEY =
            ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * The key under which setStatus stores, and getStatus reads, the enum name of the latest
     * status.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_STATUS =
            "STATUS"; //$NON-NLS-1$

    /**
     * Set in onCreate, which runs before any intent is handled, so the handlers can use it without
     * checking for null.
     */
    private LocalBroadcastManager broadcastManager;


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Builds a LOAD intent for this service. The max age of 0 disables the staleness check, so a
     * saved playlist of any age is accepted.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {

        Intent i =
            new Intent(
                ACTION_LOAD, null, context, Radio92487_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);



        i.putExtra(
            EXTRA_MAX_AGE_MILLISECS, 0L);

        return i;
    }


    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio92487_PlaylistManager() {
        super("Radio92487_PlaylistManager");

        this.status = PlaylistStatus.UNKNOWN;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);


    }

    @Override
    public void onDestroy() {
        // A loader that is pending or running is marked cancelled, except while a save is under
        // way, so that a save in progress is not flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // The expander is cancelled in every status, because an expansion produces nothing that
        // needs to be kept.
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }


    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL can reach
     * jobs already running on the worker. Whatever the action, the intent is still passed to
     * super, so it is also queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {

        boolean stopService = false;

        if (intent != null) {
            String action = intent.getAction();

            // Sets the shared flag and marks both workers cancelled, so a running LOAD or EXPAND
            // sees the cancellation when it checks afterwards and broadcasts a CANCELLED status.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    if (playlistLoader != null) {
                        playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                    }
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopService = true;
            }
        }

        if (stopService) {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startID);
    }


    /**
     * Called on the worker thread for one intent at a time, in the order the intents arrived, so
     * the load, expand and save steps never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent i;


            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Max age falls back to one day when the extra is absent.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING. Because
                // broadcastError drops a null filename, the error broadcast then carries only the
                // status.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A load counts as done only if neither the service flag nor either worker reports
                // a cancellation. Any of the three makes this a CANCELLED_LOADING error.
                boolean doneLoading = !cancelled &&
                    ((playlistLoader == null) || !playlistLoader.isCancelled()) &&
                    ((playlistExpander == null) || !playlistExpander.isCancelled());

                if (doneLoading) {
                    if (playlist != null) {
                        if (playlist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast goes out, so receivers of
                            // PLAYLIST_LOADED can read it through getCurrentPlaylist.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);

                            /**
                             * Set the playlist ID to be broadcast
                             */
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        /**
                         * Couldn't load the playlist
                         */
                        i = new Intent();
                        // A null playlist without cancellation means loadPlaylist has already set
                        // a reason, such as STALE, NOT_FOUND or ERROR_LOADING, which is sent in
                        // EXTRA_STATUS.
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);


                        broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD, or by
                // setCurrentPlaylist. If there is none, the result is ERROR_EXPANDING with no
                // filename and no playlist ID.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    String playlistID;
                    Playlist expandedPlaylist = null;

                    playlistID = playlist.id;

                    // Each ID names a string-array resource. The four arrays are passed to the
                    // expander in this order: files, titles, descriptions, track types.
                    int filesResID = intent.getIntExtra(
                                    EXTRA_FILES_RES_ID, 0);

                    int titlesResID = intent.getIntExtra(
                                EXTRA_TITLES_RES_ID, 0);

                    int descriptionsResID = intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResID = intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID, 0);


                    boolean doneExpanding = !cancelled;


                    String filename =
                        intent.getStringExtra(EXTRA_FILENAME);


                    // Save only when the flag is set and the filename is not empty. A null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A CANCEL received before this point stops the job before any resources are
                    // read.
                    if (!doneExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();

                        if (res != null) {
                            playlistExpander =
                                new PlaylistExpander
                                    (playlist.id, playlist.name);

                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResID);

                                String[] titles =
                                    res.getStringArray(titlesResID);

                                String[] descriptions =
                                    res.getStringArray(descriptionsResID);

                                String[] trackTypes =
                                    res.getStringArray(trackTypesResID);

                                // The expander receives the name, description, category and extra
                                // of the source playlist, so the expanded playlist keeps that
                                // metadata.
                                PlaylistExpander expander = playlistExpander;

                                expander.name = playlist.name;

                                expander.description = playlist.description;

                                expander.category = playlist.category;

                                expander.extra = playlist.extra;

                                expandedPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancellation during expand takes priority over a result, so a playlist
                    // built while CANCEL arrived is discarded and not published.
                    if ((playlistExpander != null) &&
                        playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            /**
                             * Set the playlist ID to be broadcast
                             */
                            i.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);

                            broadcastManager.sendBroadcast(i);
                        }

                        // The expanded playlist has already replaced currentPlaylist, so saving it
                        // here gives the same result that a later SAVE intent would.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and then ends in SAVED or ERROR_SAVING, sending
                // the matching broadcast.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist,
                    intent.getStringExtra(Radio92487_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {

                /**
                 * Already handled in onStartCommand
                 */
            }
        }
    }


    /**
     * Returns the loaded playlist, or null after setting a status that explains why: STALE,
     * ERROR_LOADING or NOT_FOUND. A cancelled loader returns null and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field so that CANCEL and onDestroy can mark it cancelled while load is
        // still running.
        playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long lPlaylistTime = System.currentTimeMillis();


                    playlistLoader.load(this, filename);


                // Loaded means the loader was neither cancelled nor failed; a cancelled loader
                // falls through and leaves the playlist null.
                boolean bLoaded = !playlistLoader.isCancelled() &&
                    !playlistLoader.hasFailed();

                if (bLoaded) {
                    // Age is the start time of this load minus the timestamp the loader reports.
                    // For example, with a max age of 86,400,000 and a timestamp 90,000,000 ms
                    // before the start, the difference is 90,000,000, which is too old, so the
                    // status becomes STALE.
                    long diffMillisecs =
                        lPlaylistTime - playlistLoader.timestamp;

                    // A negative difference, meaning a timestamp later than the start of the load,
                    // also counts as stale. A max age of zero or less skips the check entirely.
                    if ((maxAgeMillis > 0) && ((diffMillisecs < 0) || (diffMillisecs > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }


            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass; only a missing file gives NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Writes the playlist to filename and then broadcasts PLAYLIST_SAVED. A null playlist, a null
     * or empty filename, or an IOException leaves saved false, which gives ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) &&
            !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, so onDestroy, which sees status SAVING, does not
            // mark this loader cancelled.
            playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_SAVED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);

                        saved = true;


                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        // Reached both when the inputs are rejected and when save throws.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * EXTRA_STATUS holds the current status, so callers call setStatus first. Null arguments are
     * left out of the intent rather than stored as null extras.
     */
    private void broadcastError(String filename,
                                String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(i);
    }


    /**
     * Keeps the in-memory field and the stored copy in step, so components outside the service
     * read the same value through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences =
                getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_SHARED_PREFS_STATUS, status.name());
                // commit writes synchronously, so the new status is stored before the caller sends
                // its broadcast, and this only blocks the worker thread.
                editor.commit();
            }
        }
    }


    /**
     * Reads the stored status name. It gives UNKNOWN when nothing has been written yet, for
     * example before the first intent ever handled.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus count = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_KEY, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && sharedPreferences.contains(PLAYLIST_MANAGER_SHARED_PREFS_STATUS)) {
            count =
                PlaylistStatus.valueOf(sharedPreferences.getString
                    (PLAYLIST_MANAGER_SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return count;
    }


    /**
     * True while a LOAD or EXPAND is in progress, judged from the last stored status; a process
     * that ended mid-job can leave a stale LOADING or EXPANDING behind.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * Used to check for work that writes the playlist or produces it, as opposed to loading it.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Static, so it outlives each service instance and is shared with the rest of the process. It
     * is written by LOAD, by a successful EXPAND, and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio92487_PlaylistManager.currentPlaylist = playlist;
    }
}
