/*
 * Loads, expands and saves one shared playlist on the IntentService worker thread, which handles
 * queued intents one at a time. onHandleIntent picks a path by action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's metadata, and SAVE writes the current playlist to a file. Each step
 * calls setStatus, which sets the volatile field and commits the status name to private
 * SharedPreferences, where the static helpers read it. Results go out as local broadcasts, and
 * CANCEL is handled in onStartCommand on the main thread, so it can flag the loader and expander
 * while work is running.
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

public class Radio171144_PlaylistManager extends IntentService {
  /**
   * Holds the value last passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED intent
   * copy it to tell receivers why the step ended.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Replaced on every load and every save; onStartCommand and onDestroy read it from the main
   * thread to mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcaster;
  /**
   * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND on this service
   * instance ends as cancelled.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it is shared by all instances of the service; a successful LOAD or EXPAND and
   * setCurrentPlaylist replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;


  public Radio171144_PlaylistManager() {
    super("Radio171144_PlaylistManager");
  }

  

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }


  
  /**
   * A null or empty filename makes onHandleIntent report ERROR_LOADING at once, before any loader
   * is created.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(Actions.LOAD, null, context, Radio171144_PlaylistManager.class);
    intent.putExtra(Extras.FILENAME, filename);
    // A max age of 0 disables the staleness check.
    intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Like the two checks below, this reads the persisted status rather than the field, so a caller
   * needs only a ContextWrapper and no reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when the STATUS key is absent; a stored string that names no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return playlistStatus;
  }
  
  public static String getActionPrefix() {
	  return ACTION_PREFIX;
  }
  
  
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    // All result and error intents go through this local broadcaster, so only receivers in the
    // same process get them.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is left alone; otherwise a load that is still pending or running is
    // marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      // Do nothing.
      return;
    }

    final String action = intent.getAction();
    if (Actions.LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(Extras.FILENAME);
      // The default of 86,400,000 ms (one day) applies only when the extra is missing;
      // createLoadIntent always sets 0.
      long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 24*60*60*1000);
    	  
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      
      // Checked before any broadcast, so a cancelled load never replaces currentPlaylist and never
      // sends PLAYLIST_LOADED.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
        // Don't process "cancelled" playlists.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Here status holds the reason that loadPlaylist set, such as NOT_FOUND, STALE or
      // ERROR_LOADING.
      if (playlist == null) {
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(Actions.PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistNotLoadedIntent.putExtra(Extras.STATUS, status.name());
        playlistNotLoadedIntent.putExtra(Extras.FILENAME, filename);
        broadcaster.sendBroadcast(playlistNotLoadedIntent);
      } else {
        if (playlist != null) {
          final Intent playlistLoadedIntent = new Intent();
          playlistLoadedIntent.setAction(Actions.PLAYLIST_LOADED);
          playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

          // Assigned before the broadcast goes out, so receivers that call getCurrentPlaylist see
          // the new playlist.
          currentPlaylist = playlist;

          playlistLoadedIntent.putExtra(Extras.FILENAME, filename);
          playlistLoadedIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);

          broadcaster.sendBroadcast(playlistLoadedIntent);
        }
      }
    } else if (Actions.EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      final Playlist playlist = currentPlaylist;
      String playlistId = null;
      Playlist expandedPlaylist = null;
      
      boolean saveAfterExpanding = false;
      if (playlist != null) {
        playlistId = playlist.id;
        // A missing extra leaves id 0, which getStringArray rejects with
        // Resources.NotFoundException.
        int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(Extras.FILENAME);
        // A null filename also passes this test; savePlaylist then ends in ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
        }
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          Resources res = getResources();
          if (res != null) {
            // Stored in the field before expand runs, so a CANCEL arriving on the main thread can
            // call cancel on it mid-expansion.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.name = playlist.name;
              expander.description = playlist.description;
              expander.category = playlist.category;
              expander.extra = playlist.extra;
              expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancelled expansion returns here, so currentPlaylist stays the unexpanded playlist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          if (expandedPlaylist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(Actions.PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = expandedPlaylist;
            playlistExpandedIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
            broadcaster.sendBroadcast(playlistExpandedIntent);
          }

          // Runs on the same worker thread after the broadcast, so status goes EXPANDED, then
          // SAVING, then SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
    } else if (Actions.SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist or a missing filename leads to ERROR_SAVING and an error broadcast.
      savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
    } else if (Actions.CANCEL.equals(action)) {
      // Nothing to do.
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here because onHandleIntent would reach this intent only after the current work
      // ends; the CANCEL intent is still queued by super and does nothing there, and stopSelf
      // leads to onDestroy.
      if (Actions.CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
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

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so age is measured from when the load began. Example with the
        // default: timestamp 1,000 and now 90,001,000 give age 90,000,000, which is above
        // 86,400,000, so the result is STALE.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        long age = now - loader.timestamp;
        
        // A max age of 0 or less skips the check; a negative age, meaning a timestamp later than
        // now, also counts as stale.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist here, before onHandleIntent checks for cancellation.
        AudioService.onPlaylistLoaded(playlist);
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
   * Wraps the playlist in a fresh loader held in the field; on success it broadcasts
   * PLAYLIST_SAVED and returns, while bad arguments or an IOException fall through to
   * ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(Actions.PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(Extras.FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString("STATUS", status.name());
        // commit writes synchronously, so the new status is stored before the next step and before
        // any broadcast that follows.
        prefsEditor.commit();
      }
    }
  }
  
  /**
   * Copies the status field, so each caller calls setStatus first to give the right reason.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent playlistErrorIntent = new Intent();
    playlistErrorIntent.setAction(Actions.ERROR);
    playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    playlistErrorIntent.putExtra(Extras.STATUS, status.name());
    if (filename != null) {
      playlistErrorIntent.putExtra(Extras.FILENAME, filename);
    }
    if (playlistId != null) {
      playlistErrorIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(playlistErrorIntent);
  }

  /**
   * Lets other classes replace the shared playlist without sending a LOAD intent.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.";

  /**
   * Extra keys use this prefix, not ACTION_PREFIX, so receivers must build keys from it.
   */
  private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app459998.PlaylistManager.";

  /**
   * In the shown code this preferences file holds only the STATUS key.
   */
  private static final String PREFS_NAME = "net.mivorio.dev260045.app459998.Radio171144.PlaylistManager";

  /**
   * LOAD, CANCEL, EXPAND and SAVE are requests sent to this service; the rest are actions of the
   * local broadcasts it sends.
   */
  private static class Actions {
    private static final String LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    private static final String SAVE = ACTION_PREFIX + "action.SAVE";
    
    // Results actions
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
  }

  /**
   * Keys for request extras and for the extras on result broadcasts; resource id extras default to
   * 0 when missing.
   */
  private static class Extras {
    private static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    
    private static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

  }
}
