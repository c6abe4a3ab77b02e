/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome to the app through local broadcasts. Load, expand and save requests first record a
 * PlaylistStatus, both in a volatile field and in private shared preferences, so the static query
 * methods can read the latest status without a reference to the service. A successful load or
 * expansion stores its result in a static field that getLastPlaylist returns and that later expand
 * or save requests read. A cancel request bypasses the queue: onStartCommand flags the service and
 * its running loader or expander, then stops it.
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

public class Radio223628_PlaylistManager extends
        IntentService {

    /**
     * Actions and broadcast actions share this prefix, which getActionPrefix exposes so receivers
     * can build matching filters.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio223628.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_ERROR = ACTION_PREFIX
            + "broadcast.ERROR";
    private static final String BROADCAST_LOAD_FAILED = ACTION_PREFIX
            + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_LOAD_DONE = ACTION_PREFIX
            + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_EXPAND_DONE = ACTION_PREFIX
            + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVE_DONE = ACTION_PREFIX
            + "broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a different prefix from the actions; senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the preferences file where setStatus persists the status and readStatus reads it
     * back.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "net.mivorio.dev260045.app459998.Radio223628.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes this on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance and is shared with getLastPlaylist and
     * setLastPlaylist callers; it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Reused for both loading and saving, so cancelling it also affects a save in progress;
     * onDestroy checks for that case.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Only set, never cleared here, so once a cancel arrives it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    public Radio223628_PlaylistManager() {
        super("Radio223628_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio223628_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
        // runs only for positive values.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the preferences are missing or hold no status yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Status last stored in shared preferences by setStatus()
        SharedPreferences playlistPrefs = context.getSharedPreferences(
                Radio223628_PlaylistManager.PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((playlistPrefs != null) && playlistPrefs.contains(PREF_STATUS)) {
            // valueOf needs the stored text to match a constant name exactly; setStatus only ever
            // stores names from newStatus.name().
            status = PlaylistStatus.valueOf(playlistPrefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(readStatus(context));
    }

    /**
     * Both helpers treat EXPANDING as busy because an expansion can end with a save and replaces
     * the current playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING.equals(status)
                || PlaylistStatus.EXPANDING.equals(status);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING.equals(status)
                || PlaylistStatus.EXPANDING.equals(status);
    }

    static Playlist getLastPlaylist() {
        return currentPlaylist;
    }

    static void setLastPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		/* Broadcaster */
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A SAVING status means the loader is writing a file, so it is left running rather than
        // marked cancelled.
        if (!PlaylistStatus.SAVING.equals(status)
                && loader != null
                && (loader.isPending()
                || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; intents are handled strictly in arrival order, so a save
        // queued after a load sees the playlist that load produced.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel recorded by onStartCommand, or a cancelled loader or expander, wins
                    // over any playlist that was produced.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_LOAD_DONE);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The load result becomes the shared playlist only here, after the
                            // cancel check has passed.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOAD_FAILED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist last set, for example NOT_FOUND,
                        // STALE or ERROR_LOADING; if the loader failed without throwing, it is
                        // still LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on a copy of the shared reference so a concurrent
                // setLastPlaylist cannot swap it mid-expansion.
                Playlist last = currentPlaylist;
                if (last == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;
                    // The id is kept so error broadcasts can name the source playlist even when
                    // expansion produced nothing.
                    String mapId = last.id;

                    // Each extra names a string-array resource; the four arrays are read later and
                    // passed together to the expander.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, so save may be true; savePlaylist then
                    // rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Checked before any work so a cancel that arrived while this intent waited in
                    // the queue skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, last.id);
                        return;
                    } else if (last != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    last.id, last.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // Copies the source playlist's name, description, category and
                                // extra to the expanded one.
                                expander.name = last.name;
                                expander.description = last.description;
                                expander.category = last.category;
                                expander.extra = last.extra;
                                playlist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancelled state is checked after expand returns, since
                    // cancel can be called from the main thread while it runs.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, mapId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener gets the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPAND_DONE);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Saving writes the expanded playlist, which is now also the shared
                        // current playlist, and moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, mapId);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist the most recent successful load or expansion left; if
                // none exists, savePlaylist reports an error.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns the built playlist, or null with a status explaining why; it sets FRESH only on
     * success and also notifies AudioService then.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // this method is called from a background worker Thread
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            return playlist;
        }

        try {
            // Taken before loading so the time spent reading the file does not count toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                playlist = null;
            } else {
                long timestamp = loader.timestamp;
                long age = now - timestamp; // Age of the playlist in
                // milliseconds
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }

        return playlist;
    }

    /**
     * Reports SAVED with a save-done broadcast, or ERROR_SAVING with an error broadcast; a null
     * playlist, a null or empty filename and an IOException all end as errors.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist, so a cancel or onDestroy
            // during the write targets this saving loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (saved) {
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_SAVE_DONE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The error broadcast carries the current status name so receivers can tell which step failed;
     * filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The volatile field serves this instance, while the preferences copy lets readStatus callers
     * see it from any context.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // Save status in shared preferences
        SharedPreferences playlistPrefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (playlistPrefs == null) {
            return;
        }

        SharedPreferences.Editor editor = playlistPrefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(PREF_STATUS, newStatus.name());
        // commit writes synchronously, so a readStatus call made right after this returns already
        // sees the new value.
        editor.commit();
    }

    /**
     * Runs on the main thread before the intent reaches the worker queue, which is why cancel is
     * handled here rather than in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
