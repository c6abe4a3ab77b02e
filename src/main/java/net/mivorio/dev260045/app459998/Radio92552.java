/*
 * Shows one fixed radio playlist as a list and drives playback through a bound AudioService. It
 * also keeps each row's cache record in step with AudioCacheService. The list is either built
 * directly from resource arrays or loaded and expanded by the Radio92552_PlaylistManager service,
 * whose results come back as local broadcasts and are handed over through that manager's static
 * shared-playlist slot. onStart binds both services and registers three receivers, onStop unbinds
 * and unregisters them, and the ServiceConnection callbacks reconcile the screen's playlist with
 * the one the player already holds. Player broadcasts update the title, seek bar, time text and
 * play/pause buttons only while the service holds this screen's list. Menus route to sharing, the
 * track info dialogs (ids 2 and 3), ringtone setting behind permission prompts, and cache
 * commands.
 */
package net.mivorio.dev260045.app459998;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener for the control buttons, list row clicks and row context menus;
 * setupRecycler passes it three times to the PlaylistAdapter constructor for exactly these roles.
 */
public class Radio92552 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Listens for the two broadcasts of SetRingtoneService; onStart registers it with the local
     * broadcast manager and onStop unregisters it, so it only hears events while the screen is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the outcome of each request sent to Radio92552_PlaylistManager (load, expand, save,
     * error). The playlist itself is not in the intent; it is read from the manager's static
     * shared slot, which the manager fills before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A load from the saved json succeeded: the shared playlist replaces the screen's
            // list, gets the stored shuffle mode and repeat forced OFF, is offered to the player,
            // shown, and saved again.
            if ("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the player may follow the new list only if
                // it holds no list or the same list this screen showed until now. Here playlist
                // still means the activity's field, because the local variable of that name is
                // declared only further down.
                boolean syncWithService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        syncWithService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The loaded list comes from the manager's static slot; if it is null nothing is
                // changed and the old list stays on screen.
                Playlist playlist = Radio92552_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    Radio92552.this.playlist = playlist;
                    Radio92552.this.playlist.repeatMode = repeatMode;
                    Radio92552.this.playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the player's current track and state over to the
                    // new object when the player already holds an equivalent list.
                    syncServicePlaylist(Radio92552.this.playlist);

                    setupRecycler();
                    // Writes the list back through the manager, which also puts it in the shared
                    // slot again before the SAVE request is sent.
                    savePlaylist();

                    // Forces the player onto the new object when it had no list or the previous
                    // one, even in cases where syncServicePlaylist returned early; audioService is
                    // non-null here because syncWithService can only be true when it was.
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Brings the time text and play/pause buttons in line with the player now that
                    // the list object changed.
                    refreshPlaybackUi();

                    // A paused player leaves the time text blinking, the same as after a fresh
                    // bind in onServiceConnected.
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
                return;
            } else if ("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; the
                // manager answers that with PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
                return;
            } else if ("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, but without savePlaylist (expandPlaylist
                // already asked the manager to save after expanding) and without refreshing the
                // playback views.
                boolean syncWithService = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        syncWithService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist playlist = Radio92552_PlaylistManager.getSharedPlaylist();

                if (playlist != null) {
                    Radio92552.this.playlist = playlist;
                    Radio92552.this.playlist.repeatMode = repeatMode;
                    Radio92552.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Radio92552.this.playlist);

                    setupRecycler();

                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the shared slot was empty, so the refresh spinner started by
                // expandPlaylist always stops on this broadcast.
                hideRefreshAction();
                return;
            } else if ("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one, and a missing extra skips
                // the switch.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion changes the screen, by stopping the refresh spinner;
                    // load and save errors are left silent.
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Follows the player's broadcasts (state, position, now-playing text, track change, error)
     * registered in onStart, and updates the control strip and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every event is dropped while the player holds some other playlist, so another
            // screen's playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name an AudioService.PlayerState constant; a null or
                // unknown name makes valueOf throw.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    // A new track is starting: show its text, switch to the pause button, and
                    // reset seek bar and time to the start.
                    case Preparing:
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
                    // On stop the progress is reset and the title blanked, except when it already
                    // shows the no_track text, which is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi also reschedules progressUpdater, which ticks once a
                    // second while the player plays.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused playback shows the play button and blinks the time text until the
                    // next state change calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can show the new player
                // state; recyclerView is set in onCreate and is not null by then.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek bar receives the raw position value and the time text the same value
            // formatted by TimeFormat; without a seek bar only the text changes.
            if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormat.format(position));
                return;
            }
            // An empty or missing text becomes the no_track string. A non-empty text is blanked
            // while the player is stopped, unless the title already shows no_track.
            if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(net.mivorio.dev260045.app459998.R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs no work here; only ERROR shows its message, and it does so in
            // the title line in place of the track text.
            if (!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and walks every playlist row to make the cache service's records
     * match the files on disk and the player's live state. It returns true when any record was
     * changed, and onPostExecute then redraws the list. The radio field must be set before
     * execute, as the cache ServiceConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Boolean, Void, Boolean> {
        Radio92552 radio;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Boolean[] params) {
            // Stays false unless some record is actually rewritten below, which decides whether
            // the list is redrawn.
            boolean dataChanged = false;
            // Both the playlist and a bound cache service are required; without either the task
            // reports no change.
            if ((radio.playlist == null) || (radio.cacheService == null)) {
                if (radio.playlist != null) {
                    AudioCacheService audioCacheService = radio.cacheService;
                }
            } else {
                // The two cache preferences are read once per run, so a change during the pass
                // takes effect on the next run.
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                // With the player bound, row states are also set from playback; the else branch
                // further down only checks files.
                if (radio.audioService != null) {
                    boolean thisPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the player holds another playlist, AudioItem.empty() is compared
                    // against instead, so no row counts as the playing one.
                    AudioItem currentTrack = thisPlaylistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = radio.playlist.size();
                    dataChanged = false;
                    // The loop checks isCancelled on every row, so the cancel issued in onStop
                    // ends it after the current row.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        if (track != null) {
                            String audioUri = track.uri;
                            // Whether this row is the player's current item; used both for stale
                            // PLAYING/STREAMING states and for the live state set below.
                            boolean thisTrackPlaying = track.isSameAs(currentTrack);
                            // Only uris the cache service knows are checked against disk; rows
                            // without a record skip straight to the playing-state step.
                            boolean validCache = radio.cacheService.isCached(audioUri);
                            if (validCache) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioUri);

                                // A saved entry stays saved only if caching is on and its
                                // non-empty file name resolves to an existing local file;
                                // otherwise the saved flag is cleared.
                                if (cacheItem.saved) {
                                    if (!cacheEnabled || radio.cacheService == null || cacheItem.fileName == null) {
                                        validCache = false;
                                    }
                                    else if (cacheItem.fileName.length() <= 0) {
                                        validCache = false;
                                    }
                                    else {
                                        String localUri = radio.cacheService.getLocalPath(cacheItem.fileName);
                                        validCache = new File(localUri).exists();
                                    }
                                    if (!validCache) {
                                        radio.cacheService.setSaved(audioUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || radio.cacheService == null || cacheItem.fileName == null) {
                                        validCache = false;
                                    }
                                    else if (cacheItem.fileName.length() <= 0) {
                                        validCache = false;
                                    }
                                    else {
                                        String localUri = radio.cacheService.getLocalPath(cacheItem.fileName);
                                        validCache = new File(localUri).exists();
                                    }
                                    if (validCache) {
                                        radio.cacheService.setSaved(audioUri, true);
                                    }
                                    else {
                                        radio.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both outcomes because either one rewrites the record.
                                    dataChanged = true;
                                }
                                // The state is read from the cacheItem object fetched above, not
                                // fetched again after the setSaved or setStatus calls.
                                CacheItem.CacheState state = cacheItem.state;
                                // Items left QUEUED are enqueued again when auto download is on,
                                // but only downloadable items that are not live streams.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable()) {
                                        AudioItemType type = track.source;
                                        if (!type.isLiveStream()) {
                                            radio.cacheService.enqueueDownload(track.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (!thisPlaylistPlaying || !thisTrackPlaying) {
                                        // track cancelled or finished
                                        radio.cacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current row's state is rewritten on every pass, cached or not:
                            // STREAMING or PLAYING while playing (depending on isStreaming),
                            // PAUSED while paused, and nothing when stopped.
                            if (thisPlaylistPlaying && thisTrackPlaying) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        radio.cacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; no PLAYING, QUEUED or
                    // PAUSED handling takes place.
                    int trackCount = radio.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = radio.playlist.getItem(i);
                        boolean validCache = false;
                        if (track != null) {
                            String audioUri = track.uri;
                            validCache = radio.cacheService.isCached(audioUri);
                            if (validCache) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(audioUri);

                                if (cacheItem.saved) {
                                    if (!cacheEnabled || radio.cacheService == null || cacheItem.fileName == null) {
                                        validCache = false;
                                    }
                                    else if (cacheItem.fileName.length() <= 0) {
                                        validCache = false;
                                    }
                                    else {
                                        String localUri = radio.cacheService.getLocalPath(cacheItem.fileName);
                                        validCache = new File(localUri).exists();
                                    }
                                    if (!validCache) {
                                        radio.cacheService.setSaved(audioUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || radio.cacheService == null || cacheItem.fileName == null) {
                                        validCache = false;
                                    }
                                    else if (cacheItem.fileName.length() <= 0) {
                                        validCache = false;
                                    }
                                    else {
                                        String localUri = radio.cacheService.getLocalPath(cacheItem.fileName);
                                        validCache = new File(localUri).exists();
                                    }
                                    if (validCache) {
                                        radio.cacheService.setSaved(audioUri, true);
                                    }
                                    else {
                                        radio.cacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because AsyncTask's result type is Boolean; onPostExecute unboxes it again.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataChanged) {
            // Nothing is redrawn for a cancelled run or one that changed no record.
            if (!isCancelled() && dataChanged.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog; the code elsewhere also passes the literal
     * values 2 and 3 for these same two dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; onCreate reads the
     * ShowingTrackInfo key through its string literal, which equals SAVED_SHOWING_TRACK_INFO.
     */
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";

    private static boolean defaultEnabled = true;
    /**
     * Created once in the static block and used by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper;
    private int toolbarColor;
    /**
     * The last text put in the title line; it is saved and restored across recreation even while
     * the title view itself is not found.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so every use of it is guarded by a
     * null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Inflated once per creation of dialog 2 in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts and scroll offset shown by the track info dialog; they are filled by
     * showTrackInfo, survive recreation through the saved state, and are read in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the waiting dialog is up; it is saved as a
     * parcelable so a recreated screen knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled from the waiting dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * The uri that isDifferentHtml compares against; declared volatile so a write made on another
     * thread is seen by reads on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list must be produced by the playlist manager rather than built directly;
     * it decides the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing the first track once both the list and the player are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu's refresh item, or null when the menu has not been built yet or has no
     * refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start the
     * spinner once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is kept in the options menu; true whenever the list is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; its OK and cancel handlers set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it may be replaced by the manager's result or by the player's own
     * instance when both are the same list.
     */
    private Playlist playlist;
    private CacheEvents audioCacheConnection;
    /**
     * Views looked up lazily on first use; onStop clears seekBar and trackTitleView so they are
     * looked up again afterwards.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resolved from the theme in onCreate and used when the app name is put into share text.
     */
    int accentColor;
    /**
     * Type (1 to 3) and row of a ringtone request waiting on a permission; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionTrack;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerMode playlistMode;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queuing another.
     */
    private Toast toast;
    /**
     * Colour given to the play, pause and stop icons and to the title and time texts by
     * applyToolbarColors.
     */
    private int defaultBarColor;
    private int toolbarTextColor;
    /**
     * audioBound is true while connected; audioBinding marks a bind in flight so onStart and
     * playTrack do not bind twice.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * These gate the context menu entries; the constructor enables only sharing, so rows offer
     * track info and share.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Controls whether the share item stays in the options menu and is forced onto the action bar.
     */
    private boolean shareVisible;
    /**
     * Visibility the time text takes on the next blink tick; each tick flips it.
     */
    private boolean titleVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; showTrackInfo
     * uses it to touch dialogs from lookup callbacks.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Row index passed by the launching intent as AutoPlayTrack; -1 when none, and reset to -1
     * once it has been played.
     */
    private int autoPlayTrack;

    private ServiceConnection audioServiceConnection;
    private ServiceConnection audioCacheConnection2;
    private BlinkTimer blinkHelper;
    /**
     * Ticks the position display once a second while playing; refreshPlaybackUi starts it and it
     * reschedules itself.
     */
    private Runnable progressUpdater;

    /**
     * Builds the share line for one item, as the listening_to format string applied to a summary
     * of the item.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            String artist, album, year;
            // With a title, artist, album and year are added in brackets, skipping missing ones;
            // for example title Song, artist A and year 1999 give Song (A, 1999).
            if ((title != null) && (title.length() > 0)) {
                artist = audioItem.artist;
                album = audioItem.album;
                year = audioItem.year;
                boolean gotArtist = (artist != null) && (artist.length() > 0);
                boolean gotAlbum = (album != null) && (album.length() > 0);
                boolean gotYear = (year != null) && (year.length() > 0);
                // Only a title with none of the three stays bare, without brackets.
                if (gotArtist || gotAlbum || gotYear) {
                    title = title + " (";
                    if (gotArtist) {
                        title = title + artist;
                        if (gotAlbum) {
                            title = title + ", " + album;
                        }
                        if (gotYear) {
                            title = title + ", " + year;
                        }
                    } else if (gotAlbum) {
                        title = title + album;
                        if (gotYear) {
                            title = title + ", " + year;
                        }
                    } else if (gotYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // A remote item gets its uri appended after a space, so the shared text carries
                // the stream link.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                nowPlaying = title;
            } else {
                // Without a title the uri alone is used; a null item or one with neither title nor
                // uri formats an empty value.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(net.mivorio.dev260045.app459998.R.string.listening_to, new Object[]{nowPlaying});
    }

    /**
     * Stores the request, then checks storage write permission. Without it, either shows a
     * rationale dialog or asks the system directly, using the type as request code; with it, sets
     * the sound at once. Type 1, 2 and 3 map to setRingtone types 1 (ringtone), 2 (notification)
     * and 4 (alarm).
     */
    private void requestRingtonePermission(final int type, final int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says an explanation is due, the request goes through a confirm
            // dialog first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(net.mivorio.dev260045.app459998.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives OK and Cancel the same listener, so the button
                        // code in which tells them apart.
                        switch (which) {
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                Radio92552.this.pendingPermissionType = -1;
                                Radio92552.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio92552.this.pendingPermissionType = -1;
                                Radio92552.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is used as request code so
                                // onRequestPermissionsResult can map the answer back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Radio92552.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio92552.this.pendingPermissionType);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio92552.this.pendingPermissionType = -1;
                        Radio92552.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // Request codes 1 to 3 come back to the matching cases of onRequestPermissionsResult,
            // which read the stored track.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Any type outside 1 to 3 sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                setRingtone(track, 1);
                break;
            case 2:
                setRingtone(track, 2);
                break;
            case 3:
                setRingtone(track, 4);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow system-settings writes before the storage check. OK opens the system
     * page with REQUEST_WRITE_SETTINGS, and onActivityResult continues with
     * requestRingtonePermission when the right was granted.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showConfirmDialog(getString(net.mivorio.dev260045.app459998.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio92552.this.pendingPermissionType = -1;
                        Radio92552.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the settings page for this app's own package, given as the
                        // intent's data uri.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        Radio92552.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    default:
                        Radio92552.this.pendingPermissionType = -1;
                        Radio92552.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio92552.this.pendingPermissionType = -1;
                Radio92552.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Asks the manager to load the saved json list, accepting it only within the given age;
     * onCreate and onRestart pass 0 or 86400000 milliseconds (24 hours). The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent plIntent = new Intent("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.LOAD", null, this, Radio92552_PlaylistManager.class);
        plIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92552_playlist.json");
        plIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(plIntent);
    }

    /**
     * OK and Cancel both call onOk, with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE;
     * dismissing the dialog by back or outside touch calls onCancel instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onOk, final DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onOk)
                .setNegativeButton(android.R.string.cancel, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Ends a lookup and shows its result: the pending fields are cleared at once, and the dialog
     * work is posted to the handler, where the waiting dialog 3 is removed and the info dialog 2
     * is opened.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        // Posting moves the dialog work onto the handler's thread whatever thread the lookup
        // callback arrives on.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio92552.this.removeDialog(3);
                    String shoutcastInfo = "";
                    // A null result or the empty() instance (compared by reference) shows only the
                    // item title and leaves the shoutcast section empty.
                    if ((result == null) || (result == LookupResult.empty())) {
                        Radio92552.this.trackInfoTitle = item.title;
                    } else {
                        // Lines are joined with the platform line separator; the stream song title
                        // goes under the item title after a blank line.
                        String nl = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() > 0) {
                            Radio92552.this.trackInfoTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            Radio92552.this.trackInfoTitle = item.title;
                        }
                        // Five lines are built: online or offline from a non-zero status, current
                        // and unique listeners, peak, maximum, and bitrate.
                        String listed = Radio92552.this.getString(result.status != 0 ? net.mivorio.dev260045.app459998.R.string.metadata_status_online : net.mivorio.dev260045.app459998.R.string.metadata_status_offline);
                        String current = Radio92552.this.getString(net.mivorio.dev260045.app459998.R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
                        String peak = Radio92552.this.getString(net.mivorio.dev260045.app459998.R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
                        String max = Radio92552.this.getString(net.mivorio.dev260045.app459998.R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
                        String bitrate = Radio92552.this.getString(net.mivorio.dev260045.app459998.R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                        shoutcastInfo = listed + nl;
                        shoutcastInfo = shoutcastInfo + current + nl;
                        shoutcastInfo = shoutcastInfo + peak + nl;
                        shoutcastInfo = shoutcastInfo + max + nl;
                        shoutcastInfo = shoutcastInfo + bitrate;
                    }
                    Radio92552.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those three
                    // sections for this dialog.
                    Radio92552.this.trackInfoArtist = "";
                    Radio92552.this.trackInfoAlbum = "";
                    Radio92552.this.trackInfoYear = "";
                    Radio92552.this.trackInfoDescription = item.description;
                    Radio92552.this.trackInfoScrollY = 0;
                    Radio92552.this.showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies the fields set above into
                    // trackInfoView.
                    Radio92552.this.showDialog(2);
                    Radio92552.this.isDifferentHtml(item.uri);
                }
            });
        }
    }

    // The steps of a lookup that the track-info helpers Radio92552LookupListener..$17 take on this activity.
    static void showTrackInfo(Radio92552 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
    /**
     * Clears the pending lookup without showing a dialog, matching the first two steps of
     * showTrackInfo.
     */
    static void resetTrackInfoState(Radio92552 radio) { radio.metadataTask = null; radio.pendingTrackItem = null; }
    static void refreshTrackInfoFields(Radio92552 radio) { radio.trackInfoScrollY = 0; }
    static void updateTrackInfoDialog(Radio92552 radio) { radio.supportInvalidateOptionsMenu(); }

    /**
     * True for any non-null uri other than lastBadHtml; onPrepareDialog fetches metadata only when
     * it is true.
     */
    private boolean isDifferentHtml(String uri) {
        if ((uri == null) || uri.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Applies the mode to the screen's list and the player's list (which may be the same object),
     * then stores its name under PLAYLIST_MODE, the key getPlaylistMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        // getPreferences6 opens the shared file, not this activity's private one, so the stored
        // mode is read from that same file by getPlaylistMode.
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Applies the mode through the player's setRepeatMode, to the screen's list, and stores its
     * name under REPEAT_MODE in the shared file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Gives newPlaylist to the player, carrying over the current track and state when the player
     * already holds an equivalent list. If the player's list neither matches the screen's list nor
     * isSameAs newPlaylist, the player keeps its own list. Both callers assign the field to
     * newPlaylist first, so the matches test compares against the new object itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the player's list does not match the new object but is the same list, the
                // current index has to be found in the new one.
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's own index is trusted only if it still points at the item being
                    // played.
                    int trackIx = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched by item, then by uri; for example, a
                    // player at index 4 whose item now sits at row 2 gives index 2.
                    if (trackIx == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIx), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIx = newPlaylist.indexOf(currentItem);
                            if (trackIx == -1) {
                                trackIx = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIx = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIx)) {
                        newPlaylist.setCurrentIndex(trackIx);
                    }
                }
                // The player's state is copied so the new list shows playing or paused rows at
                // once.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached also when the player held no list, in which case the new list is adopted
            // without any index carry-over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Sets one row as ringtone (1), notification (2) or alarm (4) sound via SetRingtoneService. It
     * needs mounted external storage, a playlist, a valid row and an item that is not a live
     * stream, and a ringtone also needs a phone radio. Every failed check shows a toast instead.
     */
    private void setRingtone(int itemIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (this.playlist != null) {
                boolean validIndex = false;
                if (this.playlist.isValidIndex(itemIndex)) {
                    validIndex = true;
                }
                if (validIndex) {
                    selectedItem = this.playlist.getItem(itemIndex);
                }
                if (selectedItem != null) {
                    AudioItemType itemType = selectedItem.source;
                    // Live streams cannot become sounds; ringtoneTypeName throws for a type other
                    // than 1, 2 or 4, so only those reach this toast.
                    if (itemType.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_live_stream, new Object[]{ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_no_external_storage, new Object[]{ringtoneTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up on first use; if the layout has no such view the text is dropped.
     */
    private void setCurrentTimeText(String value) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app459998.R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(value);
        }
    }

    /**
     * Starts one row: sets the current index, hands the list to the player with autoplay off, and
     * sends its play action with the row index. recyclerView must already be set, since the
     * adapter provides the item.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The adapter's item is only a guard; nothing is sent if the row has no item or the player
        // is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (this.audioService != null)) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the view reference makes refreshPlaybackUi look it up and rewrite the title
            // for the new track.
            this.trackTitleView = null;
            // Already bound means the screen can refresh at once; otherwise it binds with the same
            // play intent and onServiceConnected refreshes.
            if (this.audioBound) {
                refreshPlaybackUi();
                return;
            }
            // Marks the bind as in flight so onStart does not start another.
            this.audioBinding = true;
            bindService(intent, this.audioServiceConnection, 1);
        }
    }

    /**
     * Shows the pause button only when playing is true and the player holds this list; every other
     * case shows play. For example, playing another screen's list still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean localState = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            this.playButton = (ImageButton) findViewById(net.mivorio.dev260045.app459998.R.id.play);
        }
        if (playButton != null) {
            if (localState) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app459998.R.id.pause);
        }
        if (pauseButton != null) {
            if (localState) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String value) {
        this.statusText = value;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app459998.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(value);
        }
    }

    /**
     * Maps a sound type to its display name for toasts; any value other than 1, 2 or 4 throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case 1:
                return getString(net.mivorio.dev260045.app459998.R.string.ringtone);
            case 2:
                return getString(net.mivorio.dev260045.app459998.R.string.notification_sound);
            case 4:
                return getString(net.mivorio.dev260045.app459998.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Resolves the bar colour and applies it to the control icons and texts. An argument of -1
     * means the text colour of the toolbar_theme attribute; if that attribute is missing,
     * defaultBarColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.defaultBarColor = toolbarColor;
            }
        } else {
            this.defaultBarColor = toolbarColor;
        }
        // The tint colour starts as the bar colour and is then derived from the themed context
        // when the theme attribute resolves.
        this.toolbarTextColor = this.defaultBarColor;
        int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.defaultBarColor);
        }
        // Colour filters with SRC_IN recolour the whole icon, keeping only its shape.
        ImageView art = (ImageView) findViewById(net.mivorio.dev260045.app459998.R.id.play);
        if (art != null) {
            art.setColorFilter(this.defaultBarColor, PorterDuff.Mode.SRC_IN);
        }
        art = (ImageView) findViewById(net.mivorio.dev260045.app459998.R.id.pause);
        if (art != null) {
            art.setColorFilter(this.defaultBarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(net.mivorio.dev260045.app459998.R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.defaultBarColor);
        }
        tv = (TextView) findViewById(net.mivorio.dev260045.app459998.R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.defaultBarColor);
        }
        art = (ImageView) findViewById(net.mivorio.dev260045.app459998.R.id.stop);
        if (art != null) {
            art.setColorFilter(this.defaultBarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Always returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts building the list from the resource arrays in the manager service. An empty playlist
     * with the fixed path, id and modes is put into the shared slot first so the manager fills
     * that object. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
     * spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92552_PlaylistManager.class);
        // The builder uses the activity as context; its id is the class name, matching the one
        // onCreate sets when it builds the list itself.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Must match the id used when onCreate builds the playlist directly, or isSameAs
        // would treat the two as different lists.
        builder.path = "Radio92552/radio_playlist_459998_260045_92552";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // Must be done before startService, because the manager reads the shared slot when it
        // handles the intent.
        Radio92552_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92552_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92552_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92552_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92552_track_types);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92552_playlist.json");
        // Asks the manager to save the result after expanding, which is why the EXPANDED handler
        // does not save it again.
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the current list into the RecyclerView and handles a pending autoplay. The adapter is
     * created on the first call and only gets a new playlist later, keeping its listeners.
     * Scrolling uses the row saved by savePlaylistState, and nothing autoplays until the player is
     * bound.
     */
    private void setupRecycler() {
        if (this.recyclerView == null) {
            return;
        }
        // The activity is passed three times as the three listener roles of PlaylistAdapter.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, net.mivorio.dev260045.app459998.R.layout.audio_list_row_radio92552));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private file, separate from the shared one
        // getPreferences6 opens.
        int listIx = 0;
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            listIx = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(listIx);
            }
        }
        if ((this.playlist != null) && (this.audioService != null)) {
            boolean sameList;
            // A launch-time AutoPlayTrack plays only if the player is stopped, or paused on
            // another list; it is consumed either way.
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                sameList = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                Playlist servicePlaylist = this.audioService.getPlaylist();
                sameList = this.playlist.isSameAs(servicePlaylist);
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Cleared after either autoplay branch so it can run only once.
            this.autoPlayPending = false;
        }
    }

    /**
     * Both the screen and the player read the modes from this shared file.
     */
    private SharedPreferences getPreferences6() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode stored under PLAYLIST_MODE; if none is stored it falls back to the
     * list's mode, then the player's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPreferences6();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", null);
            if (name != null) {
                // A stored name that is not a ShuffleMode constant makes valueOf throw.
                mode = Playlist.ShuffleMode.valueOf(name);
            }
        }
        // Only reached when nothing is stored; a non-null list or a bound player wins over the
        // SEQUENTIAL default.
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, and with a list also its player state and current index,
     * to this activity's private preferences; setupRecycler scrolls back to that row.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example an empty list, so 0 is
            // stored instead.
            if (listIx == -1) {
                listIx = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIx);
                    if (this.playlist != null) {
                        // The state is stored by enum name; the current index may be -1.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the player holds this same list, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        if ((this.audioService == null) || (this.playlist == null)) {
            return false;
        }
        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * The write-settings right is checked at run time only from API 23; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports whether the device has a phone radio; without a TelephonyManager it assumes one.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        if (manager == null) {
            return true;
        }
        // Type 0 is TelephonyManager.PHONE_TYPE_NONE.
        if (manager.getPhoneType() == 0) {
            result = false;
        }
        return result;
    }

    /**
     * Also makes the time text visible again, since a blink tick may have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkHelper != null && this.timeCurrentView != null) {
            this.blinkHelper.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and moves it and the time text back to the start.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app459998.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (this.blinkHelper != null) {
            this.blinkHelper.start();
        }
    }

    /**
     * Shows the refresh spinner by expanding the menu item's action view; before the menu exists
     * the request is only remembered.
     */
    private void showRefreshAction() {
        boolean barVisible;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            barVisible = false;
        } else {
            barVisible = true;
        }
        // True only when the menu item was missing, so onCreateOptionsMenu expands it later.
        this.startProgressWhenReady = barVisible;
    }

    /**
     * Also drops a remembered request, so a menu built later does not start the spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the player, but only while it holds this list.
     */
    private void refreshPlaybackUi() {
        if ((this.audioService != null) && isPlayingThisPlaylist()) {
            // Without a track only the time text is reset.
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    // The title is written only when the view reference was cleared (by playTrack
                    // or onStop); otherwise broadcasts keep it current.
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int playPos = this.audioService.getPosition();
                setCurrentTimeText(playPos != -1 ? TimeFormat.format(playPos) : "0:00");
                // Starting the one-second ticker only while playing makes it stop by itself once
                // playback ends.
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to save the current list to the json file; the list goes through the shared
     * slot.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.action.SAVE", null, this, Radio92552_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92552_playlist.json");
        Radio92552_PlaylistManager.setSharedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A tapped row starts playing at once.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(net.mivorio.dev260045.app459998.R.array.activity_000_classes);
    }

    /**
     * Returns from the system write-settings page: if the right is now granted the stored ringtone
     * request continues with the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both stored values must still be set; the request is not resumed if either was
                // cleared to -1.
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(net.mivorio.dev260045.app459998.R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup so its result cannot reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items of this screen are handled here; anything unhandled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat items take effect only when a list exists.
            case net.mivorio.dev260045.app459998.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app459998.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app459998.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Only shows a toast; no scrolling happens.
            case net.mivorio.dev260045.app459998.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev260045.app459998.R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll row first, because expansion replaces the list and setupRecycler
            // scrolls back to the saved row.
            case net.mivorio.dev260045.app459998.R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The share text prefers the player's now-playing text with a remote uri appended,
            // then the list's current item, then the app name.
            case net.mivorio.dev260045.app459998.R.id.share:
                String nowPlaying = "";
                // The player's text is used when it has a track, even if that track is from
                // another screen's list.
                if ((this.audioService != null) && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track))) {
                        nowPlaying = getString(net.mivorio.dev260045.app459998.R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    nowPlaying = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                // If nothing matched, the app name fills the listening_to format string.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(net.mivorio.dev260045.app459998.R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the lookup and dialog state so a recreated screen can show the same dialog or restart
     * the same lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Present only while a lookup is in progress; onCreate uses its presence to treat the
        // dialog as showing.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live dialog view; otherwise the last stored
        // trackInfoScrollY is not written at all.
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, this.startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, this.statusText);
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Releases all bindings and receivers of onStart. An expandable list is saved unless the
     * manager is already saving one, the cache task is cancelled, both services are unbound, the
     * three receivers are unregistered, and cached view references are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A list built directly from resources is never saved here.
        if (this.playlistExpandable && !Radio92552_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelling stops the loop in CacheSyncTask and keeps onPostExecute from redrawing.
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // audioBinding is cleared too, so the next onStart binds again.
        if (this.audioBound) {
            unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.audioCacheConnection2);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The title and seek bar are looked up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        stopBlinking();
    }

    /**
     * Saves the scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // A configuration change sets this flag again later, in
        // onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Finishes a storage-permission request started by requestRingtonePermission; request codes 1,
     * 2 and 3 map to sound types 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The first result must be 0 (PackageManager.PERMISSION_GRANTED); a refused or
                // cancelled request sets nothing.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    setRingtone(this.pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including those passed to the superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * On return to the screen an expandable list is refreshed based on the manager's stored
     * status: re-expanded after an expansion, reloaded with a 24-hour maximum age after a save.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A list built directly from resources needs no refresh.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio92552_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the three receivers, then refreshes the
     * controls. Each step is skipped when it is already done.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is read again on every start, so a changed preference applies on return.
        this.playlistMode = PodcastPreferences.getPlayerMode(this);
        // audioBinding covers the time between bindService and onServiceConnected.
        if (!this.audioBound) {
            if (!this.audioBinding) {
                this.audioBinding = true;
                Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                bindService(intent, this.audioServiceConnection, 1);
            }
        }
        // onServiceConnected of the cache connection then starts a CacheSyncTask.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.audioCacheConnection2, Context.BIND_AUTO_CREATE);
        }

        // The receiver fields are null only before the first start or after onStop, so
        // registration never happens twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92552.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Uses the player if it is still bound from before; otherwise the connection callback
        // refreshes later.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app459998.R.layout.audio_main);
    }

    /**
     * Uses the static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app459998.R.string.Radio92552_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * A background of -1 leaves the control strip colour as it is; the text colour is always
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int toolbarTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout ll = (LinearLayout) findViewById(net.mivorio.dev260045.app459998.R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(this.toolbarColor);
            }
        }
        // Also passes -1 on to applyToolbarColors, which then derives the colour from the theme.
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Sets up views, restores saved state and starts getting the list. The radio controls are
     * inflated before the buttons are looked up; autoplay is read only on a fresh launch. An
     * expandable list is loaded through the manager unless a load is already running, and
     * otherwise the list is built in place from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers the receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app459998.R.string.Radio92552_activity_title);

        // The controls layout replaces the stub with the same id that the strip later uses for its
        // background colour.
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app459998.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(net.mivorio.dev260045.app459998.R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons exist only after the stub is inflated, so their lookup must come after it.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(net.mivorio.dev260045.app459998.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app459998.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app459998.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain this list; later code calls the RecyclerView without null
        // checks.
        this.recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app459998.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }

        // Either the dialog flag or a saved pending lookup counts as showing track info.
        boolean savedShowingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            savedShowingTrackInfo = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was in flight is treated like an open dialog when choosing how to load
            // the list.
            if (this.pendingTrackItem != null) {
                savedShowingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);

            this.statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            this.needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is never requested by this screen's own creation.
        this.autoPlayPending = false;

        // If the manager is already loading, no second request is sent; its broadcast still
        // reaches the receiver registered in onStart.
        if (!Radio92552_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app459998.R.array.Radio92552_track_types, net.mivorio.dev260045.app459998.R.array.Radio92552_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // With track info showing a maximum age of 0 is passed; otherwise the saved file
                // may be up to 24 hours old.
                if (this.showingTrackInfo || savedShowingTrackInfo) {
                    startPlaylistLoad(0);
                } else {
                    startPlaylistLoad(86400000);
                }
            } else {
                // Built in place, so no manager broadcast follows and setupRecycler is called here
                // directly.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio92552/radio_playlist_459998_260045_92552";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        net.mivorio.dev260045.app459998.R.array.Radio92552_track_files,
                        net.mivorio.dev260045.app459998.R.array.Radio92552_track_titles,
                        net.mivorio.dev260045.app459998.R.array.Radio92552_track_descriptions,
                        net.mivorio.dev260045.app459998.R.array.Radio92552_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                setupRecycler();
            }
        } else {
            // On a fresh start the flags are derived from resources; after recreation they were
            // restored from the bundle above.
            if (savedInstanceState == null) {
                this.needRefreshAction = Playlist.isExpandable(this, net.mivorio.dev260045.app459998.R.array.Radio92552_track_types, net.mivorio.dev260045.app459998.R.array.Radio92552_track_files);
                this.playlistExpandable = this.needRefreshAction;
            }
            // Keeps the refresh spinner going for an expansion that outlived the previous
            // instance.
            if (Radio92552_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3); // music stream

        // The ad banner is loaded into the contentAdLayout container.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(net.mivorio.dev260045.app459998.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 derives the control colours from the theme until onToolbarSwatchReady supplies
        // others.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the dialog each time it is shown. Dialog 2 copies the track info fields, hiding each
     * section whose text is empty. Dialog 3 starts the lookup for pendingTrackItem; the result
     * later reaches showTrackInfo through the listener objects.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO /*2*/:
                // Nothing is filled unless the flag is set and the view has been inflated by
                // onCreateDialog.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.title_text);
                    if (titleView != null) {
                        // An empty title shows the track_has_no_title text.
                        if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                            titleView.setText(this.trackInfoTitle);
                        } else {
                            titleView.setText(getString(net.mivorio.dev260045.app459998.R.string.track_has_no_title));
                        }
                    }
                    // Each section is a heading, a divider line and a text; all three are shown or
                    // hidden together.
                    View heading = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_line);
                    TextView textView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_text);
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_heading);
                    line = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_heading);
                    line = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_heading);
                    line = this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_text);
                    // The description section is the last one, so its branches return early
                    // instead of reaching the break below.
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll position is restored in a posted runnable so it
                                // applies after the new text has been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Radio92552.this.trackInfoScrollY);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the lookup by item type: live streams ask the stream server, assets read the
            // packaged file, everything else reads the uri.
            case DIALOG_WAITING /*3*/:
                if (this.pendingTrackItem != null) {
                    AudioItem item = this.pendingTrackItem;
                    AudioItemType itemType = item.source;
                    // Only live streams go through the isDifferentHtml check.
                    if (itemType.isLiveStream()) {
                        final AudioItem stream = item;
                        // A stream recorded in lastBadHtml goes straight to an empty result.
                        // Otherwise, a lookup that finds no status page records its uri so the next
                        // request for it skips the fetch.
                        if (isDifferentHtml(stream.uri)) {
                            this.pendingTrackItem = stream;
                            MetadataFetchTask.LookupListener lookupListener = new Radio92552LookupListener(this, stream);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(lookupListener);
                            this.metadataTask = fetchTask;
                            fetchTask.execute(new String[]{stream.uri});
                            return;
                        }
                        showTrackInfo(stream, LookupResult.empty());
                        return;
                    }
                    // Not a live stream, so the tags are read from the file itself.
                    final AudioItem download = item;
                    this.pendingTrackItem = download;
                    TrackInfoListener metadataCallback = new Radio92552TrackInfoListener(this, download);
                    // Assets are opened from the app package, inside the playlist's folder when it
                    // has one.
                    if (download.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
                        this.metadataTask = assetTask;
                        try {
                            String fileName = download.uri;
                            // With folder music and uri a.mp3 the asset opened is music/a.mp3.
                            String path = this.playlist != null ? this.playlist.folder : null;
                            if ((path != null) && !"".equals(path)) {
                                fileName = path + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio92552FallbackTrackInfo(this, download));
                                return;
                            }
                            return;
                        }
                    }
                    // Any other item is read through its uri.
                    UrlInfoTask urlTask = new UrlInfoTask(metadataCallback);
                    this.metadataTask = urlTask;
                    urlTask.execute(new String[]{download.uri});
                    return;
                } else if (this.handler != null) {
                    this.handler.post(new Radio92552ErrorToast(this));
                    return;
                } else {
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Creates the two dialogs once; onPrepareDialog fills them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO /*2*/:
                // The view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read it.
                this.trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app459998.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app459998.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio92552.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio92552.this.showingTrackInfo = false;
                    }
                }).create();
            // Cancelling this dialog aborts the lookup and removes the dialog, so the next
            // showDialog(3) creates a fresh one.
            case DIALOG_WAITING /*3*/:
                ProgressDialog waitingDialog = new ProgressDialog(this);
                waitingDialog.setMessage(getString(net.mivorio.dev260045.app459998.R.string.getting_track_info));
                waitingDialog.setIndeterminate(true);
                // Only acts while a task exists; after the result arrived showTrackInfo has
                // already removed the dialog.
                waitingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio92552.this.metadataTask != null) {
                            Radio92552.this.metadataTask.cancel(true);
                            Radio92552.this.metadataTask = null;
                            Radio92552.this.pendingTrackItem = null;
                            Radio92552.this.removeDialog(3);
                        }
                    }
                });
                return waitingDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu and adapts it: share pinned to the bar with its icon, refresh kept only
     * for expandable lists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app459998.R.menu.radio_list_options_menu, menu);
        // setShowAsAction is applied twice; the second time also sets the share icon.
        if (this.shareVisible) {
            MenuItem menuItem = menu.findItem(net.mivorio.dev260045.app459998.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(net.mivorio.dev260045.app459998.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app459998.R.id.share);
        }
        // A spinner requested before the menu existed is started here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(net.mivorio.dev260045.app459998.R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app459998.R.id.refresh);
        }
        // Passes the inflater and menu to the superclass's own three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the control strip buttons. Play, pause and stop need a bound player; previous and
     * next move the player when it holds this list, and otherwise only the list's own index.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent controlIntent;

            int viewId = view.getId();
            // Play hands this list to the player and starts at the current index, or 0 without a
            // list.
            if (viewId == net.mivorio.dev260045.app459998.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The current index may be -1 when no row was chosen yet.
                    if (this.playlist != null) {
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                    } else {
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.pause) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.stop) {
                if (this.audioService != null) {
                    controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.prev) {
                // When the player is on another list only the highlighted row moves; playback is
                // not touched.
                if (isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    controlIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(controlIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.indicator_shuffle) {
                // The stored mode is toggled between SEQUENTIAL and SHUFFLE, and the new mode is
                // shown in a toast.
                Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
                if (prevShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == net.mivorio.dev260045.app459998.R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a list or mode
                // that is missing counts as OFF.
                Playlist.RepeatMode prevRepeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (prevRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app459998.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app459998.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app459998.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a row's context menu. The group id is the action and the item id is the row position,
     * both read back in onContextItemSelected.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem;
        // Invalid rows get no entries at all.
        if ((this.playlist != null) && this.playlist.isValidIndex(position)) {
            audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track info entry, offered only for a row with an item.
                menu.add(6, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app459998.R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, the same check setRingtone makes.
            if (this.ringtoneAllowed && hasPhone()) {
                menu.add(1, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs a context menu action: the group picks the action and the item id carries the row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 is not treated as a row and goes straight to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        String trackTitle;
        int requestCode;
        AudioItem audioItem;
        Intent controlIntent;
        boolean updated;
        RecyclerView.Adapter adapter;

        // Groups that do nothing break out and still count as consumed; only unknown groups fall
        // to the superclass.
        boolean itemConsumed = true;

        switch (item.getGroupId()) {
            // Groups 1 to 3 set sounds: first the write-settings right, then the storage
            // permission, which leads to setRingtone.
            case 1:
                if (this.ringtoneAllowed) {
                    // When writing settings is allowed, only the storage permission is left to
                    // check.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                        return true;
                    }
                    requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                        return true;
                    }
                    requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                        return true;
                    }
                    requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;
            // Shares the row's text, or shows a toast when there is no list or no item.
            case 4:
                if (this.shareAllowed) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem1 = this.playlist.getItem(index);
                        if (audioItem1 != null) {
                            trackTitle = buildNowPlayingText(audioItem1);
                            // If the formatted text is empty, the app name is used in its place.
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(net.mivorio.dev260045.app459998.R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", trackTitle);
                        } else {
                            requestCode = net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        requestCode = net.mivorio.dev260045.app459998.R.string.error_no_playlist;
                        Toast.makeText(this, requestCode, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info: the pending item is set first, because showDialog(3) runs
            // onPrepareDialog, which starts the lookup.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a file and plays it when done. The play request with index, list id,
            // manager prefix and title is wrapped in a PendingIntent, together with a second one
            // that reloads the saved list. Both go to the cache service, directly when bound,
            // otherwise through a DOWNLOAD intent with autoplay on.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        AudioItemType audioItemType = audioItem.source;
                        if (!audioItemType.isLiveStream()) {
                            // Each PendingIntent gets its own fresh request code so the two do not
                            // match and replace each other.
                            requestCode = RequestCodes.next();

                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            Intent intent2 = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                            intent2.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
                            intent2.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

                            if (playlist != null) {
                                intent2.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent2.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92552_PlaylistManager.getActionPrefix());

                            if ((title != null) && !title.isEmpty()) {
                                intent2.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                            }
                            String playlistFilename = "Radio92552_playlist.json";
                            // Lets the player reload this screen's saved list when it starts the
                            // downloaded track.
                            Intent reloadIntent = Radio92552_PlaylistManager.createLoadIntent(this, playlistFilename);

                            PendingIntent reloadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0);
                            intent2.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", reloadPlaylistIntent);

                            // A null PendingIntent leads to the toast below instead of a download.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent2, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the request
                                // is sent as an intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Queues a download with autoplay off; only downloadable items that are not live
            // streams qualify.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) && audioItem.isDownloadable()) {
                        AudioItemType audioItemType = audioItem.source;
                        if (!audioItemType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13:
                if ((this.playlist != null) && (cacheService != null)) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the player holds this list and the row is its current track.
            case 16:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean inPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // For any other row the action breaks out and does nothing.
                    boolean needStart = inPlaylist && this.playlist.isCurrentIndex(index);
                    if (needStart) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        controlIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(controlIntent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean inPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean needStart = inPlaylist && this.playlist.isCurrentIndex(index);
                    if (needStart) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        controlIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(controlIntent);
                        return true;
                    }
                }
                break;
            // Starts a row over: its cached progress goes back to 0, and the player is reset when
            // the row is the current track on this list. The list is redrawn only after a change.
            case 18:
                if ((this.audioService != null) && (this.playlist != null)) {
                    boolean inPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    boolean needStart = inPlaylist && this.playlist.isCurrentIndex(index);
                    if (needStart) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUri(index), 0);
                        }
                        updated = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(this.playlist.getUri(index), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                    }
                    if (updated) {
                        adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist == null) {
                    break;
                }
                audioItem = this.playlist.getItem(index);
                if (audioItem == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteCache(audioItem.uri);
                    return true;
                }
                intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                startService(intent);
                return true;
            default:
                itemConsumed = false;
                break;
        }

        if (itemConsumed) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    static {
        // One helper is shared by all instances.
        navigationHelper = new MivorioActivity.NavigationHelper();
    }

    /**
     * Sets every field before onCreate: -1 marks no pending permission, no autoplay row and no
     * rotation yet. It also builds the two service connections, the blink timer and the progress
     * ticker.
     */
    public Radio92552() {
        // -1 marks accentColor as not yet resolved, so onCreate looks it up once.
        this.accentColor = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
        // Replaced in each onStart by the stored player mode.
        this.playlistMode = PlayerMode.STREAM;
        this.toast = null;
        this.defaultBarColor = -536870913;
        this.toolbarTextColor = -536870913;
        this.audioBound = false;
        this.audioBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        // Only sharing and track info are offered in row menus, since the ringtone, notification
        // and alarm flags stay false.
        this.shareAllowed = true;
        this.shareVisible = true;
        this.titleVisible = false;
        // Built on the constructing thread, so posted work runs there.
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;

        // On connect, refreshes the controls, reconciles playlists, and plays a pending autoplay.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service object, which is cast to
                // AudioService.
                Radio92552.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio92552.this.audioBound = true;

                // Runs before reconciliation, so it only updates when the player already holds
                // this list.
                refreshPlaybackUi();

                if ((Radio92552.this.audioService != null) && Radio92552.this.isPlayingThisPlaylist()) {
                    AudioService.PlayerState state = Radio92552.this.audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (Radio92552.this.blinkHelper != null) {
                            Radio92552.this.blinkHelper.start();
                        }
                    }
                }

                // Reconciles playlists on connect. An empty service adopts this screen's list
                // without autostarting. A service already holding the same playlist
                // (isSameAs) becomes the source of truth, so the local field and the adapter
                // switch to the service's instance and show its current index and state.
                if ((Radio92552.this.playlist != null) && (Radio92552.this.audioService != null)) {
                    Playlist servicePlaylist = Radio92552.this.audioService.getPlaylist();
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        Radio92552.this.audioService.setPlaylist(Radio92552.this.playlist);
                        Radio92552.this.audioService.playerType = 3;
                        Radio92552.this.audioService.setAutoPlay(false);
                    }
                    else if (Radio92552.this.playlist.isSameAs(servicePlaylist)) {
                        Radio92552.this.playlist = servicePlaylist;

                        Radio92552.this.audioService.playerType = 3;
                        Radio92552.this.audioService.setAutoPlay(false);
                        Playlist radioPlaylist = Radio92552.this.playlist;
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio92552.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(radioPlaylist);
                        }
                    }
                    // A launch-time row wins over the track 0 request, and both are cleared once
                    // used.
                    if (Radio92552.this.autoPlayTrack >= 0) {
                        Radio92552.this.playTrack(Radio92552.this.autoPlayTrack);
                        Radio92552.this.autoPlayTrack = -1;
                        Radio92552.this.autoPlayPending = false;
                        return;
                    }
                    // Autoplay of track 0 is reached only when no launch-time row was given.
                    if (Radio92552.this.autoPlayPending) {
                        Radio92552.this.playTrack(0);
                        Radio92552.this.autoPlayPending = false;
                    }
                }
            }

            // Only the bound flag is cleared; audioService keeps its last value.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio92552.this.audioBound = false;
            }
        };
        // On connect, the cache is switched and merged, then one CacheSyncTask pass checks the
        // list against it.
        this.audioCacheConnection2 = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Radio92552.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio92552.this.cacheBound = true;
                // Both calls come before the sync task, so the task sees the cache after the
                // switch and merge.
                Radio92552.this.cacheService.switchCache("audio_cache.dat");
                Radio92552.this.cacheService.mergeAndDelete("Radio92552_cache.dat");
                // The list's cache states are reconciled once the service is there; onStop cancels it.
                Radio92552.this.cacheTask = new CacheSyncTask();
                Radio92552.this.cacheTask.radio = Radio92552.this;
                Radio92552.this.cacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clears the bound flag so the next onStart binds again.
                Radio92552.this.cacheBound = false;
                Radio92552.this.audioCacheConnection = null;
            }
        };

        // toggles the current time view while playback is paused
        this.blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio92552.this.timeCurrentView != null) {
                    // titleVisible starts false, so the first tick hides the time text and each
                    // later tick flips it.
                    Radio92552.this.timeCurrentView.setVisibility(Radio92552.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio92552.this.titleVisible = !Radio92552.this.titleVisible;
                }
            }
        });

        // Shows the position once and reschedules itself a second later while playing, so it stops
        // by itself on pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio92552.this.audioService != null) {
                    int pos;
                    // With a seek bar it posts on the seek bar; without one it uses the time text.
                    if (Radio92552.this.seekBar != null) {
                        pos = Radio92552.this.audioService.getPosition();
                        // -1 means no position: the time shows 0:00 and the seek bar gets the raw
                        // -1.
                        if (pos != -1) {
                            Radio92552.this.seekBar.setProgress(pos);
                            Radio92552.this.setCurrentTimeText(TimeFormat.format(pos));
                        } else {
                            Radio92552.this.seekBar.setProgress(pos);
                            Radio92552.this.setCurrentTimeText("0:00");
                        }
                        // Rescheduling only while playing ends the loop when playback pauses or
                        // stops.
                        if (Radio92552.this.audioService.isPlaying()) {
                            Radio92552.this.seekBar.postDelayed(Radio92552.this.progressUpdater, 1000);
                        }
                    } else {
                        // Same update without a seek bar, rescheduled on the time text view.
                        pos = Radio92552.this.audioService.getPosition();
                        if (pos != -1) {
                            Radio92552.this.setCurrentTimeText(TimeFormat.format(pos));
                        } else {
                            Radio92552.this.setCurrentTimeText("0:00");
                        }
                        if (Radio92552.this.audioService.isPlaying()) {
                            Radio92552.this.timeCurrentView.postDelayed(Radio92552.this.progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }
}
