/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls. Playback goes
 * through AudioService and caching through AudioCacheService; both are bound in onStart and
 * unbound in onStop. The playlist is either built straight from resource arrays in onCreate or
 * loaded, expanded and saved by Radio92502_PlaylistManager, whose results arrive as local
 * broadcasts and are read through its static getLastPlaylist. Service state, position and
 * now-playing text come back through AudioServiceReceiver, which acts only while the service is
 * playing this activity's playlist. Row context menus start a track, share it, open a track-info
 * dialog filled by background lookups, or set it as a system sound after a write-settings and
 * storage-permission flow.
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
 * Serves as the view click listener and as PlaylistAdapter's item-click and context-menu listener;
 * setupAdapter passes this activity into the adapter's constructor, so row taps arrive in
 * onItemClick and long presses in onCreateItemContextMenu.
 */
public class Radio92502 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    @Override
    protected void setContentView() {
        // onCreate calls findViewById right after super.onCreate, so this layout must already be
        // in place by the time the superclass returns.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the theme colour has not been resolved yet; onCreate fills it from AppInfo, and the
     * share fallback text uses it to look up the app name.
     */
    int themeColor = -1;
    /**
     * Colour from onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;

    private static boolean firstRun = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * One Toast is kept and reused by showToast, so repeated shuffle or repeat changes update a
     * single message instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Default icon and text tints. applyColors replaces them from the toolbar theme or from a
     * palette swatch.
     */
    private int accentTint = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Name of the saved playlist file. It is passed to the playlist manager for load, save and
     * expand, and to the load intent attached to a download.
     */
    private static final String PLAYLIST_FILENAME = "Radio92502_playlist.json";

    /**
     * Live service references, set in the ServiceConnection callbacks. Many methods check them for
     * null because commands can arrive before binding completes.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Every receiver below is registered and unregistered through this local manager, so only
     * broadcasts sent inside the app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. serviceBinding
     * marks a bind request in flight so onStart and playTrack do not issue a second bindService;
     * only onStop clears it.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set only when the cache connection completes, so onStop unbinds the cache service only after
     * it has actually connected.
     */
    private boolean cacheBound;

    /**
     * These flags gate context-menu entries. With ringtone, notification and alarm left false,
     * onCreateItemContextMenu never adds those groups; sharing is on by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Current phase of the paused-time blink; the blinker runnable flips it on every tick.
     */
    private boolean blinkState = false;
    /**
     * Last text put into the track title. It is saved in the instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;

    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is open; both dialog buttons clear it, so a rotation
     * restores the dialog only if it was still open.
     */
    boolean showingTrackInfo;
    /**
     * Saved scroll offset of the track-info text, restored by a posted scrollTo in onPrepareDialog
     * once the layout has run.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose information is being looked up while the wait dialog is shown. It is saved in the
     * instance state, so after recreation onCreate treats track info as still pending.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. Cancelling the wait dialog, or onDestroy, cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewUrl treats as already seen: a live stream with this URL skips the metadata
     * fetch. volatile makes a write on any thread visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Static helper shared by every instance, used only by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper sharedState = new MivorioActivity.NavigationHelper();
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built inline; it decides whether onRestart and onStop load or save
     * through the manager.
     */
    private boolean playlistExpandable;

    /**
     * Request to start track 0 once both playlist and service exist. onCreate clears it and
     * setupAdapter or onServiceConnected consume it.
     */
    private boolean pendingAutoPlay;

    private int rotation = -1;
    private boolean retainingInstance;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator. It is null when
     * the menu has not been created yet or the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress should show once refreshItem exists, because showRefreshItem can run
     * before onCreateOptionsMenu; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none. It is used once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Sound type being set (1 ringtone, 2 notification, 3 alarm) and the chosen track. They
     * survive the write-settings screen and the permission dialogs; -1 means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Created during construction on the main thread, so runnables posted from lookup callbacks
     * run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    private CacheEvents cacheEventTask;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be fetched before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92502_activity_title);
        // The control bar is a ViewStub that is filled with the radio controls layout. If
        // inflation yields nothing the stub is hidden, and the button lookups below find nothing
        // and attach no listeners.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of replacing it
            // with an id from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already cached, and a listener is attached only
        // when the view exists, so layouts without some control still work.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Rows have a fixed size, so adapter content changes do not trigger a relayout of the
        // RecyclerView itself.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getThemeColor(this);
        }
        // True when the track-info dialog was open or a lookup was running before recreation; it
        // makes the playlist load below pass a max age of 0 instead of one day.
        boolean trackInfoPending;
        if (bundle != null) {
            // The bundle keys read here are the ones onSaveInstanceState writes; a key missing
            // from the bundle yields null, false or the given default.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Puts the restored title back at once so the bar is not blank while the service is
            // still connecting.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start (bundle == null), so a rotation does not
        // replay the AutoPlayTrack request.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is not already loading, either ask it to load the saved expandable
        // playlist or build the list inline and attach it now. If it is loading, the result
        // arrives later as a broadcast to PlaylistManagerReceiver.
        if (!Radio92502_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92502_track_types,
                    R.array.Radio92502_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. For example, a fresh start with no dialog pending asks
                // for a saved copy up to a day old, while a recreation with track info pending
                // passes 0.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Inline path: the expander reads files, titles, descriptions and types from the
                // resource arrays, uses the current shuffle mode, turns repeat off and uses the
                // class name as the playlist id that later isSameAs checks compare.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio92502/radio_playlist_459998_260045_92502";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio92502_track_files,
                        R.array.Radio92502_track_titles,
                        R.array.Radio92502_track_descriptions,
                        R.array.Radio92502_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();
                // Attaching the adapter also restores the saved scroll position and handles any
                // autoplay request.
                setupAdapter();
            }
        } else {
            if (bundle == null) {
                // A load is already running from an earlier instance; on a fresh start, still work
                // out whether the refresh action belongs in the menu.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92502_track_types,
                        R.array.Radio92502_track_files);
            }
            // Shows the progress state if an expansion is still running, so the spinner survives a
            // recreation.
            if (Radio92502_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume while
        // this screen is in front.
        setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation at creation time, recorded as 0..3 from the default display.
            rotation = defaultDisplay.getRotation();
        }
        // -1 asks applyColors to derive the tint from the toolbar theme; a real swatch colour
        // comes later through onToolbarSwatchReady.
        applyColors(-1);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        // Dispatches on the clicked view's id. Transport buttons send intents to the bound
        // service's class; previous and next fall back to moving the local playlist cursor when
        // the service is playing some other list.
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Before the service has connected, play does nothing. Otherwise the service is handed
            // this playlist and started at the playlist's current index, or 0 when there is no
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the service does the move. Otherwise only
            // the local cursor moves and rows are redrawn, so the new current row shows without
            // starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle; setShuffleMode applies the choice to both
            // playlists, stores it and toasts the message.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode reads as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Menu items carry the row's track index as their item id and the action as their group
        // id; an id of -1 belongs to some other menu and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 14 and 15 both play the selected row through playTrack.
            case 14:
            case 15:    // Both start the selected track
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:// Pause current track
                // Pause and stop act only if the service is playing this playlist and the chosen
                // row is its current track; for any other row the item is still consumed with no
                // effect.
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 17:// Stop current track
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 18:// Reset position to 0 for current track
                // Resets the listening position. For the current track the service is reset and
                // the cached progress set to 0; for other rows only the cache progress is cleared.
                // Either way the adapter redraws the row.
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylistPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        handled = true;
                        if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                return true;
            case 11:// Download track
                // Download is offered only for remote, non-live items. The PendingIntent built
                // here replays this track through AudioService and is handed to the cache service
                // together with the autoplay flag.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.source.isLiveStream()) {	// Can't cache a live network stream
                        // Each PendingIntent gets its own request code because intents that differ
                        // only in extras would otherwise resolve to the same PendingIntent and
                        // keep the first track's index.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent onDownloadIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                        onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
                        onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
                        onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92502_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                        // A second PendingIntent carries a playlist-manager load of the saved
                        // file, so the player can restore the playlist before using the track
                        // index.
                        Intent loadIntent = Radio92502_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        onDownloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onDownloadPendingIntent = PendingIntent.getService(this, requestCode, onDownloadIntent, 0);
                        if (onDownloadPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, onDownloadPendingIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", onDownloadPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio92502.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 12:// Queue download of track
                // Queues a download without autoplay, again only for remote, non-live items,
                // directly or through a started service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isRemote()
                            && !audioItem.source.isLiveStream()) {	// Can't cache a live network stream
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 13:// Cancel download of track
                // Cancelling needs the bound service; before binding this action does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 19:// Delete cache copy of track
                // Deleting a cached copy works bound or unbound, the unbound case sending a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 1: // Set as ringtone
                // Each system-sound action runs only when its flag is on. It needs the
                // write-settings grant first, and the storage permission after that inside
                // setAsSoundWithPermission. When the flag is off, the break still ends in return
                // true.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, trackIndex);
                    } else {
                        showWriteSettingsDialog(1, trackIndex);
                    }
                    return true;
                }
                break;
            case 2: // Set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, trackIndex);
                    } else {
                        showWriteSettingsDialog(2, trackIndex);
                    }
                    return true;
                }
                break;
            case 3: // Set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, trackIndex);
                    } else {
                        showWriteSettingsDialog(3, trackIndex);
                    }
                    return true;
                }
                break;
            case 6:// View track info
                // Records the item and shows the wait dialog; onPrepareDialog(3) then starts the
                // matching lookup for that item.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 4: // Share track
                // Builds a plain-text ACTION_SEND from describeItem's text, with an app-name line
                // as the fallback. An error toast replaces the share when the row or playlist is
                // missing.
                if (shareAllowed) {
                    Intent intentShareFile = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String songName = describeItem(audioItem);
                            // Fallback if descriptions not set
                            if (songName.length() == 0) {
                                songName = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                            }

                            intentShareFile = new Intent(Intent.ACTION_SEND);
                            intentShareFile.setType("text/plain");
                            intentShareFile.putExtra(Intent.EXTRA_TEXT, songName);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intentShareFile != null) {
                        startActivity(intentShareFile);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar with its own icon when shareMenuVisible, and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only for expandable playlists. Its MenuItem is kept so
        // showRefreshItem can expand it, and a progress request recorded before the menu existed
        // is honoured here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Ends in the superclass overload that takes the inflater and a false flag, instead of the
        // single-argument version.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Saves the scroll position first, because refreshPlaylist replaces the list and
            // setupAdapter scrolls back to the saved row.
            case R.id.refresh:
                saveListState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text: with the service holding a track, it is the now-playing title,
                // unless that is the no-track text, followed by the URI when the item is remote.
                // Otherwise it is describeItem of the local current item; an empty result falls
                // back to the app name.
                String songName = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        String urlName = audioItem.uri;
                        if (songName.length() > 0) songName += " ";
                        songName += urlName;
                    }
                } else {
                    // -1 when there is no playlist or no current row; in that case the fallback
                    // text is used.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (trackIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        songName = describeItem(audioItem);
                    }
                }
                // Fallback if descriptions not set
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                }

                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                intentShareFile.setType("text/plain");
                intentShareFile.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(intentShareFile);
                return true;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (itemIndex < 0) return;
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the row menu with group ids matching onContextItemSelected's cases and the row
        // index as every item id. Invalid rows get no menu.
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone also needs a telephony-capable device; a device reporting PHONE_TYPE_NONE never
        // sees the entry.
        if (ringtoneAllowed && isCellularPhone()) {
            menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file where setShuffleMode and setRepeatMode store PLAYLIST_MODE and
        // REPEAT_MODE.
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Priority is the local playlist's mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode into both the local and the service playlist, because they may be separate
     * objects. It then commits the name to preferences synchronously and toasts only a non-empty
     * message; menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's own setter and then the local playlist field, persists
     * REPEAT_MODE, and toasts like setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean isCellularPhone() {
        // A missing telephony service counts as a phone; only an explicit PHONE_TYPE_NONE returns
        // false.
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) return true;

        int phoneType = telManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isPlayingPlaylist() {
        // Core gate for UI updates: true only when both exist and the service's playlist is the
        // same list as this one per isSameAs. AudioServiceReceiver drops every broadcast while it
        // is false.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isNewUrl(String url) {
        // For example, with lastBadUrl null every non-null URL is new, while a URL equal to
        // lastBadUrl is not.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean cacheFileExists(String fileName) {
        // False without a bound cache service or a name; otherwise checks the file at the
        // service's local path on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Expands the refresh action view at once if the menu exists. Otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it when the menu is created.
     */
    private void showRefreshItem() {
        boolean imperceptible = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            imperceptible = false;
        }
        startProgressWhenReady = imperceptible;
    }

    /**
     * Collapses the progress view and drops any deferred request, so a later menu creation does
     * not show it again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Leaves the time view visible after stopping, since the blinker may have paused in its
        // invisible phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        String rv = "Radio".toLowerCase() + "_event";
        return rv;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        // The sound type and track are stored before the dialog so onActivityResult(50) can resume
        // after the system write-settings screen. Declining or cancelling resets both to -1.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // Stores the request first, because the rationale dialog and onRequestPermissionsResult
        // read the fields later. Without storage permission it either explains and then asks, or
        // asks at once with requestCode 1/2/3, so the result handler knows which sound type was
        // meant.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio92502.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted: maps 1 to ringtone, 2 to notification and 3 to alarm,
            // then clears the pending state.
            switch (requestCode) {
                case 1: startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1-3 start setting the sound for pendingTrackIndex only when the first grant is
        // PERMISSION_GRANTED; an empty array means the request was cancelled. The pending state is
        // cleared after every result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // User granted permission
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * An {@link android.os.AsyncTask} which goes through each track in the current playlist and
     * makes sure the cache is up to date.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity to reconcile; it must be assigned before execute, as cacheConnection does.
         */
        Radio92502 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Runs off the main thread and reports whether any cache entry was changed, so
            // onPostExecute redraws rows only when needed.
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean preCache = CachePrefs.isCacheEnabled();
                boolean cacheOnWifi = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() is the comparison item,
                    // so no row counts as the one being played.
                    AudioItem audioItem = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Loop checks isCancelled on every row, so cancelling the task from onStop
                    // ends the walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem thisAudioItem = activity.playlist.getItem(i);
                        if (thisAudioItem == null) {
                            continue;
                        }
                        String urlName = thisAudioItem.uri;
                        boolean keepPlaying = thisAudioItem.isSameAs(audioItem);
                        if (activity.audioCacheService.isCached(urlName)) {
                            CacheItem status = activity.audioCacheService.getCacheItem(urlName);
                            // A saved entry whose file is missing, or any saved entry while
                            // caching is disabled, is unmarked. A downloaded but unsaved entry
                            // becomes saved if its file exists, otherwise it is reset to NONE.
                            if (status.saved) {
                                boolean cacheExists = (preCache && activity.cacheFileExists(status.fileName));
                                if (!cacheExists) {
                                    activity.audioCacheService.setSaved(urlName, false);
                                    changed = true;
                                }
                            } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = (preCache && activity.cacheFileExists(status.fileName));
                                if (cacheExists) {
                                    activity.audioCacheService.setSaved(urlName, true);
                                } else {
                                    activity.audioCacheService.setStatus(urlName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = status.state;
                            // With auto-download on, queued remote non-live items are enqueued
                            // again. A PLAYING or STREAMING mark on a row the service is not
                            // playing becomes STOPPED.
                            if (cacheOnWifi && state == CacheItem.CacheState.QUEUED) {
                                if (thisAudioItem.isRemote() && !thisAudioItem.source.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(thisAudioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylistPlaying || !keepPlaying) {
                                    activity.audioCacheService.setStatus(urlName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The row the service is playing gets its live state written: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and nothing otherwise.
                        if (isPlaylistPlaying && keepPlaying) {
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            }
                            if (state != CacheItem.CacheState.NONE) {
                                activity.audioCacheService.setStatus(urlName, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Just mark any unsaved files that exist as saved
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String urlName = audioItem.uri;
                        if (activity.audioCacheService.isCached(urlName)) {
                            CacheItem status = activity.audioCacheService.getCacheItem(urlName);
                            if (status.saved) {
                                boolean cacheExists = (preCache && activity.cacheFileExists(status.fileName));
                                if (!cacheExists) {
                                    activity.audioCacheService.setSaved(urlName, false);
                                    changed = true;
                                }
                            } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheExists = (preCache && activity.cacheFileExists(status.fileName));
                                if (cacheExists) {
                                    activity.audioCacheService.setSaved(urlName, true);
                                } else {
                                    activity.audioCacheService.setStatus(urlName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // A Boolean is boxed for the untyped AsyncTask result and unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task, or one with no changes, leaves the list alone.
            if (!isCancelled()) {
                if (changed && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same container onCreate used.
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; otherwise the shared toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Radio92502_activity_title);
        return activityTitle;
    }

    private void applyColors(int color) {
        // -1 takes the accent from the toolbar theme's text colour; if the theme attribute does
        // not resolve (0), the previous accent is kept. toolbarTint then comes from the themed
        // tint of that accent.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentTint = color;
            }
        } else {
            accentTint = color;
        }
        toolbarTint = accentTint;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentTint);
        }

        // Tints the play, pause and stop icons with SRC_IN and colours the title and time text in
        // the accent; any of these views may be absent.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentTint);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentTint);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
    }

    private String describeItem(AudioItem audioItem) {
        // Builds "title (artist, album, year)", leaving out empty parts, and appends the URI for
        // remote items. For example, title T, artist A, no album, year Y and a remote URI u give
        // "T (A, Y) u". Without a title only the URI is used, and the result is always wrapped in
        // the listening_to string.
        String songName = "";
        if (audioItem != null) {
            String title1 = audioItem.title;
            if (title1 != null && title1.length() > 0) {
                songName = title1;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean amp = artist != null && artist.length() > 0;
                boolean alb = album != null && album.length() > 0;
                boolean yr = year != null && year.length() > 0;
                if (amp || alb || yr) {
                    songName += " (";
                    if (amp) {
                        songName += artist;
                        if (alb) {
                            songName += ", " + album;
                        }
                        if (yr) {
                            songName += ", " + year;
                        }
                    } else if (alb) {
                        songName += album;
                        if (yr) {
                            songName += ", " + year;
                        }
                    } else if (yr) {
                        songName += year;
                    }
                    songName += ")";
                }
                if (audioItem.isRemote()) {
                    if (songName.length() > 0) {
                        songName += " ";
                    }
                    songName += audioItem.uri;
                }
            } else {
                String urlName = audioItem.uri;
                if (urlName != null && urlName.length() > 0) {
                    songName = audioItem.uri;
                }
            }
        }
        String description = getString(R.string.listening_to, songName);
        return description;
    }

    /**
     * Static hand-off used by the lookup callbacks to deliver a finished result to this activity.
     */
    static void deliverTrackInfo(Radio92502 radio, AudioItem audioItem, LookupResult lookupResult) {
        radio.showTrackInfo(audioItem, lookupResult);
    }

    // The steps of a lookup that the track-info helpers (TrackInfoCallback, TrackRefreshRunnable)
    // take on this activity.
    void clearTrackInfo() { infoTask = null; pendingItem = null; }
    void formatTrackInfoTags() { trackInfoScrollY = 0; }
    void setTrackInfoPauseButton() { supportInvalidateOptionsMenu(); }

    private void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        // Clears the lookup state at once, so a wait-dialog cancel arriving before the post sees
        // no task left to cancel.
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the main-thread handler because lookup callbacks may
            // call this from elsewhere.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Only a real lookup adds metadata. The title gains two line separators and
                    // the stream's song title when that is non-empty, and the stream section lists
                    // status (online when status != 0), listeners, peak, max and bitrate, one per
                    // line.
                    if (lookupResult != null && lookupResult != LookupResult.empty()) {

                        String streamTitle = lookupResult.getSongTitle();
                        String lineSep = System.getProperty("line.separator");
                        trackInfoTitle = (streamTitle.length() > 0) ? audioItem.title + lineSep + lineSep + lookupResult.getSongTitle() : audioItem.title;

                        shoutcast += getString(lookupResult.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += lineSep + getString(R.string.metadata_current_listeners,
                                lookupResult.currentListeners, lookupResult.uniqueListeners);
                        shoutcast += lineSep + getString(R.string.metadata_peak_listeners,
                                lookupResult.peakListeners);
                        shoutcast += lineSep + getString(R.string.metadata_max_listeners,
                                lookupResult.maxListeners);
                        shoutcast += lineSep + getString(R.string.metadata_bitrate,
                                lookupResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared for this dialog, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set first because onPrepareDialog(2) fills the view only
                    // while it is true.
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void setTrackTitle(String title) {
        // Keeps statusText in step with the view; it is saved for recreation and compared in the
        // Stopped handler.
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(timeText);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only if the service is playing this playlist; otherwise the
        // play button is shown. Exactly one of the two is visible.
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaylist() {
        // Stores a playlist with the standard path, modes and id, but no items, as the manager's
        // last playlist, then asks the manager to expand the resource arrays and save afterwards.
        // The result returns as PLAYLIST_EXPANDED to PlaylistManagerReceiver.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92502_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92502/radio_playlist_459998_260045_92502";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio92502_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92502_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92502_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92502_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92502_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Progress runs until the EXPANDED or ERROR_EXPANDING broadcast calls hideRefreshItem.
        showRefreshItem();
    }

    private void setupAdapter() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter; later calls only swap in the new playlist, so the
        // listeners and the RecyclerView's state stay in place.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(Radio92502.this, this, this, playlist, R.layout.audio_list_row_radio92502));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the listIndex saved by saveListState, or 0 if nothing was saved.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service nothing plays here, and onServiceConnected handles autoplay later. An
        // explicit autoPlayTrack is used once, and plays only if the service is stopped, or paused
        // on a different playlist, so a paused track from this list keeps its position.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay request the method ends here.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Save current playlist scroll position
     */
    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // Player state and current index are stored next to the scroll position
                        // under playerState and currentTrack.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int swatchColor) {
        // -1 means no theme colour, so the control bar keeps its background; the swatch colour
        // still goes to applyColors, where -1 falls back to the toolbar theme.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(swatchColor);
    }

    private void playTrack(int trackIndex) {
        // Moves the local cursor, then looks the item up through the adapter; with no item or no
        // service nothing is started.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Dropping the cached title view makes updateFromService call setTrackTitle again,
                // since it only sets the title while the view reference is null.
                trackTitleView = null;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // refreshes the UI. When already bound, the UI is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateFromService();
                }
            }
        }
    }

    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: name = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: name = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: name = R.string.alarm_sound; break;
            // Only the three RingtoneManager types are valid; the callers pass nothing else.
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void startSetRingtone(int trackIndex, int type) {
        // Checks in turn that external storage is mounted, the playlist and row exist, the item is
        // not a live stream, and a ringtone is set only on a phone. Each failure shows its own
        // toast, and on success the item, folder and type go to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant now
        // exists and a request is pending, the storage permission step continues; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The activity is being destroyed, so save any parameters for recreation
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper with the fixed "material" argument.
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // Managed dialog 2 shows track info. The view is kept in trackInfoView for
            // onPrepareDialog, and both OK and cancel clear showingTrackInfo so the dialog is not
            // restored later.
            case 2: {   // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // Managed dialog 3 is the wait spinner. Cancelling it stops the lookup and removes the
            // dialog, so the next showDialog(3) creates a fresh one and onPrepareDialog starts a
            // new lookup.
            case 3: {
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return waitDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog, so the views always show the current trackInfo fields.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section is shown with its text when that text is non-empty and hidden
            // otherwise, heading and divider included; a missing view is skipped.
            boolean showing = showingTrackInfo && trackInfoView != null;
            if (showing) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View sub1 = trackInfoView.findViewById(R.id.artist_heading);
                View div1 = trackInfoView.findViewById(R.id.artist_line);
                View text1 = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (sub1 != null) sub1.setVisibility(View.VISIBLE);
                    if (div1 != null) div1.setVisibility(View.VISIBLE);
                    if (text1 != null) {
                        ((TextView) text1).setText(trackInfoArtist);
                        text1.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub1 != null) sub1.setVisibility(View.GONE);
                    if (div1 != null) div1.setVisibility(View.GONE);
                    if (text1 != null) text1.setVisibility(View.GONE);
                }
                View sub2 = trackInfoView.findViewById(R.id.album_heading);
                View div2 = trackInfoView.findViewById(R.id.album_line);
                View text2 = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (sub2 != null) sub2.setVisibility(View.VISIBLE);
                    if (div2 != null) div2.setVisibility(View.VISIBLE);
                    if (text2 != null) {
                        ((TextView) text2).setText(trackInfoAlbum);
                        text2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub2 != null) sub2.setVisibility(View.GONE);
                    if (div2 != null) div2.setVisibility(View.GONE);
                    if (text2 != null) text2.setVisibility(View.GONE);
                }
                View sub3 = trackInfoView.findViewById(R.id.year_heading);
                View div3 = trackInfoView.findViewById(R.id.year_line);
                View text3 = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (sub3 != null) sub3.setVisibility(View.VISIBLE);
                    if (div3 != null) div3.setVisibility(View.VISIBLE);
                    if (text3 != null) {
                        ((TextView) text3).setText(trackInfoYear);
                        text3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub3 != null) sub3.setVisibility(View.GONE);
                    if (div3 != null) div3.setVisibility(View.GONE);
                    if (text3 != null) text3.setVisibility(View.GONE);
                }
                View sub5 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View div5 = trackInfoView.findViewById(R.id.shoutcast_line);
                View text5 = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sub5 != null) sub5.setVisibility(View.VISIBLE);
                    if (div5 != null) div5.setVisibility(View.VISIBLE);
                    if (text5 != null) {
                        ((TextView) text5).setText(trackInfoShoutcast);
                        text5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (sub5 != null) sub5.setVisibility(View.GONE);
                    if (div5 != null) div5.setVisibility(View.GONE);
                    if (text5 != null) text5.setVisibility(View.GONE);
                }
                sub5 = trackInfoView.findViewById(R.id.description_heading);
                div5 = trackInfoView.findViewById(R.id.description_line);
                text5 = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (sub5 != null) sub5.setVisibility(View.VISIBLE);
                    if (div5 != null) div5.setVisibility(View.VISIBLE);
                    if (text5 != null) {
                        ((TextView) text5).setText(trackInfoDescription);
                        text5.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text has not been laid out yet. It
                            // restores trackInfoScrollY, and only when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (sub5 != null) sub5.setVisibility(View.GONE);
                    if (div5 != null) div5.setVisibility(View.GONE);
                    if (text5 != null) text5.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starting the lookup here means it restarts whenever the wait dialog is prepared,
            // including after recreation restored pendingItem.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose URL is new gets a metadata fetch. If its URL equals
                    // lastBadUrl, the dialog opens at once with an empty lookup result.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        TrackSelectCallback callback = new TrackSelectCallback(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback callback = new TrackInfoCallback(this, item);
                // Assets are opened through the AssetManager, with the playlist folder as prefix:
                // folder "f" and URI "a.mp3" open "f/a.mp3". If opening fails, the lookup state is
                // cleared and a refresh runnable is posted.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackRefreshRunnable(this, item));
                        }
                        return;
                    }
                }
                // Everything else is looked up by URI on a background task.
                UrlInfoTask urlTask = new UrlInfoTask(callback);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the wait dialog has nothing to do, and an error runnable is
            // posted.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so setupAdapter can restore it after a restart
        // or a refresh.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's stored status decides: EXPANDED runs the
        // expansion again, and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio92502_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving, so a fast stop does
        // not queue a second save.
        if (playlistExpandable && !Radio92502_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancels the cache sync before unbinding, so its loop stops using the cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, which lets onStart's null checks register it
        // exactly once again.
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

        // Drops cached views, so the next updates look them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup and clears the service reference, so callbacks arriving late
        // find nothing to act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef and may be null, which is why the
            // later steps check it again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateFromService();

            // Resumes the paused-time blink that onStop turned off.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds this same list, the activity and adapter switch to
                // the service's instance, so both work on one object. If the service has no list
                // or an empty one, it is given this one. A different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Autoplay is consumed here when setupAdapter ran before the service existed: an
                // explicit track wins over the track-0 request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Binding completes here rather than in onStart, so cacheBound only becomes true once
            // the service is reachable.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // switchCache and mergeAndDelete run with two fixed file names before the sync task
            // starts, so the task reads cache state after both calls.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio92502_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio92502.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheEventTask = null;
        }
    };

    private void loadPlaylist(long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, handled by adopting getLastPlaylist, or
        // PLAYLIST_NOT_LOADED, to which the receiver responds with refreshPlaylist.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.LOAD", null, Radio92502.this,
                Radio92502_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.action.SAVE", null, Radio92502.this,
                Radio92502_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist travels through the manager's static slot, not the intent, so it must be
        // set before the service starts.
        Radio92502_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * selected in it when both describe the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // From here, when the service's list no longer matches the activity's, only a new
                // list that isSameAs the service's is handed over, with the index repointed.
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its playing item, the item is
                    // searched in the new list, first as an item and then by URI. For example, a
                    // track that moved from row 3 to row 5 is found at 5 and becomes current.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes the service's player state, so the UI reads the same
                // state from either list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is re-read on each start, so changes made in preferences elsewhere apply
        // on return.
        streamMode = PodcastPreferences.getPlayerMode(Radio92502.this);

        // Connect to audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent start = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, Radio92502.this, AudioService.class);
            start.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(start, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Listen for state, position and now-playing updates from the audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Listen for ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listen for playlist manager events
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes controls at once if the service is still bound from before.
        updateFromService();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // setupNeeded is decided before the playlist is replaced: the service gets the new
            // list only if it has none or is playing the old one.
            String action = intent.getAction();
            boolean setupNeeded = false;
            if ("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    setupNeeded = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode is read before the swap below, so the old playlist's mode
                // carries over to the loaded one, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = Radio92502.this.getShuffleMode();

                Playlist servicePlaylist = Radio92502_PlaylistManager.getLastPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is written back through the manager right after being
                    // adopted.
                    savePlaylist();

                    if (setupNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt by expansion.
                refreshPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a load, without saving, since the expand request
                // already asked for a save afterwards; it also ends the refresh progress.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    setupNeeded = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio92502.this.getShuffleMode();

                Playlist servicePlaylist = Radio92502_PlaylistManager.getLastPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();

                    if (setupNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("net.mivorio.dev260045.app459998.Radio92502.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra has to be a PlaylistStatus name for valueOf to parse it; only
                // ERROR_EXPANDING changes the UI, by ending the progress.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Handles changes in the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service is playing another list, errors
            // included.
            if (!isPlayingPlaylist()) return;

            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // STATE carries a PlayerState name. Preparing and Playing show pause, Stopped and
                // Paused show play, Stopped and Preparing reset the position to 0:00, and Paused
                // starts the time blink. Rows are redrawn after every state change.
                switch (AudioService.PlayerState.valueOf(stateText)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless it is already the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateFromService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                // Position arrives as an int and goes to the seek bar and the formatted time; with
                // no extra it is 0.
                int pos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(pos);
                }
                setTimeText(TimeFormat.format(pos));
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, a new text is blanked
                // unless the title already shows no-track: text "X" over title "Y" gives "", while
                // over the no-track title it shows "X".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (error != null) setTrackTitle(error);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void updateFromService() {
        // Does nothing unless the service is playing this playlist. The title is set only when the
        // cached view was dropped, a position of -1 shows 0:00, and while playing the progress
        // runnable is scheduled for one second later.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Updates position once a second and posts itself again, through the seek bar or the time
     * view, only while the service is playing, so the chain ends on pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows 0:00 and is also written to the seek bar.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeText(TimeFormat.format(progress));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Toggles the time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
}
