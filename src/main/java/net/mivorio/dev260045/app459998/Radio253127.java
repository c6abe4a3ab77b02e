/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks each row's download
 * and cache state. The list is either built straight from four resource arrays or, when
 * expandable, loaded and expanded by Radio253127_PlaylistManager in a separate service; replies
 * come back as local broadcasts, and the list itself passes through the manager's static
 * current-playlist slot. onStart binds both services and registers three local receivers, and
 * onStop saves the list, cancels the cache sync, unbinds and unregisters everything, so every
 * service-dependent path must cope with a null service. Context-menu actions for sounds, sharing,
 * downloads and track info run through permission steps or background lookups whose results end in
 * showTrackInfo and dialogs 2 and 3.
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

public class Radio253127 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance and created once in the static block; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.NavigationHelper themeHelper;
    private static boolean enabled;
    /**
     * Colour from the last onToolbarSwatchReady call that supplied one other than -1; it is
     * painted onto the music_controls layout as its background.
     */
    private int toolbarColor;
    /**
     * The view inflated for dialog 2. onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset, so it stays null until that dialog has been created once.
     */
    private View trackInfoView;
    /**
     * The one lookup in flight for dialog 3, of whichever task type onPrepareDialog picked.
     * Cancelling dialog 3 and onDestroy cancel it; showTrackInfo and resetLookupState clear it
     * once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    private boolean cacheBound;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Reference taken from the cache binder. onServiceDisconnected does not clear it, so each user
     * checks it for null instead of relying on cacheBound.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask playlistTask;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheEvents cacheWatcher;
    /**
     * Declared volatile so a value written on another thread is seen on the UI thread;
     * hasNewBadHtml compares a stream URI with it, and it survives recreation under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * The list this screen shows. After onServiceConnected it can be the very object the service
     * returned from getPlaylist, so index and mode changes made here can reach the player
     * directly.
     */
    private Playlist playlist;
    /**
     * These flags decide which context-menu entries appear and which selections
     * onContextItemSelected honours; the ringtone, notification and alarm entries start off while
     * both share options start on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor, and both share
     * fallbacks pass it to AppInfo.getName.
     */
    int accentColor;
    private PlayerMode playerMode;
    private AudioServiceReceiver serviceReceiver;
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private boolean serviceBound;
    /**
     * Set as soon as onStart or playTrack calls bindService and cleared only in onStop, so onStart
     * does not bind again while a connection is still pending; playTrack itself checks only
     * serviceBound.
     */
    private boolean serviceBindRequested;
    private ServiceConnection cacheConnection;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView timeView;
    private boolean blinkVisible;
    /**
     * Drives the blinking of the time view while paused; it starts when the player reports Paused
     * and stops, with the view forced visible, on Playing, Preparing, Stopped and in onStop.
     */
    private BlinkTimer blinker;
    /**
     * Self-rescheduling one-second tick that keeps the seek bar and the time text in step with the
     * player.
     */
    private Runnable progressUpdater;
    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on that
     * thread's looper; showTrackInfo and the dialog-3 fallbacks post through it.
     */
    private final Handler handler;
    /**
     * Contents of the track info dialog, written by showTrackInfo and kept in the instance bundle
     * so dialog 2 can be refilled after recreation; trackInfoScrollY is the description's scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen; onPrepareDialog fills the dialog only when it is
     * set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being looked up. It is saved as "GettingTrackInfo", and a restored
     * non-null value makes onCreate treat the track info as being restored.
     */
    AudioItem pendingTrackItem;
    /**
     * -1 in both means nothing pending. The request code is 1, 2 or 3 and picks the sound type;
     * the permission code holds the playlist index chosen in the context menu. Both must outlive
     * the system permission and settings screens, which answer through separate callbacks.
     */
    private int pendingRequestCode;
    private int pendingPermissionCode;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the refresh spinner should show but the menu item did not exist yet;
     * onCreateOptionsMenu expands it once the item is there.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the track list comes from the playlist manager service rather than straight from
     * resource arrays; it gates the load in onCreate, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps its refresh item; restored from the bundle so the menu
     * matches after recreation.
     */
    private boolean refreshNeeded;
    private boolean retainingInstance;
    /**
     * Asks for track 0 to start once both the list and the service are ready; refreshList and
     * onServiceConnected consume it, whichever runs first with both present.
     */
    private boolean playFirstPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only
     * on a fresh start and reset to -1 once used, so a recreation does not restart playback.
     */
    private int autoPlayTrack;
    /**
     * One Toast reused by showToast, so a new mode message updates the toast already showing
     * instead of creating another one each time.
     */
    private Toast toast;
    /**
     * Cached title view. playTrack and onStop null it on purpose, because updateNowPlaying writes
     * the service's now-playing text only while it is null.
     */
    private TextView titleView;
    private int rotation;
    /**
     * Icon and text colour of the controls and its tinted variant; both start at the same fixed
     * value and are replaced by applyThemeColors.
     */
    private int controlColor;
    private int tintedColor;
    static {
        themeHelper = new MivorioActivity.NavigationHelper();
        enabled = true;
    }

    /**
     * Builds the callbacks that capture this instance: the two service connections, the blink
     * timer and the progress tick. The fields they read, such as playlist, recyclerView and
     * timeView, are filled later, so each callback guards its own use of them.
     */
    public Radio253127() {
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
        this.playerMode = PlayerMode.STREAM;
        this.toast = null;
        this.controlColor = -536870913;
        this.tintedColor = -536870913;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder holds the service through serviceRef, and the code treats its result
                // as possibly null: every later step of this callback checks audioService before
                // using it.
                Radio253127.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio253127.this.serviceBound = true;
                Radio253127.this.updateNowPlaying();
                // Blinking resumes only when the player is paused on this screen's own list; a
                // pause on another list leaves the time view steady.
                if (Radio253127.this.audioService != null && Radio253127.this.isPlaybackActive() && Radio253127.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Radio253127.this.blinker != null) {
                        Radio253127.this.blinker.start();
                    }
                }
                // Reconciling the two lists: a missing or empty service list is replaced by this
                // one; a list that isSameAs this one is adopted as the very object, so the adapter
                // and the service share current index and state; any other list stays with the
                // service untouched.
                if (Radio253127.this.playlist != null && Radio253127.this.audioService != null) {
                    final Playlist playlist = Radio253127.this.audioService.getPlaylist();
                    if (playlist == null || playlist.size() == 0) {
                        Radio253127.this.audioService.setPlaylist(Radio253127.this.playlist);
                        Radio253127.this.audioService.playerType = 3;
                        Radio253127.this.audioService.setAutoPlay(false);
                    }
                    else if (Radio253127.this.playlist.isSameAs(playlist)) {
                        Radio253127.this.playlist = playlist;
                        Radio253127.this.audioService.playerType = 3;
                        Radio253127.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio253127.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // An index from the launching intent wins over playFirstPending; both are
                    // cleared so the start happens only once even if the service reconnects later.
                    if (Radio253127.this.autoPlayTrack >= 0) {
                        Radio253127.this.playTrack(Radio253127.this.autoPlayTrack);
                        Radio253127.this.autoPlayTrack = -1;
                        Radio253127.this.playFirstPending = false;
                    }
                    else if (Radio253127.this.playFirstPending) {
                        Radio253127.this.playTrack(0);
                        Radio253127.this.playFirstPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps the old reference until onDestroy,
                // which is why updateNowPlaying can still use it after a restart.
                Radio253127.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The cache service is switched to "audio_cache.dat" and then given
                // "Radio253127_cache.dat" through mergeAndDelete; the sync task below is started
                // only after both calls, so it reads the cache as they leave it.
                Radio253127.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio253127.this.cacheBound = true;
                Radio253127.this.cacheService.switchCache("audio_cache.dat");
                Radio253127.this.cacheService.mergeAndDelete("Radio253127_cache.dat");
                // The list's cache states are reconciled once the service is there; onStop cancels it.
                Radio253127.this.playlistTask = new CacheSyncTask();
                Radio253127.this.playlistTask.owner = Radio253127.this;
                Radio253127.this.playlistTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag and the watcher are reset; cacheService stays set until the next
                // connection replaces it.
                Radio253127.this.cacheBound = false;
                Radio253127.this.cacheWatcher = null;
            }
        };
        // Each tick flips the time view: with blinkVisible false it becomes INVISIBLE (4) and the
        // flag turns true, and the next tick makes it VISIBLE (0) again. INVISIBLE keeps its
        // layout space, so the controls beside it do not shift while it blinks.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio253127.this.timeView != null) {
                    TextView textView;
                    int n;
                    if (Radio253127.this.blinkVisible) {
                        textView = Radio253127.this.timeView;
                        n = 0;
                    }
                    else {
                        textView = Radio253127.this.timeView;
                        n = 4;
                    }
                    textView.setVisibility(n);
                    Radio253127.this.blinkVisible = !Radio253127.this.blinkVisible;
                }
            }
        });
        // Each run shows the current position, and -1 from getPosition shows "0:00". It posts
        // itself again one second later only while the player is playing, on the seek bar when
        // there is one and on the time view otherwise, so the loop ends by itself once playback
        // stops or pauses.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio253127.this.audioService != null) {
                    if (Radio253127.this.seekBar != null) {
                        final int position = Radio253127.this.audioService.getPosition();
                        if (position != -1) {
                            Radio253127.this.seekBar.setProgress(position);
                            Radio253127.this.setTimeText(TimeFormat.format(position));
                        }
                        else {
                            Radio253127.this.seekBar.setProgress(position);
                            Radio253127.this.setTimeText("0:00");
                        }
                        if (Radio253127.this.audioService.isPlaying()) {
                            Radio253127.this.seekBar.postDelayed(Radio253127.this.progressUpdater, 1000L);
                        }
                    }
                    else {
                        final int position2 = Radio253127.this.audioService.getPosition();
                        if (position2 != -1) {
                            Radio253127.this.setTimeText(TimeFormat.format(position2));
                        }
                        else {
                            Radio253127.this.setTimeText("0:00");
                        }
                        if (Radio253127.this.audioService.isPlaying()) {
                            Radio253127.this.timeView.postDelayed(Radio253127.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * With -1 the colour is the text colour of the toolbar_theme attribute, and if that attribute
     * does not resolve controlColor keeps its previous value; any other argument is used as is.
     * tintedColor starts equal to controlColor and is replaced by the theme's tint when the
     * attribute resolves.
     */
    private void applyThemeColors(int i) {
        if (i == -1) {
            final int e = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (e != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, e));
                this.controlColor = i;
            }
        }
        else {
            this.controlColor = i;
        }
        this.tintedColor = this.controlColor;
        final int e2 = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (e2 != 0) {
            this.tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, e2), this.controlColor);
        }
        // SRC_IN keeps each icon's shape and alpha and replaces its colour with controlColor;
        // views that are missing from the layout are skipped.
        final View viewById = this.findViewById(R.id.play);
        if (viewById != null) {
            ((ImageView)viewById).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final View viewById2 = this.findViewById(R.id.pause);
        if (viewById2 != null) {
            ((ImageView)viewById2).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final View viewById3 = this.findViewById(R.id.track_title);
        if (viewById3 != null) {
            ((TextView)viewById3).setTextColor(this.controlColor);
        }
        final View viewById4 = this.findViewById(R.id.time_current);
        if (viewById4 != null) {
            ((TextView)viewById4).setTextColor(this.controlColor);
        }
        final View viewById5 = this.findViewById(R.id.stop);
        if (viewById5 != null) {
            ((ImageView)viewById5).setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the "listening to" text. A titled item gives "Title (artist, album, year)" with only
     * the non-empty parts, so title "Blue", no artist, album "Live", year "1999" yields "Blue
     * (Live, 1999)", and with no details the brackets are dropped. An untitled item uses its URI
     * alone; a null item, or one with neither title nor URI, still gives the formatted string with
     * an empty argument.
     */
    private String describeItem(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String string2 = audioItem.title;
            Label_0432: {
                if (string2 == null || string2.length() <= 0) {
                    final String uri = audioItem.uri;
                    if (uri != null && uri.length() > 0) {
                        string2 = audioItem.uri;
                        break Label_0432;
                    }
                }
                else {
                    final String artist = audioItem.artist;
                    final String album = audioItem.album;
                    final String year = audioItem.year;
                    final boolean b = artist != null && artist.length() > 0;
                    final boolean b2 = album != null && album.length() > 0;
                    final boolean b3 = year != null && year.length() > 0;
                    if (b || b2 || b3) {
                        final StringBuilder sb = new StringBuilder(string2);
                        sb.append(" (");
                        if (b) {
                            sb.append(artist);
                            if (b2) {
                                sb.append(", ");
                                sb.append(album);
                            }
                            if (b3) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        }
                        else if (b2) {
                            sb.append(album);
                            if (b3) {
                                sb.append(", ");
                                sb.append(year);
                            }
                        }
                        else if (b3) {
                            sb.append(year);
                        }
                        sb.append(")");
                        string2 = sb.toString();
                    }
                    string = string2;
                    // Only the titled path reaches this, so a remote item gets its URI appended
                    // after a space, while an untitled remote item shows its URI once rather than
                    // twice.
                    if (audioItem.isRemote()) {
                        if (string2.length() > 0) {
                            string = string2 + " ";
                        }
                        string = string + audioItem.uri;
                    }
                    return this.getString(R.string.listening_to, new Object[] { string });
                }
                string2 = "";
            }
            string = string2;
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * The playlist is published through the manager's static current-playlist slot before the
     * service starts, because the intent carries only resource ids, a file name and the save flag.
     * The service answers with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both end in
     * hideRefreshProgress.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio253127_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio253127/radio_playlist_459998_260045_253127";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio253127_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio253127_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio253127_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio253127_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio253127_track_types);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio253127_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Precedence: the name saved under PLAYLIST_MODE, then this screen's playlist, then the
     * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        final Playlist.ShuffleMode sequential = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        Playlist.ShuffleMode shuffleMode = sequential;
        if (sequential == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A named file rather than getPreferences, so the shuffle and repeat modes live apart from the
     * per-activity list position that savePlaybackState writes.
     */
    private SharedPreferences getAudioPreferences() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Gives the label used in the error toasts: 1 is the ringtone, 2 the notification sound and 4
     * the alarm sound. Any other value throws IllegalArgumentException, so callers must pass only
     * these three.
     */
    private String getRingtoneTypeName(final int n) {
        int string = 0;
        Label_0069: {
            switch (n) {
                default: {
                    throw new IllegalArgumentException("Invalid type: " + n);
                }
                case 2: {
                    string = R.string.notification_sound;
                    break;
                }
                case 1: {
                    string = R.string.ringtone;
                    break;
                }
                case 4: {
                    string = R.string.alarm_sound;
                    break Label_0069;
                }
            }
        }
        return this.getString(string);
    }

    // True when the cache service has a local file for the given cache file name.
    private boolean hasCachedFile(final String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getLocalPath(filename)).exists();
    }

    /**
     * Also clears refreshProgressActive, so a menu rebuilt later does not expand the spinner
     * again.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshProgressActive = false;
    }

    /**
     * Every screen update from the player goes through this: true only when the service exists,
     * this screen has a list, and the service's list isSameAs it. Playback of another list
     * therefore never changes these controls.
     */
    private boolean isPlaybackActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * n is the largest accepted age of the saved file in milliseconds: onCreate and onRestart pass
     * 86400000, one day, and onCreate passes 0 while track info is being restored. The manager
     * replies PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.action.LOAD", null, this, Radio253127_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio253127_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * The index is set on this list even when nothing can play, so the row highlight and next or
     * previous follow the choice. Playback starts only when the adapter has an item there and the
     * service reference exists; the service then gets this list and a play intent carrying
     * TRACK_INDEX.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem)playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Nulling the title view makes the next updateNowPlaying write the new track's title.
            // When not yet bound, the play intent doubles as the bind intent and
            // onServiceConnected performs that update.
            this.titleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.playerConnection, 1);
            }
            else {
                this.updateNowPlaying();
            }
        }
    }

    /**
     * The adapter is built once, with this activity as click and context-menu listener, and later
     * only pointed at the current list. The row saved as "listIndex" is scrolled back into view
     * each time, 0 when none was saved.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio253127));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int int1 = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(int1);
            }
        }
        // Auto-start runs only when the player is stopped, or paused on a different list, so a
        // track this screen is already playing is never restarted. The request is consumed even
        // when nothing starts, so it cannot fire on a later refresh.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if (!this.playFirstPending) {
                    return;
                }
                final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrack(0);
                }
            }
            this.playFirstPending = false;
        }
    }

    /**
     * Example: choosing the alarm entry for item 5 calls this with (3, 5). With the permission
     * already granted (check result 0) it goes straight to setAsRingtone(5, 4); otherwise the
     * codes wait in the fields for onRequestPermissionsResult. When the system says a rationale is
     * due, the explanation dialog comes first and only OK (-1) asks the system.
     */
    private void requestStoragePermission(final int pendingRequestCode, final int pendingPermissionCode) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionCode = pendingPermissionCode;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            default: {
                                Radio253127.this.pendingRequestCode = -1;
                                Radio253127.this.pendingPermissionCode = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio253127.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio253127.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Radio253127.this.pendingRequestCode = -1;
                                Radio253127.this.pendingPermissionCode = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio253127.this.pendingRequestCode = -1;
                        Radio253127.this.pendingPermissionCode = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Request codes map to sound types 2 to 2, 3 to 4 and 1 to 1; the fields are cleared
            // afterwards so a later result cannot reuse them.
            switch (pendingRequestCode) {
                case 2: {
                    this.setAsRingtone(pendingPermissionCode, 2);
                    break;
                }
                case 3: {
                    this.setAsRingtone(pendingPermissionCode, 4);
                    break;
                }
                case 1: {
                    this.setAsRingtone(pendingPermissionCode, 1);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingPermissionCode = -1;
        }
    }

    /**
     * Used when the app may not write system settings. OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50, and onActivityResult picks the saved codes up
     * from there; Cancel or back clears them.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingPermissionCode) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingPermissionCode = pendingPermissionCode;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    default: {
                        Radio253127.this.pendingRequestCode = -1;
                        Radio253127.this.pendingPermissionCode = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        Radio253127.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Radio253127.this.pendingRequestCode = -1;
                        Radio253127.this.pendingPermissionCode = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Radio253127.this.pendingRequestCode = -1;
                Radio253127.this.pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Nothing is saved until the RecyclerView has a layout manager. A list with no fully visible
     * row stores 0. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition;
            if ((firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition()) == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The list travels through the static current-playlist slot, as in expandPlaylist; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.action.SAVE", null, this, Radio253127_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio253127_playlist.json");
        Radio253127_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Checks run in this order, each ending in its own toast: external storage mounted, a playlist
     * present, a valid index, a track that is not a live stream, and a phone radio when the type
     * is 1. Only then does SetRingtoneService get the item, the playlist folder and the type; its
     * outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(final int index, final int n) {
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(n) }), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(n) }), Toast.LENGTH_LONG).show();
                }
                else if (!this.hasTelephony() && n == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", n);
                    this.startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The mode goes to the service, to this list and to REPEAT_MODE; a null or empty message keeps
     * it silent, which the options-menu path relies on.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Both this list and the service's list are updated, since they may be different objects.
     * PLAYLIST_MODE is what getPlaylistMode reads first, so the shuffle toggle in onClick sees the
     * change at once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * The view is looked up lazily and cached, so calls made before the controls exist are ignored
     * instead of failing.
     */
    private void setTimeText(final String s) {
        if (this.timeView == null) {
            this.timeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(s);
        }
    }

    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument, -1 or -2;
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The refresh item exists only after onCreateOptionsMenu has run, so without it the request is
     * parked in refreshProgressActive and honoured there.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else {
            pending = true;
        }
        this.refreshProgressActive = pending;
    }

    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Hands a list to the service while keeping its position. If the service's list does not match
     * this screen's but isSameAs the new one, the service's index is kept when it still points at
     * the playing item; otherwise the playing item is searched by value, then by URI. Example:
     * index 3 now holds another track and the playing one is found at 7, so the new list moves to
     * 7; -1 or an invalid result leaves it alone.
     */
    private void syncPlaylistWithService(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied only when the service had a list; in every case the
                // service ends up holding the new list.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Does nothing unless playback is active. The title is written only while titleView is null,
     * so text set by broadcasts is not overwritten on every call, and a playing player starts the
     * one-second progress tick.
     */
    private void updateNowPlaying() {
        if (this.audioService != null && this.isPlaybackActive()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String format;
                if (position != -1) {
                    format = TimeFormat.format(position);
                }
                else {
                    format = "0:00";
                }
                this.setTimeText(format);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only while the player plays this screen's list; in every other case
     * the play button shows. Example: the service playing another screen's list gives b false and
     * the play button.
     */
    private void updatePlayButtons(boolean b) {
        if (b && this.isPlaybackActive()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 there is no user grant for writing system settings, so older releases count as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A null TelephonyManager counts as having telephony; PHONE_TYPE_NONE, 0, means no phone
     * radio, which setAsRingtone and the context menu use to refuse the ringtone type.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio253127.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio253127_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Request 50 comes from requestWriteSettingsPermission. On return the grant is checked again:
     * when granted with codes still pending the flow continues at the storage permission,
     * otherwise the codes are dropped. The result is passed to super either way.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionCode != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingPermissionCode);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands this list to the service first, so the button starts this
                    // screen's list even if another was playing; with no list the index defaults
                    // to 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without active playback, previous only moves this list's index and redraws the
                // rows, leaving the player alone. With it the service gets the action, and
                // isPlaybackActive has already made sure audioService is set.
                if (!this.isPlaybackActive()) {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: a manual advance of this list's index, or the service's
                // next action when this list is the one playing.
                if (!this.isPlaybackActive()) {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL, including a null from a list without one,
                // switches to SEQUENTIAL.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a missing list or
                // mode counting as OFF; each step announces itself in a toast.
                switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist index set by onCreateItemContextMenu and the group id names the
     * action. Known groups whose checks fail fall through to the final return true, so the event
     * still counts as handled; unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Nothing is looked up here: the item is stored and dialog 3 shown, and its
        // onPrepareDialog starts the lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Each sound type first needs write-settings access and then storage permission;
                // the request code 1, 2 or 3 and the index are carried through both steps.
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                // The text comes from describeItem, with "listening to" plus the app name when
                // that is empty.
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String s = this.describeItem(item);
                            final String text = s.length() == 0
                                    ? this.getString(R.string.listening_to, new Object[] { AppInfo.getName(this, this.accentColor) }) : s;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download then play: a PendingIntent for AudioService PLAY carries the index, player
            // type, playlist id, the manager's action prefix, the title and a second PendingIntent
            // that reloads the saved list. It goes to the cache service's download call, or inside
            // a DOWNLOAD intent with AUTOPLAY when the service is not bound.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next value; intents
                        // differing only in extras would otherwise match an existing
                        // PendingIntent, and with flags 0 its old extras would be kept.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio253127_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio253127_PlaylistManager.createLoadIntent(this, "Radio253127_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // Queued directly on the bound cache service, or through a DOWNLOAD intent
                        // with AUTOPLAY false when it is not bound.
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; without it the selection only falls
                // through to the handled result.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Both groups play the row just as a tap does.
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause acts only on the row currently playing from this list, so the entry on any
                // other row does nothing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                // Stop follows the same rule as pause: only the row that is current on the shared
                // list reaches the service.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 18: {
                // When the row is the current track of the shared list the player is reset as
                // well; otherwise only the stored cache progress for its URI goes to 0, which
                // needs the cache service. The rows are redrawn only when one of these happened.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletion goes to the bound cache service or, when not bound, through a
                        // DELETE intent that starts it.
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(item.uri);
                            return true;
                        }
                        final Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio253127_activity_title);
        // radio_controls is inflated in place of the stub, and the buttons are looked up only
        // afterwards, when the inflated layout is in the view tree; a failed inflate hides the
        // stub.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // refreshes skip a full relayout.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }
        boolean restoringTrackInfo;
        // On recreation the track-info and refresh state come back from the bundle; a pending
        // lookup item alone is enough to treat track info as being restored.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshProgressActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so rotating the screen does not start the
        // track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstPending = false;
        // If the manager is idle, an expandable list is loaded from its saved file, and a fixed
        // list is built from the four resource arrays and shown at once. If the manager is busy
        // the screen waits for its broadcast, showing the spinner when it is expanding.
        if (!Radio253127_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio253127_track_types, R.array.Radio253127_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio253127/radio_playlist_459998_260045_253127";
                final Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio253127_track_files, R.array.Radio253127_track_titles, R.array.Radio253127_track_descriptions, R.array.Radio253127_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = this.getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshList();
            }
        }
        else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio253127_track_types, R.array.Radio253127_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio253127_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take the colour from the toolbar theme; onToolbarSwatchReady
        // may recolour later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later onSaveInstanceState does
                // not bring the dialog back.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio253127.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio253127.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and clears its item, and removeDialog drops the
                // managed dialog so it is not kept or restored with the activity.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Radio253127.this.trackInfoTask != null) {
                            Radio253127.this.trackInfoTask.cancel(true);
                            Radio253127.this.trackInfoTask = null;
                            Radio253127.this.pendingTrackItem = null;
                            Radio253127.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar with its own icon.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept and remembered only when refreshNeeded; a spinner parked by
        // showRefreshProgress is shown now that the item exists.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressActive) {
                this.showRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // The group ids chosen here are read back by onContextItemSelected, and every entry uses
        // the row index as its item id. The ringtone entry also requires a phone radio.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so it cannot post results to a destroyed activity's
        // dialogs.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.refresh: {
                // Refresh saves the scroll position and current track before the list is expanded
                // again.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.share: {
                String s = "";
                // Share prefers the service's now-playing text unless it is empty or the no_track
                // string, adding the URI of a remote current item; without a track it describes
                // this list's current item, and an empty result falls back to the app name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        s = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = this.describeItem(this.playlist.getCurrentItem());
                }
                String string;
                if (s.length() == 0) {
                    string = this.getString(R.string.listening_to, new Object[] { AppInfo.getName(this, this.accentColor) });
                }
                else {
                    string = s;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                }
                else {
                    b = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items leave b false, so super.onOptionsItemSelected is also called
                // for them and its result returned.
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
        }
        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and current track are saved on every pause; retainingInstance is cleared
        // until the next configuration change sets it.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case 2: {
                // Artist, album, year, shoutcast and description each have a heading, a line and a
                // text view that are shown together only for a non-empty value and hidden with
                // GONE otherwise; the title falls back to track_has_no_title.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String trackInfoTitle;
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            trackInfoTitle = this.trackInfoTitle;
                        }
                        else {
                            trackInfoTitle = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(trackInfoTitle);
                    }
                    final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                    final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                    final View viewById3 = this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (viewById != null) {
                            viewById.setVisibility(View.VISIBLE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.VISIBLE);
                        }
                        if (viewById3 != null) {
                            final TextView textView2 = (TextView)viewById3;
                            textView2.setText(this.trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById != null) {
                            viewById.setVisibility(View.GONE);
                        }
                        if (viewById2 != null) {
                            viewById2.setVisibility(View.GONE);
                        }
                        if (viewById3 != null) {
                            viewById3.setVisibility(View.GONE);
                        }
                    }
                    final View viewById4 = this.trackInfoView.findViewById(R.id.album_heading);
                    final View viewById5 = this.trackInfoView.findViewById(R.id.album_line);
                    final View viewById6 = this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.VISIBLE);
                        }
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.VISIBLE);
                        }
                        if (viewById6 != null) {
                            final TextView textView3 = (TextView)viewById6;
                            textView3.setText(this.trackInfoAlbum);
                            textView3.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById4 != null) {
                            viewById4.setVisibility(View.GONE);
                        }
                        if (viewById5 != null) {
                            viewById5.setVisibility(View.GONE);
                        }
                        if (viewById6 != null) {
                            viewById6.setVisibility(View.GONE);
                        }
                    }
                    final View viewById7 = this.trackInfoView.findViewById(R.id.year_heading);
                    final View viewById8 = this.trackInfoView.findViewById(R.id.year_line);
                    final View viewById9 = this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.VISIBLE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.VISIBLE);
                        }
                        if (viewById9 != null) {
                            final TextView textView4 = (TextView)viewById9;
                            textView4.setText(this.trackInfoYear);
                            textView4.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById7 != null) {
                            viewById7.setVisibility(View.GONE);
                        }
                        if (viewById8 != null) {
                            viewById8.setVisibility(View.GONE);
                        }
                        if (viewById9 != null) {
                            viewById9.setVisibility(View.GONE);
                        }
                    }
                    final View viewById10 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View viewById11 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    final View viewById12 = this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.VISIBLE);
                        }
                        if (viewById11 != null) {
                            viewById11.setVisibility(View.VISIBLE);
                        }
                        if (viewById12 != null) {
                            final TextView textView5 = (TextView)viewById12;
                            textView5.setText(this.trackInfoShoutcast);
                            textView5.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (viewById10 != null) {
                            viewById10.setVisibility(View.GONE);
                        }
                        if (viewById11 != null) {
                            viewById11.setVisibility(View.GONE);
                        }
                        if (viewById12 != null) {
                            viewById12.setVisibility(View.GONE);
                        }
                    }
                    final View viewById13 = this.trackInfoView.findViewById(R.id.description_heading);
                    final View viewById14 = this.trackInfoView.findViewById(R.id.description_line);
                    final View viewById15 = this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (viewById13 != null) {
                            viewById13.setVisibility(View.VISIBLE);
                        }
                        if (viewById14 != null) {
                            viewById14.setVisibility(View.VISIBLE);
                        }
                        if (viewById15 != null) {
                            final TextView textView6 = (TextView)viewById15;
                            textView6.setText(this.trackInfoDescription);
                            textView6.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is restored in a post so it runs after the dialog is
                                // laid out; scrolling earlier would have no content height to move
                                // through and stay at 0.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Radio253127.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (viewById13 != null) {
                            viewById13.setVisibility(View.GONE);
                        }
                        if (viewById14 != null) {
                            viewById14.setVisibility(View.GONE);
                        }
                        if (viewById15 != null) {
                            viewById15.setVisibility(View.GONE);
                        }
                    }
                }
                else {
                    return;
                }
                break;
            }
            case 3: {
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // A live stream is fetched unless its URI equals lastBadHtml, in which case
                    // the dialog opens at once with an empty result. Other tracks are read as
                    // bundled assets from the playlist folder or fetched from their URL.
                    if (pendingTrackItem.source.isLiveStream()) {
                        if (this.hasNewBadHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            final MetadataFetchTask.LookupListener metadataListener = new TrackLookupListener(this, pendingTrackItem);
                            final MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(new String[] { pendingTrackItem.uri });
                            return;
                        }
                        this.showTrackInfo(pendingTrackItem, LookupResult.empty());
                        return;
                    }
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoListener trackInfoListener = new TrackInfoLoadedListener(this, pendingTrackItem);
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri2 = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String string;
                            if (folder != null && !"".equals(folder)) {
                                string = folder + "/" + uri2;
                            }
                            else {
                                string = uri2;
                            }
                            // When the asset cannot be opened, the lookup state is cleared and
                            // ShowTrackInfoRunnable is posted, so the user still gets a dialog.
                            assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(string) });
                        }
                        catch (final IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new ShowTrackInfoRunnable(this, pendingTrackItem));
                            }
                        }
                        return;
                    }
                    final UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                    this.trackInfoTask = urlTask;
                    urlTask.execute(new String[] { pendingTrackItem.uri });
                    return;
                }
                // Without a pending item the failure message is posted to run after this
                // preparation has returned.
                if (this.handler != null) {
                    this.handler.post(new UnableToGetInfoRunnable(this));
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 2: {
                // The grant counts only when the first result is 0, PERMISSION_GRANTED; an empty
                // array, from an interrupted request, does nothing. The pending codes are cleared
                // below on every path, including codes passed to super.
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionCode, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionCode, 4);
                    break;
                }
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsRingtone(this.pendingPermissionCode, 1);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: EXPANDED status starts a fresh expansion, SAVED a
        // reload of the file accepting one day of age.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus playlistStatus = Radio253127_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The scroll offset below is read from the live dialog only while it shows; otherwise no
        // offset is written and onCreate restores 0.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // Flag 1 is BIND_AUTO_CREATE, creating the service when needed; the START intent carries
        // player type 3.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every registration has exactly one removal. LocalBroadcastManager delivers only
        // within this process.
        if (this.serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                this.broadcastManager.registerReceiver(this.serviceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter3);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter filter4 = new IntentFilter("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.ERROR");
            filter4.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter4);
            }
        }
        // audioService survives onStop, so after a restart this refreshes the controls from the
        // old reference before the new connection arrives; on a first start it does nothing.
        this.updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The expandable list is saved only when the manager is not already saving or expanding
        // it.
        if (this.playlistExpandable && !Radio253127_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // Stopping the cache sync here keeps it from reading the services after they are unbound
        // below.
        if (this.playlistTask != null) {
            this.playlistTask.cancel(true);
            this.playlistTask = null;
        }
        // Resetting serviceBindRequested lets the next onStart bind again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.serviceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are looked up afresh next time; a null titleView also lets updateNowPlaying
        // write the title again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        // -1 means no swatch colour; the controls are still recoloured with n, where -1 again
        // means use the toolbar theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // The steps of a lookup that the track-info helpers (TrackLookupListener, TrackInfoLoadedListener,
    // ShowTrackInfoRunnable) take on this activity.
    static void showTrackInfo(Radio253127 r, AudioItem item, LookupResult result) { r.showTrackInfo(item, result); }
    /**
     * Same clearing as the start of showTrackInfo, for paths that end without showing a dialog.
     */
    static void resetLookupState(Radio253127 r) { r.trackInfoTask = null; r.pendingTrackItem = null; }
    /**
     * Only the stored scroll offset is reset; the dialog views are refilled by the next
     * onPrepareDialog.
     */
    static void refreshTrackInfoViews(Radio253127 r) { r.trackInfoScrollY = 0; }
    /**
     * Makes the options menu rebuild, so onCreateOptionsMenu runs again.
     */
    static void refreshMenuItems(Radio253127 r) { r.supportInvalidateOptionsMenu(); }

    void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        // The lookup fields are cleared at once on the calling thread; the rest is posted to the
        // handler so the dialogs are touched on its looper.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio253127.this.removeDialog(3);
                    String string;
                    // This is an identity test, so only the instance from LookupResult.empty()
                    // means no result. Example: item "Jazz FM" with song "Take Five" gives "Jazz
                    // FM", a blank line, "Take Five". A non-zero status reads online and zero
                    // offline, followed by listener, peak, maximum and bitrate lines.
                    if (lookupResult != null && lookupResult != LookupResult.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (lookupResult.getSongTitle().length() > 0) {
                            Radio253127.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + lookupResult.getSongTitle();
                        }
                        else {
                            Radio253127.this.trackInfoTitle = audioItem.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        int n;
                        if (lookupResult.status != 0) {
                            n = R.string.metadata_status_online;
                        }
                        else {
                            n = R.string.metadata_status_offline;
                        }
                        string = sb.append(Radio253127.this.getString(n)).append(lineSeparator).append(Radio253127.this.getString(R.string.metadata_current_listeners, new Object[] { lookupResult.currentListeners, lookupResult.uniqueListeners })).append(lineSeparator).append(Radio253127.this.getString(R.string.metadata_peak_listeners, new Object[] { lookupResult.peakListeners })).append(lineSeparator).append(Radio253127.this.getString(R.string.metadata_max_listeners, new Object[] { lookupResult.maxListeners })).append(lineSeparator).append(Radio253127.this.getString(R.string.metadata_bitrate, new Object[] { lookupResult.bitrate })).toString();
                    }
                    else {
                        Radio253127.this.trackInfoTitle = audioItem.title;
                        string = "";
                    }
                    // Artist, album and year are forced empty so their sections hide;
                    // showDialog(2) then makes onPrepareDialog fill the views.
                    Radio253127.this.trackInfoShoutcast = string;
                    Radio253127.this.trackInfoArtist = "";
                    Radio253127.this.trackInfoAlbum = "";
                    Radio253127.this.trackInfoYear = "";
                    Radio253127.this.trackInfoDescription = audioItem.description;
                    Radio253127.this.trackInfoScrollY = 0;
                    Radio253127.this.showingTrackInfo = true;
                    Radio253127.this.showDialog(2);
                    Radio253127.this.hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    @Override
    public final void onItemClick(final int n) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    private boolean hasNewBadHtml(final String s) {
        // True for any non-null URI that differs from lastBadHtml; while lastBadHtml is null every
        // non-null URI counts as new.
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * doInBackground runs on a worker thread and reads the owner's fields directly, so owner must
     * be set before execute, as onServiceConnected does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio253127 owner;

        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.owner.playlist;
            boolean b = false;
            // Nothing is reconciled without both a playlist and the cache service; the result is
            // then false and no redraw happens.
            if (playlist != null && this.owner.cacheService != null) {
                final boolean keepCache = CachePrefs.isCacheEnabled();
                final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean sameList = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = sameList ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    b = false;
                    // isCancelled is checked for every item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.cacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                // A saved entry whose file is missing, or with caching off, loses
                                // its saved flag; an unsaved DOWNLOADED entry becomes saved when
                                // caching is on and its file exists, and otherwise reverts to
                                // NONE. Example: caching off and a saved entry clears the flag and
                                // sets b, so the rows are redrawn.
                                if (cacheItem.saved) {
                                    if (!(keepCache && this.owner.hasCachedFile(cacheItem.fileName))) {
                                        this.owner.cacheService.setSaved(uri, false);
                                        b = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && this.owner.hasCachedFile(cacheItem.fileName)) {
                                        this.owner.cacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // queued again. PLAYING or STREAMING entries that are not the
                                // current item of the shared list become STOPPED; when the lists
                                // differ, that test is true without isCurrent.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.owner.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item of the shared list gets the player's live state
                            // whether or not it is in the cache index; a stopped player changes
                            // nothing here.
                            if (sameList && isCurrent) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    b = true;
                                }
                                else if (this.owner.audioService.isPaused()) {
                                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    b = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player only the saved and downloaded rules apply, and no play
                    // state is touched.
                    final int size = this.owner.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isCached(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
                                    if (keepCache && this.owner.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCache && this.owner.hasCachedFile(cacheItem.fileName)) {
                                        this.owner.cacheService.setSaved(uri, true);
                                    }
                                    else {
                                        this.owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.cacheService;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean)o;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!this.isCancelled() && b && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are dropped unless the player is on this screen's list, so another list's
            // playback never moves these controls.
            if (!Radio253127.this.isPlaybackActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(stringExtra)) {
                    case Playing: {
                        Radio253127.this.updateNowPlaying();
                        Radio253127.this.updatePlayButtons(true);
                        // Stopping the blinker also forces the view visible, since a tick may have
                        // left it INVISIBLE.
                        if (Radio253127.this.blinker != null && Radio253127.this.timeView != null) {
                            Radio253127.this.blinker.stop();
                            Radio253127.this.timeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Radio253127.this.updatePlayButtons(false);
                        if (Radio253127.this.blinker != null) {
                            Radio253127.this.blinker.start();
                            break;
                        }
                        break;
                    }
                    case Preparing: {
                        if (Radio253127.this.audioService != null) {
                            // The new title is taken straight from the service; position and seek
                            // bar go back to zero while the track prepares.
                            Radio253127.this.setTrackTitle(Radio253127.this.audioService.getNowPlayingText());
                        }
                        Radio253127.this.updatePlayButtons(true);
                        if (Radio253127.this.blinker != null && Radio253127.this.timeView != null) {
                            Radio253127.this.blinker.stop();
                            Radio253127.this.timeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio253127.this.seekBar != null) {
                            Radio253127.this.seekBar.setProgress(0);
                        }
                        Radio253127.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Radio253127.this.seekBar == null) {
                            // The seek bar is looked up lazily here, because onStop nulls it.
                            Radio253127.this.seekBar = (SeekBar)Radio253127.this.findViewById(R.id.seekbar);
                        }
                        if (Radio253127.this.seekBar != null) {
                            Radio253127.this.seekBar.setProgress(0);
                        }
                        Radio253127.this.setTimeText("0:00");
                        Radio253127.this.updatePlayButtons(false);
                        if (Radio253127.this.blinker != null && Radio253127.this.timeView != null) {
                            Radio253127.this.blinker.stop();
                            Radio253127.this.timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if (Radio253127.this.statusText != null && !Radio253127.this.statusText.equals(Radio253127.this.getString(R.string.no_track))) {
                            Radio253127.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so their play markers follow the
                // player.
                final RecyclerView.Adapter adapter = Radio253127.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio253127.this.seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    final int intExtra2 = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    Radio253127.this.seekBar.setProgress(intExtra2);
                    Radio253127.this.setTimeText(TimeFormat.format(intExtra2));
                }
                else {
                    final int intExtra3 = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    Radio253127.this.setTimeText(TimeFormat.format(intExtra3));
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the player is stopped and a real title is on
                // screen, new text blanks the title instead.
                if (string == null || string.length() == 0) {
                    string = Radio253127.this.getString(R.string.no_track);
                }
                else if (Radio253127.this.audioService != null && Radio253127.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio253127.this.statusText != null && !Radio253127.this.statusText.equals(Radio253127.this.getString(R.string.no_track))) {
                    string = "";
                }
                Radio253127.this.setTrackTitle(string);
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves it
                // unchanged.
                final String stringExtra2 = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Radio253127.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service should take the new list when it has none
                // or already plays the same list. b can only be true when audioService is set.
                boolean b = false;
                if (Radio253127.this.audioService != null) {
                    final Playlist playlist = Radio253127.this.audioService.getPlaylist();
                    b = (playlist == null || playlist.isSameAs(Radio253127.this.playlist));
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = Radio253127.this.getPlaylistMode();
                final Playlist currentPlaylist = Radio253127_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The loaded list always gets repeat OFF and the saved shuffle mode, is synced
                    // with the service, shown, and written back to its file.
                    Radio253127.this.playlist = currentPlaylist;
                    Radio253127.this.playlist.repeatMode = off;
                    Radio253127.this.playlist.shuffleMode = playlistMode;
                    Radio253127.this.syncPlaylistWithService(Radio253127.this.playlist);
                    Radio253127.this.refreshList();
                    Radio253127.this.savePlaylist();
                    if (b) {
                        Radio253127.this.audioService.setPlaylist(Radio253127.this.playlist);
                        Radio253127.this.audioService.playerType = 3;
                    }
                    Radio253127.this.updateNowPlaying();
                    // Blinking resumes if the reloaded list is the one the paused player holds.
                    if (Radio253127.this.audioService != null && Radio253127.this.isPlaybackActive() && Radio253127.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Radio253127.this.blinker != null) {
                            Radio253127.this.blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to a fresh expansion, which shows the spinner.
                Radio253127.this.expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save, since the expand intent
                // asked the manager to save; the spinner is hidden even when no list arrived.
                boolean b2 = false;
                if (Radio253127.this.audioService != null) {
                    final Playlist playlist3 = Radio253127.this.audioService.getPlaylist();
                    b2 = (playlist3 == null || playlist3.isSameAs(Radio253127.this.playlist));
                }
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode2 = Radio253127.this.getPlaylistMode();
                final Playlist currentPlaylist2 = Radio253127_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio253127.this.playlist = currentPlaylist2;
                    Radio253127.this.playlist.repeatMode = off2;
                    Radio253127.this.playlist.shuffleMode = playlistMode2;
                    Radio253127.this.syncPlaylistWithService(Radio253127.this.playlist);
                    Radio253127.this.refreshList();
                    if (b2) {
                        Radio253127.this.audioService.setPlaylist(Radio253127.this.playlist);
                        Radio253127.this.audioService.playerType = 3;
                    }
                }
                Radio253127.this.hideRefreshProgress();
            }
            else if (!"net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app459998.Radio253127.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expanding error hides the spinner; saving and loading errors leave the
                // screen as it is.
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio253127.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Registered in onStart and removed in onStop, like the other two receivers.
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {}
        }
    }
}
