/*
 * Runs a radio-station playlist screen that lists stations in a RecyclerView, drives a bound
 * AudioService through play, pause and stop intents, and mirrors its broadcasts into the title,
 * time, seek bar and play/pause buttons. The playlist comes from resource arrays or from
 * Radio92482_PlaylistManager, which loads, expands and saves it in the background and reports back
 * by local broadcast. A bound AudioCacheService holds per-track download state, which
 * CacheSyncTask reconciles with files on disk and with the player. Context-menu actions route
 * through a write-settings check and a storage-permission check before asking SetRingtoneService
 * to set a ringtone, notification or alarm sound. Binding, receivers and tasks are set up in
 * onStart and torn down in onStop, so each visible period starts from a fresh connection.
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
 * Serves as click listener for the control buttons and as row-click and row-context-menu listener
 * for PlaylistAdapter, so taps on rows and controls all arrive in this one activity.
 */
public class Radio92482 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate resolves the theme color. It is then passed to AppInfo.getName when
     * share text falls back to the app name.
     */
    int accentColor = -1;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether a parent screen can be reached.
     */
    private static NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();

    /**
     * Holds -1 when nothing is pending, otherwise 1, 2 or 3 for ringtone, notification or alarm.
     * It doubles as the request code given to requestPermissions, which is why
     * onRequestPermissionsResult switches on the same three values.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist row waiting for a permission or settings grant. It is reset to -1 with
     * permissionRequestCode whenever the request completes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart, so a preference change made elsewhere
     * takes effect when the screen returns.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused by showToast, so quick repeated shuffle or repeat taps replace the
     * visible text instead of queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Starting value; applyToolbarColor(-1) at the end of onCreate replaces it with the theme text
     * color when the toolbar theme attribute resolves.
     */
    private int toolbarTint = 0xDFFFFFFF;
    /**
     * Set from a non -1 background in onToolbarSwatchReady and painted onto the music_controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Derived from toolbarTint by ThemeUtils.getTintColor in applyToolbarColor; it equals
     * toolbarTint when the toolbar theme attribute does not resolve.
     */
    private int toolbarAccent = 0xDFFFFFFF;

    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Item whose track info is being fetched. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the lookup. It is saved as "GettingTrackInfo" so a lookup
     * in progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * The lookup in flight. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * URL that isNewUrl rejects; a live stream at this URL gets an empty result straight away
     * instead of a new metadata fetch. Declared volatile so a write on one thread is seen by reads
     * on another.
     */
    volatile String lastBadUrl;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set when a bind is issued, so a second onStart or playTrack does not bind again before
     * onServiceConnected sets serviceBound. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. audioService itself is not
     * nulled on disconnect, so null checks on audioService alone do not prove the service is
     * bound.
     */
    private boolean serviceBound;

    private AudioCacheService cacheService;
    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound = false;

    /**
     * Non-null exactly while the receiver is registered with broadcastManager; onStart registers
     * it only when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Started by cacheConnection after each cache bind and cancelled in onStop, so the
     * reconciliation never runs past the visible period.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once per creation of dialog 2 and filled by onPrepareDialog. onSaveInstanceState
     * reads its scroll view for the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation and reapplied by a
     * posted scrollTo when the description section is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the dialog 2 contents; showTrackInfo fills them, onPrepareDialog shows
     * a section only when its string is non-empty, and all are saved in instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * These flags gate both which context-menu entries are added and whether a chosen entry is
     * acted on; share and its toolbar button start enabled, the sound-setting entries start
     * disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick so the elapsed time alternates between visible and invisible
     * while paused.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so posted work runs on the main thread after the current call
     * returns; onPrepareDialog and showTrackInfo use it to remove and show dialogs outside the
     * showDialog in progress.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none. It is consumed
     * once, by refreshList or onServiceConnected, whichever finds both a playlist and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing row 0 once playlist and service are both ready; onCreate sets it false.
     */
    private boolean playFirstPending;
    /**
     * Whether the track arrays describe a list that Radio92482_PlaylistManager must expand; this
     * decides whether the list is loaded and saved through the manager or built directly from
     * resources.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Last text written to the title by setTrackTitle; it is saved and restored, and compared
     * against the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it. Saved across recreation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Set when the list is expandable; onCreateOptionsMenu keeps the refresh item only while this
     * is true.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; onSaveInstanceState stores the
     * scroll offset only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. onServiceConnected may swap it for the service's own object
     * when both describe the same list, so later changes land on the list the player uses.
     */
    private Playlist playlist;

    private CacheEvents cachePrefetcher;


    public Radio92482() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio92482_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Each row's menu entries carry the action in the group id and the row position in the item
     * id; onContextItemSelected decodes both. Example: "Share" on row 5 is added as group 4, item
     * 5.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and telephony hardware; notification, alarm
            // and share depend on their flags alone.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String shareText;

        // The item id is the row position from onCreateItemContextMenu; -1 means no row, and the
        // selection goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 4 and 6 match the entries added in onCreateItemContextMenu; groups 11 to
            // 19 are decoded the same way, with the row in the item id.
            switch (groupId) {
                case 1:
                    // Ringtone; verify we're allowed to set a ringtone
                    if (!ringtoneAllowed) {
                        break;
                    }
                    // Setting a system sound first needs write-settings access. Without it the
                    // user is sent to the settings screen, and onActivityResult resumes through
                    // checkPermissionThenSet once access is granted.
                    if (!canWriteSettings()) {
                        showWriteSettingsDialog(RingtoneManager.TYPE_RINGTONE, position);
                    } else {
                        checkPermissionThenSet(RingtoneManager.TYPE_RINGTONE, position);
                    }
                    break;

                case 2:
                    // Notification sound; verify we're allowed to set
                    if (!notificationAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        showWriteSettingsDialog(RingtoneManager.TYPE_NOTIFICATION, position);
                    } else {
                        checkPermissionThenSet(RingtoneManager.TYPE_NOTIFICATION, position);
                    }
                    break;

                case 3:
                    // Alarm sound; verify we're allowed to set
                    if (!alarmAllowed) {
                        break;
                    }
                    if (!canWriteSettings()) {
                        // Code 3 is passed rather than RingtoneManager.TYPE_ALARM;
                        // checkPermissionThenSet and onRequestPermissionsResult translate code 3
                        // into TYPE_ALARM before starting the ringtone service.
                        showWriteSettingsDialog(3, position);
                    } else {
                        checkPermissionThenSet(3, position);
                    }
                    break;

                case 4:
                    // Share; verify we're allowed to share
                    if (!shareAllowed) {
                        break;
                    }

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // The text is the item's title, artist, album, year and, for remote
                            // items, its URI, wrapped in the listening_to format. The app-name
                            // text is used only if that comes out empty.
                            shareText = describeItem(item2);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.source.isLiveStream();
                            // Stored before showDialog(3), because onPrepareDialog takes the item
                            // from this field to start the lookup.
                            this.pendingItem = item1;
                            this.showDialog(3);
                        }
                    }
                    return true;

                case 11: {
                    // Download and resume
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.source.isLiveStream()) {
                                    // Separate request codes are drawn for the load and play
                                    // PendingIntents, because the system treats PendingIntents
                                    // with equal intents and equal request codes as one and reuses
                                    // it.
                                    int requestCode = RequestCodes.next();
                                    String title = item1.title;
                                    Playlist thisList = playlist;
                                    // This play intent is built now but fired later: it is wrapped
                                    // as autoplayIntent and handed to the cache service with the
                                    // download, carrying the track index, playlist id, manager
                                    // prefix and title the player needs.
                                    Intent serviceIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                                    if (thisList != null) {
                                        serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", thisList.id);
                                    }
                                    serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92482_PlaylistManager.getPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                                    }
                                    // The playlist-load PendingIntent travels inside the play
                                    // intent, so the player has a way to reload
                                    // Radio92482_playlist.json.
                                    Intent playlistLoadIntentBase = Radio92482_PlaylistManager.createLoadIntent(this, "Radio92482_playlist.json");
                                    PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntentBase, 0);
                                    serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                    if (autoplayIntent != null) {
                                        // When the cache service is bound it is called directly;
                                        // otherwise a DOWNLOAD intent with the same URI and
                                        // autoplay intent starts it.
                                        if (cacheService != null) {
                                            cacheService.download(item1.uri, false, true, autoplayIntent);
                                        } else {
                                            // Start cache service
                                            Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
                                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                    // The break reaches the shared return true at the end; the
                                    // other paths through this case return true at the closing
                                    // brace. Either way the selection counts as handled.
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    break;
                                }
                            }
                        }
                    }
                }
                return true;

                case 12: {
                    // Download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.source.isLiveStream()) {
                                    // Unlike case 11, a plain download carries no autoplay intent
                                    // and sends AUTOPLAY false when the service has to be started.
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(item1.uri);
                                    } else {
                                        // Start cache service
                                        Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
                                        intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                                        this.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                }
                return true;

                case 13: {
                    // Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                return true;

                case 14:
                case 15:
                    // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause acts only when this screen's list is the service's list and
                            // the row is its current track; a pause on any other row does nothing.
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent2);
                            }
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent serviceIntent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(serviceIntent2);
                            }
                        }
                    }
                    break;

                case 18: {
                    // Delete download
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the playing row, the player is reset before its cached progress is
                        // zeroed. For other rows only the progress is zeroed, which needs the
                        // cache service. The list is redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(position), 0);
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
                }
                return true;

                case 19:
                    // Delete
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            // The bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the item's URI.
                            if (cacheService != null) {
                                cacheService.deleteCache(item1.uri);
                            } else {
                                // Start cache service
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;

                default:
                    // If we got here, we didn't handle the selection
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio92482_activity_title);

        // The stub is swapped for radio_controls. NO_ID keeps the inflated root's own id, and an
        // inflation that yields null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, so views supplied by
        // radio_controls can be found. The null checks tolerate a layout without one of them.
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

        boolean startedExpanding = false;
        // A saved bundle means recreation: dialog state, title text and refresh flags are restored
        // so an open track-info dialog or a pending lookup survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending lookup counts as started, which makes loadPlaylist below use a
            // zero age limit.
            if (pendingItem != null) {
                startedExpanding = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        // The launch intent's auto-play index is read only on a fresh start, so recreating the
        // screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the manager is idle: an expandable list is loaded with an age limit of 0 while
        // track info is shown or pending, otherwise 86400000 ms (24 × 60 × 60 × 1000, one day). A
        // fixed list is built here from the resource arrays.
        if (!Radio92482_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92482_track_types, R.array.Radio92482_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || startedExpanding ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92482/radio_playlist_459998_260045_92482";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio92482_track_files, R.array.Radio92482_track_titles, R.array.Radio92482_track_descriptions, R.array.Radio92482_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                // A fixed list is built synchronously, so refreshList can attach the adapter
                // immediately instead of waiting for a manager broadcast.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, no new load is started. Expandability is
            // recomputed only on a fresh start, because a restored bundle already carries it, and
            // the spinner is shown if an expansion is under way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio92482_track_types, R.array.Radio92482_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Radio92482_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create ad layout
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        //noinspection deprecation
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 asks applyToolbarColor for the theme's toolbar text color rather than a swatch tint.
        applyToolbarColor(-1); // force default color startup

    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, then appends the URI for
     * remote items. Example: title "Jazz", artist "Ann", no album, year "1999" gives "Jazz (Ann,
     * 1999)". With an empty title the URI alone is used, and a null item leaves the text empty.
     * The result is wrapped in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                description = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    private void checkPermissionThenSet(int type, int position) {

        // First, check to see if we can store a file
        permissionRequestCode = type;
        pendingTrackIndex = position;
        boolean canWriteToStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!canWriteToStorage) {

            // Should we show an explanation?
            boolean shouldProvideRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // A rationale is shown first when the platform asks for one. OK requests the
            // permission, while any other button or a cancel clears the pending state.
            if (shouldProvideRationale) {
                // Explain the need for permission, then request it
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio92482.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
            // Returns while the request is outstanding; onRequestPermissionsResult starts the
            // ringtone service if storage access is granted.
            return;
        }

        // If we get here, either we successfully got permission or it
        // was already available; either way, we can perform the writes
        switch (permissionRequestCode) {
            case 1:
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream and, for ringtones, that telephony is present. Each failure shows
     * its own toast. The item, playlist folder and type then go to SetRingtoneService.
     */
    private void startRingtoneService(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Asks the playlist manager to load Radio92482_playlist.json with the given age limit in
     * milliseconds. The outcome arrives at PlaylistManagerReceiver as a loaded or not-loaded
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // Start loading the playlist
        Intent serviceIntent;
        serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.LOAD", null, this, Radio92482_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92482_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    /**
     * Display a confirm dialog with okay and cancel buttons.
     *
     * @param message  message to display
     * @param listener listener which is notified when a button is tapped
     * @param cancel   listener which is notified when the dialog is cancelled
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancel) {
        // The same listener serves both buttons, so callers switch on the button id to tell OK
        // from Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel);
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon while sharing is visible;
        // otherwise it is removed from the menu.
        if (shareVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while a refresh action is needed. A spinner requested before
        // the menu existed is started now through updateRefreshIcon.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshIcon();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);

    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the banner into the same container onCreate used, once the superclass signals a
        // delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup here keeps a late result from trying to show dialogs on a
        // destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Writes the mode into the screen's list and the service's list, which may be the same object,
     * then commits it under "PLAYLIST_MODE" in the player preferences. A toast appears only for a
     * non-empty title, so menu calls pass null to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String title) {

        // Set mode in current list
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist listByUrls = audioService != null ? audioService.getPlaylist() : null;
        if (listByUrls != null) {
            listByUrls.shuffleMode = mode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Show toast
        if (title != null && title.length() > 0) {
            showToast(title);
        }

    }

    /**
     * Like setPlaylistMode, but the repeat mode is also handed to the service's player and is
     * stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String title) {

        // Set mode in player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // Set mode in current list
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Save mode in preferences
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        // Show toast
        if (title != null && title.length() > 0) {
            showToast(title);
        }

    }

    /**
     * Creates the shared Toast lazily and only replaces its text afterwards; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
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
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {

            // The repeat entries count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Shuffle entries change the mode but leave handled false, so the superclass also
            // receives the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because the rebuilt list is
                // scrolled back to the saved "listIndex" by refreshList.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String shareText = "";
                // The share text prefers the service's now-playing text, ignoring the no_track
                // placeholder, and adds the URI of a remote current item. Without a track it
                // describes this list's current row, and if still empty it falls back to the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The first fully visible row is stored each time the screen leaves the foreground, so
        // refreshList can scroll back to it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. Artist, album, year, stream status and description
        // each show heading, rule and text only when the string is non-empty, and otherwise hide
        // all three.
        if (id == 2) {  // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackTitle == null || trackTitle.length() == 0
                            ? this.getString(R.string.track_has_no_title)
                            : trackTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; scrolling earlier would find no height to scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // Getting track info
            // Dialog 3 is the spinner; preparing it starts the lookup for pendingItem, and the
            // lookup later replaces it with dialog 2.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use a metadata fetch unless the URL equals lastBadUrl, in which
                // case an empty result is shown straight away.
                if (item.source.isLiveStream()) {
                    if (this.isNewUrl(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.LookupListener listener = new Radio92482LookupListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, LookupResult.empty());
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new Radio92482TrackInfoListener(this, item);
                    // Asset items are opened from the APK assets, under the playlist folder when
                    // one is set. Example: folder "radio" and URI "a.mp3" open "radio/a.mp3".
                    // Other items are looked up through UrlInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String folder = playlist != null ? playlist.folder : null;
                            String uri = item.uri;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            //noinspection ConstantConditions
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            assetTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio92482FallbackTrackInfo(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        infoTask = urlTask;
                        urlTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to look up. The removal and the failure
                // toast are posted so they run after the current showDialog call has finished.
                if (handler != null) {
                    handler.post(new Radio92482ErrorToast(this));
                }
            }
        }
    }

    // The steps of a lookup that the track-info helpers Radio92482TrackInfoListener and $17 take on this activity.
    void clearPendingLookup() { infoTask = null; pendingItem = null; }
    /**
     * Resets the saved dialog scroll so the next track-info dialog opens at the top.
     */
    void resetTrackInfoState() { trackInfoScrollY = 0; }
    /**
     * Asks for the options menu to be rebuilt after a lookup step.
     */
    void updateTrackInfoViews() { supportInvalidateOptionsMenu(); }

    /**
     * The lookup state is cleared at once, while the dialog work is posted so it runs after the
     * current call. The posted step removes the spinner, fills the dialog fields and shows dialog
     * 2.
     */
    void showTrackInfo(final AudioItem item, final LookupResult lookupResult) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio92482.this.removeDialog(3);
                    String description = "";
                    // The empty result is recognised by identity with LookupResult.empty(); for it
                    // the title is the item title and the status text stays empty.
                    if (lookupResult == null || lookupResult == LookupResult.empty()) {
                        trackTitle = item.title;
                    } else {
                        String NL = System.getProperty("line.separator");
                        // A non-empty song title is added below the station name after a blank
                        // line. Example: station "Jazz FM" and song "Blue" give "Jazz FM", an
                        // empty line, then "Blue".
                        trackTitle = lookupResult.getSongTitle().length() > 0 ? item.title + NL + NL + lookupResult.getSongTitle() : item.title;
                        // The status text is built from five lines: online or offline depending on
                        // whether status is non-zero, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        String status = getString(lookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + NL + getString(R.string.metadata_current_listeners, lookupResult.currentListeners, lookupResult.uniqueListeners)
                                + NL + getString(R.string.metadata_peak_listeners, lookupResult.peakListeners)
                                + NL + getString(R.string.metadata_max_listeners, lookupResult.maxListeners)
                                + NL + getString(R.string.metadata_bitrate, lookupResult.bitrate);
                        description = status;
                    }
                    trackShoutcast = description;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for a station.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio92482.this.showDialog(2);
                    Radio92482.this.isNewUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL is never new; any other URL is new unless it equals lastBadUrl.
        return url != null && !url.equals(lastBadUrl);
    }

    private boolean cachedFileExists(String fileName) {
        // Needs a bound cache service and a non-empty file name; the name is resolved to a local
        // path by the service and checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array counts as a refusal. On a grant the stored row gets the
                // type matching the request code, and the pending state is cleared in every
                // branch.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list the ad state is reset and the manager status decides the
        // next step: an expanded list is expanded again, a saved one is loaded with the one-day
        // limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio92482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried over a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //noinspection ConstantConditions
        if (pendingItem != null) {
            // The pending lookup item is saved only when one exists; onCreate restarts the lookup
            // when it finds it.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live scroll view, so the saved value matches what the user
        // last saw rather than the value from when the dialog opened.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is reread on every start, so a change made on another screen takes
        // effect.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // A bind is issued only when neither bound nor already requested. PLAYER_TYPE 3 tells the
        // service which player this screen uses.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered once per visible period and unregistered in onStop; the null
        // check keeps a second onStart from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This does nothing until a service is bound; onServiceConnected calls it again once the
        // connection exists.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved on the way out unless the manager is saving or expanding
        // it already.
        if (playlistExpandable) {
            if (!Radio92482_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is cleared with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped, so the next refresh looks them up again
        // and rewrites the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshIcon();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes the shuffle mode from this screen's list, then from the service, and falls back to
     * SEQUENTIAL when neither is available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {

                // Play hands this list to the service and starts it at the list's current row, or
                // row 0 with no list.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        newIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // Tell the service which player to use
                        newIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        this.startService(newIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        this.startService(newIntent);
                    }
                    break;

                // When the service owns this list, previous and next go to the service. Otherwise
                // only the list's selection moves and the rows are redrawn, without starting
                // playback.
                case R.id.prev:
                    if (isCurrentPlaylistPlaying()) {
                        Intent newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        this.startService(newIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        this.startService(newIntent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        this.startService(newIntent);
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on, so the tap turns it off.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        setPlaylistMode(shuffleMode, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setPlaylistMode(shuffleMode, this.getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or repeat
                // mode counts as OFF. Example: ONE_TRACK becomes ALL_TRACKS with the
                // repeating_all_songs toast.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    boolean done = false;
                    while (!done) {
                        switch (mode) {
                            case OFF:
                                mode = Playlist.RepeatMode.ONE_TRACK;
                                setRepeatMode(mode, this.getString(R.string.repeating_current_song));
                                done = true;
                                break;
                            case ONE_TRACK:
                                mode = Playlist.RepeatMode.ALL_TRACKS;
                                setRepeatMode(mode, this.getString(R.string.repeating_all_songs));
                                done = true;
                                break;
                            case ALL_TRACKS:
                                mode = Playlist.RepeatMode.OFF;
                                setRepeatMode(mode, this.getString(R.string.repeat_is_off));
                                done = true;
                                break;
                        }
                    }
                }
                break;

                default:
                    return;

            }
        }

    }

    /**
     * -1 asks for the theme's toolbar text color; if the theme attribute does not resolve, the
     * previous toolbarTint stays. The accent is derived from the final tint.
     */
    private void applyToolbarColor(int tint) {

        if (tint == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }
        toolbarAccent = toolbarTint;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccent = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), toolbarTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colors with the tint and keeps its shape from the alpha,
            // so play, pause and stop match the title and time text.
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(toolbarTint);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTint);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

    }

    private boolean canWriteSettings() {
        // Write-settings access exists as a separate grant only from Android M on; earlier
        // versions report it as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone-capable; only a reported PHONE_TYPE_NONE
        // rules ringtones out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending request, then offers the system write-settings screen for this package.
     * Its result returns under code 50, and declining or cancelling clears the pending state.
     */
    private void showWriteSettingsDialog(int type, int position) {
        permissionRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, the pending request resumes only if access is now
        // granted and both fields are still set; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated screen does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so a
                        // result that arrives later finds no pending item.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);

                break;
        }
        return dialog;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the "material" parent screen can be reached.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int background, int tint) {

        // -1 means the swatch has no background, and the bar keeps its color. The tint is applied
        // in either case.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout ll = (LinearLayout) this.findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(tint);

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records for every list row with the files on disk and with
     * the player, and reports whether the list needs redrawing. activity must be set before
     * execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio92482 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Synchronize cached state with current playlist
            boolean updateList = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // With offline saving turned off, no cached file counts as existing, so saved
                // flags are cleared and downloaded entries drop to NONE.
                boolean saveOffline = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this list is not the service's list, the current item is
                    // AudioItem.empty(), so no row is treated as current.
                    AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Saved but missing on disk clears the saved flag. Downloaded but
                                // unsaved becomes saved when its file exists and NONE otherwise.
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (saveOffline) {
                                        if (cacheItem.saved) {
                                            exists = activity.cachedFileExists(cacheItem.fileName);
                                        }
                                    }
                                    if (!exists) { // We don't have the file
                                        if (activity.cacheService != null) {
                                            activity.cacheService.setSaved(uri, false);
                                        }
                                        updateList = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (saveOffline) {
                                            exists = activity.cachedFileExists(cacheItem.fileName);
                                        }
                                        if (exists) { // We still need the file
                                            if (activity.cacheService != null) {
                                                activity.cacheService.setSaved(uri, true);
                                            }
                                        } else { // We don't need the file
                                            if (activity.cacheService != null) {
                                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                        }
                                        updateList = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream tracks are
                                // enqueued. A PLAYING or STREAMING record for a row that is not
                                // the player's current one is set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start download
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentList || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }
                            // The current row's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (isCurrentList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file-presence checks run. Rows whose record
                    // needs no change skip the updateList flag through continue.
                    int itemCount = activity.playlist.size();
                    for (int ix = 0; ix < itemCount && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    boolean exists = false;
                                    if (saveOffline) {
                                        if (cacheItem.saved) {
                                            exists = activity.cachedFileExists(cacheItem.fileName);
                                        }
                                    }
                                    if (!exists) { // We don't have the file
                                        if (activity.cacheService != null) {
                                            activity.cacheService.setSaved(uri, false);
                                        }
                                    } else {
                                        //noinspection UnnecessaryContinue
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean exists = false;
                                        if (saveOffline) {
                                            exists = activity.cachedFileExists(cacheItem.fileName);
                                        }
                                        if (exists) { // We still need the file
                                            if (activity.cacheService != null) {
                                                activity.cacheService.setSaved(uri, true);
                                            }
                                        } else { // We don't need the file
                                            if (activity.cacheService != null) {
                                                activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                            }
                                        }
                                    } else {
                                        //noinspection UnnecessaryContinue
                                        continue;
                                    }
                                }
                                updateList = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled run does not touch the list; otherwise the rows are redrawn only when
            // the background pass changed something.
            Boolean updateList = (Boolean) result;
            if (!isCancelled()) {
                if (updateList && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Attaches an adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved "listIndex".
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92482);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last scroll position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // A pending auto-play is consumed once a service is bound. It plays only if the
                // player is stopped, or paused on another list, so a track already playing here is
                // not restarted.
                if (autoPlayTrack >= 0) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstPending) {
                    boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so the flags are left as they are.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service already paused on this list starts the blinking time at once.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start(); // Start blinking the time
                }
            }

            if (playlist != null && audioService != null) {
                Playlist tracks = audioService.getPlaylist();

                if (tracks != null && tracks.size() != 0) {
                    // When the service holds the same list, its object replaces this screen's list
                    // so both share selection and state. A service with an empty list receives
                    // this screen's list instead.
                    if (playlist.isSameAs(tracks)) {
                        playlist = tracks;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tracks);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Pending auto-play runs here because this is the point where both the list and
                // the service are known to be present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before the old per-screen file is merged into it,
            // so the sync task reads combined records.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Radio92482_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio92482.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachePrefetcher = null;
        }
    };

    /**
     * The list's current index is set first, and the item comes from the adapter. A missing item
     * or an unbound service starts nothing.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi write the service's
                // now-playing text, because it sets the title only when that view is null.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // When not yet bound, the play intent doubles as the bind intent;
                    // onServiceConnected then refreshes the controls.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it survives recreation and applies
        // on the next lookup.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore messages unless this playlist is the service's current one
            if (!isCurrentPlaylistPlaying()) return;
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name; Enum.valueOf throws for a null or unknown name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused shows the play button and starts the time blinking; the other states
                    // stop the blinker and leave the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }

                    default:
                        break;

                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(position));
                }

            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. While the player is stopped, any
                // other text is blanked unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing on this screen's list; in every other case play shows.
        boolean currentList = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // Despite its name this checks that the bound service's list isSameAs this screen's list,
        // whatever the player state.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Hands a freshly loaded list to the player without losing its place. If the old list no
     * longer matches the screen's list and is not the same list as newList, the service keeps its
     * old list.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                if (!oldList.matches(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }
                    // The old index is kept when it still points at the player's item. Otherwise
                    // the player's item is looked up in the new list, first as an item and then by
                    // URI, and a miss leaves the index unset.
                    int trackIndex = oldList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied so the new list reports the same playing, paused or
                // stopped state as the old one.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update audio service if necessary
                boolean replaceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio92482_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    // A loaded list always starts with repeat off and keeps the current shuffle
                    // mode.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after loading leaves the manager with the latest selection and
                    // modes.
                    savePlaylist();
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start(); // Start blinking the time
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update audio service if necessary
                boolean replaceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Radio92482_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (replaceList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshIcon();
            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives by enum name. Only an expansion error stops the spinner; save
                // and load errors change nothing on screen.
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING:
                            stopRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Starts the spinner at once when the menu item exists; otherwise it records the request in
     * progressWhenReady for onCreateOptionsMenu.
     */
    private void updateRefreshIcon() {

        boolean setFlag = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            setFlag = true;
        }
        progressWhenReady = setFlag;

    }

    private void stopRefreshIcon() {

        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;

    }

    /**
     * A list built from the expander becomes the manager's current list before EXPAND is sent with
     * the resource array ids. SAVE_AFTER_EXPANDING asks the manager to save the result as well.
     */
    private void expandPlaylist() {

        Intent serviceIntent;
        serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio92482_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92482/radio_playlist_459998_260045_92482";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio92482_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92482_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92482_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92482_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92482_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92482_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(serviceIntent);
        updateRefreshIcon();

    }

    private void savePlaylist() {

        Intent serviceIntent;
        serviceIntent = new Intent("net.mivorio.dev260045.app459998.Radio92482.PlaylistManager.action.SAVE", null, this, Radio92482_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92482_playlist.json");
        // The manager's current list is set first, because the SAVE intent carries only the file
        // name.
        Radio92482_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(serviceIntent);

    }

    private SharedPreferences getPlayerPreferences() {
        // A named file shared by activities that open the same name, unlike the per-activity
        // getPreferences file used by saveListState and refreshList.
        return this.getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveListState() {

        if (layoutManager != null) {
            // With no fully visible row, position 0 is stored.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // The player state name and current track are stored beside the scroll
                        // position.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without a position, are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void refreshPlaybackUi() {

        // Acts only when the service owns this list. A playing track schedules progressUpdater one
        // second later, and a position of -1 shows "0:00".
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

    /**
     * Each tick flips the time view between visible and invisible; onStop and the non-paused
     * states stop it and leave the time visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE :
                        View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    private TextView trackTitleView;

    /**
     * Repeats every 1000 ms while the player is playing, updating the seek bar if present and the
     * time text. A position of -1 shows "0:00", and the chain ends on the first tick after
     * playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position == -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

}
