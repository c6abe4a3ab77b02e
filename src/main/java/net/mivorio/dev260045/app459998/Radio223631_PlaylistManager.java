/*
 * Runs playlist work off the main thread as an IntentService. It reports each outcome through
 * local broadcasts and a status string saved in SharedPreferences. onHandleIntent handles three
 * actions: load reads a file through a PlaylistLoader and checks its age, expand rebuilds the
 * current playlist from four string-array resources through a PlaylistExpander and can then save
 * it, and save writes the current playlist. The static currentPlaylist links requests: load and
 * expand replace it, while expand and save read it. Cancel is handled in onStartCommand, because
 * onHandleIntent runs only after any earlier request has finished.
 */
package net.mivorio.dev260045.app459998;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio223631_PlaylistManager extends IntentService {

   /**
    * SharedPreferences file whose only key in this class is "STATUS". setStatus writes it and
    * readStatus reads it, so other components can query the status without a service instance.
    */
   private static final String PREF_NAME = "net.mivorio.dev260045.app459998.Radio223631.PlaylistManager";

   /**
    * Returned by getActionPrefix so that outside code can build action names, as onHandleIntent
    * does for the PLAYLIST_NOT_LOADED broadcast.
    */
   private static final String ACTION_BASE = "net.mivorio.dev260045.app459998.Radio223631" + ".PlaylistManager.";

   /**
    * The extra prefix lacks the Radio223631 segment that the action prefix has, so extra names
    * can't be derived from getActionPrefix.
    */
   private static final String EXTRA_BASE = "net.mivorio.dev260045.app459998.PlaylistManager.";

   /** Intent action to load a playlist file. */
   private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

   /** Intent action to save the current playlist. */
   private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

   /** Intent action to expand the current playlist from resource arrays. */
   private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

   /** Intent action to cancel a background playlist load or expand operation. */
   private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

   /** Broadcast action sent after a new Playlist is loaded. */
   private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

   /** Broadcast action sent after a new Playlist is expanded. */
   private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

   /** Broadcast action sent after a new Playlist is saved. */
   private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

   /** Broadcast action sent if an error occurs during load, save or expand operations. */
   private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

   /** Optional extra specifying the filename containing the playlist. */
   private static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";

   /** Optional extra specifying the maximum age in milliseconds of the existing playlist.
    * If a filename is specified and the playlist on disk is older than maxage it will not be loaded.
    * If maxage is &lt;=0 then the existing playlist (if any) will be loaded.
    * Defaults to one day. */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

   /** Resource id of the string array holding the track files. */
   private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";

   /** Resource id of the string array holding the track titles. */
   private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";

   /** Resource id of the string array holding the track descriptions. */
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";

   /** Resource id of the string array holding the track types. */
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";

   /** Optional extra specifying whether the PlaylistManager should save this playlist after expanding.
    * Defaults to false. */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

   /** Name of the current status. */
   private static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

   /** Unique string identifying the playlist. */
   private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";


   /**
    * The most recently loaded or expanded playlist.
    */
   private static Playlist currentPlaylist = null;

   /**
    * Volatile because the worker thread writes it while onDestroy and broadcastError read it;
    * broadcastError sends its name as EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Set in onCreate, and every broadcast in this class goes through it, so receivers must
    * register with the local broadcast manager.
    */
   private android.support.v4.content.LocalBroadcastManager broadcaster;

   /**
    * Set only by onStartCommand on the main thread and never cleared, so it stays true for the
    * rest of this service instance's life.
    */
   private volatile boolean cancelled;

   /**
    * Volatile so that cancel and onDestroy on the main thread can reach the loader in use;
    * savePlaylist also stores its save loader here.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;

   private volatile Playlist.PlaylistExpander playlistExpander;

   /**
    * A max age of 0 skips the staleness check in loadPlaylist, so the stored playlist loads
    * whatever its timestamp.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent i = new Intent(ACTION_LOAD, null, context, Radio223631_PlaylistManager.class);
      i.putExtra(EXTRA_FILENAME, filename);
      i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return i;
   }

   public static String getActionPrefix(){
      return ACTION_BASE;
   }

   public Radio223631_PlaylistManager() {
      super("Radio223631_PlaylistManager");
   }

   /**
    * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws IOException,
    * it sets ERROR_SAVING and broadcasts an error that carries the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean error = true;
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         error = false;
         // Stored in the field while the status is SAVING, so onDestroy leaves this loader
         // uncancelled.
         playlistLoader = new Playlist.PlaylistLoader(playlist);

         if (playlistLoader != null) {
            try {
               playlistLoader.save(this, filename);

               // SAVED is written before the broadcast, so a receiver that calls readStatus sees
               // the final status.
               setStatus(PlaylistStatus.SAVED);

               // broadcast the PLAYLIST_SAVED action
               Intent intent = new Intent();
               intent.setAction(BROADCAST_PLAYLIST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(EXTRA_FILENAME, filename);
               broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
               e.printStackTrace();
               error = true;
            }
         }
      }

      if (error) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Returns null when the file is stale, missing, failed or cancelled, and records which case it
    * was in the status. A cancelled load leaves the status at LOADING, and onHandleIntent detects
    * the cancellation itself.
    */
   private Playlist loadPlaylist(String filename, long maxage) {
      playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (playlistLoader != null) {
         try {
            // The time is taken before loading, so the load's own duration doesn't count toward
            // the age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);

            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
               long age = now - playlistLoader.timestamp;
               // Example with the default maxage of 86400000: a timestamp 25 hours old gives an
               // age of 90000000, which is over the limit, so the result is STALE. A future
               // timestamp gives a negative age and is also STALE, and a maxage of 0 or less
               // always passes.
               if (maxage > 0 && (age < 0 || age > maxage)) {
                  // playlist is too old and freshening requested -- need to freshen
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
               playlist = playlistLoader.createPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist
               // and broadcasts.
               AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
         } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
         }
      }
      return playlist;
   }

   /**
    * commit() writes synchronously, so the new status is stored before the caller goes on to send
    * a broadcast.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;

      SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor ed = prefs.edit();
         if (ed != null) {
            ed.putString("STATUS", status.name());
            ed.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status has been saved. A stored string that isn't a PlaylistStatus
    * name makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   /**
    * Sends the current status name, so callers set the failure status first; filename and playlist
    * id are added only when they are non-null.
    */
   private void broadcastError(String filename, String playlistid) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistid != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistid);
      }
      broadcaster.sendBroadcast(intent);
   }

   /**
    * Get the Playlist instance that was most recently loaded or expanded.
    */
   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Lets other code supply the playlist that later expand and save requests use.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Return true if the Playlist Manager is busy expanding.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Return true if the Playlist Manager is busy either loading or expanding.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Return true if the Playlist Manager is busy either saving or expanding.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
   }


   @Override
   public void onCreate() {
      super.onCreate();
      broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   /**
    * Runs on the main thread even while onHandleIntent is busy. A cancel therefore flags the
    * loader and expander in use, then stops the service. The intent is still passed to super and
    * queued, but onHandleIntent does nothing with it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }


   @Override
   public void onDestroy() {
      // A save in progress is not marked cancelled. Only a pending or running load is.
      if (status != PlaylistStatus.SAVING) {
         if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         String playlistid;
         Playlist playlist = null;
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the max age is one day: 24 × 60 × 60 × 1000 = 86400000 ms.
            long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               playlist = loadPlaylist(filename, maxage);

               // Counts as cancelled if the cancel flag is set, the loader reports cancellation,
               // or an expander left from an earlier expand reports it.
               if (cancelled ||
                     (playlistLoader != null && playlistLoader.isCancelled()) ||
                     (playlistExpander != null && playlistExpander.isCancelled())
                     ) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               } else {
                  if (playlist != null) {
                     if (playlist != null) {
                        // broadcast the PLAYLIST_LOADED action
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only after a load succeeds without
                        // cancellation.
                        this.currentPlaylist = playlist;
                        bintent.putExtra(EXTRA_FILENAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(bintent);
                     }
                  } else {
                     // broadcast the PLAYLIST_NOT_LOADED action
                     Intent bintent = new Intent();
                     // Covers the STALE, NOT_FOUND, ERROR_LOADING and cancelled-without-failure
                     // cases; the status extra tells receivers which one occurred.
                     bintent.setAction(Radio223631_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                     bintent.addCategory(Intent.CATEGORY_DEFAULT);
                     bintent.putExtra(EXTRA_STATUS,status.name());
                     bintent.putExtra(EXTRA_FILENAME,filename);
                     broadcaster.sendBroadcast(bintent);
                  }
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes one copy of the static field, so the whole expand works on the same playlist
            // even if another thread replaces it.
            Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               playlistid = originalPlaylist.id;

               // All four resource-id extras are expected; each one defaults to 0 when missing.
               int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int res_desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int res_tracktypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, so the save runs if requested, and savePlaylist
               // then reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // Cancellation is checked here before the arrays are read, and again after expand()
               // returns.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, originalPlaylist.id);
                  return;
               } else {
                  if (originalPlaylist != null) {
                     Resources res = getResources();
                     if (res != null) {

                        // The expanded playlist keeps the original's id, name, description, extra
                        // and category; only its tracks come from the resource arrays.
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,originalPlaylist.name);
                        if (playlistExpander != null) {
                           String[] files = res.getStringArray(res_files);
                           String[] titles = res.getStringArray(res_titles);
                           String[] descriptions = res.getStringArray(res_desc);
                           String[] trackTypes = res.getStringArray(res_tracktypes);

                           Playlist.PlaylistExpander expander = playlistExpander;
                           expander.description = originalPlaylist.description;
                           expander.extra = originalPlaylist.extra;
                           expander.category = originalPlaylist.category;
                           expander.name = originalPlaylist.name;

                           playlist = expander.expand(files,titles,descriptions,trackTypes)
                                 .build();
                        }
                     }
                  }
               }
               // A cancelled expander wins over any playlist it may have built.
               if (playlistExpander != null && playlistExpander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistid);
               } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // The audio service gets the expanded playlist.
                  AudioService.onPlaylistExpanded(playlist);
                  if (playlist != null) {
                     // broadcast the PLAYLIST_EXPANDED action
                     Intent bintent = new Intent();
                     bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     bintent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Replacing currentPlaylist here means a later save request writes the
                     // expanded playlist.
                     this.currentPlaylist = playlist;
                     bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(bintent);
                  }
                  // The save runs after the EXPANDED broadcast, so the status then moves on to
                  // SAVING and then SAVED or ERROR_SAVING.
                  if(saveAfterExpanding){
                     savePlaylist(playlist,filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistid);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current; if that is null, savePlaylist reports
            // ERROR_SAVING.
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand()
         }
      }
   }
}
