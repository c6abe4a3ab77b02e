/*
 * Runs playlist work on an IntentService worker queue. LOAD reads a saved playlist file and checks
 * how old it is. EXPAND builds a fuller playlist from the current one plus four string-array
 * resources. SAVE writes the current playlist to a file. Each step records its progress in a
 * status field that is also committed to private SharedPreferences, so the static helpers can read
 * it from any context without a service instance. Results go out as local broadcasts carrying file
 * names, playlist ids and the status name, and a successful load or expansion also replaces the
 * static current playlist and notifies AudioService. A CANCEL intent is acted on in
 * onStartCommand, where it flags cancellation and stops whichever loader or expander the worker is
 * using.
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

public class Radio92482_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by other classes through the static accessors; it changes only
     * on a successful load or expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it is never cleared in this instance.
     */
    private volatile boolean cancelled;
    /**
     * These two hold the job in progress so that a CANCEL or onDestroy on the main thread can
     * reach it; they keep pointing at the last job after it ends.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the value committed to preferences and stays UNKNOWN until the first intent sets it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio92482_PlaylistManager() {
        super("Radio92482_PlaylistManager");
    }

    /**
     * The trailing dot is stripped off to form the SharedPreferences file name that readStatus and
     * setStatus share.
     */
    public static String getPrefix() {
        return "net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.";
    }

    /**
     * EXPANDING also counts as loading, so this is true for LOADING or EXPANDING and false for
     * SAVING.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean working = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            working = true;
        }

        return working;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the same file that setStatus writes; while no STATUS key exists yet, UNKNOWN
        // is returned.
        SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit intent aimed at this service. A max age of 0 turns off the freshness
        // test in loadPlaylist, so any stored file is accepted whatever its age; without this
        // extra, onHandleIntent would use one day. The extra keys lack the Radio92482 segment that
        // the action carries, so receivers must use these exact strings.
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.LOAD", null, context, Radio92482_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // already updated when the broadcasts that follow are sent.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, which lets receivers tell a cancel apart
        // from a load, expand or save failure.
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough, otherwise null. Status is left unchanged on a cancel or failure, becomes STALE
     * for an old file, and becomes NOT_FOUND or ERROR_LOADING on exceptions.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand can cancel it mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time the load itself takes is not counted in the
                // age.
                final long checkTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long modTimeMillis = loader.timestamp;
                    long ageMillis = checkTimeMillis - modTimeMillis;
                    // Example: a check at 100,000,000 ms against a file stamp of 90,000,000 ms
                    // gives an age of 10,000,000, inside the one-day default of 86,400,000, so the
                    // file is FRESH. A stamp later than the check time gives a negative age, which
                    // counts as STALE unless the max age is 0 or less, since that skips the test.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist, a null or empty name, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast. Only a completed save returns early, with SAVED and
        // a PLAYLIST_SAVED broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL during the save reaches this writer, while
            // onDestroy leaves it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
                // Default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loadPlaylist returns because a CANCEL can arrive on the main
                    // thread at any moment; the cancel outcome wins even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        // A null result here covers stale, missing, unreadable or interrupted
                        // loads; the STATUS extra tells receivers which.
                        broadcastPlaylistNotLoaded(fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }

            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works from whatever playlist was last loaded or expanded; with none,
                // it ends with ERROR_EXPANDING and an error broadcast carrying no ids.
                final Playlist masterPlaylist = currentPlaylist;
                if (masterPlaylist != null) {
                    final String masterPlaylistId = masterPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // The four ids name string-array resources that are read below and handed to
                    // the expander together in this order.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME");
                    // A null name passes the empty-string test, so saving can still be requested,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Assigned to the field before expanding so onStartCommand can cancel
                            // it while expand runs.
                            expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Copies the master's metadata so the expanded playlist keeps its
                                // name, description, category and extra alongside the same id.
                                expander.name = masterPlaylist.name;
                                expander.description = masterPlaylist.description;
                                expander.category = masterPlaylist.category;
                                expander.extra = masterPlaylist.extra;
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylist.id);
                        return;
                    }

                    // Cancellation during expand is only seen after it returns, and any playlist
                    // it built is then discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist. currentPlaylist is switched to
                        // the expanded one just after this, in broadcastPlaylistExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving comes after the expanded broadcast, so receivers learn of the new
                        // playlist before the file is written; a failed save does not undo the
                        // expansion.
                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, fileName);

                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and checks the playlist and name itself.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME"));

            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader's state is set directly while the expander is stopped through its
                    // cancel method; onHandleIntent reads both back through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load or expansion is
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, since LocalBroadcastManager delivers later on
            // the main thread and receivers may call getCurrentPlaylist then.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
            intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why no playlist came back, for example STALE or NOT_FOUND.
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Switched here, after AudioService has already received the expanded playlist, and
            // before receivers are told.
            currentPlaylist = playlist;
            intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
