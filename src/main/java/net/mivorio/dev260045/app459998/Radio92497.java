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

/**
 * <code>Radio92497</code> shows the radio playlist and its playback controls.
 * It hosts a RecyclerView for displaying and controlling playlist items.
 */
public class Radio92497 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shows one row per playlist track. Its adapter is the PlaylistAdapter created in
     * refreshPlaylistView, and several methods cast it back to that type or ask it to redraw all
     * rows after a state change.
     */
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaylistState for the first fully visible row, and used by refreshPlaylistView
     * to scroll back to that saved row, so a refresh or restart keeps the user's place in the
     * list.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Shared by every instance of this activity. In the shown code it is only consulted by
     * isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean debugEnabled = true;

    /**
     * Reconciles the cache service's per-track records with the files on disk and with what the
     * player is doing, off the UI thread. It is created and started by cacheServiceConnection once
     * the cache service is bound, and cancelled in onStop. It returns a Boolean that tells
     * onPostExecute whether any record changed and the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(), because doInBackground and onPostExecute dereference
         * it without a null check.
         */
        Radio92497 activity;

        /**
         * Walks every playlist index and changes records only for URLs the cache service already
         * knows. With the audio service bound it also corrects playback states (stale PLAYING or
         * STREAMING becomes STOPPED, and the current track gets STREAMING, PLAYING or PAUSED).
         * Without the service it only checks the files. Each loop re-tests isCancelled() on every
         * pass, so a cancel from onStop ends the scan at the next track.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both preferences are read once per run. When caching is off, every saved or
                // downloaded record fails the file check below and is demoted.
                boolean cacheFiles = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing a different playlist, currentItem is the empty
                    // item, so no track here matches it and none is treated as playing.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean itemPlaying = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked saved whose file is missing, or that exists
                                // while caching is disabled, loses its saved flag and counts as a
                                // change.
                                if (cacheItem.saved) {
                                    // Cached, so verify the file still exists.
                                    boolean okay = cacheFiles && activity.hasCacheFile(cacheItem.fileName);
                                    if (!okay) {
                                        activity.audioCacheService.setSaved(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded, so the file should already exist.
                                    boolean okay = cacheFiles && activity.hasCacheFile(cacheItem.fileName);
                                    // A DOWNLOADED record is promoted to saved when its file is
                                    // present and reset to NONE when it is not. Either outcome
                                    // counts as a change.
                                    if (okay) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is handed to the download
                                // queue, but only when the item reports itself downloadable and is
                                // not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !itemPlaying)) {
                                    // A track still marked as playing or streaming is marked
                                    // STOPPED unless it is the current item of the playlist the
                                    // service is playing.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // Runs for any track the service holds as current, whether or not the
                            // cache service knows its URL. When the player is neither playing nor
                            // paused, the continue leaves the status alone and updated is not set
                            // for this track.
                            if (playlistPlaying && itemPlaying) {
                                // Make sure the current track shows its playback state
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No audio service yet, so only the file checks run and playback states are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // Cached, so verify the file still exists.
                                    if (cacheFiles && activity.hasCacheFile(cacheItem.fileName)) {
                                        // The saved flag is still accurate, so this track is
                                        // skipped without setting updated.
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Only DOWNLOADED records need checking here. Every other
                                        // unsaved state is skipped without setting updated.
                                        continue;
                                    }
                                    if (cacheFiles && activity.hasCacheFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a record was changed by one of the two
                                // branches above.
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed flag is what onPostExecute unboxes to decide whether to redraw.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        // Run on UI thread when done
        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the UI thread. The redraw happens only when the task was not cancelled,
            // something changed, and the list view still exists.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * <code>AudioServiceReceiver</code> receives and processes
     * broadcasts sent by the `AudioService` when playback state has
     * changed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from the audio service. The playlist check comes first, so
         * any broadcast, including an error, is dropped while the service is playing some other
         * playlist.
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                // Not from this playlist, so ignore
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState constant name. valueOf throws
                // IllegalArgumentException for any other string and NullPointerException when the
                // extra is missing.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing: show the service's now-playing text, show pause instead of play,
                    // stop any pause blink, and zero the seek bar and the time readout.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: zero the progress, show play, stop blinking, and blank the title
                    // unless it already shows the no-track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: refreshPlaybackUi re-syncs the title and time and restarts the
                    // one-second progressUpdater loop.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused: play becomes visible again and the time readout starts blinking
                    // until the next state change.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows so that per-track state in the list matches
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is used both as seek bar progress and as TimeFormat input, so
                    // both must use the same unit the service reports.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no-track string. When the service is
                // stopped and the title is showing something other than that string, the new text
                // is replaced by an empty title instead of being shown.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String error = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * <code>AudioCacheServiceReceiver</code> receives broadcasts sent
     * by the `AudioCacheService`.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles results from Radio92497_PlaylistManager, which loadPlaylist, expandPlaylist and
     * savePlaylist start. The resulting playlist is not carried in the intent; it is read from the
     * manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Called by the Android framework when an `Intent` is broadcast.
         *
         * @param context
         * Context in which receiver is running.
         *
         * @param intent
         * The intent that was broadcast.
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service has
                // no playlist or holds one matching the old playlist, so the service is moved to
                // the new object only when it was not busy with some other list.
                boolean syncQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load. The shuffle mode is read before the swap,
                // so it comes from the old playlist, or from the service, or defaults to
                // SEQUENTIAL.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio92497_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track and player state
                    // into the new playlist first, so the list highlights the right row once it is
                    // redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is saved straight back through the manager. The expanded
                    // branch below does not save here, because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (syncQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // If this playlist is paused in the service, the time readout blinks, matching
                    // what the Paused broadcast would have done.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        // Make the current time readout blink while paused
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A load that produced nothing falls back to a full expansion from the resource
                // arrays, which also shows the refresh progress.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncQueue = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio92497_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (syncQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh indicator that expandPlaylist started, whether or not a
                // playlist came back.
                hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            } else if ("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws on
                    // anything else.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    // Only an expansion error changes the screen, by ending the refresh indicator.
                    // Load and save errors are ignored.
                    switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Called by the Android framework when an `Intent` is broadcast.
         *
         * @param context
         * Context in which receiver is running.
         *
         * @param intent
         * The intent that was broadcast.
         */
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Set ringtone success
            } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
                // Set ringtone failure
            }
        }
    }

    // Group ids of the track context menu.  0 is reserved for Android.
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Group ids 1 to 3 are also used as the permission request codes in requestRingtonePermission,
     * and onRequestPermissionsResult maps them back to a RingtoneManager type. Their values must
     * stay distinct from any other request code this activity uses.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int AUDIO_CONTEXT_MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in validatedContextItemSelected, which onContextItemSelected
     * reaches through its default branch. For every group, the menu item id carries the track's
     * playlist position.
     */
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int AUDIO_CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int AUDIO_CONTEXT_MENU_GROUP_STOP_AFTER_THIS_TRACK = 18;
    private static final int AUDIO_CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it, and it
     * differs from the group ids used as permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means not yet resolved. onCreate replaces it with the theme color, which is later passed
     * to AppInfo.getName for the share fallback text.
     */
    int accentColor = -1;

    /**
     * These receivers are non-null exactly while they are registered, between onStart and onStop.
     * The null checks in onStart prevent registering the same type twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // Pending values used when asking the user for permissions
    private int pendingPermissionType = -1;
    /**
     * Both stay -1 while nothing is pending. Type holds a set-sound group id (1 to 3) and track
     * holds a playlist position. Every dialog outcome, permission result and failed settings
     * return resets both.
     */
    private int pendingPermissionTrack = -1;

    /**
     * A single Toast is reused, so quick repeated taps on shuffle or repeat replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;

    /**
     * Both colors are overwritten by applyToolbarTheme, which onCreate calls before the controls
     * are shown.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private CacheEvents trackInfoLoader;
    /**
     * The track whose info is being looked up. The context menu sets it, preparing DIALOG_PROGRESS
     * starts the lookup with it, and showTrackInfo or a cancel clears it. It is saved across
     * recreation under GettingTrackInfo.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running lookup task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Restored from and saved to the bundle under LastBad7Html. isNewBadHtml compares a live
     * stream URL against it to decide whether a metadata fetch runs.
     */
    volatile String lastBadHtml;

    /**
     * The control buttons are looked up lazily with findViewById and kept once they are found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView currentTimeView;

    /**
     * serviceBinding is set as soon as a bind is requested, so that onStart and playTrack do not
     * bind twice before onServiceConnected sets serviceBound. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Null until AudioServiceConnection reports the service. Most callers check for null before
     * using it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls whether the share entry is added to the track context menu and whether its
     * selection is acted on.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and forced onto the
     * action bar or removed.
     */
    private boolean shareVisible = true;

    /**
     * True while the track info dialog should be shown. It is saved across recreation and, in
     * onCreate, makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It selects the asynchronous load path in onCreate, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Requests playing track 0 once both the playlist and the service are ready. It is checked
     * after autoPlayTrack in refreshPlaylistView and in onServiceConnected.
     */
    private boolean autoPlayPending;
    /**
     * The phase for the next blink tick: true means the next tick makes the time readout visible.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Null until the options menu exists. showRefreshProgress falls back to the refreshInProgress
     * flag while it is null.
     */
    private MenuItem refreshMenuItem;
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity is constructed, so it posts to the activity's main thread. The
     * lookup paths use it to run dialog updates there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It is read only on a fresh
     * launch, and both auto-play paths reset it to -1 after acting on it.
     */
    private int autoPlayTrack = -1;
    /**
     * refreshInProgress remembers that progress should be shown once the menu item exists.
     * refreshAvailable decides whether the refresh menu item is kept. Both are saved across
     * recreation.
     */
    private boolean refreshInProgress;
    private boolean refreshAvailable;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the view was missing. It is compared
     * against the no-track string and saved under StatusText.
     */
    private String statusText;

    // Toggles the current time readout on and off
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips the time readout between visible and invisible. stopBlinking later
        // forces it back to visible so it never stays hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the seek bar and the time text, and reposts itself every
     * 1000 ms only while the service reports playing. A pause or stop therefore ends the loop on
     * the next tick. A position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, available album, artist and year follow in
     * brackets, for example title Song, album A, year 1999 gives "Song (A, 1999)", and artist B
     * alone gives "Song (B)". Remote items then append a space and their URI. Without a title the
     * URI alone is used. The result is always passed through the listening_to string resource.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                // Use metadata to build text
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                // No metadata, just use url
                nowPlaying = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer platforms
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Starts a full rebuild of the playlist. It seeds the manager's static current playlist with
     * an expander-built one (fixed asset path, automatic expansion, current shuffle, repeat off,
     * class name as id), then sends the EXPAND action with the resource array ids and the JSON
     * file name and asks for a save afterwards. The result returns as PLAYLIST_EXPANDED or ERROR,
     * and the refresh indicator is shown meanwhile.
     */
    private void expandPlaylist() {
        final Intent prepareIntent =
                new Intent("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Radio92497_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92497/radio_playlist_459998_260045_92497";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio92497_PlaylistManager.setCurrentPlaylist(expander.build());
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio92497_track_files);
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio92497_track_titles);
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio92497_track_descriptions);
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio92497_track_types);
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
                "Radio92497_playlist.json");
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Get fresh playlist
        startService(prepareIntent);
        showRefreshProgress();
    }

    /**
     * The shuffle mode comes from the local playlist first, then from the service, and falls back
     * to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Private preference file shared with setRepeatMode and setShuffleMode, which store the
     * REPEAT_MODE and PLAYLIST_MODE keys in it.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Turns a RingtoneManager type into the user-facing label used in error toasts. Any value
     * other than the three types throws, so callers must pass only those.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // When no TelephonyManager is available this returns true. Only a device that reports
        // PHONE_TYPE_NONE counts as having no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Collapses the refresh action view and clears the deferred flag, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private boolean isPlaylistPlaying() {
        // Compares playlist identity only. A service that is stopped or paused on this playlist
        // still counts as playing it.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewBadHtml(String html) {
        // Null never counts as new, and neither does a value equal to the one last recorded in
        // lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }

    // PlaylistAdapter.ItemClickListener
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to read Radio92497_playlist.json when it is no older than the given age.
     * The outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        final Intent prepareIntent =
                new Intent("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.LOAD", null, this,
                        Radio92497_PlaylistManager.class);
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
                "Radio92497_playlist.json");
        prepareIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(prepareIntent);
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The menu item id is the row position, so onContextItemSelected can find the track again.
        // The group id selects the action. The ringtone entry additionally requires a phone, and
        // each sound entry requires its allowed flag.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SHOW_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService()) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Makes the given track current, hands the playlist to the service and sends the play action
     * with TRACK_INDEX. It binds first when the service is not bound yet; otherwise it refreshes
     * the controls directly.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter. When the adapter or the service is missing, nothing
        // is played, although the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing the cached view makes refreshPlaybackUi write the service's now-playing
            // text into the title again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private boolean hasCacheFile(String fileName) {
        // Returns false for no cache service or a null or empty name. Otherwise it checks the file
        // at the service's local path for that name.
        return audioCacheService != null && fileName != null &&
                fileName.length() > 0 && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    // Copies the current position and state of the service's playlist into the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is handed over with no position changes.
        // When the service's playlist is neither the current one nor the same as the new one, the
        // method returns early and leaves the service's playlist in place.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when that slot still holds the service's
                    // current item. Otherwise the item is searched for in the new playlist, first
                    // by item and then by URI. For example, if the service is at index 4 but its
                    // current item now sits at 6, the new playlist becomes current at 6.
                    int resumeTrack = audioServicePlaylist.getCurrentIndex();
                    if (resumeTrack == -1
                            || !AudioItem.areSame(audioServicePlaylist.getItem(resumeTrack), audioService.getCurrentItem())) {
                        // Index no longer valid or track changed.  Find current track in new playlist.
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            resumeTrack = newPlaylist.indexOf(currentAudioItem);
                            if (resumeTrack == -1) {
                                resumeTrack = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            resumeTrack = -1;
                        }
                    }
                    // An index that was not found (-1) or that is out of range leaves the new
                    // playlist's current index untouched.
                    if (newPlaylist.isValidIndex(resumeTrack)) {
                        newPlaylist.setCurrentIndex(resumeTrack);
                    }
                }
                // Copy over player state
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Second step of setting a sound. It records the pending choice, then either asks for
     * WRITE_EXTERNAL_STORAGE (after a rationale dialog when the platform asks for one) or, when it
     * is already granted, maps the group id to a RingtoneManager type and calls setAsSound at
     * once. The request code is the group id, which onRequestPermissionsResult maps back to a
     * type.
     */
    private void requestRingtonePermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission
                // is requested once the user accepts it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE: // Cancel/Deny
                                {
                                    // Clear pending request
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;

                                }
                                case DialogInterface.BUTTON_POSITIVE: // Allow
                                {
                                    // The request code is read from pendingPermissionType when the
                                    // user taps OK, so the pending values must not be cleared
                                    // before this point.
                                    ActivityCompat
                                            .requestPermissions(Radio92497.this,
                                                    new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                    pendingPermissionType);
                                    break;

                                }
                                default: {
                                    // Clear pending request
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;

                                }
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear pending request
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        } else {
            // Permission to write external storage is granted, go ahead and set the sound
            switch (ringtoneType) {
            // Group ids 1 to 3 map to the ringtone, notification and alarm types. The pending
            // values are cleared right after, because no callback follows this path.
            case AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case AUDIO_CONTEXT_MENU_GROUP_SET_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of setting a sound on platforms that need write-settings access. OK opens the
     * system screen for this package, and the pending type and track must survive until
     * onActivityResult resumes with requestRingtonePermission. Any other outcome clears them.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: // Cancel/Deny
                        {
                            // Clear pending request
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        }
                        case DialogInterface.BUTTON_POSITIVE: // Allow
                        {
                            // User will need to navigate back to app
                            Intent intent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI points the system screen at this app's own entry.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        }
                        default: {
                            // Clear pending request
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;

                        }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending request
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * The intent carries only the file name. The playlist itself is published through the
     * manager's static current playlist, so that assignment must happen before startService.
     * Completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.action.SAVE", null,
                this, Radio92497_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92497_playlist.json");
        Radio92497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible and the manager reports
     * -1), plus the playlist's player state name and current index, in this activity's
     * preferences. refreshPlaylistView reads listIndex back to restore the scroll position.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int savedIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedIndex == -1) {
                savedIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", savedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns or an expansion starts.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then scrolls to the
     * saved row. When the service is bound, a pending auto-play runs only if the service is
     * stopped, or paused on another playlist, so a track already playing here is not restarted.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio92497));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was skipped, so it cannot
                // fire again on a later refresh.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The view is found lazily, so this is a no-op until the controls layout exists.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Also looks up the seek bar lazily, since onStop clears it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * The blink may have left the readout invisible, so stopping also forces it back to visible.
     * Nothing happens while the view has not been found yet.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Last step of setting a sound. It refuses, with a toast naming the sound type, when external
     * storage is not mounted or the track is a live stream, and refuses only ringtones on a device
     * without a phone. Otherwise it hands the item, its folder and the type to SetRingtoneService,
     * which replies with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int index, int soundType) {
        // Check external media availability
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            // External media not available - notify user
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A live stream can't be used as a sound
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                            .show();
                    return;
                } else if (!hasPhoneService()) {
                    if (soundType == RingtoneManager.TYPE_RINGTONE) {
                        // No ringtone on wifi only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(ringtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the mode to the service and to the local playlist and persists it under REPEAT_MODE.
     * Callers pass null text from the options menu, so that path gives no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and persists it under PLAYLIST_MODE. The service itself receives no call here beyond
     * its playlist's field.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
        }
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffle;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is recorded even when the view is missing, so onSaveInstanceState can carry it
        // over and onCreate can show it again.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Both buttons share one listener that tells them apart by the which argument. The cancel
     * listener covers Back or a tap outside the dialog, so the pending permission values are
     * cleared on every way out.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonLogicHandler, DialogInterface.OnCancelListener cancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        // Add the buttons
        builder.setPositiveButton(android.R.string.ok, buttonLogicHandler);
        builder.setNegativeButton(android.R.string.cancel, buttonLogicHandler);
        // Set dialog cancel listener
        builder.setOnCancelListener(cancelHandler);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showRefreshProgress() {
        // When the menu item exists, progress is shown now and the deferred flag cleared.
        // Otherwise the flag makes onCreateOptionsMenu show it once the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With a real lookup result, the title becomes the track title, a blank line and the stream's
     * song title, and the stream text lists online or offline status followed by listener, peak,
     * maximum and bitrate lines. Artist, album and year are always emptied, so onPrepareDialog
     * hides those sections. The empty result is recognised by identity with LookupResult.empty().
     */
    private void fillTrackInfo(AudioItem audioItem, LookupResult result) {
        String s;
        if (result != null && result != LookupResult.empty()) {
            String ls = System.getProperty("line.separator");
            // For example, title Morning Show and song title Tune give "Morning Show", a blank
            // line, then "Tune". An empty song title leaves the plain track title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? (audioItem.title + ls + ls + result.getSongTitle()) : audioItem.title;
            s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            s = s + ls + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            s = s + ls + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            s = s + ls + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            s = s + ls + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup state immediately, then on the handler's thread removes the progress
     * dialog, fills the info fields, resets the scroll position and shows the info dialog. Lookup
     * helpers call it through the static wrapper below.
     */
    private void showTrackInfo(final AudioItem audioItem, final LookupResult result)
    {
        currentTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // The steps of a lookup that the track-info helpers (LookupResultHandler, TrackInfoReceiver,
    // EmptyTrackInfoRunnable) take on this activity.
    static void showTrackInfo(Radio92497 app, AudioItem audioItem, LookupResult result) { app.showTrackInfo(audioItem, result); }
    /**
     * Clears the lookup state without showing any dialog.
     */
    static void clearLookupState(Radio92497 app) { app.currentTask = null; app.pendingTrackInfoItem = null; }
    static void updateTrackInfoViews(Radio92497 app) { app.trackInfoScrollY = 0; }
    static void updatePlaybackViews(Radio92497 app) { app.supportInvalidateOptionsMenu(); }

    /**
     * Pause is shown only when the caller says playback is active and this playlist is the
     * service's; in every other case play is shown. The buttons are looked up lazily on first use.
     */
    private void updatePlayPauseButtons(boolean playPauseVisible) {
        boolean isPlayingPlaylist = playPauseVisible && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is rewritten only when
     * the cached title view was cleared, as playTrack and onStop do. The one-second progress loop
     * is started only while the service is actually playing.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTimeText((currentPosition != -1)
                        ? TimeFormat.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles clicks on the playback controls.
     *
     * @param view
     * The clicked view.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Play sends the service this playlist and its current index (0 without a playlist).
        // Previous and next go to the service when it is playing this playlist; otherwise they
        // only move the local index and redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE,
        // and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
        if (view != null) {
            switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackNumber = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackNumber);
                    playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            }
            case R.id.prev: {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
            default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An id of -1 carries no track position, so such items go to the base class untouched.
        if (itemId == -1) {
            // No position, so don't route
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Showing DIALOG_PROGRESS is what starts the lookup, since onPrepareDialog reads
        // pendingTrackInfoItem, so it must be set before showDialog is called.
        if (groupId == AUDIO_CONTEXT_MENU_GROUP_SHOW_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.source.isLiveStream();
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }
        Intent localIntent = null;
        switch (groupId) {
            // Each sound entry first checks write-settings access, and only when that is granted
            // moves on to the storage permission step. The selection is reported as handled even
            // when the matching allowed flag is off.
            case AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                    } else {
                        // Ask the user for permission to write settings
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE, itemId);
                    }
                }
                return true;
            case AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId);
                    } else {
                        // Ask the user for permission to write settings
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION, itemId);
                    }
                }
                return true;
            case AUDIO_CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(AUDIO_CONTEXT_MENU_GROUP_SET_ALARM, itemId);
                    } else {
                        // Ask the user for permission to write settings
                        requestWriteSettingsPermission(AUDIO_CONTEXT_MENU_GROUP_SET_ALARM, itemId);
                    }
                }
                return true;
            // The share text is built from the selected track, with the app name as the fallback
            // text. Missing playlists or items show a toast instead of starting the share chooser.
            case AUDIO_CONTEXT_MENU_GROUP_SHARE: {
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            }
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            localIntent = sendIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (localIntent != null)
                    {
                        startActivity(localIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return validatedContextItemSelected(menuItem);
        }
    }

    /**
     * Handles the playback and download groups for the track at the item id position. Ids that
     * belong to none of these groups go to the base class. Pause, stop and stop-after only act
     * when the item is the current track of the playlist the service is playing.
     */
    private boolean validatedContextItemSelected(MenuItem menuItem) {
        int menuItemIndex = menuItem.getItemId();
        switch (menuItem.getGroupId()) {
            case AUDIO_CONTEXT_MENU_GROUP_PLAY_AND_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because two PendingIntents with equal intents and equal codes would be
                        // treated by the platform as one and share their extras.
                        int requestCode = RequestCodes.next();
                        Playlist sourcePlaylist = playlist;
                        String trackName = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        // Use playlist id if there is one.
                        if (sourcePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", sourcePlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio92497_PlaylistManager.getActionPrefix());
                        // Use trackName for notification title
                        if (trackName != null && !trackName.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackName);
                        }
                        // Add PlaylistLoad intent for pending playlist updates
                        Intent loadIntent =
                                Radio92497_PlaylistManager.createLoadIntent(this,
                                        "Radio92497_playlist.json");
                        // A pending intent to reload the saved playlist file travels with the play
                        // request.
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntentPending =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntentPending != null) {
                            // The pending play request goes along with the download, either
                            // directly to the bound cache service or through a DOWNLOAD intent
                            // with AUTOPLAY set when the cache service is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntentPending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY",
                                        true);
                                cacheIntent.putExtra(
                                        "net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT",
                                        playIntentPending);
                                startService(cacheIntent);
                            }
                            // On success, break leads to the shared return true at the end of the
                            // method.
                            break;
                        }
                        // Couldn't start audio service
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // With the cache service bound the track is queued directly. Otherwise a
                        // DOWNLOAD intent with autoplay off is sent to start the service.
                        if (audioCacheService != null) {
                            // Bound service
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                                new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI",
                                audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service. Without it, the selection is still
                // reported as handled but nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_PLAY:
            case AUDIO_CONTEXT_MENU_GROUP_RESUME:
                playTrack(menuItemIndex);
                break;
            case AUDIO_CONTEXT_MENU_GROUP_PAUSE: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_STOP_AFTER_THIS_TRACK: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service is reset and the track's stored progress
                    // zeroed. For any other track only the progress is zeroed, which needs the
                    // cache service. The rows are redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            case AUDIO_CONTEXT_MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // A bound cache service deletes the cache entry directly. Otherwise a
                        // DELETE intent starts the service with the track's URI.
                        if (audioCacheService != null) {
                            // Bound service
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        Intent removeIntent =
                                new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI",
                                audioItem.uri);
                        startService(removeIntent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Connection to the cache service. On connect it casts the binder, switches the service to the
     * shared cache file, calls mergeAndDelete with this activity's own cache file name, and then
     * starts CacheSyncTask. Disconnecting clears the bound flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when connection to `AudioCacheService` is established
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio92497_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio92497.this;
            cacheSyncTask.execute();
        }

        // Called when service is lost
        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Called when activity is created.
     *
     * @param savedInstanceState
     * If the activity is being re-initialized after previously being
     * shut down then this `Bundle` contains the data it most
     * recently supplied in `onSaveInstanceState`.
     */
    @Override // MivorioActivity
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: inflates the controls stub, wires the buttons, sets up the list,
        // restores saved fields, and then chooses how the playlist arrives. When the manager is
        // idle, an expandable playlist is requested through loadPlaylist and any other playlist is
        // built from resources straight away. When the manager is already working, only the flags
        // are recomputed and progress is shown during expansion.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92497_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root view with its own layout id instead of giving it
            // a new one.
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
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
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A lookup counts as pending when the info dialog was showing or a track was still
            // waiting for its info.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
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
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Auto-play is taken from the intent only on a fresh launch, so recreating the
            // activity does not start the track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio92497_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio92497_track_types, R.array.Radio92497_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // The max age is 86400000 ms, that is 24 hours, in the normal case, and 0 when a
                // track info dialog was showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92497/radio_playlist_459998_260045_92497";
                Playlist.PlaylistExpander loadedExpander =
                        expander.fromResources(this, R.array.Radio92497_track_files,
                                R.array.Radio92497_track_titles,
                                R.array.Radio92497_track_descriptions,
                                R.array.Radio92497_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistMode();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.id = getClass().getName();
                // This playlist is shown before the audio service connects, so an auto-play
                // request is carried out later by onServiceConnected.
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio92497_track_types,
                                R.array.Radio92497_track_files);
                refreshAvailable = playlistExpandable;
            }
            if (Radio92497_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme take the text color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clear showingTrackInfo. Cancelling the progress dialog
     * cancels the lookup and removes the dialog, so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancel the running lookup
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    // Track info AlertDialog
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Handles being destroyed.
     */
    @Override // MivorioActivity
    protected void onDestroy()
    {
        // Cancels any running lookup so it does not report back to a destroyed activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Chooses the control color, either the toolbar theme's text color when -1 is passed or the
     * given color, and applies it to the play, pause and stop icons and the title and time text.
     * SRC_IN keeps each icon's shape and alpha but replaces its color.
     */
    private void applyToolbarTheme(int controlColor) {
        if (controlColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            primaryColor = controlColor;
        }
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called to set up the options menu.
     *
     * @param menu
     * The options menu.
     *
     * @return the result of the base class.
     */
    @Override // MivorioActivity
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    // Set show action flags again so the icon shows up
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override // MivorioActivity
    protected boolean isDetailActivity() { return false; }

    /**
     * Return from the system write-settings screen. If access is now granted, the pending choice
     * continues into the storage permission step; otherwise the pending choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called on selection of options menu item.
     *
     * @param menuItem
     * The selected item.
     *
     * @return true if item has been processed, false otherwise.
     */
    @Override // MivorioActivity
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items not marked processed fall through to the base class, including the two shuffle
        // items, which do change the mode first.
        boolean processed = false;
        switch (menuItem.getItemId())
        {
            // This entry only ever shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so refreshPlaylistView can scroll back to it
                // after the expansion completes.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a track in the service, the text is its now-playing title (unless that is
                // the no-track string) plus the URI for remote items, even when the service is
                // playing a different playlist. Otherwise the local current track is used, and the
                // app name is the fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                processed = true;
                break;
            }
            default:
                break;
        }
        if (!processed)
        {
            boolean superResult = super.onOptionsItemSelected(menuItem);
            if (superResult)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Called when activity is paused
     */
    @Override // MivorioActivity
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and player state every time the activity leaves the
        // foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Called to allow dialog to be prepared just before it is shown.
     *
     * @param id
     * The ID of the dialog being shown.
     *
     * @param dialog
     * Dialog that will be shown.
     */
    @Override // android.app.Activity
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before each managed dialog is shown, including when dialogs are restored after
        // recreation.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO: {
                // Fills the title, using a fallback text when it is empty, then shows each of the
                // artist, album, year, stream and description sections only when its text is
                // non-empty. Empty sections hide their heading, divider line and text together.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted rather than applied at once, so it runs
                                // after the text is set and the scroll view has been laid out.
                                // This restores the position saved in onSaveInstanceState.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Showing the progress dialog starts the lookup. Live streams use
                // MetadataFetchTask, assets use AssetInfoTask and other urls use UrlInfoTask;
                // each reports through its track-info helper.
                final AudioItem audioItem = pendingTrackInfoItem;
                // Because the pending item is saved in the bundle, a restored progress dialog
                // starts the lookup again after recreation.
                if (audioItem != null)
                {
                    // A live stream is fetched only when its URL differs from lastBadHtml.
                    // Otherwise the empty result is shown at once.
                    if (audioItem.source.isLiveStream())
                    {
                        if (isNewBadHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;
                            MetadataFetchTask streamTask =
                                    new MetadataFetchTask(new LookupResultHandler(this, audioItem));
                            currentTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, LookupResult.empty());
                        }
                        break;
                    }
                    pendingTrackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoReceiver(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetMetadataTask =
                                new AssetInfoTask(listener);
                        currentTask = assetMetadataTask;
                        try {
                            String fileName = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder radio and file a.mp3 open radio/a.mp3. A null or
                            // empty folder opens the file name alone.
                            String assetPath = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName : fileName;
                            assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, audioItem));
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        currentTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { audioItem.uri });
                    }
                } else if (handler != null) {
                    // With no pending item, an error runnable is posted instead of starting a
                    // lookup.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Must differ from DIALOG_TRACK_INFO, because both ids share onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The info dialog's texts. fillTrackInfo writes them, onPrepareDialog reads them, and they are
     * carried across recreation in the bundle.
     */
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoTitle;
    /**
     * Cleared by playTrack and onStop as a signal for refreshPlaybackUi to write the title again.
     */
    private TextView trackTitleView;

    @Override // MivorioActivity
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called in response to result of dangerous permissions request.
     *
     * @param requestCode
     * Request code originally supplied to requestPermissions().
     *
     * @param permissionsRequested
     * Contains the permissions that have been requested.
     *
     * @param grantResults
     * Contains PERMISSION_GRANTED or PERMISSION_DENIED. Follows order
     * of permissions in the permission array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionsRequested,
                                           int[] grantResults)
    {
        // The request code is the set-sound group id. A grant sets the pending track as that type
        // of sound, and the pending values are cleared afterwards for every outcome, including
        // denial and codes handled by the base class.
        switch (requestCode)
        {
            case AUDIO_CONTEXT_MENU_GROUP_SET_RINGTONE:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_SET_NOTIFICATION:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_SET_ALARM:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissionsRequested, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Invoked when user has returned from another activity
     * to this activity.
     */
    @Override // MivorioActivity
    protected void onRestart()
    {
        // For an expandable playlist, the manager's last recorded status decides the reload:
        // EXPANDED expands again, and SAVED loads the file with the 24-hour max age.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus expanderStatus = Radio92497_PlaylistManager.readStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expanderStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override // MivorioActivity
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override // MivorioActivity
    protected void onResume() {
        super.onResume();
    }

    /**
     * -1 means no toolbar color, so the controls background is left as it is. The control color,
     * or the theme color when it is -1, is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int newToolbarColor, int newControlColor) {
        if (newToolbarColor != -1) {
            toolbarColor = newToolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(newControlColor);
    }

    /**
     * Called when saving state during a configuration change.
     */
    @Override // MivorioActivity
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Places instance specific data in the 'bundle' so it can be
     * retrieved from `onCreate` when the activity is recreated.
     *
     * @param bundle
     * `Bundle` to use to store instance data.
     */
    @Override // MivorioActivity
    public void onSaveInstanceState(Bundle bundle)
    {
        // Every key written here must match the key onCreate reads, including the spelling
        // LastBad7Html. The info dialog's scroll position is captured only while that dialog is
        // showing.
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Connection to the audio service. On connect it refreshes the controls, resumes the pause
     * blink, and either adopts the service's playlist object when it is the same playlist or hands
     * the service this one when the service's list is missing or empty. A pending auto-play then
     * starts here without the stopped-or-paused check that refreshPlaylistView makes.
     */
    private class AudioServiceConnection implements ServiceConnection
    {
        // Called when connection to `AudioService` is established
        @Override // ServiceConnection
        public final void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // Same playlist?
                    if (playlist.isSameAs(audioPlaylist)) {
                        // From here on, the activity and the adapter use the service's own
                        // playlist instance instead of the locally loaded copy.
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Called when service is lost
        @Override // ServiceConnection
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    }

    /**
     * A single connection instance is used for both bind and unbind, since unbindService must
     * receive the same object that was passed to bindService.
     */
    private AudioServiceConnection serviceConnection = new AudioServiceConnection();

    /**
     * Called when starting activity.  Binds to the audio service and
     * registers the broadcast receivers.
     */
    @Override // MivorioActivity
    protected void onStart() {
        // Binds the audio service (with the START action and player type) and the cache service
        // when they are not already bound or binding. It registers the playback, ringtone and
        // playlist-manager receivers on the local broadcast manager, and then syncs the controls
        // with whatever service is already connected.
        super.onStart();
        sourceType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92497.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Called when stopping activity.  Saves playlist if
     * playlist-backed.
     */
    @Override // MivorioActivity
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds both services and unregisters every receiver, so onStart can repeat all of
        // it. The title view and seek bar are forgotten, which makes later updates look them up
        // again.
        super.onStop();
        if (playlistExpandable && !Radio92497_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The current playlist
     */
    private Playlist playlist;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92497_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The info dialog's description scroll position. onSaveInstanceState captures it, and the
     * posted scroll in onPrepareDialog restores it; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Starts as STREAM and is replaced from preferences on every onStart.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;

    @Override // MivorioActivity
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override // MivorioActivity
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with this activity and the fixed "material"
        // argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override // MivorioActivity
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
