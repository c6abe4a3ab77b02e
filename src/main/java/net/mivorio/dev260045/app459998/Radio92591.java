/*
 * Runs a playlist screen for an audio player. It builds the list from resource arrays, or gets it
 * from Radio92591_PlaylistManager, and shows it in a RecyclerView. Play, pause, stop, next and
 * previous are sent to AudioService as started-service intents. onStart binds the player and cache
 * services and registers three local broadcast receivers, and onStop undoes all of it, so any
 * callback that reads audioService or audioCacheService must allow for null. Player broadcasts
 * update the title, seek bar, elapsed time and play/pause buttons, but only while the service is
 * playing this screen's own list, and PlaylistManagerReceiver applies the manager's load and
 * expand results. Row context menus offer track info (progress dialog 3, then dialog 2), ringtone,
 * notification and alarm sounds behind permission checks, sharing, and cache download, cancel,
 * reset and delete actions.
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
 * One instance serves three roles: the click listener for the transport buttons and the row click
 * and row context-menu listener of PlaylistAdapter. For that reason setupAdapter passes this to
 * the adapter twice besides the context.
 */
public class Radio92591 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares it. In the code shown, only
     * isParentReachable consults it.
     */
    private static NavigationHelper themeHelper = new NavigationHelper();

    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means no ringtone request is pending. setRingtoneWithPermission and
     * showWriteSettingsDialog always set this and pendingRequestTrack together, and every outcome
     * resets both, so a request can resume after a runtime permission answer or after the return
     * from the system write-settings screen.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart, so a preference changed on another screen
     * applies the next time this one becomes visible.
     */
    private PlayerMode streamSource = PlayerMode.STREAM;
    private TextView currentTimeView;
    /**
     * Holds the last text given to setTrackTitle, even when the title view was not found. It is
     * saved across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Records that showRefreshAction was called before the options menu existed, when
     * refreshMenuItem was still null. onCreateOptionsMenu then expands the refresh item late. The
     * flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * The list shown on screen. When the service already holds the same list, onServiceConnected
     * replaces this reference with the service's own instance, so changes to the current index and
     * player state made by either side are seen by both.
     */
    private Playlist playlist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created when the cache service connects. onStop cancels it and clears the reference, so at
     * most one sync runs per start.
     */
    private CacheSyncTask syncTask;
    /**
     * Null until the menu is built, and stays null when needRefresh is false because the refresh
     * item is then removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * True for an expandable list. It decides whether the refresh item stays in the options menu,
     * and is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog (id 2) should be showing. The dialog's OK and cancel
     * handlers clear it. It is saved so that onPrepareDialog refills the dialog after a
     * configuration change.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog, and showTrackInfo resets it to 0 for each
     * new lookup.
     */
    int trackInfoScrollY;
    /**
     * These fields hold the dialog's contents. showTrackInfo fills them, onSaveInstanceState
     * stores them and onCreate restores them, so a recreated dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null from a Track info choice until its lookup finishes or is cancelled. When it is
     * present in saved state, onCreate reloads an expandable list with a maximum age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The lookup currently running. Keeping it lets the progress dialog's cancel handler and
     * onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewHtml compares a live stream's uri with this value, and on a match onPrepareDialog skips
     * the metadata fetch. volatile makes a write from any thread visible to the main thread at
     * once.
     */
    volatile String lastBadHtml;
    /**
     * Created on first use and then reused, so calling show again replaces the message on screen
     * instead of queuing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default colors, used until applyToolbarColors sets one from the toolbar theme or from the
     * swatch's body text color.
     */
    private int contentColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * serviceBound is true only between onServiceConnected and the unbind in onStop or
     * onServiceDisconnected.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Set as soon as a bind is issued, by onStart or playTrack, so that onStart does not bind a
     * second time while the first bind is still connecting. onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * True when the track type and file arrays describe a list that the manager has to expand. It
     * selects the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * These flags choose which items onCreateItemContextMenu adds. onContextItemSelected checks
     * them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;

    /**
     * When true, track 0 is played once both the service and the playlist are present. onCreate
     * always sets it to false, and whichever of onServiceConnected or setupAdapter acts first
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private CacheEvents pendingCacheConnection;

    /**
     * Each blink tick shows the time view when this is true and hides it when false, then flips
     * it, so the view alternates on successive ticks.
     */
    private boolean timerVisible = false;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Constructed along with the activity on the main thread, so it posts to the main looper.
     * showTrackInfo and onPrepareDialog use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeColor, and it is passed to
     * AppInfo.getName when building share text.
     */
    int accentColor = -1;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or by setupAdapter, whichever first has both the service and a
     * playlist.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Player connection. The bind is issued in onStart or playTrack, and the connected callback
     * also finishes any autoplay that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // serviceRef.get() can hand back null. refreshPlaybackUi and the checks below allow
            // for that, so in that case only serviceBound changes.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused player of this list gets its blinking time display back, because onStop
            // stopped the timer and forced the view visible.
            if (audioService != null && isPlayingOwnPlaylist() &&
                    audioService.getState() == AudioService.PlayerState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // There are three cases. If the service has no list, it takes this one with autoplay
            // off. If it holds the same list, this screen adopts the service's instance and
            // repoints the adapter, so both share one current index. If it plays some other list,
            // that list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit AutoPlayTrack index takes priority over autoPlayPending. Both are
                // cleared after one use, so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // This fallback plays the first row. It runs only when no explicit index was
                    // requested.
                    if (autoPlayPending)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache connection. Each connect starts a fresh CacheSyncTask, so list rows reflect the cache
     * state again after every onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)
                    binder.serviceRef.get();
            cacheBound = true;
            // The cache file is switched before mergeAndDelete is given this screen's own cache
            // file name, and the sync task below starts only after both calls have returned.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio92591_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            syncTask = new CacheSyncTask();
            // The task reaches the activity's fields only through this reference, so it has to be
            // set before execute.
            syncTask.radio = Radio92591.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // A dropped connection also forgets any cache connection that was still pending.
            pendingCacheConnection = null;
        }
    };

    /**
     * The runnable that BlinkTimer runs. It is started when the player pauses on this list. On
     * Playing, Preparing, Stopped and onStop it is stopped and the view is forced back to visible,
     * so the time never stays hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // The time view is looked up lazily by setCurrentTime, so ticks that come before that
            // lookup do nothing.
            if (currentTimeView != null)
            {
                if (timerVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timerVisible = !timerVisible;
            }
        }
    });

    /**
     * Updates the progress once, then reposts itself one second later for as long as the service
     * reports that it is playing. A pause or stop therefore ends the loop on its own, without any
     * removeCallbacks call.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position. The bar still receives -1, which
                    // SeekBar clamps to its minimum, and the text shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    // The repost goes through the seek bar, so the loop runs only while that view
                    // exists.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    // Without a seek bar, only the time text is updated, and the loop is reposted
                    // through the time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                        setCurrentTime(TimeFormat.format(pos));
                    else
                        setCurrentTime("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Brings every playlist item's cache record into line with the files on disk and with what the
     * player is doing. It runs off the main thread, collects one flag saying whether any record
     * changed, and redraws the list once at the end. Cancellation is checked before each item, so
     * onStop can cut a long list short.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        Radio92591 radio;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            // Becomes true whenever any record is changed. onPostExecute redraws the list only in
            // that case.
            boolean recyclerRefreshNeeded = false;
            if (radio.playlist != null && radio.audioCacheService != null)
            {
                // Both preferences are read once per run. All items are checked against the same
                // settings, even if the preferences change partway through.
                boolean autoSave = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (radio.audioService != null)
                {
                    // When the service plays another list, currentItem is the empty item. isSameAs
                    // then matches no row, so no row keeps a play mark.
                    boolean playingMyPlaylist =
                            radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = playingMyPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A saved flag survives only when saving is enabled and the
                                // record's local file exists. Example: with autoSave false, every
                                // saved item loses its flag in one pass.
                                if (cacheItem.saved)
                                {
                                    boolean exists = autoSave && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(
                                                    cacheItem.fileName)).exists();
                                    if (!exists)
                                    {
                                        radio.audioCacheService.setSaved(uri, false);
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download that is not yet marked saved is promoted
                                    // to saved when its file is present, or reset to NONE when it
                                    // is not. Either way the row changes.
                                    boolean exists = autoSave && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(
                                                    cacheItem.fileName)).exists();
                                    if (exists)
                                        radio.audioCacheService.setSaved(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    recyclerRefreshNeeded = true;
                                }
                                // The state is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, an item in the QUEUED state is handed to
                                // the download queue, but only if it is downloadable and not a
                                // live stream.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                        if (!item.source.isLiveStream())
                                            radio.audioCacheService.enqueueDownload(item.uri);
                                }
                                else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is downgraded to STOPPED on
                                    // every row except the one the service is actually on, which
                                    // clears marks left over from an earlier session.
                                    if (!playingMyPlaylist || !isCurrentItem)
                                    {
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                            }
                            // The row the player is on is marked from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This
                            // happens even if the row had no cache record. A stopped player leaves
                            // the mark unchanged.
                            if (playingMyPlaylist && isCurrentItem)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    else
                                        radio.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    recyclerRefreshNeeded = true;
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    recyclerRefreshNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service, only the on-disk checks run, and any play marks
                    // are left as they are.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (radio.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved)
                                {
                                    boolean exists = autoSave && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(
                                                    cacheItem.fileName)).exists();
                                    if (!exists)
                                    {
                                        radio.audioCacheService.setSaved(uri, false);
                                        recyclerRefreshNeeded = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = autoSave && radio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(radio.audioCacheService.getLocalPath(
                                                    cacheItem.fileName)).exists();
                                    if (exists)
                                        radio.audioCacheService.setSaved(uri, true);
                                    else
                                        radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    recyclerRefreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                AudioCacheService service = radio.audioCacheService;
            }
            // The result is boxed because the raw AsyncTask passes results as Object.
            // onPostExecute casts it back.
            return new Boolean(recyclerRefreshNeeded);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean refreshNeeded = (Boolean)obj;
            // Nothing happens after cancellation or when no record changed, which avoids needless
            // full redraws.
            if (!isCancelled() && refreshNeeded)
            {
                if (radio.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Maps the player's local broadcasts onto the controls. Every broadcast is ignored while the
     * service plays another list, so this screen never shows another list's state or progress.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingOwnPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent
                        .getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // state must be the name of a PlayerState constant, because valueOf throws for any
                // other string, including null.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // While playing, the progress loop is restarted through refreshPlaybackUi, the
                    // pause button replaces play, and any pause blinking stops.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // A track that is being prepared takes the service's now-playing text as its
                    // title, and the progress is reset to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // The pause state swaps the buttons back and starts blinking the time display.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(
                                    net.mivorio.dev260045.app459998.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // When playback stops, the title is blanked unless it already shows the
                        // no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows display the play state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                // The position extra defaults to 0 when it is missing. Without a seek bar, only
                // the time text follows it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
                else
                {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String text = intent
                        .getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // An empty text is replaced by the no_track string. A non-empty text that arrives
                // after the player has stopped blanks the title instead, unless the title
                // currently shows no_track.
                if (text == null || text.length() == 0)
                    text = getString(net.mivorio.dev260045.app459998.R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
                    if (statusText != null &&
                            !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)))
                        text = "";
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action))
            {
                // A player error message replaces the title, and statusText is updated with it, so
                // it is saved like any other title.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitle(msg);
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies the results of the manager's background load and expand requests. The new list
     * arrives through the manager's static current-playlist slot, not in the broadcast.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Evaluated before playlist is replaced. It is true when the service has no list
                // or holds this screen's current list, which means the new list should be pushed
                // to the service.
                boolean newPlaylistIsDifferent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is always reset to OFF here, while the shuffle mode carries over from the
                // list being replaced.
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio92591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // The service is synchronised before the adapter is updated, so the rows are
                    // built from a list whose current index and player state are already set.
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is saved again, so the file carries the carried-over modes.
                    savePlaylist();

                    if (newPlaylistIsDifferent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a player that is paused on this list gets its
                    // blinking time display back.
                    if (audioService != null && isPlayingOwnPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // When no saved list could be loaded, the list is rebuilt by expansion, which also
                // shows the refresh spinner.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handoff as after a load, except that the list is not saved here.
                // expandPlaylist already asks the manager to save after expanding.
                boolean newPlaylistIsDifferent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffle = getPlaylistMode();

                Playlist loadedPlaylist = Radio92591_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    if (newPlaylistIsDifferent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The expansion has ended, so the refresh spinner collapses even when no list came
                // back.
                hideRefreshAction();
            }
            else if ("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local variable shadows the statusText field, so the title text is not
                // affected by a manager error.
                String statusText = intent
                        .getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // valueOf throws unless the extra names a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus
                            .valueOf(statusText);

                    // Save and load errors change nothing on screen. Only an expansion error
                    // collapses the refresh action.
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // If the service list matches the screen's current list, it skips straight to the
                // state copy. If it is neither matching nor the same list as newPlaylist, the
                // method returns and the service keeps its unrelated list. Otherwise the playing
                // track's index is carried into newPlaylist.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's own index is used only when it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new list, first
                    // as an item and then by uri. Example: service index 4, but the playing item
                    // sits at 7 in the new list, so the index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    // An item that was not found leaves the index at -1, and the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied so the adapter can mark the current row.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor)
    {
        // -1 means no swatch color was found. The control bar then keeps its background, and the
        // text color falls back to the toolbar theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // Tint background of controls with toolbar color
            LinearLayout container = (LinearLayout) findViewById(
                    net.mivorio.dev260045.app459998.R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(bodyTextColor);
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color. If the theme attribute is
     * missing, contentColor keeps its current value. toolbarTextColor is derived as a tint of
     * contentColor, but only contentColor is applied: to the play, pause and stop icons and to the
     * title and time text.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveAttr(this,
                    net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
            if (theme != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                contentColor = textColor;
            }
        }
        else
            contentColor = textColor;
        toolbarTextColor = contentColor;
        int theme = ThemeUtils.resolveAttr(this,
                net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
        if (theme != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), contentColor);
        }

        // SRC_IN paints each icon in the given color while keeping the icon's own alpha, so its
        // shape is preserved.
        ImageView button = (ImageView)findViewById(
                net.mivorio.dev260045.app459998.R.id.play);
        if (button != null)
            button.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView)findViewById(
                net.mivorio.dev260045.app459998.R.id.pause);
        if (button != null)
            button.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView)findViewById(
                net.mivorio.dev260045.app459998.R.id.track_title);
        if (text != null)
            text.setTextColor(contentColor);

        text = (TextView)findViewById(
                net.mivorio.dev260045.app459998.R.id.time_current);
        if (text != null)
            text.setTextColor(contentColor);

        button = (ImageView)findViewById(
                net.mivorio.dev260045.app459998.R.id.stop);
        if (button != null)
            button.setColorFilter(contentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The view is found on first use and then cached. A layout without the time view makes this a
     * no-op rather than a crash.
     */
    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(
                    net.mivorio.dev260045.app459998.R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated before the view lookup, so the text is kept even when the view is
        // missing and can still be saved.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(
                    net.mivorio.dev260045.app459998.R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(net.mivorio.dev260045.app459998.R.string.Radio92591_activity_title);
    }

    /**
     * Always returns "radio_event": "Radio" lowercased, followed by the suffix.
     */
    private static String getAnalyticsEvent()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes this activity and the fixed key "material" to the shared helper.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                net.mivorio.dev260045.app459998.R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Transport buttons reach the service as started-service intents built from action strings
     * that the service supplies. Prev and next act on the service only while it plays this list.
     * Otherwise they just move the highlighted row in the local list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            // Play first makes this list the service's list, then sends its current index, or 0
            // when there is no list. Without a bound service the tap does nothing.
            if (id == net.mivorio.dev260045.app459998.R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    serviceIntent
                            .putExtra(
                                    "net.mivorio.dev260045.app459998.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra(
                            "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            if (id == net.mivorio.dev260045.app459998.R.id.pause)
            {
                // Pause and stop need the service's action strings, so they do nothing while it is
                // unbound.
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
                return;
            }
            if (id == net.mivorio.dev260045.app459998.R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                    return;
                }
                return;
            }

            if (id == net.mivorio.dev260045.app459998.R.id.prev)
            {
                // When another list is playing, only the highlight moves backwards. Nothing starts
                // playing, and the redraw shows the new current row.
                if (isPlayingOwnPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            net.mivorio.dev260045.app459998.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                return;
            }

            if (id == net.mivorio.dev260045.app459998.R.id.next)
            {
                if (isPlayingOwnPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    // MANUAL is passed to advance, the same as a user skip, and again only the
                    // highlight moves.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                            net.mivorio.dev260045.app459998.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                return;
            }

            // Any mode other than SEQUENTIAL switches to SEQUENTIAL. The toast names the new
            // state.
            if (id == net.mivorio.dev260045.app459998.R.id.indicator_shuffle)
            {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_off));
                return;
            }

            if (id == net.mivorio.dev260045.app459998.R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the
                // cycle starts from OFF, so the first tap picks ONE_TRACK, and setRepeatMode still
                // stores it for the service and the preferences.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(net.mivorio.dev260045.app459998.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(net.mivorio.dev260045.app459998.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(net.mivorio.dev260045.app459998.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls and the list view, restores dialog, title and menu state, then obtains
     * the playlist. An expandable list is requested from the manager and arrives later through
     * PlaylistManagerReceiver. A fixed list is built from resource arrays immediately. Service
     * binding is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app459998.R.string.Radio92591_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(
                net.mivorio.dev260045.app459998.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(
                    net.mivorio.dev260045.app459998.R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // one assigned by the stub.
            viewStub.setInflatedId(View.NO_ID);
            // If inflate returns null, the stub is hidden so it takes no space.
            View controls = viewStub.inflate();
            if (controls == null)
                viewStub.setVisibility(View.GONE);
        }
        // The buttons are optional in the layout. Each one found gets this activity as its click
        // listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(
                    net.mivorio.dev260045.app459998.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(
                    net.mivorio.dev260045.app459998.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(
                    net.mivorio.dev260045.app459998.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Later code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView)findViewById(
                net.mivorio.dev260045.app459998.R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when the adapter's contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = net.mivorio.dev260045.app459998.AppInfo.getThemeColor(this);

        boolean hasTrackInfo = false;
        // These keys must match those written in onSaveInstanceState. Absent strings come back as
        // null, and the booleans as false.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title goes through setTrackTitle, so statusText and the view agree.
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay comes only from a fresh launch. After recreation the intent is not read, and
        // autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no second request is started here.
        if (!Radio92591_PlaylistManager.isLoadingOrExpanding(this))
        {

            // Whether the list needs expansion is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    net.mivorio.dev260045.app459998.R.array.Radio92591_track_types,
                    net.mivorio.dev260045.app459998.R.array.Radio92591_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. A pending or shown
                // track-info dialog sets the maximum age to 0 instead.
                long maxAge = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || hasTrackInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed list is built from the resource arrays right away, with automatic
                // expansion, the current shuffle mode and repeat off.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92591/radio_playlist_459998_260045_92591";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_files,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_titles,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_descriptions,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist uses the same class-name id, so lists built either way share one
                // id.
                tracks.id = getClass().getName();
                playlist = tracks.build();
                setupAdapter();
            }
        }
        else
        {
            // While a load is running, only the flags are set, and only on a fresh start. A
            // recreated activity keeps its saved values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_types,
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion that is already running shows the spinner, which is deferred until the
            // menu exists.
            if (Radio92591_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is in front.
        setVolumeControlStream(3);
        net.mivorio.dev260045.app459998.AdHelper.loadBanner(this, (LinearLayout)findViewById(
                net.mivorio.dev260045.app459998.R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks for the theme's text color. onToolbarSwatchReady can replace it later.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows track info, and 3 is the indeterminate progress
     * dialog shown while a lookup runs. Their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                trackInfoView = inflater
                        .inflate(net.mivorio.dev260045.app459998.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(net.mivorio.dev260045.app459998.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both dismissal paths clear the flag, so the dialog is
                                        // not shown again after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                return builder.create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog
                        .setMessage(getString(net.mivorio.dev260045.app459998.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog also cancels the lookup, and
                                // removeDialog throws the managed instance away, so the next Track
                                // info choice builds a fresh one.
                                if (pendingTask != null)
                                {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Each menu item stores the row index as its item id and the action as its group id.
     * onContextItemSelected reads both back. Example: Share on row 5 is added as group 4, id 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Rows outside the list get no items at all.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        net.mivorio.dev260045.app459998.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(net.mivorio.dev260045.app459998.R.string.audio_context_menu_title);
            }
            // The ringtone item needs telephony as well as the allowed flag. The notification,
            // alarm and share items depend only on their flags.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, index, 0,
                        net.mivorio.dev260045.app459998.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, index, 0,
                        net.mivorio.dev260045.app459998.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, index, 0,
                        net.mivorio.dev260045.app459998.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, index, 0,
                        net.mivorio.dev260045.app459998.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id taken as the row index. Groups 6 and 1 to 4
     * match onCreateItemContextMenu. Groups 11 to 19 handle playback and cache actions for a row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Items whose id is -1 go straight to super.
        if (itemId != -1)
        {
            int itemGroup = item.getGroupId();
            Intent sharingIntent = null;
            switch (itemGroup)
            {
                // Track info
                case 6:
                    if (playlist != null)
                    {
                        AudioItem contextMenuItem = playlist.getItem(itemId);
                        if (contextMenuItem != null)
                        {
                            contextMenuItem.source.isLiveStream();
                            pendingTrackInfoItem = contextMenuItem;
                            // The lookup itself starts in onPrepareDialog for dialog 3, which
                            // reads pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    if (ringtoneAllowed)
                    {
                        // From API 23 on, changing system sounds needs the write-settings grant.
                        // Without it, the user is asked to open the system settings screen, and
                        // onActivityResult resumes the request.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, itemId);
                        else
                            showWriteSettingsDialog(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, itemId);
                        else
                            showWriteSettingsDialog(2, itemId);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, itemId);
                        else
                            showWriteSettingsDialog(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (shareAllowed)
                    {
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null)
                            {
                                // The share text is built from the selected row, whether or not it
                                // is the one playing.
                                String nowPlayingMessage = buildNowPlayingText(selectedItem);
                                if (nowPlayingMessage.length() == 0)
                                {
                                    nowPlayingMessage = getString(
                                            net.mivorio.dev260045.app459998.R.string.listening_to,
                                            net.mivorio.dev260045.app459998.AppInfo
                                                    .getName(this, accentColor));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                            }
                            else
                                Toast.makeText(this,
                                        net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this,
                                    net.mivorio.dev260045.app459998.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (sharingIntent != null)
                        {
                            startActivity(sharingIntent);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both start the selected row.
                case 14:
                case 15:
                    playTrack(itemId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                // Download the track and play it once downloaded
                case 11:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable())
                        {
                            if (!item2.source.isLiveStream())
                            {
                                // Each download gets a fresh request code.
                                // PendingIntent.getService with flags 0 returns an existing
                                // matching PendingIntent with its old extras, so a reused code
                                // could start the wrong track.
                                int requestCode = RequestCodes.next();
                                Playlist downloadPlaylist = playlist;
                                String trackTitle = item2.title;
                                // The play intent that fires after the download carries the row
                                // index, the player type, the list id, the manager prefix, the
                                // title when there is one, and a PendingIntent that starts the
                                // manager's load of the saved list file.
                                Intent serviceIntent = new Intent(
                                        "net.mivorio.dev260045.app459998.audio.action.PLAY",
                                        null, this, AudioService.class);
                                serviceIntent.putExtra(
                                        "net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemId);
                                serviceIntent
                                        .putExtra(
                                                "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE",
                                                3);
                                if (downloadPlaylist != null)
                                {
                                    serviceIntent.putExtra(
                                            "net.mivorio.dev260045.app459998.extra.PLAYLIST_ID",
                                            downloadPlaylist.id);
                                }
                                serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92591_PlaylistManager.actionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    serviceIntent
                                            .putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackTitle);
                                Intent playlistIntent = Radio92591_PlaylistManager.createLoadIntent(this, "Radio92591_playlist.json");
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), playlistIntent, 0);
                                serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPendingIntent);
                                PendingIntent pendingIntent =
                                        PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                if (pendingIntent != null)
                                {
                                    // A bound cache service gets the download call directly.
                                    // Otherwise the cache service is started with a DOWNLOAD
                                    // intent carrying the uri, the autoplay flag and the same
                                    // pending play intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(item2.uri, false, true,
                                                pendingIntent);
                                    }
                                    else
                                    {
                                        Intent autoPlayIntent = new Intent(
                                                "net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        autoPlayIntent
                                                .putExtra(
                                                        "net.mivorio.dev260045.app459998.extra.FROM_URI",
                                                        item2.uri);
                                        autoPlayIntent.putExtra(
                                                "net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                        autoPlayIntent
                                                .putExtra(
                                                        "net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT",
                                                        pendingIntent);
                                        startService(autoPlayIntent);
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this,
                                            net.mivorio.dev260045.app459998.R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                    }
                    // This is also reached when the row is not downloadable or is a live stream,
                    // and the choice is still reported as handled.
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                // Queues a download without autoplay, directly when bound or through a DOWNLOAD
                // intent when not. Rows that cannot be downloaded fall through to break.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isDownloadable())
                        {
                            if (!item2.source.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.enqueueDownload(item2.uri);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service. No intent fallback exists for it.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            audioCacheService.cancelDownload(item2.uri);
                            return true;
                        }
                    }
                    break;

                // Pause acts only when the row is the current index of the list the service holds,
                // so a stale menu on another row does nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentTrackInChangedPlaylist = playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(itemId);
                        if (currentTrackInChangedPlaylist)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the row currently playing from this
                // list.
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean currentTrackInChangedPlaylist = playlist.isSameAs(servicePlaylist) &&
                                playlist.isCurrentIndex(itemId);
                        if (currentTrackInChangedPlaylist)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(serviceIntent);
                            return true;
                        }
                    }
                    break;
                // For the current row the player is reset first. Any row then gets 0 passed to
                // setProgress2 for its uri, and the list redraws. The choice counts as handled
                // only when the adapter exists.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean refreshList = false;
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            refreshList = true;
                        }
                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes the row's cache entry, directly when bound or through a DELETE intent to
                // the cache service when not.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCache(item2.uri);
                            else
                            {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI",
                                        item2.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Groups that leave the switch through break still report the choice as handled. Only
            // unknown groups and id -1 reach super.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                net.mivorio.dev260045.app459998.R.menu.radio_list_options_menu, menu);
        // When shown, Share is forced onto the toolbar with its own icon. Otherwise it is removed
        // from the menu.
        if (shareOptionVisible)
        {
            MenuItem mi = menu.findItem(net.mivorio.dev260045.app459998.R.id.share);
            if (mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(net.mivorio.dev260045.app459998.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(net.mivorio.dev260045.app459998.R.id.share);
        }
        // The refresh item exists only for expandable lists. If showRefreshAction ran before the
        // menu existed, the spinner is expanded now.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app459998.R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app459998.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId())
        {
            case net.mivorio.dev260045.app459998.R.id.share:
            {
                String nowPlayingMessage = "";
                // Share prefers what the service is playing: the listening_to text for a real
                // track title, plus the uri for remote items.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)))
                    {
                        nowPlayingMessage = getString(net.mivorio.dev260045.app459998.R.string.listening_to,
                                currentTrack);
                    }
                    AudioItem item2 = audioService.getCurrentItem();

                    String uri;
                    if (item2 != null && item2.isRemote())
                    {
                        if (nowPlayingMessage.length() > 0)
                            nowPlayingMessage += " ";
                        uri = item2.uri;
                        nowPlayingMessage += uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // With no track in the service, the list's current row is described instead.
                    nowPlayingMessage = buildNowPlayingText(playlist.getCurrentItem());
                }
                // When nothing else produced text, the app's name is shared inside the
                // listening_to string.
                if (nowPlayingMessage.length() == 0)
                {
                    nowPlayingMessage = getString(net.mivorio.dev260045.app459998.R.string.listening_to,
                            net.mivorio.dev260045.app459998.AppInfo.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case net.mivorio.dev260045.app459998.R.id.refresh:
                // The list position is saved before the expansion replaces the rows, so
                // setupAdapter can scroll back to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case net.mivorio.dev260045.app459998.R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case net.mivorio.dev260045.app459998.R.id.goto_current_track:
                Toast.makeText(this,
                        net.mivorio.dev260045.app459998.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items set the mode but leave handled false, so the item is also passed
            // to super.onOptionsItemSelected.
            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            // The repeat items work only with a playlist. Without one, the item goes to super.
            case net.mivorio.dev260045.app459998.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case net.mivorio.dev260045.app459998.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    /**
     * 50 is the request code used by showWriteSettingsDialog. On return the grant is checked
     * again, and the pending sound request resumes or is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestTrack != -1)
                    setRingtoneWithPermission(pendingRequestType, pendingRequestTrack);
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code equals the menu group passed to setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm. The alarm group maps to type 4, the alarm type in
     * getRingtoneTypeName.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingRequestTrack, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFor(pendingRequestTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, including codes passed to super, so a
        // denied or empty result never leaves a stale request.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and list state are saved on every pause, so setupAdapter can restore
        // them later.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2 it fills each section. A null or
     * empty value hides that section's heading, divider line and text.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.title_text);
                    if (textView != null)
                    {
                        String displayText;
                        // A title is always shown. A missing one becomes the track_has_no_title
                        // string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            displayText = trackInfoTitle;
                        else
                            displayText = getString(net.mivorio.dev260045.app459998.R.string.track_has_no_title);
                        textView.setText(displayText);
                    }
                    View heading = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.artist_line);
                    TextView textView2 = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }

                    heading = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.album_heading);
                    line = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.album_line);
                    textView2 = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                    heading = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.year_heading);
                    line = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.year_line);
                    textView2 = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }

                    heading = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_line);
                    textView2 = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }

                    heading = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.description_heading);
                    line = trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.description_line);
                    textView2 = (TextView)trackInfoView
                            .findViewById(net.mivorio.dev260045.app459998.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView2 != null)
                        {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out. Scrolling earlier could be clamped to a shorter content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
                            if (scrollView != null)
                            {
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
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView2 != null)
                            textView2.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Starts the lookup for the item picked from the row menu. Live streams use a
                // metadata fetch, assets are read from the app's assets, and anything else is
                // fetched by URL. Stream results end in showTrackInfo, tags in Radio92591TrackInfoListener.
                final AudioItem targetTrackInfoItem = pendingTrackInfoItem;
                // A null item means the lookup target was lost, for example after cancellation,
                // and leads to the error toast below.
                if (targetTrackInfoItem != null)
                {
                    if (targetTrackInfoItem.source.isLiveStream())
                    {
                        // A live stream whose uri equals lastBadHtml skips the network fetch and
                        // shows the item with an empty result.
                        if (isNewHtml(targetTrackInfoItem.uri))
                        {
                            pendingTrackInfoItem = targetTrackInfoItem;
                            MetadataFetchTask.LookupListener listener = new Radio92591LookupListener(this, targetTrackInfoItem);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            pendingTask = task;
                            task.execute(new String[] { targetTrackInfoItem.uri });
                        }
                        else
                            showTrackInfo(targetTrackInfoItem, LookupResult.empty());
                        break;
                    }

                    // Non-stream items report through Radio92591TrackInfoListener, both when read
                    // from assets and when fetched by URL.
                    pendingTrackInfoItem = targetTrackInfoItem;
                    TrackInfoListener listener = new Radio92591TrackInfoListener(this, targetTrackInfoItem);
                    if (targetTrackInfoItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String uri = targetTrackInfoItem.uri;
                            // Asset uris are relative to the list's folder when one is set.
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Radio92591FallbackTrackInfo(this, targetTrackInfoItem));
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[] { targetTrackInfoItem.uri });
                    }
                    break;
                }
                // With no pending item there is nothing to wait for. The removal and the error
                // toast are posted so they run after showDialog has finished with this dialog.
                if (handler != null)
                {
                    handler.post(new Radio92591ErrorToast(this));
                }
                break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back from the background, an expandable list follows the manager's stored status:
        // after an expansion it is expanded again, and after a save it is reloaded with a one-day
        // maximum age. Any other status leaves the list as it is.
        if (playlistExpandable)
        {
            net.mivorio.dev260045.app459998.AdHelper.reset();
            PlaylistStatus playlistStatus = Radio92591_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The item is stored only while a lookup is pending. onCreate treats its presence as a
        // reason to reload with max age 0.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing. Otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView
                    .findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the player and cache services and registers the three receivers. onStop undoes
        // each step, and the null and flag checks let repeated starts skip anything still in
        // place.
        super.onStart();
        streamSource = PodcastPreferences.getPlayerMode(this);
        // The bind intent carries the START action and the player type. BIND_AUTO_CREATE creates
        // the service if it is not running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "net.mivorio.dev260045.app459998.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra(
                    "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start that finds no live connection. Its connect
        // callback then runs a fresh cache sync.
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered once per start. onStop unregisters them and sets
        // them to null, so the next start registers them again.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // This applies whatever state the service already has when it is bound. If the service
        // connects later, onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, which
        // would rewrite the file anyway.
        if (playlistExpandable && !Radio92591_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (syncTask != null)
        {
            // Cancelling with interrupt stops the sync at the next item and suppresses its redraw.
            syncTask.cancel(true);
            syncTask = null;
        }
        // Flags are reset along with each unbind, so onStart binds again on the next start.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached title and seek bar are dropped. setTrackTitle finds the title view again, and
        // the next Stopped broadcast finds the seek bar.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinkTimer != null && currentTimeView != null) {
            // The timer is stopped with the view left visible. onServiceConnected restarts it if
            // the player is still paused on this list.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A lookup still running is cancelled so its result is not delivered to a destroyed
        // activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        setContentView(net.mivorio.dev260045.app459998.R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        net.mivorio.dev260045.app459998.AdHelper.loadBanner(this, (LinearLayout)findViewById(
                net.mivorio.dev260045.app459998.R.id.contentAdLayout));
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Writes the title, then in parentheses whichever of artist, album and year are non-empty,
     * separated by commas, then the uri for remote items, and wraps it all in the listening_to
     * string. Example: title "Song", artist "A", no album, year "1999", remote uri "u" gives "Song
     * (A, 1999) u" inside that string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean showAlbum = album != null && album.length() > 0;
                boolean showDate = year != null && year.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;

                // With no artist, album or year, the bare title is used with no parentheses.
                if (showArtist || showAlbum || showDate)
                {
                    text = title + " (";
                    if (showArtist)
                    {
                        text += artist;
                        if (showAlbum)
                            text += ", " + album;
                        if (showDate)
                            text += ", " + year;
                    }
                    else
                    {
                        if (showAlbum)
                        {
                            text += album;
                            if (showDate)
                                text += ", " + year;
                        }
                        else if (showDate)
                            text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }
                // Only remote items get their uri appended, after a single space.
                String website = item.uri;
                if (item.isRemote())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += website;
                }
            }
            else
            {
                // A missing title falls back to the uri alone. A null item leaves the text empty,
                // and it is still wrapped.
                String url = item.uri;
                if (url != null && url.length() > 0)
                    text = item.uri;
            }
        }
        text = getString(net.mivorio.dev260045.app459998.R.string.listening_to, text);
        return text;
    }

    /**
     * tone is the menu group (1 ringtone, 2 notification, 3 alarm). It also serves as the
     * permission request code, so onRequestPermissionsResult can tell which sound was asked for.
     * The track is stored first because the permission path finishes later.
     */
    private void setRingtoneWithPermission(int tone, int trackIndex)
    {
        pendingRequestType = tone;
        pendingRequestTrack = trackIndex;
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the request goes through an
            // explanation dialog first. Otherwise the system prompt opens directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(net.mivorio.dev260045.app459998.R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingRequestType still holds the tone here, so the request
                                // code again names the sound type.
                                ActivityCompat.requestPermissions(Radio92591.this, new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        tone);
                return;
            }
        }
        // With storage permission already granted, the sound is set at once. Group 3 maps to type
        // 4.
        switch (tone)
        {
            case 1:
                setRingtoneFor(trackIndex, 1);
                break;
            case 2:
                setRingtoneFor(trackIndex, 2);
                break;
            case 3:
                setRingtoneFor(trackIndex, 4);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime write-settings grant, so permission is assumed.
        if (Build.VERSION.SDK_INT >= 23)
            return (Settings.System.canWrite(this));
        return true;
    }

    private void showWriteSettingsDialog(int tone, int trackIndex)
    {
        // The request is remembered before the dialog opens, because a positive answer finishes in
        // onActivityResult.
        pendingRequestType = tone;
        pendingRequestTrack = trackIndex;
        String message = getString(net.mivorio.dev260045.app459998.R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the system page that grants write-settings for
                        // this app's own package.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the which argument. The
        // cancel listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean isPlayingOwnPlaylist()
    {
        // False whenever either side is missing. It gates the player broadcasts, the button state
        // and the prev and next routing.
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            return playlist.isSameAs(servicePlaylist);
        }
        return false;
    }

    /**
     * Places a list template with the current shuffle mode in the manager's static slot, then
     * starts the expansion with the resource array ids to read and the file to save to afterwards.
     * PLAYLIST_EXPANDED or an expansion ERROR broadcast collapses the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio92591_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92591/radio_playlist_459998_260045_92591";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio92591_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_files);
        expandIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_titles);
        expandIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_descriptions);
        expandIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        net.mivorio.dev260045.app459998.R.array.Radio92591_track_types);
        expandIntent.putExtra(
                "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
                "Radio92591_playlist.json");
        expandIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * The load runs in the manager, and its result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. The maximum age in milliseconds travels with the request.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.action.LOAD",
                null, this, Radio92591_PlaylistManager.class);
        loadIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
                        "Radio92591_playlist.json");
        loadIntent
                .putExtra(
                        "net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * The list reaches the manager through its static current-playlist slot, so that slot must be
     * set before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app459998.Radio92591.PlaylistManager.action.SAVE",
                null, this, Radio92591_PlaylistManager.class);
        saveIntent.putExtra(
                "net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
                "Radio92591_playlist.json");
        Radio92591_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The screen's list wins, then the service's mode, then SEQUENTIAL. The local variable is
     * always null at the check, so that order is what decides the result.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode goes to both the screen's list and the service's list, so shuffle changes even when
     * they are different objects. It is also stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before any toast.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Repeat goes to the service, the screen's list and REPEAT_MODE in the preferences. A null or
     * empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE rules it
        // out.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = false;
        return hasTelephony;
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. It refuses live streams, and
     * refuses type 1 on devices without telephony. Each failure shows its own toast, and the work
     * itself is handed to SetRingtoneService.
     */
    private void setRingtoneFor(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null)
                {
                    if (item.source.isLiveStream())
                    {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_live_stream,
                                        typeName), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(
                                this,
                                net.mivorio.dev260045.app459998.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder is sent too, because item uris can be relative to
                        // it.
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    String errorMsg = getString(net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String errorMsg = getString(net.mivorio.dev260045.app459998.R.string.error_no_playlist);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(
                    net.mivorio.dev260045.app459998.R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts the sound types 1, 2 and 4 used by setRingtoneFor, and throws for anything else.
     */
    private String getRingtoneTypeName(int type)
    {
        switch (type)
        {
            case 1:
                return getString(net.mivorio.dev260045.app459998.R.string.ringtone);
            case 2:
                return getString(net.mivorio.dev260045.app459998.R.string.notification_sound);
            case 4:
            {
                return getString(net.mivorio.dev260045.app459998.R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void playTrack(int index)
    {
        // The local index is set even with no service, so the row at least becomes current on
        // screen.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            // The item comes from the adapter, so playback starts only once setupAdapter has run.
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra(
                        "net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing the cached title view makes refreshPlaybackUi write the new now-playing
                // text, because it sets the title only when that view is null.
                trackTitleView = null;
                // If the service is unbound, the same play intent is used to bind it.
                // onServiceConnected then refreshes the controls.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(serviceIntent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and swaps the list in afterwards, restores the saved
     * scroll position, then runs any pending autoplay. Autoplay starts only when the player is
     * stopped, or paused on another list, so it never interrupts this list's own playback.
     */
    private void setupAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    net.mivorio.dev260045.app459998.R.layout.audio_list_row_radio92591);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved position comes from savePlaybackState and defaults to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without pending autoplay it returns early, and nothing else follows.
                if (!autoPlayPending)
                    return;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes are stored in this named file, while the list position uses the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, and it is stored as 0. The player state and
            // current index are added only when a list exists.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // The steps of a lookup that the track-info helpers Radio92591LookupListener..$17 take on this activity.
    void onTrackInfoResult(AudioItem item, LookupResult result) { showTrackInfo(item, result); }
    void cancelTrackInfoLookup() { pendingTask = null; pendingTrackInfoItem = null; }
    /**
     * Resets the scroll offset, so the next dialog opens at the top.
     */
    void updateTrackInfo() { trackInfoScrollY = 0; }
    /**
     * Rebuilds the options menu, so onCreateOptionsMenu runs again with the current flags.
     */
    void updateControls() { supportInvalidateOptionsMenu(); }

    private void showTrackInfo(final AudioItem contextMenuItem,
            final LookupResult lookupResult)
    {
        // The pending state is cleared at once. The dialog work is posted to the main handler, so
        // it runs on the UI thread whichever thread calls this.
        pendingTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    String shoutcastText = "";
                    // An empty or null result shows only the item's title. Otherwise the song
                    // title is added after a blank line, and the stream text lists status,
                    // listener counts, peak, maximum and bitrate, one line each.
                    if (lookupResult == null || lookupResult == LookupResult.empty())
                    {
                        trackInfoTitle = contextMenuItem.title;
                    }
                    else
                    {
                        String property = System.getProperty("line.separator");
                        if (lookupResult.getSongTitle().length() > 0)
                            trackInfoTitle = contextMenuItem.title + property + property +
                                    lookupResult.getSongTitle();
                        else
                            trackInfoTitle = contextMenuItem.title;
                        // Status 0 is shown as offline, and any other value as online.
                        int resourceId = lookupResult.status == 0
                                ? net.mivorio.dev260045.app459998.R.string.metadata_status_offline
                                : net.mivorio.dev260045.app459998.R.string.metadata_status_online;
                        shoutcastText += getString(resourceId) + property;
                        shoutcastText += getString(
                                net.mivorio.dev260045.app459998.R.string.metadata_current_listeners,
                                lookupResult.currentListeners, lookupResult.uniqueListeners) + property;
                        shoutcastText += getString(
                                net.mivorio.dev260045.app459998.R.string.metadata_peak_listeners,
                                lookupResult.peakListeners) + property;
                        shoutcastText += getString(
                                net.mivorio.dev260045.app459998.R.string.metadata_max_listeners,
                                lookupResult.maxListeners) + property;
                        shoutcastText += getString(
                                net.mivorio.dev260045.app459998.R.string.metadata_bitrate,
                                lookupResult.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // These lookups give no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = contextMenuItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(contextMenuItem.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri)
    {
        // A null uri is never new, so such a stream goes straight to an empty result.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void showRefreshAction()
    {
        // Without the menu item, the request is remembered, and onCreateOptionsMenu expands the
        // item when it is built.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        // The remembered request is cleared in every case, so a later menu build shows no spinner.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // Acts only while the service plays this screen's list. Otherwise the controls keep their
        // current state.
        if (audioService != null)
        {
            boolean playOwnPlaylist = isPlayingOwnPlaylist();
            if (playOwnPlaylist)
            {
                if (audioService.hasTrack())
                {
                    // The title is written only when the title view has not been looked up yet, so
                    // newer text from broadcasts is not overwritten.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTime(TimeFormat.format(pos));
                    }
                    else
                        setCurrentTime("0:00");
                    // The one-second progress loop is started only while playing. The loop stops
                    // on its own later.
                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                            currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                    setCurrentTime("0:00");
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayButtons(boolean showPause)
    {
        // Pause shows only while playing this list. At every other time the play button shows,
        // including while another list plays.
        boolean mustShowPauseButton = showPause && isPlayingOwnPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(
                    net.mivorio.dev260045.app459998.R.id.play);
        if (playButton != null)
        {
            if (mustShowPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(
                    net.mivorio.dev260045.app459998.R.id.pause);
        if (pauseButton != null)
        {
            if (mustShowPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
}
