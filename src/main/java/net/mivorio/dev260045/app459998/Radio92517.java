/*
 * Runs a playlist screen: it lists tracks, drives playback through a bound AudioService, and
 * offers per-row actions such as download, cache delete, share, track info and setting a track as
 * a ringtone, notification or alarm sound. The playlist is either built directly from resource
 * arrays or obtained from Radio92517_PlaylistManager, which is started with LOAD, EXPAND and SAVE
 * intents and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds
 * AudioService and AudioCacheService and registers three local receivers, and onStop undoes each
 * of these. Player events come back as AudioServiceReceiver broadcasts and through a one-second
 * position poll while playing. Once the cache service connects, CacheSyncTask reconciles the cache
 * records with the files on disk and with the player state in the background.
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

public class Radio92517 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request codes for the storage permission. They have the same values, 1, 2 and 3, as the
     * context menu groups for the same three actions, so a stored group id can be passed on
     * unchanged as a request code (see requestWriteSettingsPermission and onActivityResult).
     */
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE_RINGTONE = 1;
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
    private static final int FILE_SAVE_PERMISSION_REQUEST_CODE_ALARM = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume a pending sound action.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this screen asks the same helper in isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Permission flow in progress: the request code or menu group (1 to 3) and the playlist row it
     * applies to, with -1 in either meaning none. Every end of the flow resets both to -1, whether
     * the permission was granted, denied or the dialog was cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionExtra = -1;

    /**
     * Set true when the system asks to retain a non-configuration instance; onPause sets it back
     * to false.
     */
    private boolean retainingInstance;

    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded or expanded
     * playlist, or by the service's own instance when both describe the same playlist, so code
     * should read the field each time rather than keep an older reference.
     */
    private Playlist playlist;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * Set when playbackConnection connects and set to null only in onDestroy. It is not cleared on
     * unbind in onStop or on disconnect, so callers check serviceConnected when they need a live
     * binding.
     */
    private AudioService audioService;
    /**
     * Row to start once both the playlist and the service are ready, taken from the launch
     * intent's AutoPlayTrack extra; -1 means none. Whichever of onServiceConnected or refreshList
     * first sees both ready consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it is
     * saved with the instance state, and it is compared with the no_track string to decide whether
     * a stopped player blanks the title.
     */
    private String statusText;
    private int swatchColor;

    private Toast statusToast = null;

    /**
     * Colors applied to the player controls and texts by applyToolbarTheme. themeColor is kept
     * between calls because a call with -1 replaces it only when the toolbar theme attribute
     * resolves.
     */
    private int themeColor = -536870913;
    private int tintedColor = -536870913;

    /**
     * serviceConnected is true from onServiceConnected until onStop unbinds or the service
     * disconnects. serviceBinding is true from a bindService call until onStop. Together they keep
     * onStart and playTrack from binding twice.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    /**
     * Gate both the context menu entries added in onCreateItemContextMenu and the matching
     * handlers in onContextItemSelected. Each handler re-checks its flag, so clearing a flag
     * disables the action even for a menu that was built earlier.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * playlistExpandable marks a playlist built by the manager's expand step rather than straight
     * from resources; it enables the save in onStop and the status check in onRestart.
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady remembers a
     * refresh-progress request made before that menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Which visibility the next blink tick applies to the elapsed-time text; flipped after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so Runnables posted by showTrackInfo and onPrepareDialog
     * run on the thread that created the activity, the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The toolbar refresh item. onCreateOptionsMenu sets it only when needRefreshAction is true;
     * while it is null, showRefreshItem defers through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Background reconciliation started when the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;

    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and set to null in onStop, so at most one instance of each is registered at a
     * time.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set up in onCreate. Several methods call getAdapter on it without a null check, so they must
     * only run after onCreate.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheEvents loadTask;
    /**
     * Bound cache service from cacheConnection. When it is null, the download and delete actions
     * start AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Request to start the first row once ready. onCreate sets it false, and onServiceConnected
     * and refreshList clear it after acting on it.
     */
    private boolean pendingAutoPlay;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Theme color from AppInfo, fetched once in onCreate while the field is still -1. It is passed
     * to AppInfo.getName when the share text falls back to the app name.
     */
    int accentColor = -1;

    /**
     * Builds share text for a track as title (album, artist, year), leaving out empty parts, and
     * leaving out the brackets when all three are empty. Remote items also get a space and their
     * uri appended. For example, title Song, no album, artist Band and year 1999 give Song (Band,
     * 1999). Without a title the uri alone is used; a null item gives an empty string. The result
     * is always wrapped in the listening_to string.
     */
    private String describeTrack( AudioItem trackItem ) {
        String trackInfo = "";

        if( trackItem != null ) {
            String firstPart = trackItem.title;

            if( firstPart != null && firstPart.length() > 0 ) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Brackets are added only when at least one of the three parts exists. The nested
                // branches put commas only between parts that are present, so no leading or
                // doubled comma appears, whichever parts are missing.
                if( hasAlbum || hasArtist || hasYear ) {
                    firstPart += ( " (" );

                    if( hasAlbum ) {
                        firstPart += ( album );

                        if( hasArtist ) {
                            firstPart += ( ", " + artist );
                        }

                        if( hasYear ) {
                            firstPart += ( ", " + year );
                        }
                    }
                    else if( hasArtist ) {
                        firstPart += ( artist );

                        if( hasYear ) {
                            firstPart += ( ", " + year );
                        }
                    }
                    else if( hasYear ) {
                        firstPart += ( year );
                    }

                    firstPart += ( ")" );
                }

                String secondPart = trackItem.uri;

                trackInfo = firstPart;

                // Only remote items get their uri in the text; local items are shared by the title
                // part alone.
                if (trackItem.isRemote()) {
                    if (trackInfo.length() > 0)
                        trackInfo += " ";
                    trackInfo += secondPart;
                }
            }
            else {
                // No title: fall back to the uri. If the uri is also empty, trackInfo stays empty.
                String path = trackItem.uri;
                if( path != null && path.length() > 0 ) {
                    trackInfo = path;
                }
            }
        }

        return getString(net.mivorio.dev260045.app459998.R.string.listening_to, trackInfo);
    }

    /**
     * Applies AudioService broadcasts to the player controls and the list. It is registered with
     * the local broadcast manager from onStart to onStop, so it only sees broadcasts sent while
     * the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every action is dropped while the service is playing another playlist, so another
            // playlist's player events never touch these controls.
            if (!isPlayingThisPlaylist()) {
                // we're not playing this playlist, do nothing
                return;
            }

            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the exact name of a PlayerState constant; valueOf throws
                // on an unknown name and on a missing (null) extra.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE"));
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

                switch (playerState) {
                    // A new track is being prepared: take its title from the service, show the
                    // pause button and reset the position to 0:00. The blink is stopped and the
                    // text forced visible, because stopping mid-blink could otherwise leave the
                    // text hidden.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Only the paused state blinks the elapsed time; every other state stops the
                    // timer.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop drops the cached
                        // reference.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app459998.R.id.seekbar);

                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Rows show per-track play state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra serves both as the seek bar progress and as the value given
                // to TimeFormat.format for the elapsed-time text. Without a seek bar, only the
                // text is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text that arrives while the service is
                // stopped blanks the title instead, unless the title already reads no_track, so a
                // stopped player shows no stale track name.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(net.mivorio.dev260045.app459998.R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the shown one
     * and is handed to the player if the player was on this playlist. A failed load triggers an
     * expand from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, because afterwards the comparison would
                // be made against the new playlist. A service with no playlist yet counts as
                // playing this one, so it also receives the new playlist.
                boolean playerPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Both modes are read while the old playlist is still in the field.
                // getDefaultPlaylistMode returns that playlist's shuffle mode, so the shuffle
                // setting carries over, while repeat always restarts at OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio92517_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist moves the new playlist's current row to the service's track
                    // before the list is redrawn, so the highlighted row matches what is playing.
                    applyPlaylist(Radio92517.this, playlist);

                    refreshList();
                    // A loaded playlist is written back through the manager. The expanded branch
                    // below skips this because its expand intent already asks for a save.
                    savePlaylist();

                    if (playerPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();
                    // Restarts the blinking if the service was left paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerPlayingThis = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getDefaultPlaylistMode();

                Playlist newPlaylist = Radio92517_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(Radio92517.this, playlist);

                    refreshList();

                    if (playerPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh progress is stopped
                // after every expand result.
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                /* playlist saved, nothing more to do */
            } else if ("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only an expand error changes the screen, by stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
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
     * Runs on a background thread and brings the cache service's record for each playlist row in
     * line with the files on disk and, when the player is bound, with what it is playing. It
     * returns whether any record changed, and onPostExecute redraws the list only in that case.
     * Both loops check isCancelled before each row, so the cancel in onStop ends the work at the
     * next row.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92517 activity;

        @Override
        protected final Object doInBackground( Object[] params ) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                // When showing saved items is off, fileExists below is always false. Every saved
                // record is then marked unsaved and every downloaded one is reset to NONE.
                boolean showSavedItems = CachePrefs.isCacheEnabled();
                boolean isDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Decided once for the whole loop. When the service plays another playlist, no
                    // row is treated as its current item.
                    boolean playerPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = playerPlayingThis ? audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;

                        boolean thisIsCurrentItem = audioItem.isSameAs(currentItem);

                        if (audioCacheService.isCached(filename)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(filename);

                            if (cacheItem.saved) {
                                boolean fileExists = showSavedItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                if (!fileExists) {
                                    // the item has a saved file that doesn't exist, mark as not saved
                                    audioCacheService.setSaved(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet marked as saved becomes saved when
                                // its file exists, and goes back to NONE when it does not. Either
                                // way the record changed.
                                boolean fileExists = showSavedItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                if (fileExists) {
                                    audioCacheService.setSaved(filename, true);
                                } else {
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued rows are passed to the download queue only while
                            // auto-download is on, and never for items that cannot be downloaded
                            // or are live streams.
                            if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                // if queued to download, cache the item
                                if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                    audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // if AudioService is not playing this item, set status to STOPPED
                                if (!playerPlayingThis || !thisIsCurrentItem) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The row the service is on gets its live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped player leaves the record
                        // as it is.
                        if (playerPlayingThis && thisIsCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; play states are left
                    // untouched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String filename = audioItem.uri;

                        if (audioCacheService.isCached(filename)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(filename);

                            if (cacheItem.saved) {
                                boolean fileExists = showSavedItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                if (!fileExists) {
                                    // the item has a saved file that doesn't exist, mark as not saved
                                    audioCacheService.setSaved(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = showSavedItems && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(audioCacheService.getLocalPath(cacheItem.fileName))).exists();

                                if (fileExists) {
                                    audioCacheService.setSaved(filename, true);
                                } else {
                                    audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            // Boxed so onPostExecute can read it back from the untyped AsyncTask result.
            return new Boolean( changed );
        }

        @Override
        protected final void onPostExecute( Object o ) {
            Boolean changed = (Boolean) o;

            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if(  ( !isCancelled() ) && changed && recyclerView != null ) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
     * along. onCreate passes 0 or 86400000 (24 hours) and onRestart passes 86400000. The outcome
     * arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        // load current playlist
        Intent loadIntent = new Intent( "net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.action.LOAD", null, this, Radio92517_PlaylistManager.class );
        loadIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92517_playlist.json" );
        loadIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( loadIntent );
    }

    /**
     * Shows a two-button message dialog. Both buttons share one listener, which tells them apart
     * by its which argument; the cancel listener covers the dialog being dismissed without a
     * button.
     */
    private void showPermissionDialog( String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Snapshot of what the track-info dialog shows. showTrackInfo fills it, onPrepareDialog reads
     * it, and onSaveInstanceState and onCreate carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog. showingTrackInfo tells
     * whether that dialog is up, and trackInfoScrollY holds its scroll position across recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Value compared by isDifferentFromLastBad before a stream lookup. It is volatile, so a write
     * made on any thread is visible where onPrepareDialog reads it. It is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched and the task fetching it. Both are set when a lookup
     * starts and cleared when the result is shown, when the asset cannot be opened, when the
     * progress dialog is cancelled, or in onDestroy.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask metadataTask;

    /**
     * Second step of setting a row as a sound: makes sure storage write permission is granted,
     * then calls setAsSound. requestCode must be one of the three FILE_SAVE codes and extra the
     * playlist row. Both are kept in the pending fields because the answer may arrive later in
     * onRequestPermissionsResult. For example, code 2 with extra 5 ends in setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    private void setAsSoundWithPermission( int requestCode, int extra ) {
        pendingPermissionRequest = requestCode;
        pendingPermissionExtra = extra;

        if( android.support.v4.content.ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When an explanation is due, the request waits until the user accepts the dialog.
                // Declining or cancelling clears the pending request.
                showPermissionDialog( getString( net.mivorio.dev260045.app459998.R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions( Radio92517.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest );
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                    }
                } );
                return;
            }

            // No explanation needed: the permission is requested straight away, and the pending
            // fields stay set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            return;
        }

        // Already granted: acts now and clears the pending state below, since no permission
        // callback will follow.
        switch( requestCode ) {
            case FILE_SAVE_PERMISSION_REQUEST_CODE_RINGTONE:
                setAsSound( extra, RingtoneManager.TYPE_RINGTONE );
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                setAsSound( extra, RingtoneManager.TYPE_NOTIFICATION );
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_ALARM:
                setAsSound( extra, RingtoneManager.TYPE_ALARM );
                break;

            default:
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when processing is true and the
     * service is playing this playlist; play is shown in every other case. The buttons are looked
     * up when their cached reference is null.
     */
    private void updatePlayButtons( boolean processing ) {
        boolean playingThis = processing && isPlayingThisPlaylist();

        if( playButton == null ) playButton = (ImageButton) findViewById( net.mivorio.dev260045.app459998.R.id.play );
        if( playButton != null ) {
            playButton.setVisibility( playingThis ? View.GONE : View.VISIBLE );
        }

        if( pauseButton == null ) pauseButton = (ImageButton) findViewById( net.mivorio.dev260045.app459998.R.id.pause );
        if( pauseButton != null ) {
            if( playingThis ) {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Runs on each BlinkTimer tick while paused, alternating the elapsed-time text between visible
     * and invisible. Every caller that stops the timer also forces the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * True only when the service reference is set, a playlist is loaded, and the service's
     * playlist is the same as this one by isSameAs. AudioServiceReceiver and most player actions
     * depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Sets the elapsed-time text, looking the view up when the cached reference is null.
     */
    private void setTimeText( String text ) {
        if( timeCurrentView == null ) timeCurrentView = (TextView) findViewById( net.mivorio.dev260045.app459998.R.id.time_current );
        if( timeCurrentView != null ) {
            timeCurrentView.setText( text );
        }
    }

    /**
     * True when html is non-null and not equal to lastBadHtml; while lastBadHtml is null, every
     * non-null value counts as different. onPrepareDialog uses it to choose between starting a
     * stream lookup and showing empty info at once.
     */
    private boolean isDifferentFromLastBad( String html ) {
        return html != null && !html.equals( lastBadHtml );
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( int ringtoneType ) {

        int resId;

        switch( ringtoneType ) {
            case RingtoneManager.TYPE_ALARM:
                resId = net.mivorio.dev260045.app459998.R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = net.mivorio.dev260045.app459998.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = net.mivorio.dev260045.app459998.R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return getString( resId );
    }

    /**
     * Starts SetRingtoneService for the given row and RingtoneManager type after checking, in
     * order, that external storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream, and, for a ringtone, that the device has telephony. Each failed check
     * shows its own toast and stops there. The service receives the item, the playlist folder and
     * the type.
     */
    private void setAsSound( int trackIndex, int ringtoneType ) {
        if (Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            if (playlist != null) {
                // An out-of-range index yields null and the could-not-get-item toast rather than
                // an exception.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone is refused.
                    if( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText( this, net.mivorio.dev260045.app459998.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                        return;
                    }

                    Intent intent = new Intent(Radio92517.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            }
            else {
                Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_no_external_storage, Radio92517.this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG ).show();
        }
    }

    // The steps of a lookup that the track-info helpers (TrackInfoLoadListener, TrackInfoFallbackTask) take on this activity.
    void resetTrackInfoStatus() { metadataTask = null; pendingTrackItem = null; }
    /**
     * Resets the saved scroll so the next track-info dialog opens at the top.
     */
    void updateTrackInfoViews() { trackInfoScrollY = 0; }
    /**
     * Asks for the options menu to be rebuilt.
     */
    void prepareTrackInfoDialog() { supportInvalidateOptionsMenu(); }

    /**
     * Final step of a track-info lookup. It clears the pending lookup at once, then, on the
     * handler's thread, closes the progress dialog, fills the snapshot fields and opens dialog 2,
     * whose views onPrepareDialog fills from those fields. A null lookup, or one that is
     * LookupResult.empty() by reference, shows only the item's own title and description.
     */
    void showTrackInfo( final AudioItem item, final LookupResult lookup ) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio92517.this.removeDialog(3);

                    String lookupText = "";

                    // Online or offline status, listener counts, peak and maximum listeners, and
                    // bitrate go into one block, one per line. A non-empty song title from the
                    // lookup is placed under the item title after a blank line; for example, title
                    // Station and song Track give Station, an empty line, then Track.
                    if (lookup != null && lookup != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String title = lookup.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + lookup.getSongTitle()) : item.title;

                        lookupText = getString(lookup.status != 0 ? net.mivorio.dev260045.app459998.R.string.metadata_status_online : net.mivorio.dev260045.app459998.R.string.metadata_status_offline)
                                + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_current_listeners, lookup.currentListeners, lookup.uniqueListeners)
                                + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_peak_listeners, lookup.peakListeners)
                                + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_max_listeners, lookup.maxListeners)
                                + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_bitrate, lookup.bitrate);

                        trackInfoTitle = title;
                    } else {
                        lookupText = "";

                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = lookupText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // on this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Opening dialog 2 runs onPrepareDialog, which copies the fields set above
                    // into the dialog's views.
                    Radio92517.this.showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, stores the
     * mode's name under PLAYLIST_MODE in the audio preferences, and shows the message in the
     * status toast when one is given. The shuffle button passes a message; the menu items pass
     * null.
     */
    private void setPlaylistMode( Playlist.ShuffleMode shuffleMode, String message ) {
        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showStatusToast( message );
        }
    }

    /**
     * Same steps as setPlaylistMode for the repeat mode, except that the service is told through
     * setRepeatMode rather than through its playlist's field, and the value is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message ) {
        if( audioService != null ) {
            audioService.setRepeatMode( repeatMode );
        }

        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if( message != null && message.length() > 0 ) {
            showStatusToast( message );
        }
    }

    /**
     * A named preferences file, separate from the per-activity file that getPreferences returns
     * for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences( "net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Every loaded, expanded or resource-built playlist starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Shuffle mode to use: the loaded playlist's mode if there is one, otherwise the bound
     * service's mode, otherwise SEQUENTIAL. Callers that replace the playlist call this first so
     * the current mode carries over.
     */
    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if( shuffleMode == null ) {
            if( playlist != null ) {
                return playlist.shuffleMode;
            }
            if( audioService != null ) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing TelephonyManager counts as telephony present. Only a reported phone type of NONE
     * counts as no telephony, which hides and refuses the ringtone action.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives radio_event: the lower-cased type name followed by _event.
     */
    private static String getAnalyticsEventName() {
        return ( "Radio" ).toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Same string resource that onCreate sets as the toolbar title.
        return getString( net.mivorio.dev260045.app459998.R.string.Radio92517_activity_title );
    }

    /**
     * Starts the given row. The playlist's current index moves to it first. Then, only when the
     * service reference is set, the service gets this playlist and a play intent carrying the row
     * index. The item is read through the list adapter, so with no adapter, or an index the
     * adapter returns no item for, only the index change happens.
     */
    private void playTrack( int trackIndex ) {
        if( playlist != null ) {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem( trackIndex ): null;

        if( audioItem != null ) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // tell service to play selected item in playlist we've selected
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                startIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);

                // Dropping the cached title view makes refreshPlaybackState, which sets the title
                // only while this field is null, show the new track's text.
                trackTitleView = null;

                // The service reference can remain after an unbind, so the connection flag decides
                // whether to bind again; serviceBinding also stops onStart from binding a second
                // time.
                if (!serviceConnected) {
                    // service not bound, bind to it
                    serviceBinding = true;
                    bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * intent, since the intent itself carries only the file name. The result comes back as
     * PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent( "net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.action.SAVE", null, this, Radio92517_PlaylistManager.class );
        saveIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92517_playlist.json" );
        Radio92517_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so it still reaches
     * the saved instance state.
     */
    private void setTrackTitle( String title ) {
        statusText = title;
        if( trackTitleView == null ) trackTitleView = (TextView) findViewById( net.mivorio.dev260045.app459998.R.id.track_title );
        if( trackTitleView != null ) trackTitleView.setText( title );
    }

    /**
     * Connection for AudioService, bound from onStart and playTrack and unbound in onStop.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder binder ) {
            // The binder holds a reference to the service object, so this screen calls the
            // service's methods directly as well as sending it intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;

            refreshPlaybackState();

            // update blinking timer in case audio service paused while we were not bound
            if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused ) {
                if( blinkTimer != null ) blinkTimer.start();
            }

            // update playlist with playlist from service
            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service whose non-empty playlist is the same as ours keeps it, and this screen
                // adopts that instance, so index changes on either side are seen by both. A
                // service holding a different non-empty playlist is left alone.
                if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // service has a playlist
                    if( playlist.isSameAs( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else {
                    // service doesn't have a playlist, give it ours
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // if a track index to auto play was specified, do so now
                if( autoPlayTrack >= 0 ) {
                    // An explicit row from the launch intent takes priority over pendingAutoPlay.
                    // Both requests run only when a playlist is loaded; otherwise refreshList
                    // handles them later.
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;

                    pendingAutoPlay = false;
                }
                else if( pendingAutoPlay ) {
                    // pendingAutoPlay starts the first row only when no explicit row was
                    // requested. Both requests end cleared, so refreshList will not start playback
                    // again.
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className ) {
            // Only the connection flag changes here; the service reference is kept until
            // onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // switchCache and mergeAndDelete run before the sync task starts, so the task reads
            // the records as they are after both calls.
            audioCacheService.switchCache( "audio_cache.dat" );
            audioCacheService.mergeAndDelete("Radio92517_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio92517.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name ) {
            // With cacheBound false, the next onStart binds again.
            cacheBound = false;
            loadTask = null;
        }
    };

    /**
     * Has the manager rebuild the playlist from the four resource arrays (files, titles,
     * descriptions, track types) and save it to the playlist file. A playlist built from the path,
     * the modes and the class name as id is handed over through the static setter first. The
     * result comes back as PLAYLIST_EXPANDED or ERROR, and the refresh progress is shown until
     * then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent( "net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92517_PlaylistManager.class );
        Playlist.PlaylistExpander plex = new Playlist.PlaylistExpander( Radio92517.this );
        plex.path = "Radio92517/radio_playlist_459998_260045_92517";
        plex.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle carries over from the current playlist; repeat restarts at OFF.
        plex.shuffleMode = getDefaultPlaylistMode();
        plex.repeatMode = Playlist.RepeatMode.OFF;
        plex.id = getClass().getName();
        Radio92517_PlaylistManager.setCurrentPlaylist( plex.build() );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92517_track_files );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92517_track_titles );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92517_track_descriptions );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92517_track_types );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92517_playlist.json" );
        expandIntent.putExtra( "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( expandIntent );

        showRefreshItem();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on the first call and swapping
     * its playlist on later calls, then scrolls to the row stored by savePreferences. When the
     * service reference is set, it also acts on a pending auto-play request.
     */
    private void refreshList() {
        if( recyclerView == null ) return;

        if( recyclerView.getAdapter() == null ) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter( Radio92517.this, Radio92517.this, Radio92517.this, playlist, net.mivorio.dev260045.app459998.R.layout.audio_list_row_radio92517 );
            recyclerView.setAdapter( playlistAdapter );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) adapter.setPlaylist( playlist );
        }

        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if( prefs != null ) {
            // listIndex is the first fully visible row stored in onPause and before a refresh, or
            // 0 when nothing has been stored.
            int listIndex = prefs.getInt( "listIndex", 0 );
            if( layoutManager != null ) layoutManager.scrollToPosition( listIndex );
        }

        if( playlist != null && audioService != null ) {
            // An auto-play row is started only if the service is stopped, or paused on another
            // playlist; the request is cleared either way. For example, launching with
            // AutoPlayTrack 2 while the service is paused on this playlist starts nothing and just
            // drops the request.
            if( autoPlayTrack >= 0 ) {
                boolean playerPlayingThis = playlist.isSameAs( audioService.getPlaylist() );

                if( audioService.isStopped() || ( audioService.isPaused() && !playerPlayingThis ) ) {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            }
            else if( pendingAutoPlay ) {
                boolean playerPlayingThis = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isStopped() || ( audioService.isPaused() && !playerPlayingThis ) ) {
                    playTrack( 0 );
                }
            }
            else
                return;

            // Reached only after one of the two requests was handled, so pendingAutoPlay ends
            // false in both cases.
            pendingAutoPlay = false;
        }
    }

    /**
     * Row tap from the adapter: a negative index is ignored, and any other index goes to
     * playTrack.
     */
    @Override
    public final void onItemClick( int trackIndex ) {
        if( trackIndex < 0 ) {
            return;
        }

        playTrack( trackIndex );

        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position, and its
     * group id selects the action in onContextItemSelected: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int position ) {
        if( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem audioItem = playlist.getItem( position );

            if( audioItem != null ) {
                menu.setHeaderTitle( audioItem.title );

                // Track info is offered only when the row has an item; the sound and share entries
                // below are added either way.
                menu.add( 6, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_track_info );
            }
            else {
                menu.setHeaderTitle( net.mivorio.dev260045.app459998.R.string.audio_context_menu_title );
            }

            // The ringtone entry also requires telephony, the same rule that setAsSound enforces.
            if( ringtoneAllowed && hasTelephony() ) {
                menu.add( 1, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_ringtone );
            }

            if( notificationAllowed ) {
                menu.add( 2, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_notification_sound );
            }

            if( alarmAllowed ) {
                menu.add( 3, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_alarm_sound );
            }

            if( shareAllowed ) {
                menu.add( 4, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_share );
            }
        }
    }

    /**
     * Group ids handled in onContextItemSelected. Their values must stay different from 1 to 4 and
     * 6, the groups used by the row menu, because one switch serves all of them.
     */
    private static final int MENU_GROUP_ENQUEUE_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CACHE_ENQUEUE = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    /**
     * itemId is the row position set by onCreateItemContextMenu. An id of -1, or an unknown group,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected( MenuItem menuItem ) {
        int itemId = menuItem.getItemId();
        if( itemId != -1 ) {
            switch( menuItem.getGroupId() ) {
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_NOW:
                    // Play and play-now both start the row directly.
                    playTrack( itemId );

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_ENQUEUE_DOWNLOAD_AND_PLAY:
                    // Downloads the row and has it played afterwards: the play intent is wrapped
                    // in a PendingIntent and passed along with the download request. Live streams
                    // and items that cannot be downloaded are skipped without a message.
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemId );
                        if( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), because PendingIntents with equal intents and
                            // the same request code are shared by the system rather than created
                            // anew.
                            int notificationRequestCode = RequestCodes.next();

                            Playlist playlistToStore = playlist;
                            String trackTitleToStore = audioItem.title;
                            int trackIndexToStore = itemId;

                            PendingIntent notificationIntent = null;

                            // set intent to tell AudioService to play this track
                            Intent playIntent = new Intent( "net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class );
                            // Besides the row index and player type, the play intent carries the
                            // playlist id, the manager's action prefix, the title when it is
                            // non-empty, and, below, a PendingIntent for loading the playlist
                            // file.
                            playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndexToStore );
                            playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3 );
                            if( playlistToStore != null ) playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlistToStore.id );
                            playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92517_PlaylistManager.getActionPrefix() );
                            if( trackTitleToStore != null && !trackTitleToStore.isEmpty() ) playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.TITLE", trackTitleToStore );

                            Intent loadIntent = Radio92517_PlaylistManager.createLoadIntent( Radio92517.this, "Radio92517_playlist.json" );

                            playIntent.putExtra( "net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( Radio92517.this, RequestCodes.next(), loadIntent, 0 ) );

                            notificationIntent = PendingIntent.getService( Radio92517.this, notificationRequestCode, playIntent, 0 );

                            if( notificationIntent != null ) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the same request is sent as a DOWNLOAD
                                // intent with AUTOPLAY true and the PendingIntent.
                                if( audioCacheService != null ) {
                                    audioCacheService.download( audioItem.uri, false, true, notificationIntent );
                                }
                                else {
                                    // we don't have AudioCacheService so create an intent and start it instead of using it directly
                                    Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    // download only the item selected
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", notificationIntent);

                                    startService(intent);
                                }
                            }
                            else {
                                Toast.makeText(Radio92517.this, net.mivorio.dev260045.app459998.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            eventName = getAnalyticsEventName();
                            activityTitle = getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case MENU_GROUP_DOWNLOAD:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemId );

                        // Plain download with nothing played afterwards. The skip rules and the
                        // bound-or-intent choice are the same as above, with AUTOPLAY false.
                        if( audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream() ) {
                            if( audioCacheService != null ) {
                                audioCacheService.enqueueDownload( audioItem.uri );
                            }
                            else {
                                // we don't have AudioCacheService so create an intent and start it instead of using it directly
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                // download only the item selected
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case MENU_GROUP_CANCEL:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if( playlist != null && audioCacheService != null ) {
                        AudioItem item = playlist.getItem( itemId );
                        if( item != null ) {
                            audioCacheService.cancelDownload( item.uri );
                        }
                    }
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the current row of the playlist the
                    // service is playing; for any other row they do nothing.
                    if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                    break;

                case MENU_GROUP_CACHE_ENQUEUE: {
                    if( audioService != null && playlist != null ) {
                        boolean update = false;

                        // On the playing row, the player is reset before the cached progress goes
                        // to 0; any other row only has its progress reset. Without a bound cache
                        // service, the playing row is still reset and the list redrawn.
                        if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();

                            if( audioCacheService != null ) {
                                audioCacheService.setProgress2( playlist.getUri( itemId ), 0 );
                            }

                            update = true;
                        }
                        else if( audioCacheService != null ) {
                            audioCacheService.setProgress2( playlist.getUri( itemId ), 0 );
                            update = true;
                        }

                        if( update ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if( adapter != null ) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case MENU_GROUP_CACHE_DELETE:
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null ) {
                            // Deletion goes to the bound service, or is sent as a DELETE intent
                            // for this uri when the service is not bound.
                            if( audioCacheService != null ) {
                                audioCacheService.deleteCache( audioItem.uri );
                            }
                            else {
                                // we don't have AudioCacheService so create an intent and start it instead of using it directly
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                // delete only the item selected
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);

                                startService(intent);
                            }
                        }
                    }
                    break;

                case 1: // set sound as ringtone
                    // Each sound action first needs the write-settings permission. The group id
                    // (1, 2 or 3) equals the matching storage request code, so onActivityResult
                    // can resume with it unchanged.
                    if( ringtoneAllowed ) {
                        if( canWriteSettings() ) setAsSoundWithPermission( FILE_SAVE_PERMISSION_REQUEST_CODE_RINGTONE, itemId );
                        else requestWriteSettingsPermission( 1, itemId );
                    }
                    break;

                case 2: // set sound as notification
                    if( notificationAllowed ) {
                        if( canWriteSettings() ) setAsSoundWithPermission( FILE_SAVE_PERMISSION_REQUEST_CODE_NOTIFICATION, itemId );
                        else requestWriteSettingsPermission( 2, itemId );
                    }
                    break;

                case 3: // set sound as alarm
                    if( alarmAllowed ) {
                        if( canWriteSettings() ) setAsSoundWithPermission( FILE_SAVE_PERMISSION_REQUEST_CODE_ALARM, itemId );
                        else requestWriteSettingsPermission( 3, itemId );
                    }
                    break;

                case 4: // share
                    if( shareAllowed ) {
                        Intent i = null;

                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( itemId );
                            if( audioItem != null ) {
                                // If describeTrack returns empty text, the app name is used in its
                                // place.
                                String trackInfo = describeTrack( audioItem );
                                if( trackInfo.length() == 0 ) {
                                    trackInfo = getString( net.mivorio.dev260045.app459998.R.string.listening_to, AppInfo.getName( Radio92517.this, accentColor ) );
                                }

                                i = new Intent( Intent.ACTION_SEND );
                                i.setType( "text/plain" );
                                i.putExtra( Intent.EXTRA_TEXT, trackInfo );
                            }
                            else {
                                Toast.makeText( Radio92517.this, net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText( Radio92517.this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( i != null ) {
                            startActivity( i );
                        }
                    }
                    break;

                case 6: // get stats about track
                    if( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( itemId );

                        if( audioItem != null ) {
                            boolean isLive = audioItem.source.isLiveStream();

                            // The row is stored as pendingTrackItem before dialog 3 is shown,
                            // because onPrepareDialog for that dialog reads it to choose and start
                            // the lookup.
                            pendingTrackItem = audioItem;
                            showDialog( 3 );
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected( menuItem );
            }

            // Every known group consumes the selection, even when its checks made it do nothing.
            return true;
        }

        return super.onContextItemSelected( menuItem );
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( net.mivorio.dev260045.app459998.R.array.activity_000_classes );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper with the material key.
        return navigationHelper.isReachable( this, "material" );
    }

    /**
     * Saves the track-info lookup and dialog snapshot, the refresh flags and the title text;
     * onCreate reads the same keys back. The dialog's scroll position is read from its scroll view
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState( Bundle inState ) {
        super.onSaveInstanceState( inState );

        // A lookup still running is saved as its item, so onCreate can tell that one was in
        // progress.
        if( pendingTrackItem != null ) {
            inState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        }

        inState.putString( "LastBad7Html", lastBadHtml );
        inState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        if( this.showingTrackInfo && trackInfoView != null ) {
            View view = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.scrollview );
            if( view != null ) {
                trackInfoScrollY = view.getScrollY();
                inState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        inState.putString( "TrackInfoTitle", trackInfoTitle );
        inState.putString( "TrackInfoAlbum", trackInfoAlbum );
        inState.putString( "TrackInfoArtist", trackInfoArtist );
        inState.putString( "TrackInfoYear", trackInfoYear );
        inState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        inState.putString( "TrackInfoDescription", trackInfoDescription );

        inState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        inState.putBoolean( "NeedRefreshAction", needRefreshAction );
        inState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        inState.putString( "StatusText", statusText );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Also the base of getAnalyticsEventName.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Colors the player controls and texts. A color of -1 means none was given: the text color of
     * the toolbar theme attribute is used if that attribute resolves, and otherwise the previous
     * themeColor stays. tintedColor is derived from themeColor through the same theme, or equals
     * themeColor when the attribute does not resolve.
     */
    private void applyToolbarTheme( int color ) {
        if( color == -1 ) {
            int resId = ThemeUtils.resolveAttr( this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme );
            if( resId != 0 ) {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, resId ) );
                themeColor = color;
            }
        }
        else themeColor = color;

        tintedColor = themeColor;
        int resId = ThemeUtils.resolveAttr( this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme );
        if( resId != 0 ) {
            tintedColor = ThemeUtils.getTintColor( ThemeUtils.getThemedContext( this, resId ), themeColor );
        }

        // Uses fresh lookups, so it reaches the inflated control views whether or not the cached
        // button fields are set.
        ImageView buttonImage = (ImageView) findViewById( net.mivorio.dev260045.app459998.R.id.play );
        if( buttonImage != null ) buttonImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        buttonImage = (ImageView) findViewById( net.mivorio.dev260045.app459998.R.id.pause );
        if( buttonImage != null ) buttonImage.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );

        TextView text = (TextView) findViewById( net.mivorio.dev260045.app459998.R.id.track_title );
        if( text != null ) text.setTextColor( themeColor );
        text = (TextView) findViewById( net.mivorio.dev260045.app459998.R.id.time_current );
        if( text != null ) text.setTextColor( themeColor );

        ImageView stopButton = (ImageView) findViewById( net.mivorio.dev260045.app459998.R.id.stop );
        if( stopButton != null ) {
            stopButton.setColorFilter( themeColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Inflates the toolbar menu and trims it to this screen's state. The share item stays pinned
     * to the bar unless shareMenuVisible is false, and the refresh item is kept only when
     * needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( net.mivorio.dev260045.app459998.R.menu.radio_list_options_menu, menu );

        if( shareMenuVisible ) {
            MenuItem item = menu.findItem(net.mivorio.dev260045.app459998.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon(net.mivorio.dev260045.app459998.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem( net.mivorio.dev260045.app459998.R.id.share );
        }

        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem( net.mivorio.dev260045.app459998.R.id.refresh );

            // A refresh that started before the menu existed set progressWhenReady; showing it now
            // that the item exists also clears that flag.
            if( progressWhenReady ) showRefreshItem();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem( net.mivorio.dev260045.app459998.R.id.refresh );
        }

        // The superclass overload also takes the inflater, with false as its third argument.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Handles the player control buttons. Play, pause and stop are sent to the service as start
     * intents and need only the service reference. Previous and next go to the service only when
     * it is playing this playlist; otherwise they just move this playlist's current index and
     * redraw the list.
     */
    @Override
    public void onClick( View view ) {
        if( view == null ) {
            return;
        }

        switch( view.getId() ) {
            case net.mivorio.dev260045.app459998.R.id.play:
                if( audioService != null ) {
                    // The service is given this playlist on every play, so playback starts from
                    // this screen's current row, or row 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int startingTrack = playlist != null ? playlist.getCurrentIndex() : 0;

                    startIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", startingTrack);
                    startIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

                    startService(startIntent);

                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.pause:
                if( audioService != null ) {
                    Intent startIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( startIntent );
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.stop:
                if( audioService != null ) {
                    Intent startIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( startIntent );
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.prev:
                if( isPlayingThisPlaylist() ) {
                    Intent startIntent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( startIntent );
                } else {
                    if( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText( Radio92517.this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.next:
                if( isPlayingThisPlaylist() ) {
                    Intent startIntent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( startIntent );
                } else {
                    if( playlist != null ) {
                        playlist.advance( Playlist.AdvanceMode.MANUAL );
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText( Radio92517.this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.indicator_shuffle:
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as shuffled
                // and switches back to SEQUENTIAL.
                if( getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, getString( net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_on ));
                }
                else {
                    setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, getString( net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_off ));
                }
                break;

            case net.mivorio.dev260045.app459998.R.id.indicator_repeat:
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing playlist or repeat
                // mode counts as OFF, so the first tap turns on ONE_TRACK.
                switch( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault() ) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( net.mivorio.dev260045.app459998.R.string.repeating_current_song ) );
                        break;

                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( net.mivorio.dev260045.app459998.R.string.repeating_all_songs ) );
                        break;

                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( net.mivorio.dev260045.app459998.R.string.repeat_is_off ) );
                        break;

                    default:
                        break;
                }
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Items left unhandled are passed to the superclass at the end.
        boolean handled = true;

        switch( item.getItemId() ) {
            case net.mivorio.dev260045.app459998.R.id.goto_current_track:
                Toast.makeText( Radio92517.this, net.mivorio.dev260045.app459998.R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;

            case net.mivorio.dev260045.app459998.R.id.refresh:
                // The list position is saved before the playlist is rebuilt, so refreshList
                // scrolls back to it when the expanded playlist arrives.
                savePreferences();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;

            case net.mivorio.dev260045.app459998.R.id.share:
                String shareStatusText = "";
                // Share text prefers the service's now-playing text when the service has a track,
                // with the uri appended for remote items. Otherwise the playlist's current row is
                // described. If the text is still empty, the app name is used.
                if( audioService != null && audioService.hasTrack() ) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals( getString( net.mivorio.dev260045.app459998.R.string.no_track ) ) ) {
                        shareStatusText = getString( net.mivorio.dev260045.app459998.R.string.listening_to, nowPlayingText );
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if( audioItem != null && audioItem.isRemote() ) {
                        if( shareStatusText.length() > 0 ) shareStatusText += " ";
                        shareStatusText += audioItem.uri;
                    }
                }
                else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareStatusText = describeTrack( audioItem );
                }

                if( shareStatusText.length() == 0 ) {
                    shareStatusText = getString( net.mivorio.dev260045.app459998.R.string.listening_to, AppInfo.getName( Radio92517.this, accentColor ) );
                }

                Intent i = new Intent( Intent.ACTION_SEND );
                i.setType( "text/plain" );
                i.putExtra( Intent.EXTRA_TEXT, shareStatusText );
                startActivity( i );
                break;

            case net.mivorio.dev260045.app459998.R.id.repeat_mode_off:
                // The repeat items need a playlist; without one they are passed on to the
                // superclass.
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                } else handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                } else handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                } else handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_off:
                // The shuffle items change the mode and still report unhandled, so the superclass
                // also receives them.
                setPlaylistMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_on:
                setPlaylistMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.stop:
                if( audioService != null ) {
                    Intent startIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( startIntent );
                }
                break;

            default:
                handled = false;
                break;
        }

        if( !handled ) {
            boolean superHandled = super.onOptionsItemSelected( item );
            return superHandled;
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( net.mivorio.dev260045.app459998.R.layout.audio_main );
    }

    /**
     * Resumes a sound action after the write-settings screen. If writing is now allowed and a
     * request is pending, it continues to the storage permission step with the stored code and
     * row; if not, the pending request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE ) {
            if( canWriteSettings() ) {
                if (pendingPermissionRequest != -1 && pendingPermissionExtra != -1) {
                    setAsSoundWithPermission( pendingPermissionRequest, pendingPermissionExtra );
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Below Build.VERSION_CODES.M no runtime grant exists for writing system settings, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Explains why the write-settings permission is needed and, on OK, opens this package's system
     * page for it; the result comes back to onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE. menuGroupId (1 to 3) is stored as the pending
     * request because it equals the matching storage request code.
     */
    private void requestWriteSettingsPermission( final int menuGroupId, int itemId ) {
        pendingPermissionRequest = menuGroupId;
        pendingPermissionExtra = itemId;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog ) {
                pendingPermissionRequest = -1;
                pendingPermissionExtra = -1;
            }
        };

        showPermissionDialog( getString( net.mivorio.dev260045.app459998.R.string.write_settings_permission_request ), onClickListener, onCancelListener );
    }

    /**
     * Loads the banner into the content ad layout after the superclass's delayed step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner( this, (LinearLayout) findViewById( net.mivorio.dev260045.app459998.R.id.contentAdLayout ) );
    }

    /**
     * Builds the screen and decides where the playlist comes from. The controls stub is inflated
     * before the buttons are looked up, because they live in the inflated layout. Saved state is
     * read before the playlist decision, because that decision depends on whether a track-info
     * lookup or dialog was active.
     */
    @Override
    public void onCreate( Bundle inState ) {
        super.onCreate( inState );

        localBroadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( net.mivorio.dev260045.app459998.R.string.Radio92517_activity_title );

        ViewStub stub = (ViewStub) findViewById( net.mivorio.dev260045.app459998.R.id.music_controls );
        if( stub != null ) {
            stub.setLayoutResource(net.mivorio.dev260045.app459998.R.layout.radio_controls );
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId( -1 );
            View inflated = stub.inflate();
            // If inflation returns nothing, the stub is hidden.
            if( inflated == null ) {
                stub.setVisibility( View.GONE );
            }
        }

        if( playButton == null ) playButton = (ImageButton) findViewById( net.mivorio.dev260045.app459998.R.id.play );
        if( playButton != null ) playButton.setOnClickListener( this );

        if( pauseButton == null ) pauseButton = (ImageButton) findViewById( net.mivorio.dev260045.app459998.R.id.pause );
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }

        if( stopButton == null ) stopButton = (ImageButton) findViewById( net.mivorio.dev260045.app459998.R.id.stop );
        if( stopButton != null ) {
            stopButton.setOnClickListener( this );
        }

        recyclerView = (RecyclerView) findViewById( net.mivorio.dev260045.app459998.R.id.recycler );

        // Rows have a fixed size, so adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( Radio92517.this );
        recyclerView.setLayoutManager( layoutManager );

        if( accentColor == -1 ) accentColor = AppInfo.getThemeColor( Radio92517.this );

        boolean killPending = false;

        if( inState != null ) {
            showingTrackInfo = inState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = inState.getString( "LastBad7Html" );

            pendingTrackItem = (AudioItem) inState.getParcelable( "GettingTrackInfo" );
            // A saved pending item means a lookup was interrupted by recreation; it is used below
            // to choose the load age.
            killPending = pendingTrackItem != null;

            trackInfoTitle = inState.getString( "TrackInfoTitle" );
            trackInfoAlbum = inState.getString( "TrackInfoAlbum" );
            trackInfoArtist = inState.getString( "TrackInfoArtist" );
            trackInfoYear = inState.getString( "TrackInfoYear" );
            trackInfoShoutcast = inState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = inState.getString( "TrackInfoDescription" );
            trackInfoScrollY = inState.getInt( "TrackInfoScrollY", 0 );

            statusText = inState.getString( "StatusText" );
            // Restores the title text before the service connects; refreshPlaybackState may
            // replace it later.
            if( statusText != null ) setTrackTitle( statusText );

            progressWhenReady = inState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = inState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = inState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent launchIntent = getIntent();
        if( launchIntent != null ) {
            // AutoPlayTrack names a row to start once the service and playlist are ready; -1 when
            // the extra is absent.
            autoPlayTrack = launchIntent.getIntExtra( "AutoPlayTrack", -1 );
            boolean fromNotification = launchIntent.getBooleanExtra( "fromNotification", false );
        }

        pendingAutoPlay = false;

        // Three ways to a playlist. If the manager is not busy, an expandable playlist is loaded
        // through it and any other playlist is built here from the resource arrays. If the manager
        // is busy, its broadcasts will deliver the playlist and only the flags are set here.
        if( !Radio92517_PlaylistManager.isLoading( Radio92517.this ) ) {
            // playlist manager not running, check playlist status
            playlistExpandable = Playlist.isExpandable( this, net.mivorio.dev260045.app459998.R.array.Radio92517_track_types, net.mivorio.dev260045.app459998.R.array.Radio92517_track_files );
            if( playlistExpandable ) {
                // the playlist supports expanding
                needRefreshAction = true;
                // With a track-info dialog showing or a lookup pending, the load gets a max age of
                // 0; otherwise it gets 86400000 ms, which is 24 hours.
                boolean killing = showingTrackInfo || killPending;
                loadPlaylist( killing ? 0L : 86400000L );
            }
            else {
                Playlist.PlaylistExpander plex = new Playlist.PlaylistExpander( Radio92517.this );
                plex.path = "Radio92517/radio_playlist_459998_260045_92517";
                // Playlists that are not expandable never go through the manager: they are built
                // here from the four resource arrays and shown at once.
                Playlist.PlaylistExpander loaded = plex.fromResources( Radio92517.this, net.mivorio.dev260045.app459998.R.array.Radio92517_track_files, net.mivorio.dev260045.app459998.R.array.Radio92517_track_titles, net.mivorio.dev260045.app459998.R.array.Radio92517_track_descriptions, net.mivorio.dev260045.app459998.R.array.Radio92517_track_types );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getDefaultPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.id = getClass().getName();
                playlist = loaded.build();

                refreshList();
            }
        }
        else {
            // On recreation the flags were already restored from the bundle, so they are only
            // computed on a fresh start.
            if( inState == null ) {
                // not re-opening, retrieve playlist
                playlistExpandable = Playlist.isExpandable( Radio92517.this, net.mivorio.dev260045.app459998.R.array.Radio92517_track_types, net.mivorio.dev260045.app459998.R.array.Radio92517_track_files );
                needRefreshAction = playlistExpandable;
            }

            // playlist manager running, if playlist is expanding indicate that
            if( Radio92517_PlaylistManager.isExpanding( this ) ) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        AdHelper.loadBanner( this, (LinearLayout) findViewById( net.mivorio.dev260045.app459998.R.id.contentAdLayout ) );

        Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if( display != null ) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its color from the toolbar theme until a swatch arrives
        // in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    /**
     * Stops the refresh progress by collapsing the refresh action view, and drops any deferred
     * request so a later menu build does not start it again.
     */
    private void hideRefreshItem() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        progressWhenReady = false;
    }

    /**
     * Shows refresh progress by expanding the refresh action view. Before the menu exists, the
     * request is stored in progressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * preferences, along with the playlist's player state name and current row when a playlist
     * exists. refreshList reads listIndex back.
     */
    private void savePreferences() {
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if( listIndex == -1 ) listIndex = 0;

            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt( "listIndex", listIndex );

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
     * Fills the two managed dialogs each time they are shown. For dialog 2, each section's
     * heading, divider line and text are shown only when its field is non-empty. For dialog 3, the
     * right lookup task is started for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );

        switch( id ) {
            case 2:
                // Skipped unless showTrackInfo or a restored bundle has set showingTrackInfo.
                if( !showingTrackInfo ) break;
                if( trackInfoView != null ) {
                    TextView safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.title_text );
                    if( safeCast != null ) {
                        // An empty or missing title shows the track_has_no_title string.
                        safeCast.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( net.mivorio.dev260045.app459998.R.string.track_has_no_title ) );
                    }

                    View tv = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.artist_heading );
                    View tv2 = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.artist_line );
                    safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.artist_text );
                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                        if( tv != null ) tv.setVisibility( View.VISIBLE );
                        if( tv2 != null ) tv2.setVisibility( View.VISIBLE );
                        if( safeCast != null ) {
                            safeCast.setText( trackInfoArtist );
                            safeCast.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( tv != null ) tv.setVisibility( View.GONE );
                        if( tv2 != null ) tv2.setVisibility( View.GONE );
                        if( safeCast != null ) safeCast.setVisibility( View.GONE );
                    }

                    tv = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.album_heading );
                    tv2 = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.album_line );
                    safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.album_text );
                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                        if( tv != null ) tv.setVisibility( View.VISIBLE );
                        if( tv2 != null ) tv2.setVisibility( View.VISIBLE );
                        if( safeCast != null ) {
                            safeCast.setText( trackInfoAlbum );
                            safeCast.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( tv != null ) tv.setVisibility( View.GONE );
                        if( tv2 != null ) tv2.setVisibility( View.GONE );
                        if( safeCast != null ) safeCast.setVisibility( View.GONE );
                    }

                    tv = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.year_heading );
                    tv2 = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.year_line );
                    safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.year_text );
                    if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                        if( tv != null ) tv.setVisibility( View.VISIBLE );
                        if( tv2 != null ) tv2.setVisibility( View.VISIBLE );
                        if( safeCast != null ) {
                            safeCast.setText( trackInfoYear );
                            safeCast.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( tv != null ) tv.setVisibility( View.GONE );
                        if( tv2 != null ) tv2.setVisibility( View.GONE );
                        if( safeCast != null ) safeCast.setVisibility( View.GONE );
                    }

                    tv = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.shoutcast_heading );
                    tv2 = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.shoutcast_line );
                    safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.shoutcast_text );
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                        if( tv != null ) tv.setVisibility( View.VISIBLE );
                        if( tv2 != null ) tv2.setVisibility( View.VISIBLE );
                        if( safeCast != null ) {
                            safeCast.setText( trackInfoShoutcast );
                            safeCast.setVisibility( View.VISIBLE );
                        }
                    }
                    else {
                        if( tv != null ) tv.setVisibility( View.GONE );
                        if( tv2 != null ) tv2.setVisibility( View.GONE );
                        if( safeCast != null ) safeCast.setVisibility( View.GONE );
                    }

                    tv = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.description_heading );
                    tv2 = trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.description_line );
                    safeCast = (TextView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.description_text );
                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                        if( tv != null ) tv.setVisibility( View.VISIBLE );
                        if( tv2 != null ) tv2.setVisibility( View.VISIBLE );
                        if( safeCast != null ) {
                            safeCast.setText( trackInfoDescription );
                            safeCast.setVisibility( View.VISIBLE );

                            // The scroll is posted, so it runs after the current pass once the
                            // text is set; it restores the position saved in onSaveInstanceState,
                            // which is 0 for a new lookup.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( net.mivorio.dev260045.app459998.R.id.scrollview );
                            if( scrollView != null ) {
                                scrollView.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else {
                        if( tv != null ) tv.setVisibility( View.GONE );
                        if( tv2 != null ) tv2.setVisibility( View.GONE );
                        if( safeCast != null ) safeCast.setVisibility( View.GONE );
                    }
                }
                break;

            case 3:
                if( pendingTrackItem != null ) {
                    final AudioItem audioItem = pendingTrackItem;

                    // Streams get a metadata fetch unless their uri equals lastBadHtml, in which
                    // case the info is shown at once with an empty lookup result.
                    if( audioItem.source.isLiveStream() ) {
                        // item is stream
                        if( isDifferentFromLastBad( audioItem.uri ) ) {
                            pendingTrackItem = audioItem;

                            MetadataFetchTask.LookupListener events = new MetadataLookupListener( this, audioItem );

                            MetadataFetchTask fetchTask = new MetadataFetchTask( events );
                            // The task is kept in metadataTask, so cancelling the progress dialog
                            // or onDestroy can cancel it.
                            metadataTask = fetchTask;
                            fetchTask.execute( new String[]{ audioItem.uri } );
                        }
                        else {
                            showTrackInfo( audioItem, LookupResult.empty() );
                        }
                    }
                    else {
                        pendingTrackItem = audioItem;

                        TrackInfoListener events = new TrackInfoLoadListener( this, audioItem );

                        // Items that are not streams are read through an asset file descriptor
                        // when isAsset says so, and fetched as a url otherwise.
                        if( audioItem.isAsset() ) {
                            // item is an asset
                            AssetInfoTask assetTask = new AssetInfoTask( events );
                            metadataTask = assetTask;

                            try {
                                String filename = audioItem.uri;

                                // The playlist folder is prefixed when it is set: folder sounds
                                // and uri a.mp3 open sounds/a.mp3.
                                if( playlist != null && playlist.folder != null && !"".equals( playlist.folder ) ) {
                                    filename = playlist.folder + "/" + filename;
                                }

                                assetTask.execute( getAssets().openFd( filename ) );
                            }
                            catch( IOException e ) {
                                // An asset that cannot be opened clears the lookup state and posts
                                // TrackInfoFallbackTask for the item.
                                e.printStackTrace();

                                metadataTask = null;
                                pendingTrackItem = null;

                                if( handler != null ) {
                                    handler.post( new TrackInfoFallbackTask( this, audioItem ) );
                                }
                            }
                        }
                        else {
                            // assume item is an url
                            UrlInfoTask urlTask = new UrlInfoTask( events );
                            metadataTask = urlTask;
                            urlTask.execute( new String[]{ audioItem.uri } );
                        }
                    }
                }
                else {
                    // With no pending item, TrackInfoErrorTask is posted instead of starting a
                    // lookup.
                    if( handler != null ) {
                        handler.post( new TrackInfoErrorTask( this ) );
                    }
                }
                break;
        }
    }

    /**
     * Creates the managed dialogs by id. Dialog 2 is the track-info dialog, whose inflated view is
     * kept in trackInfoView for onPrepareDialog and onSaveInstanceState. Dialog 3 is the
     * indeterminate progress dialog shown while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;

        switch( id ) {
            case 2: // track info
                trackInfoView = LayoutInflater.from( this ).inflate( net.mivorio.dev260045.app459998.R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( net.mivorio.dev260045.app459998.R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // Closing the info dialog by OK or by cancelling clears
                                // showingTrackInfo, so onPrepareDialog and onSaveInstanceState
                                // treat it as closed.
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create();

                return dialog;

            case 3: // get info progress dialog
                ProgressDialog dialogProgress = new ProgressDialog( this );

                dialogProgress.setMessage(getString(net.mivorio.dev260045.app459998.R.string.getting_track_info));
                dialogProgress.setIndeterminate( true );

                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears the
                        // lookup. With no task running, the cancel only closes the dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);

                            metadataTask = null;
                            pendingTrackItem = null;

                            Radio92517.this.removeDialog(3);
                        }
                    }
                });

                return dialogProgress;

        }

        return super.onCreateDialog( id );
    }

    /**
     * Palette colors for the toolbar. A light or dark muted swatch other than -1 colors the
     * controls bar background and is kept in swatchColor. The dark vibrant swatch then goes to
     * applyToolbarTheme, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady( int lightDarkMutedSwatch, int darkVibrantSwatch ) {
        if( lightDarkMutedSwatch != -1 ) {
            swatchColor = lightDarkMutedSwatch;

            LinearLayout layout = (LinearLayout) findViewById( net.mivorio.dev260045.app459998.R.id.music_controls );
            if( layout != null ) {
                layout.setBackgroundColor( swatchColor );
            }
        }

        applyToolbarTheme( darkVibrantSwatch );
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Polls the service's position and shows it, rescheduling itself every 1000 ms while the
     * service is playing; once playback stops, the chain ends. A position of -1 shows 0:00. It
     * posts through the seek bar when there is one, and through the time text view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    int progress = audioService.getPosition();
                    if( progress != -1 ) {
                        seekBar.setProgress( progress );
                        setTimeText( TimeFormat.format( progress ) );
                    }
                    else {
                        seekBar.setProgress( progress );
                        setTimeText( "0:00" );
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if( progress != -1 ) setTimeText( TimeFormat.format( progress ) );
                    else setTimeText( "0:00" );

                    if( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed( progressUpdater, 1000L );
                    }
                }
            }
        }
    };

    /**
     * Brings the title, elapsed time, progress polling and play/pause buttons up to date with the
     * service, but only when it is playing this playlist. The title is set only while the cached
     * title view is null, which playTrack and onStop arrange.
     */
    private void refreshPlaybackState() {
        if( audioService != null && isPlayingThisPlaylist() ) {
            if( audioService.hasTrack() ) {
                if( trackTitleView == null ) setTrackTitle( audioService.getNowPlayingText() );

                int progress = audioService.getPosition();
                setTimeText( progress != -1 ? TimeFormat.format( progress ) : "0:00" );

                if( audioService.isPlaying() && timeCurrentView != null ) {
                    // Polling starts one second later; the updater keeps rescheduling itself while
                    // playing.
                    timeCurrentView.postDelayed( progressUpdater, 1000L );
                }
            }
            else {
                setTimeText( "0:00" );
            }

            updatePlayButtons( audioService.isPlaying() );
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts; empty messages are ignored.
     */
    private void showStatusToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if( statusToast == null ) statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if( statusToast != null ) {
                statusToast.setText( message );
                statusToast.show();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state each time the screen leaves the foreground.
        savePreferences();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState( Bundle inState ) {
        super.onRestoreInstanceState( inState );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Before a new playlist replaces the service's, moves the new playlist's current row to the
     * track the service is on and copies the service's player state into it. When the service's
     * playlist neither matches the activity's playlist nor is the same as the new one, it returns
     * without changing anything, leaving the service on its own playlist. With no service
     * playlist, the new one is simply handed over.
     */
    private static void applyPlaylist( Radio92517 activity, Playlist playlist ) {
        if( activity.audioService != null && playlist != null ) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if( servicePlaylist != null ) {
                Playlist.prepare();
                if( !servicePlaylist.matches( (Object) activity.playlist ) ) {
                    if( !servicePlaylist.isSameAs( playlist ) ) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is used only if its item is the service's current
                    // item; otherwise that item is looked up in the new playlist, first as an item
                    // and then by uri. For example, a service on row 4 whose current item is row 2
                    // of the new list ends with row 2 selected.
                    if( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), activity.audioService.getCurrentItem() ) ) {
                        AudioItem audioItem = activity.audioService.getCurrentItem();
                        if( audioItem != null ) {
                            index = playlist.indexOf( audioItem );
                            if( index == -1 ) index = playlist.indexOf( audioItem.uri );
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its current row
                    // unchanged.
                    if( playlist.isValidIndex( index ) ) {
                        playlist.setCurrentIndex( index );
                    }
                }

                // give the new playlist the play state of the service's playlist
                playlist.playerState = activity.audioService.getState();
            }

            activity.audioService.setPlaylist( playlist );
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Connects the screen to its services and broadcasts: binds AudioService with a START intent,
     * binds the cache service, registers the three local receivers and refreshes the player state.
     * Each step is skipped if it is already done, matching the teardown in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode( this );

        // bind to AudioService
        if( !serviceConnected && !serviceBinding ) {
            serviceBinding = true;

            Intent startIntent = new Intent( "net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class );
            startIntent.putExtra( "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3 );

            bindService( startIntent, playbackConnection, Context.BIND_AUTO_CREATE );
        }
        // The cache binding has no in-progress flag; cacheBound becomes true only when the
        // connection arrives.
        if( !cacheBound )
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

        // register to listen for AudioService broadcasts
        if( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // register to listen for SetRingtone broadcasts
        if( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // register to listen for PlaylistManager broadcasts
        if( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92517.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackState();
    }

    /**
     * For expandable playlists, picks up what the manager did while the screen was stopped: an
     * EXPANDED status runs the expand again, and a SAVED one reloads the file with a 24-hour max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdHelper.reset();

            PlaylistStatus status = Radio92517_PlaylistManager.readStatus( Radio92517.this );

            if( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    /**
     * Tears down what onStart set up. It saves an expandable playlist unless the manager is
     * already saving, cancels the cache sync task, unbinds both services, unregisters the
     * receivers, and drops cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable ) {
            if( !Radio92517_PlaylistManager.isSaving( Radio92517.this ) ) savePlaylist();
        }

        if( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }

        if( serviceConnected ) {
            unbindService( playbackConnection );
            serviceConnected = false;
            serviceBinding = false;
        }

        if( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        // stop listening to AudioService broadcasts
        if( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // stop listening to SetRingtone broadcasts
        if( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // stop listening to PlaylistManager broadcasts
        if( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the title view also makes the next refreshPlaybackState set the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Refresh progress is collapsed on every stop.
        hideRefreshItem();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancels any running info lookup and drops the pending item and the service reference before
     * the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if( metadataTask != null ) {
            metadataTask.cancel( true );
            metadataTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Finishes the storage permission step. For the three FILE_SAVE codes, a granted first result
     * calls setAsSound with the stored row and the matching sound type. Other codes go to the
     * superclass, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        switch( requestCode ) {
            case FILE_SAVE_PERMISSION_REQUEST_CODE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE );
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;

            case FILE_SAVE_PERMISSION_REQUEST_CODE_ALARM:
                // If request is cancelled, the result arrays are empty.
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingPermissionExtra, RingtoneManager.TYPE_ALARM );
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionExtra = -1;
    }
}
