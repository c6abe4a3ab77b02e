/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to AudioService,
 * which it binds in onStart together with AudioCacheService and unbinds in onStop. The playlist
 * either comes straight from resource arrays or is loaded, expanded and saved by the
 * Radio223631_PlaylistManager service, whose local broadcasts replace the playlist field and pass
 * it on to the player through syncServicePlaylist. Player broadcasts and direct queries of the
 * bound service drive the title, time text, seek bar, play/pause buttons and the blinking of the
 * time while paused. Row context menus start track-info lookups shown in managed dialogs, set a
 * track as a system sound after write-settings and storage permission steps, share text, and queue
 * or delete cached downloads. Many callbacks check audioService or cacheService for null, since
 * broadcasts and clicks can arrive before a bind completes or after onStop.
 */
package net.mivorio.dev260045.app459998;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio223631 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it to resume the sound request kept in pendingRequestCode and
     * pendingItemIndex.
     */
    protected static final int RESULT_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog: GETTING_INFO is the indeterminate progress dialog shown while a
     * lookup runs, SHOWING_INFO the dialog that displays the result. onCreateDialog builds each
     * one, and onPrepareDialog fills it or starts its work on every show.
     */
    private static final int GETTING_INFO = 3;
    protected static final int SHOWING_INFO = 2;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent is reachable under the
     * "material" key.
     */
    private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
    private int toolbarColor;
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor, and the share paths
     * hand it to AppInfo.getName when no track text is available.
     */
    int accentColor = -1;
    /**
     * Together with pendingItemIndex this remembers a set-as-sound request while permission
     * dialogs or the settings screen are up. Codes 1, 2 and 3 select ringtone, notification and
     * alarm in setSoundWithPermission and onRequestPermissionsResult; -1 in either field means
     * nothing is pending, and the deny, cancel and completion paths put both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created once by showToast and reused, so each message replaces the text of the same Toast
     * object.
     */
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Inflated by onCreateDialog for SHOWING_INFO; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is still null.
     */
    private View trackInfoView;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. progressRequested records a
     * showRefreshAction call made while this is still null, and onCreateOptionsMenu replays it
     * once the menu exists; the flag is also saved across recreation.
     */
    private MenuItem refreshItem;
    private boolean progressRequested;

    // Controller for audio service.
    private boolean serviceBound = false;
    /**
     * Set when a bind has been issued but onServiceConnected has not yet run, so onStart does not
     * bind a second time on top of a bind from playTrack or an earlier onStart; onStop clears it
     * together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the AudioService binder. On connect it reflects the service's current state in the
     * views, then settles which Playlist instance both sides use, and finally runs any auto-play
     * request taken from the launching intent.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The service is reached through the binder's serviceRef; each later use below checks
            // audioService for null first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist hand-off below, so the views show whatever the service was
            // already doing; syncPlayback does nothing unless the service's playlist isSameAs this
            // one.
            syncPlayback();

            // A Paused broadcast makes the time text blink. A service already paused on this
            // playlist at bind time never sends one, so the blinking is started here.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // An absent or empty service playlist is replaced by this one without auto-play. When
            // the service already holds an equal playlist, the activity adopts the service's
            // instance instead, so current index and player state are shared and the adapter shows
            // the same object. A different, non-empty service playlist is left in place.
            if (playlist != null && audioService != null) {
                Playlist playlist1 = audioService.getPlaylist();
                if (playlist1 == null || playlist1.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(playlist1)) {
                    playlist = playlist1;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Get the list adapter:
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                    // Ensure a valid adapter
                    if (adapter != null) {
                        adapter.setPlaylist(playlist1);
                    }
                }

                // autoPlayTrack comes from the "AutoPlayTrack" extra on a fresh launch. It is
                // cleared after use so a later rebind, for example after onStop and onStart, does
                // not start the track again. autoPlayPending starts track 0 when no explicit track
                // was asked for.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the bound flag is cleared; onStop reads it to decide whether to unbind.
            serviceBound = false;
        }
    };

    /**
     * These flags gate the context-menu entries in onCreateItemContextMenu and the matching
     * actions in onContextItemSelected. With these initial values only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private TextView timeView;
    /**
     * Toggled on every blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Created while the activity is constructed, so it posts to the main thread; loadTrackInfo and
     * the lookup failure paths post UI work through it because they can be reached from a
     * background task.
     */
    private final Handler handler = new Handler();

    /**
     * True for a non-null value that differs from lastBadHtml. onPrepareDialog uses it on a live
     * stream URL: true starts a metadata fetch, false goes straight to an empty result. Example:
     * with lastBadHtml null, any non-null URL returns true.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives the AudioCacheService binder and, once connected, starts a CacheSyncTask to bring
     * each row's cache state in line with the files on disk and with the player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected before the activity-specific file is merged into
            // the cache and deleted.
            cacheService.switchCache("audio_cache.dat");

            cacheService.mergeAndDelete("Radio223631_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio223631.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clearing the flag lets the next onStart bind again.
            connectedTask = null;
        }
    };

    /**
     * Each tick flips the time text's visibility. It is started on a Paused broadcast or when
     * binding to a paused player; every stop site also sets the view VISIBLE, because stopping
     * between ticks could otherwise leave the text hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                // Blink text-view.
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Update the seek-bar progress.
    private Runnable progressUpdater = new Runnable() {
        // Shows the service's position in the seek bar when there is one, else only in the time
        // text, and reposts itself after 1000 ms while isPlaying is true, so the loop ends by
        // itself once playback stops or pauses. A position of -1 means none and shows "0:00".
        // syncPlayback and the Playing broadcast start the loop.
        @Override
        public void run() {
            // Ensure that audio service is not null.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Let this run every second until playback completes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Let this run every second until playback completes.
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * False when the cache service is not bound or the path is null or empty, without asking the
     * service; otherwise checks that the file at the service's local path for this name exists.
     */
    private boolean localFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getLocalPath(path)).exists();
    }

    /**
     * Reconciles the cache service's entry for each playlist row in the background and returns
     * whether any entry was changed; onPostExecute then redraws the list. Saved and downloaded
     * entries are checked against the cache preference and the files on disk, and while the player
     * is bound, playback states are moved to the row the service is on. The loops stop early once
     * onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by the creator before execute; the task reads the playlist and both services
         * through it.
         */
        Radio223631 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Set whenever a call changes an entry, so the list is redrawn only when something
            // moved.
            boolean removed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCache = CachePrefs.isCacheEnabled();
                boolean queueDownload = CachePrefs.isAutoDownloadEnabled();
                String uri;
                CacheItem cacheItem;
                if (activity.audioService != null) {
                    // When the service is on a different playlist, currentItem is
                    // AudioItem.empty() instead of the service's track, and the playingThis checks
                    // below keep any row from taking a playback state.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A saved entry loses its saved flag when caching is off or its
                                // file is gone. An unsaved DOWNLOADED entry becomes saved when
                                // caching is on and the file exists, and drops to NONE otherwise.
                                // Example: caching disabled and an entry in DOWNLOADED gives state
                                // NONE and removed true.
                                if (cacheItem.saved) {
                                    if (!(keepCache && activity.localFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setSaved(uri, false);
                                        removed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.localFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    removed = true;
                                }

                                // With auto-download on, a QUEUED entry is queued again, but only
                                // for downloadable, non-live items. A PLAYING or STREAMING entry
                                // on any row that is not the service's current item of this
                                // playlist is set to STOPPED, which clears states left from
                                // earlier playback.
                                CacheItem.CacheState currentState = cacheItem.state;
                                if (queueDownload && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrentItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    removed = true;
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // chosen by isStreaming, and PAUSED while paused; when the player is
                            // neither, continue leaves its entry as it is.
                            if (playingThis && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setStatus(uri, newState);
                                removed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the saved and downloaded checks run, with the
                    // same rules as above; playback states are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCache && activity.localFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && activity.localFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setSaved(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                removed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // Boxed for onPostExecute, which unboxes it.
            return new Boolean(removed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean removed = (Boolean) result;
            // Nothing is redrawn after cancellation, when no entry changed, or when the list view
            // is gone.
            if (!isCancelled() && removed.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles player broadcasts registered in onStart. Every broadcast is dropped unless the
     * service's playlist isSameAs this activity's, so a player busy with another playlist does not
     * change these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            // The state extra must name an AudioService.PlayerState constant; Enum.valueOf throws
            // for any other value, including null.
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new now-playing text, the play state, and a steady
                    // "0:00" with the seek bar at 0.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing resets the time to "0:00" and shows it steadily.
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // syncPlayback restarts the one-second progress loop, which ended when
                    // playback last stopped.
                    case Playing:
                        syncPlayback();
                        updatePlayControls(true);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // The seek bar is looked up again here because onStop clears the cached
                    // reference.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null) {
                            if (timeView != null) {
                                blinker.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A null status or the "no track" text stays on screen; any other title,
                        // such as the last track's, is blanked once playback stops.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                            break;

                        setTitleText("");
                        break;
                }

                // Every state change redraws the list so the highlighted row follows the player.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Ensure a valid adapter:
                if (adapter != null) {
                    // Notify the adapter to update its display
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0; without a seek bar only the time text is
                // updated.
                if (seekBar != null) {
                    // Update seekBar to position in file.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. While stopped, other text is blanked
                // unless the current title is already the "no track" string, matching the Stopped
                // handling above. Example: stopped with the title "Listening to X" yields "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title when present.
                String message = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles playlist manager results. A loaded or expanded playlist replaces the field with the
     * manager's current playlist, keeps the shuffle mode, resets repeat to OFF, and goes to the
     * service and the list; a missing saved playlist triggers expansion from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needPlay is true when the bound service has no playlist or holds one equal to
                // the old field, and stays false without a bound service, which keeps the
                // audioService call in the needPlay step below from running on null.
                boolean needPlay = false;
                if (audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null) {
                        if (!playlist1.isSameAs(playlist)) {
                            needPlay = false;
                        }
                        else {
                            needPlay = true;
                        }
                    }
                    else {
                        needPlay = true;
                    }
                }

                // Set playback mode for the playlist:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle mode of the old playlist, or
                // of the service, carries over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();

                // Get the loaded playlist from the manager:
                Playlist loadedPlaylist = Radio223631_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the loaded playlist:
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist keeps the service's current track selected in the new
                    // list; the needPlay step afterwards also hands it to a service that had no
                    // playlist.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();  // Save playlist so it is available for the next run.

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Show the current track, state of playback.
                    syncPlayback();

                    // As in onServiceConnected: a player already paused on this playlist sends no
                    // Paused broadcast, so the blinking is started here.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                reloadPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist minus the save, since reloadPlaylist
                // asked the manager to save after expanding; the progress action started by
                // reloadPlaylist is hidden at the end whether or not a playlist came back.
                boolean needPlay = false;
                if (audioService != null) {
                    Playlist playlist1 = audioService.getPlaylist();
                    if (playlist1 != null) {
                        if (!playlist1.isSameAs(playlist)) {
                            needPlay = false;
                        }
                        else {
                            needPlay = true;
                        }
                    }
                    else {
                        needPlay = true;
                    }
                }

                // Set playback mode for the playlist:
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();

                // Get the expanded playlist from the manager:
                Playlist loadedPlaylist = Radio223631_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the expanded playlist:
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (needPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only an
                // expansion error has a visible effect here: it ends the progress action, which
                // otherwise stays up until onStop.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the playlist to the audio service, keeping the service's current track selected
     * in it when the service was playing a matching playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. A service that has no
        // playlist yet gets the new one handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null) {
                Playlist.prepare();

                // Compared against the current field, not newPlaylist. If the service already
                // holds the field's playlist, no index is carried over. Otherwise the service's
                // playlist must be the same list as the new one, or the method returns without
                // handing anything over.
                if (!previousPlaylist.matches((Object) playlist)) {
                    if (!previousPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service playlist's current index is kept if it still points at the
                    // service's current item. Otherwise the item is searched for in the new
                    // playlist, first as an item and then by URI. Example: the service plays the
                    // item at index 4 of its list and the new list holds it at 5, so the new
                    // current index becomes 5.
                    int indexToPlay = previousPlaylist.getCurrentIndex();
                    if (indexToPlay == -1 ||
                            !AudioItem.areSame(previousPlaylist.getItem(indexToPlay), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Find the matching track, if it exists:
                            indexToPlay = newPlaylist.indexOf(currentItem);
                            if (indexToPlay == -1) {
                                indexToPlay = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            indexToPlay = -1;
                        }
                    }

                    // Not found (-1) leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(indexToPlay)) {
                        newPlaylist.setCurrentIndex(indexToPlay);
                    }
                }

                // Keep the service's player state in the new playlist.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached on every path except the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Filled by loadTrackInfo or the track-info helpers, shown by onPrepareDialog for
     * SHOWING_INFO, and saved and restored across recreation so the dialog reappears with the same
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info lookup is running. It is saved when non-null, and onCreate then counts
     * the dialog as showing, which makes it load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * Compared in hasNewHtml and kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * autoPlayPending and autoPlayTrack are the two auto-play requests consumed by
     * onServiceConnected and refreshPlaylistView. needRefresh decides whether the refresh menu
     * item is kept; playlistExpandable decides whether the playlist goes through the manager.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    private boolean needRefresh;

    boolean showingTrackInfo;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheTask;
    private CacheEvents connectedTask;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private TextView titleView;

    /**
     * Formats readable text describing what is currently playing.
     * @param item The item that is currently playing.
     * @return A String describing what is playing
     */
    private String describeNowPlaying(final AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
        // remote items. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
        // 1999)", plus a space and the URI when remote. Without a title the URI is used, and with
        // neither the empty string goes into the listening_to format.
        String trackTitle = "";
        if (item != null) {
            String title = item.title;

            // Show album and artist if present:
            if (title != null && title.length() > 0) {
                trackTitle = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    // Title is empty, use file name instead.
                    trackTitle = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers of setAsSound must pass one of the three types.
     */
    private String soundTypeName(final int requestCode) {
        int result = -1;
        switch (requestCode) {
            case RingtoneManager.TYPE_RINGTONE: result = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: result = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: result = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException(("Invalid type: " + requestCode));
        }

        return getString(result);
    }

    /**
     * Codes 1, 2 and 3 stand for ringtone, notification and alarm. With storage permission granted
     * the sound is set at once and the pending request cleared. Otherwise a rationale dialog or
     * the system request is shown; the code doubles as the permission request code so
     * onRequestPermissionsResult can map it back, and pendingItemIndex supplies the row. A granted
     * permission with any other code sets nothing.
     */
    private void setSoundWithPermission(final int code, final int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (code) {
                case 1: setAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSound(index, RingtoneManager.TYPE_ALARM); break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String soundName = getString(R.string.file_save_permission_request);

                // Show Dialog to get permission:
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button uses pendingRequestCode, which equals code here
                        // unless another request replaced it while the dialog was open.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio223631.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Reset the pending request on cancel:
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showChoiceDialog(soundName, listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, code);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing maxAge in milliseconds. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver rebuild from resources. onCreate and onRestart pass 86400000 (24 hours); onCreate
     * passes 0 when a track-info dialog was open.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.action.LOAD", null,
                this, Radio223631_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223631_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Both buttons share one listener, which tells them apart by which; back or a touch outside
     * calls cancelListener instead, so every way out reaches one of them.
     */
    private void showChoiceDialog(String soundType,
                                  final DialogInterface.OnClickListener listener,
                                  final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        String message = soundType;
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        // create alert dialog
        android.support.v7.app.AlertDialog alertDialog = builder.create();

        // show it:
        alertDialog.show();
    }

    /**
     * Called once a lookup ends. It clears the task and pending item at once and posts the rest to
     * the main thread, since callers can be background callbacks. The posted step removes the
     * progress dialog, builds the fields shown by SHOWING_INFO, and opens it.
     */
    void loadTrackInfo(final AudioItem item, final LookupResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO);

                    String title = "";
                    String artist = "";
                    String album = "";
                    String year = "";
                    String shoutcast = "";

                    String newLine = System.getProperty("line.separator");
                    // An empty result is recognised by identity with LookupResult.empty(), as
                    // passed by onPrepareDialog for streams it skips; such a result and null show
                    // only the item title, with the artist, album and year fields empty.
                    if (result != null && result != LookupResult.empty()) {
                        title = item.title;
                        // A song title from the stream goes after a blank line below the item
                        // title.
                        if (result.getSongTitle().length() > 0) {
                            title += newLine + newLine + result.getSongTitle();
                        }

                        // Any non-zero status value counts as online.
                        shoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        // Each figure gets its own line. Example: status 1 gives the online line,
                        // then the current and unique listener line, the peak, the maximum and the
                        // bitrate.
                        shoutcast += newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcast += newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcast += newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcast += newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;

                    // A new result starts the dialog at the top rather than at a previous scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(SHOWING_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // The steps of a lookup that the track-info helpers Radio223631TrackInfoListener and $17 take on this activity.
    void resetLookupState() { infoTask = null; pendingItem = null; }
    void refreshTrackInfoTitle() { trackInfoScrollY = 0; }
    void prepareTrackInfoDialog() { supportInvalidateOptionsMenu(); }

    /** Sets the shuffle mode and stores it in the preferences.
     *
     * @param newMode New value for shuffle mode.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String alertMessage) {
        // Sets the mode on the activity's playlist and on the service's, which may be a different
        // instance, so the change holds whichever one plays next. Stored under "PLAYLIST_MODE" in
        // getPrefs(). Menu items pass a null message and get no toast.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertMessage) {
        // Unlike shuffle, repeat reaches the service through setRepeatMode rather than its
        // playlist field; stored under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (alertMessage != null && alertMessage.length() > 0) {
            showToast(alertMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created lazily with empty text; a null or empty message shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Used on API 23 and later when the app may not write system settings. The positive button
     * opens the system screen for this package with RESULT_WRITE_SETTINGS, and onActivityResult
     * checks again and continues with setSoundWithPermission using the pending code and row.
     */
    private void requestWriteSettings(final int code, final int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;

        String soundName = getString(R.string.write_settings_permission_request);

        // Show Dialog to get permission:
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        startActivityForResult(intent, RESULT_WRITE_SETTINGS);
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        // Reset the pending request on cancel:
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showChoiceDialog(soundName, listener, cancelListener);
    }

    /**
     * Caches the time view on first use and does nothing when the layout lacks it; onStop leaves
     * this reference in place.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Defaults until applyToolbarTheme resolves colors.
     */
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * -1 means resolve from the toolbar_theme attribute; any other value is taken as the color
     * itself, as onToolbarSwatchReady passes its text color. If the attribute does not resolve,
     * themeColor keeps its previous value. The color tints the play, pause and stop icons with
     * SRC_IN and colors the title and time text.
     */
    private void applyToolbarTheme(final int themeAttr) {
        if (themeAttr == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            themeColor = themeAttr;
        }

        tintColor = themeColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView imageView1 = (ImageView) findViewById(R.id.play);
        if (imageView1 != null) {
            imageView1.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(themeColor);
        }

        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setAsSound(final int index, final int requestCode) {
        // Each refusal names the sound type through soundTypeName. Checks run in order: mounted
        // external storage, a valid row, not a live stream, and for ringtones a phone radio. Only
        // then does SetRingtoneService get the item, the playlist folder and the type; its result
        // arrives as a broadcast to SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem newItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (newItem != null) {
                if (newItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(requestCode)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && requestCode == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class)
                            .putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", newItem)
                            .putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                            .putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", requestCode);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTitleText(String text) {
        // statusText is recorded even when the view is missing; it is saved with the instance
        // state and compared against the "no track" text by the player receiver.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void playTrack(final int index) {
        // Sets the index on the playlist before reading the item through the adapter, hands the
        // playlist to the service, and sends a play intent with the track index. If the service is
        // not bound yet, the same intent is used to bind, and onServiceConnected then updates the
        // views.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the list adapter:
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

        // Get the selected item:
        AudioItem newItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (newItem != null && audioService != null) {
            AudioService service = audioService;

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            // Action and class come from the bound service, so the intent reaches the same service
            // class that is bound.
            Intent audioIntent = new Intent(service.getPlayAction(), null, this, service.getClass());
            audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            startService(audioIntent);

            // syncPlayback sets the title only while titleView is null, so clearing it makes the
            // new track's title appear.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayback();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) { // Ignore invalid selection
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Always returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String eventName() {
        String eventName = "Radio";

        eventName = eventName.toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources
     * and shows the progress UI meanwhile.
     */
    private void reloadPlaylist() {
        // The starting playlist, with path, modes and id, reaches the manager through
        // setCurrentPlaylist before the service starts, not through the intent; the intent carries
        // only the resource array ids, the file name and the request to save after expanding.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio223631_PlaylistManager.class);

        // Build the initial playlist:
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio223631/radio_playlist_459998_260045_223631";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio223631_PlaylistManager.setCurrentPlaylist(builder.build());

        // Pass the track resources to expand:
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio223631_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio223631_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio223631_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio223631_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223631_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Stays up until PLAYLIST_EXPANDED, an expansion error, or onStop.
        showRefreshAction();
    }

    private void refreshPlaylistView() {
        // Create selection list:
        if (playlistView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps its
        // listeners and row layout.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio223631);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the first visible row stored by savePlaybackState under "listIndex".
        final SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
        if (saved != null) {
            int index = saved.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play requests are handled here only with a playlist and a bound service; otherwise
        // onServiceConnected takes them up later.
        if (playlist != null && audioService != null) {
            boolean needPlay = false;

            if (autoPlayTrack >= 0) {
                needPlay = playlist.isSameAs(audioService.getPlaylist());

                // The condition groups as isStopped() || (isPaused() && !needPlay). Playback
                // starts while the service is stopped, or while it is paused on some other
                // playlist. Rewriting it without explicit parentheses changes that grouping.
                if (audioService.isStopped() || audioService.isPaused() && !needPlay) {
                    playTrack(autoPlayTrack);
                }

                // Cleared even when the condition above did not start playback, so the request
                // runs at most once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                needPlay = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !needPlay) {
                    playTrack(0);
                }
            }
            else {
                // No request to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file for shuffle and repeat modes, separate from the activity-private
     * getPreferences file that holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlayMode() {
        // Precedence: the activity's playlist, then the bound service, then SEQUENTIAL when
        // neither exists.
        Playlist.ShuffleMode newMode = null;
        if (newMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            newMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return newMode;
    }

    /**
     * Writes the first fully visible row, and with a playlist its player state name and current
     * index, to the activity-private preferences. Nothing is written without a layout manager, and
     * a list with no fully visible row stores 0.
     */
    private void savePlaybackState() {
        // Save the current position in the playlist.
        if (layoutManager != null) {
            // Get the first completely visible item position (-1 if none)
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            final SharedPreferences saved = getPreferences(Context.MODE_PRIVATE);
            if (saved != null) {
                SharedPreferences.Editor editor = saved.edit();
                if (editor != null) {
                    // Save list index of first item shown on screen.
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while bound and when the service's playlist isSameAs the field; every player
     * broadcast is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result;
        // Before API 23 there is no runtime grant for writing settings, so it counts as allowed.
        if (Build.VERSION.SDK_INT < 23) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhone() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager counts as having a phone; PHONE_TYPE_NONE means no
        // phone.
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    private void showRefreshAction() {
        // Before the menu exists the request is only recorded, and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRequested = false;
        } else {
            progressRequested = true;
        }
    }

    /**
     * Hides the progress UI for a lengthy operation.
     */
    private void hideRefreshAction() {
        // Clears the deferred request too, so a later menu creation does not show progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRequested = false;
    }

    private void syncPlayback() {
        // Acts only when the service is bound and playing this playlist. The title is set only
        // while titleView is null, which holds after onStop or playTrack cleared it. The progress
        // loop starts after 1000 ms when playing, and the buttons follow isPlaying.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText()); // Show what is playing.
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormat.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Kick off the audio progress updating.
                    if (timeView != null) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    // Shows the pause button while this playlist is playing, the play button otherwise.
    private void updatePlayControls(boolean playing) {
        // Playing another playlist still shows the play button here.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.action.SAVE", null,
                this, Radio223631_PlaylistManager.class);

        // The manager takes the playlist from setCurrentPlaylist, not from the intent, so the
        // static is set before the service starts.
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223631_playlist.json");
        Radio223631_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Back from the system settings screen: the pending request continues only if both parts
        // are still set; a refusal clears them.
        if (requestCode == RESULT_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // permission denied...
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View targetView) {
        if (targetView != null) {
            int id = targetView.getId();
            // Play hands the activity's playlist to the service and plays its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Create a new Intent for our service:
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                // With the player on this playlist, previous and next go to the service; otherwise
                // only the local current index moves and the list is redrawn to highlight it.
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    // Ensure a valid adapter:
                    if (adapter != null) {
                        // Notify the adapter to update its display (highlight current song).
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    // Ensure a valid adapter:
                    if (adapter != null) {
                        // Notify the adapter to update its display (highlight current song).
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, reading the current one through
                // getDefaultPlayMode.
                if (getDefaultPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing mode counts as OFF; each click moves OFF to ONE_TRACK to ALL_TRACKS
                // and back to OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, int position) {
        // The group id names the action and the item id carries the row position, which
        // onContextItemSelected reads back. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // Track menu title:
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also requires a phone radio, matching the check in setAsSound.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are row positions as set in onCreateItemContextMenu; groups 11 to 19 are
        // handled here as well. Unknown groups and NO_POSITION go to the superclass, and handled
        // groups return true.
        int position = item.getItemId(); // Item index
        if (position != RecyclerView.NO_POSITION) {
            int group = item.getGroupId();
            switch (group) {
                case 6: {
                    // Track info
                    if (playlist != null) {
                        AudioItem newItem = playlist.getItem(position);
                        if (newItem != null) {
                            newItem.source.isLiveStream();

                            // Only the item is recorded; onPrepareDialog for GETTING_INFO starts
                            // the lookup when the dialog shows.
                            pendingItem = newItem;
                            showDialog(GETTING_INFO);
                        }
                    }

                    break;
                }

                case 1: {
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first, then storage permission inside
                        // setSoundWithPermission; the notification and alarm cases below follow
                        // the same order.
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }

                    break;
                }

                case 2: {
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }

                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }

                    break;
                }

                case 4: {
                    // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // Get the selected item:
                            AudioItem newItem = playlist.getItem(position);
                            if (newItem != null) {
                                // Uses the same text format as the share action in the options
                                // menu.
                                String message = describeNowPlaying(newItem);
                                if (message.length() == 0) {
                                    message = AppInfo.getName(this, accentColor);
                                    message = getString(R.string.listening_to, message);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Groups 14 and 15 both play the row.
                case 14:
                case 15: {
                    playTrack(position);

                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // Pause and stop act only when the row is the service's current track of this
                // playlist; other rows are ignored.
                case 16: {
                    // Pause
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }

                    break;
                }

                case 17: {
                    // Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);

                        Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(audioIntent);
                    }

                    break;
                }

                case 18: {
                    // Recover
                    boolean needRefresh = false;

                    // For the service's current track of this playlist, the player is reset and
                    // the cached progress for its URI set to 0; for any other row only the cached
                    // progress is reset, and only with a bound cache service.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }

                            needRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                            needRefresh = true;
                        }
                    }

                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }

                case 11: {
                    // Download and play
                    if (playlist != null) {
                        AudioItem newItem = playlist.getItem(position);
                        if (newItem != null && (newItem.isDownloadable() && !newItem.source.isLiveStream())) {

                            // PendingIntent.getService with flags 0 returns an existing
                            // PendingIntent for an equal intent and request code, keeping its old
                            // extras; provided RequestCodes.next() gives a new value each call,
                            // this request's track index and playlist extras are the ones
                            // delivered. The load intent gets its own code in the same way.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String uri = newItem.uri;
                            String title = newItem.title;

                            // Cache and play the audio associated with the selected item:
                            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent names the track, player type, playlist id and the
                            // manager's action prefix, and carries a nested PendingIntent for
                            // loading the saved playlist.
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio223631_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio223631_PlaylistManager.createLoadIntent(this, "Radio223631_playlist.json");
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // The bound cache service receives autoPlayIntent with the download
                            // call; without a bound service the same request goes as a DOWNLOAD
                            // intent with the AUTOPLAY flag set.
                            if (autoPlayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                // Without a PendingIntent a toast is shown and the analytics calls
                                // below are skipped.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case 12: {
                    // Download to cache
                    if (playlist != null) {
                        AudioItem newItem = playlist.getItem(position);
                        // Queued for download without playing; live streams and non-downloadable
                        // items are skipped.
                        if (newItem != null && (newItem.isDownloadable() && !newItem.source.isLiveStream())) {
                            // Cache the audio associated with the selected item:
                            if (cacheService != null) {
                                cacheService.enqueueDownload(newItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", newItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancel needs the bound service; there is no intent route here as for download
                // and delete.
                case 13: {
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem newItem = playlist.getItem(position);
                        if (newItem != null) {
                            cacheService.cancelDownload(newItem.uri);
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete from cache
                    if (playlist != null) {
                        AudioItem newItem = playlist.getItem(position);
                        if (newItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(newItem.uri); // Removes cache.
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", newItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart to register receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio223631_activity_title);   // Use unique title

        // The player controls are inflated into the stub before the buttons are looked up, since
        // the buttons live in the inflated layout.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            // Configure the ViewStub to inflate player interface here:
            controlsViewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of one from
            // the stub.
            controlsViewStub.setInflatedId(View.NO_ID);
            // Inflate the player controls.
            View inflatedView = controlsViewStub.inflate();

            if (inflatedView == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this); // Adds click listener to pause button.
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this); // Adds click listener to stop button.
        }

        // Get the playlist RecyclerView from the main layout:
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list is set up before anything that might call refreshPlaylistView, which returns
        // early without playlistView.
        playlistView.setHasFixedSize(true);

        // Create a layout manager that assigns items to a vertical list:
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean wasShowingTrackInfo = false;

        // A lookup still running at save time counts as an open info dialog, which lowers the load
        // age to 0 below.
        if (savedInstanceState != null) {
            // Restore state from a previous configuration change.
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // play the track again.
        Intent newIntent = getIntent();
        if (newIntent != null && savedInstanceState == null) {
            autoPlayTrack = newIntent.getIntExtra("AutoPlayTrack", -1);
            newIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved JSON (86400000
        // ms, which is 24 hours, or 0 when a track-info dialog was open) and arrives by broadcast;
        // otherwise it is built directly from the resource arrays and shown at once. While the
        // manager is busy, its result arrives through the receiver registered in onStart.
        if (!Radio223631_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio223631_track_types, R.array.Radio223631_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio223631/radio_playlist_459998_260045_223631";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Radio223631_track_files,
                        R.array.Radio223631_track_titles,
                        R.array.Radio223631_track_descriptions,
                        R.array.Radio223631_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Initialize the views:
                refreshPlaylistView();
            }
        } else {
            // After recreation the flags came from the saved state; only a fresh start recomputes
            // them. A running expansion gets its progress action back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio223631_track_types, R.array.Radio223631_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio223631_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Note: Audio service is bound in onStart().

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 resolves the colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    /**
     * Dialogs are created once per id and filled in onPrepareDialog on each show. Closing the info
     * dialog by OK or cancel clears showingTrackInfo so it is not reopened after recreation.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
     * showDialog creates it fresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;

        switch (id) {
            case SHOWING_INFO: {
                // Dialog for displaying track info.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                result = dialog;

                break;
            }
            case GETTING_INFO: {
                // Create getting track info dialog to report read progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled; without one the dialog is just
                        // dismissed.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO);
                        }
                    }
                });
                result = dialog;

                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon; otherwise it is removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                //Add the drawable to the MenuItem.
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int icon = R.drawable.ic_share_black_24dp;
                    menuItem.setIcon(icon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefresh is set, and a progress request made
        // before the menu existed is replayed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRequested) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, contentAdLayout);
    }

    /**
     * Only the lookup is cancelled here; services and receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handled items set foundOption true and return true. The shuffle items, and repeat items
     * without a playlist, leave it false, so super.onOptionsItemSelected also receives them and
     * its answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean foundOption;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                foundOption = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                foundOption = false;
                break;

            case R.id.repeat_mode_off:
                foundOption = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    foundOption = true;
                }
                break;

            case R.id.repeat_mode_single:
                foundOption = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    foundOption = true;
                }
                break;

            case R.id.repeat_mode_all:
                foundOption = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    foundOption = true;
                }
                break;

            // Reports that there is no current track whatever the player state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                foundOption = true;

                break;
            }

            case R.id.stop: {
                foundOption = true;
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                break;
            }

            // The list position is saved first so refreshPlaylistView scrolls back to it once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState(); // Save list position and playback state in preferences.
                reloadPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                foundOption = true;
                break;

            case R.id.share: {
                String message = "";
                // The message prefers the service's now-playing text, even when the service plays
                // another playlist, and appends the URI of a remote current item. Without a
                // service track it describes this playlist's current item; with nothing at all it
                // falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }

                    AudioItem newItem = audioService.getCurrentItem();
                    if (newItem != null) {
                        if (newItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += newItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem newItem = playlist.getCurrentItem();
                    message = describeNowPlaying(newItem);
                }

                if (message.length() == 0) {
                    message = AppInfo.getName(this, accentColor);
                    message = getString(R.string.listening_to, message);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                foundOption = true;

                break;
            }

            default: {
                foundOption = false;
                break;
            }
        }

        if (!foundOption) {
            if (super.onOptionsItemSelected(item)) {
                // Signal that the event has been consumed.
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved each time the activity leaves the foreground; configChanging,
        // set in onRetainCustomNonConfigurationInstance, is reset here.
        savePlaybackState(); // Save list position and playback state in preferences.

        configChanging = false;
    }

    /**
     * For GETTING_INFO, starts the lookup for pendingItem: live streams use MetadataFetchTask
     * unless hasNewHtml rejects the URL, assets are read by AssetInfoTask from an opened file
     * descriptor, and other items go through UrlInfoTask. For SHOWING_INFO, fills each section and
     * hides the ones that are empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case GETTING_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String url = item.uri;
                        if (hasNewHtml(url)) {
                            pendingItem = item;

                            MetadataFetchTask task = new MetadataFetchTask(new Radio223631LookupListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            loadTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener completeHandler = new Radio223631TrackInfoListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(completeHandler);
                            infoTask = task;
                            try {
                                String fromUri = item.uri; // File name of the asset.
                                String folder = playlist != null ? playlist.folder : null; // The asset folder.
                                // Asset URIs are relative to the playlist folder when there is
                                // one. Example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fromUri = folder + "/" + fromUri;
                                }

                                AssetFileDescriptor assetFd = getAssets().openFd(fromUri);
                                task.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                // A missing asset still leads to a dialog: the fallback runnable
                                // is posted in place of a task.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio223631FallbackTrackInfo(this, item));
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(completeHandler);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        // Without a pending item, such as after a failed restore, the progress
                        // dialog is removed after preparation returns and a toast tells of it.
                        handler.post(new Radio223631ErrorToast(this));
                    }
                }

                break;
            }
            case SHOWING_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing title shows the "no title" string rather than an empty line.
                        String value = trackInfoTitle;
                        if (value == null || value.length() == 0) {
                            value = getString(R.string.track_has_no_title);
                        }
                        textView.setText(value);
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);

                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider and text of each section show or hide together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        final TextView descriptionView = descriptionTextView;
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll applies after the new text has been laid
                                // out; trackInfoScrollY was restored in onCreate or reset to 0 by
                                // loadTrackInfo.
                                scrollView.post(new Runnable() { public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from setSoundWithPermission. An empty result array, as on a
        // cancelled request, sets nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are re-read: a manager status of EXPANDED runs the expansion
        // again, and SAVED reloads the saved playlist with the 24-hour limit.
        if (playlistExpandable) {
            AdHelper.reset();

            // Get playlist manager status:
            PlaylistStatus status = Radio223631_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that a configuration change is in progress.
        configChanging = true;

        // configChanging marks that the activity is being recreated for a configuration change;
        // onPause resets it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. The scroll offset is written only while the info
        // dialog shows; otherwise onCreate defaults it to 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRequested);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each guarded so repeated starts do
     * not double up. The player is bound with a START action and a PLAYER_TYPE extra. The
     * syncPlayback call at the end covers a service that is already connected; a new bind updates
     * the views in onServiceConnected instead.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind audio service when entering the app:
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app459998.Radio223631.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Sync playback when activity is recreated during playback (i.e. screen rotation).
        syncPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on leaving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio223631_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Reconciliation is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so they are looked up again, and the title is set by the next
        // syncPlayback.
        titleView = null;
        seekBar = null;

        hideRefreshAction();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch color of -1 leaves the controls background alone; the text color goes to
     * applyToolbarTheme, where -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                int backgroundColor = toolbarColor;
                llMusicControls.setBackgroundColor(backgroundColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Analytics name and type for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio223631_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
}
