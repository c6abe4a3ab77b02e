/*
 * Runs playlist loading, expansion and saving as queued background jobs: onHandleIntent dispatches
 * each action intent on the service's worker thread, calls loadPlaylist or savePlaylist or builds
 * an expanded playlist from string-array resources, then reports the outcome through local
 * broadcasts. Each phase is recorded by setStatus, which keeps it in a field and also commits it
 * to a private preferences file, so the static readStatus, isLoading, isExpanding and isSaving
 * helpers can query progress from any context without a service instance. The static
 * sharedPlaylist passes a result from one job to the next: a load or expansion stores it there,
 * and a later expand or save reads it. Cancellation arrives through onStartCommand on the main
 * thread, which flags the current loader and expander directly.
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

public class Radio92552_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below starts with this prefix, but the extra keys do not, so
     * matching on the prefix only covers action strings.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.";

    private static final String ACTION_LOAD = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.ERROR";
    /**
     * Sent when a load finishes without a playlist and without cancellation; its EXTRA_STATUS then
     * tells apart STALE, NOT_FOUND and ERROR_LOADING.
     */
    private static final String ACTION_LOAD_EXPIRED = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_FILE = "net.mivorio.dev260045.app459998.Radio92552.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any single service instance and carries a loaded or expanded playlist
     * into later EXPAND and SAVE jobs.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
    
    /**
     * In-memory copy of the last status passed to setStatus; sendError and the not-loaded
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read on the worker thread after a load
     * finishes or before an expansion starts.
     */
    private volatile boolean cancelRequested;
    
    public Radio92552_PlaylistManager() {
        super("Radio92552_PlaylistManager");
    }
    
    /**
     * A maximum age of 0 makes loadPlaylist accept the stored playlist however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) { 
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio92552_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
    	return intent;
    }
    
    public static String getActionPrefix() { 
    	return ACTION_PREFIX; 
    }
    
    /**
     * Returns null on any failure and records why in the status; on success it sets FRESH and
     * notifies AudioService before returning. Example: with maxStaleness 86400000 and
     * loader.timestamp one hour before now, staleness is 3600000, which is within range, so the
     * playlist is built; a timestamp later than now gives negative staleness and STALE. now is
     * read before load runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxStaleness) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorStatus = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A non-positive maximum age accepts a playlist of any age
                    final long staleness = now - loader.timestamp;
                    if ((maxStaleness <= 0) || ((staleness >= 0) && (staleness <= maxStaleness))) {
                        loadedPlaylist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        errorStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (final FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (errorStatus != null) {
                setStatus(errorStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well as in isLoading, because an expansion may end with a save.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers set the error status first; null
     * filename or id extras are left out instead of sent as null.
     */
    private void sendError(final String filename, final String playlistId) {
    	final Intent intent = new Intent();
    	intent.setAction(ACTION_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
    }
    
    static void setSharedPlaylist(final Playlist playlist) {
        sharedPlaylist = playlist;
    }
    
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast. The loader field is replaced by a save loader, and while status is SAVING
     * onDestroy leaves it running. The SAVED broadcast is sent only after save returns normally.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean playlistSaved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    playlistSaved = true;
                    setStatus(PlaylistStatus.SAVED);
                	final Intent intent = new Intent();
                	intent.setAction(ACTION_PLAYLIST_SAVED);
                	intent.addCategory(Intent.CATEGORY_DEFAULT);
                	intent.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(intent);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!playlistSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * commit writes synchronously on the calling worker thread, so readStatus sees the new value
     * as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any job runs, since every result and error is reported through this
        // local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is not cancelled on destroy, whereas a pending or running expander
        // always is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default (24 hours) applies only when the extra is absent;
                // createLoadIntent always supplies 0.
                final long maxStaleness = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxStaleness);
                    // Cancellation wins even if loadPlaylist returned a playlist, so a cancelled
                    // load is reported as an error and not stored or broadcast as loaded.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                        	final Intent xtra = new Intent();
                        	xtra.setAction(ACTION_PLAYLIST_LOADED);
                        	xtra.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so a receiver can fetch it through
                            // getSharedPlaylist at once.
                            sharedPlaylist = playlist;
                        	xtra.putExtra(EXTRA_FILENAME, filename);
                        	xtra.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        	broadcastManager.sendBroadcast(xtra);
                        }
                    } else {
                    	Intent intent1 = new Intent();
                    	intent1.setAction(ACTION_LOAD_EXPIRED);
                    	intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    	intent1.putExtra(EXTRA_STATUS, status.name());
                    	intent1.putExtra(EXTRA_FILENAME, filename);
                    	broadcastManager.sendBroadcast(intent1);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on the same playlist even if
                // sharedPlaylist is reassigned meanwhile.
                final Playlist inputPlaylist = sharedPlaylist;
                String inputPlaylistId = null;
                Playlist playlist = null;
                if (inputPlaylist != null) {
                    inputPlaylistId = inputPlaylist.id;
                    // Missing resource ID extras default to 0, which getStringArray rejects with
                    // Resources.NotFoundException; nothing here catches that.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int tracktypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, since "".equals(null) is false, so
                    // with the save flag set savePlaylist is still called and reports
                    // ERROR_SAVING.
                    final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resource is read, so a cancel that arrived first skips
                    // the expansion and reports CANCELLED_EXPANDING with the input playlist's id.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, inputPlaylist.id);
                        return;
                    } else {
                        if (inputPlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
                                if (expander != null) {
                                    // The four arrays are passed in parallel to expand, with the
                                    // input playlist's name, description, category and extra
                                    // copied onto the expander first.
                                    final String[] itemFiles = res.getStringArray(filesResId);
                                    final String[] itemTitles = res.getStringArray(titlesResId);
                                    final String[] itemDescriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(tracktypesResId);
                                    expander.name = inputPlaylist.name;
                                    expander.description = inputPlaylist.description;
                                    expander.category = inputPlaylist.category;
                                    expander.extra = inputPlaylist.extra;

                                    playlist = expander.expand(itemFiles, itemTitles, itemDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander while it ran discards the result;
                    // otherwise a null build result counts as an expansion error.
                    if ((expander == null) || !expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                            	final Intent xtra = new Intent();
                            	xtra.setAction(ACTION_PLAYLIST_EXPANDED);
                            	xtra.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast and before saving, so the save below writes the
                                // expanded version.
                                sharedPlaylist = playlist;
                            	xtra.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            	broadcastManager.sendBroadcast(xtra);
                            }
                            if (shouldSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, inputPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, inputPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, inputPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds now; if nothing has been loaded or expanded
                // yet, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect on the job
        // currently running rather than waiting behind it; the cancel intent is still passed to
        // super and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
            	expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
