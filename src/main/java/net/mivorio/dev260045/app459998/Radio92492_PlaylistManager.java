/*
 * Loads, expands and saves one process-wide current playlist on the IntentService worker thread,
 * driven by LOAD, EXPAND and SAVE intents, and reports each outcome as a local broadcast. Every
 * step writes a PlaylistStatus both to a volatile field and to shared preferences, so the static
 * helpers can read the last stored status from any context without a service instance. A CANCEL
 * intent is caught in onStartCommand on the main thread, where it sets the cancelled flag and
 * cancels the current loader and expander; onHandleIntent checks these after its work. EXPAND and
 * SAVE read the static current playlist, so they need an earlier successful LOAD or EXPAND, or a
 * call to setCurrentPlaylist.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio92492_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast below goes
     * through it.
     */
    private LocalBroadcastManager broadcastManager;
    // volatile so that cancel and onDestroy methods can make decisions based on this value
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance for as long as the process lives, and the next
     * LOAD, EXPAND or SAVE starts from it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds whichever loader was created last, by a load or a save; onDestroy and CANCEL act on
     * that one.
     */
    private volatile Playlist.PlaylistLoader playlistLoader; // for loading and saving
    private volatile Playlist.PlaylistExpander playlistExpander; // for expanding
    /**
     * Set only by a CANCEL intent; the LOAD and EXPAND handlers turn a set flag into a cancelled
     * status and an error broadcast even if their work finished.
     */
    private volatile boolean cancelled;

    public Radio92492_PlaylistManager() {
        super("Radio92492_PlaylistManager");
    }

    /**
     * A max age of 0 switches the staleness check off, because loadPlaylist only compares ages
     * when maxAgeMillis is above 0.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(
                Action.LOAD, null, context, Radio92492_PlaylistManager.class
        );
        intent.putExtra(Extra.FILENAME, filename);
        intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pp = context.getSharedPreferences(
                SharedPref.KEY, Context.MODE_PRIVATE
        );
        if ((pp != null) && pp.contains(SharedPref.Key.STATUS))
              status = PlaylistStatus.valueOf(
                      pp.getString(SharedPref.Key.STATUS, PlaylistStatus.UNKNOWN.name())
              );
        return status;
    }

    /**
     * Reads the stored status rather than the instance field, so a stored EXPANDING makes both
     * this and isSavingOrExpanding return true.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Get the LocalBroadcastManager instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.";
    }

    /**
     * CANCEL is acted on in onStartCommand; the other three are handled one at a time in
     * onHandleIntent.
     */
    interface Action {
        String LOAD   = getActionPrefix() + "action.LOAD";
        String EXPAND = getActionPrefix() + "action.EXPAND";
        String SAVE   = getActionPrefix() + "action.SAVE";
        String CANCEL = getActionPrefix() + "action.CANCEL";
    }
    interface Extra {
        String FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
        String MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
        String FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
        String TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
        String DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        String TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        String SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        String STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
        String PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";
    }

    /**
     * Names the preferences file and its single key, which holds the PlaylistStatus name written
     * by storeStatus.
     */
    private interface SharedPref {
        interface Key {
            String STATUS = "STATUS";
        }
        String KEY = "net.mivorio.dev260045.app459998.Radio92492.PlaylistManager";
    }

    /**
     * NOT_EXPANDED is the action broadcastError sends for every failure, including failed loads
     * and saves, not only failed expands.
     */
    public static final class BroadcastAction {
        private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";

        public static final String PLAYLIST_LOADED      = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED       = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
        public static final String NOT_EXPANDED         = BROADCAST_ACTION_PREFIX + "ERROR";
    }

    /**
     * Replaces the shared playlist; onHandleIntent calls it before sending PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED, so receivers calling getCurrentPlaylist see the new one.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * The field is set first so a broadcastError right after reports this status; commit() writes
     * synchronously, so the helpers reading preferences see the value before the next step runs.
     */
    private void storeStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences pp = getSharedPreferences(
                SharedPref.KEY, Context.MODE_PRIVATE
        );
        if (pp != null) {
            final SharedPreferences.Editor edit = pp.edit();
            if (edit != null) {
                edit.putString(SharedPref.Key.STATUS, status.name());
                edit.commit();
            }
        }
    }

    /**
     * The loader is left alone while SAVING, so destroying the service does not interrupt a save
     * in progress; a pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning())
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled or fails, the data is stale, the file is missing or
     * an IOException occurs; only a non-null result stores FRESH. Cancel and failure store no
     * status, so it stays LOADING until the caller acts.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist p = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return p;

        try {
            // Taken before load, so the time the load itself takes does not count toward the age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return p;

            // Example: now 100,000,000 and timestamp 10,000,000 give an age of 90,000,000, above a
            // max of 86,400,000, so STALE. A negative age, from a timestamp after now, is also
            // STALE.
            final long age = now - playlistLoader.timestamp;
            if ((maxAgeMillis > 0) && ((age < 0L) || (age > maxAgeMillis))) {
                storeStatus(PlaylistStatus.STALE);
                return p;
            }
            p = playlistLoader.createPlaylist(this);
            storeStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist before onHandleIntent sets it as current and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(p);

        } catch (FileNotFoundException e) {
            storeStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            storeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return p;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and an error
     * broadcast, as does an IOException. Only success sends PLAYLIST_SAVED with the filename and
     * returns early.
     */
    private void savePlaylist(final Playlist p, final String filename) {

        if (p != null && filename != null && !"".equals(filename)) {
            // Storing SAVING before the loader exists stops onDestroy from cancelling it during
            // the save.
            storeStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(p);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                storeStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BroadcastAction.PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(Radio92492_PlaylistManager.Extra.FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers tell which operation failed from the STATUS extra, for example ERROR_SAVING or
     * CANCELLED_EXPANDING, because the action is the same for all of them.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BroadcastAction.NOT_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Extra.STATUS, status.name());
        if (filename != null)
            intent.putExtra(Extra.FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one queued intent at a time; a null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            // ---------------------------------------------------------------------
            if (Action.LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true while the load runs.
                storeStatus(PlaylistStatus.LOADING);
                final String filename  = intent.getStringExtra(Extra.FILENAME);
                // Without the extra the max age defaults to 86,400,000 ms, one day;
                // createLoadIntent always passes 0.
                final long maxAgeMillis = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel wins even when p is non-null, and a cancelled
                // load never becomes the current playlist.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    storeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (p != null) {
                    if (p != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BroadcastAction.PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        intent1.putExtra(Extra.FILENAME, filename);
                        intent1.putExtra(Extra.PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    return;
                }
                // The STATUS extra can be STALE, NOT_FOUND, ERROR_LOADING or, after a failed load
                // that stored nothing, still LOADING.
                final Intent intent1 = new Intent();
                intent1.setAction(BroadcastAction.PLAYLIST_NOT_LOADED);
                intent1.addCategory(Intent.CATEGORY_DEFAULT);
                intent1.putExtra(Extra.STATUS, status.name());
                intent1.putExtra(Extra.FILENAME, filename);
                broadcastManager.sendBroadcast(intent1);
                return;
                // ---------------------------------------------------------------------
            } else if (Action.EXPAND.equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);
                final Playlist base = getCurrentPlaylist();
                Playlist p          = null;
                // Without a loaded playlist there is nothing to expand, so the handler fails at
                // once with no playlist id.
                if (base == null) { storeStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }

                // All four ids must name string-array resources; getStringArray throws
                // Resources.NotFoundException for an id such as the default 0.
                final int filesResId  = intent.getIntExtra(Extra.FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
                final int descResId   = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
                final int typesResId  = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
                final String saveTo = intent.getStringExtra(Extra.FILENAME);
                // A null filename passes the empty check, so with the flag set savePlaylist runs
                // and reports ERROR_SAVING; an empty filename turns saving off.
                final boolean saveFlag = !"".equals(saveTo) &&
                        intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);

                // Checked before any resources are read, so a CANCEL that came in earlier skips
                // the expansion.
                if (cancelled) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                } else if (base != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander keeps the base id and name, and the copied metadata keeps
                        // the description, category and extra in the expanded playlist.
                        playlistExpander = new Playlist.PlaylistExpander(
                                base.id, base.name
                        );
                        if (playlistExpander != null) {
                            final String[] files        = resources.getStringArray(filesResId);
                            final String[] titles       = resources.getStringArray(titlesResId);
                            final String[] description  = resources.getStringArray(descResId);
                            final String[] types        = resources.getStringArray(typesResId);
                            // Assign these values to the new playlist
                            playlistExpander.name        = base.name;
                            playlistExpander.description = base.description;
                            playlistExpander.category    = base.category;
                            playlistExpander.extra       = base.extra;

                            p = playlistExpander.expand(files, titles, description, types).build();
                        }
                    }
                }
                // A cancel during expand wins over a built result, which is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) { // (cancelled flag checked above)
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base.id);
                    return;
                }
                // On success EXPANDED is stored, AudioService is told, the current playlist is
                // replaced before the broadcast, and an optional save then moves the status
                // through SAVING to SAVED or ERROR_SAVING.
                if (p != null) {
                    storeStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives p, the newly expanded playlist.
                    AudioService.onPlaylistExpanded(p);
                    if (p != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(BroadcastAction.PLAYLIST_EXPANDED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(p);
                        intent1.putExtra(Extra.PLAYLIST_ID, p.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                    if (saveFlag) {
                        savePlaylist(p, saveTo);
                        return;
                    }
                } else {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, base.id);
                }
                return;
                // ---------------------------------------------------------------------
            } else if (Action.SAVE.equals(action)) {
                // With no current playlist savePlaylist ends in ERROR_SAVING; SAVING is stored
                // here and again inside savePlaylist.
                storeStatus(PlaylistStatus.SAVING);
                final Playlist p        = getCurrentPlaylist();
                final String filename   = intent.getStringExtra(Extra.FILENAME);
                savePlaylist(p, filename);
                return;
                // ---------------------------------------------------------------------
            } else if (Action.CANCEL.equals(action)) {
                // Handled in onStartCommand().
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs on the main thread, so a CANCEL takes effect at once rather than waiting behind
            // the queued intent; the volatile fields make the change visible to the worker.
            if ((intent != null) && Action.CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistLoader != null) {
                        // The loader is cancelled by setting its state directly, the expander
                        // through cancel().
                        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping leads to onDestroy, which repeats these cancels except for a loader
                // used while SAVING.
                stopSelf();
            }
        // Every intent, CANCEL included, is passed on to the IntentService queue.
        return super.onStartCommand(intent, flags, startId);
    }
}
