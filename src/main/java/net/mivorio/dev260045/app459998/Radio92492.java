/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads going through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays in onCreate or, when it is expandable, loaded or expanded by the
 * Radio92492_PlaylistManager service; PlaylistManagerReceiver then hands the new playlist to the
 * adapter and to the playback service. onStart binds both services and registers three local
 * receivers, and onStop unbinds and unregisters them. The playback connection callback reconciles
 * this activity's playlist with whatever the service already holds. Context-menu choices lead to
 * ringtone setting after permission steps, sharing, cache actions, or a track-info dialog filled
 * by background lookup tasks, while AudioServiceReceiver, a one-second time updater and a blinker
 * mirror the player state in the toolbar controls.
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
 * The activity serves as the click listener for the toolbar buttons and as both of the adapter's
 * callbacks, which is why refreshPlaylistAdapter passes "this" three times when it builds the
 * PlaylistAdapter.
 */
public class Radio92492 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    private SeekBar seekBar;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the accent colour is not resolved yet; onCreate replaces it with the theme colour,
     * and the share paths pass it to AppInfo.getName for the fallback text.
     */
    int accentColor = -1;
    /**
     * Together with pendingItemIndex, this holds one ringtone request while permission dialogs,
     * the system settings screen and permission results are pending. The kinds are 1, 2 and 3, and
     * kind 3 becomes ringtone type 4 when applied. -1 in either field means no request, and each
     * dismissal path resets both fields.
     */
    private int pendingType = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from preferences in onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast statusToast = null;
    private int toolbarThemeColor = -536870913;
    private int toolbarTextColor = -536870913;
    private int toolbarColor;
    /**
     * Set by the connection callback. serviceBindPending is set as soon as bindService is issued,
     * so onStart and playTrack do not bind a second time before onServiceConnected arrives; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them. The three sound flags start false and share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceStatusTask cacheServiceTask;
    /**
     * Created on each cache-service connection and cancelled in onStop, so the reconciliation loop
     * stops checking items once the activity is no longer started.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Flipped on every blinker tick to alternate the elapsed-time text between shown and hidden.
     */
    private boolean progressBlinkVisible = false;
    /**
     * Used to move dialog work from the track-info callbacks onto the main thread.
     */
    private final Handler mainHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is used once,
     * either in refreshPlaylistAdapter or in onServiceConnected, whichever finds both the playlist
     * and the service, and it is reset to -1 there.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection playbackServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef; the null checks that follow cover a
            // get() that returns null.
            Radio92492.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio92492.this.serviceBound = true;
            Radio92492.this.updatePlaybackUi();
            // A paused track of this playlist makes the elapsed time blink.
            if (Radio92492.this.audioService != null && Radio92492.this.isPlayingThisPlaylist() && Radio92492.this.audioService.getState() == AudioService.PlayerState.Paused && Radio92492.this.progressBlinker != null) {
                Radio92492.this.progressBlinker.start();
            }
            // Reconciles the two playlists. If the service holds nothing, it receives this list.
            // If it holds the same list, this activity adopts the service's instance so current
            // index and player state are shared, and the adapter is pointed at it. If it holds a
            // different list, that list is left alone.
            if (Radio92492.this.playlist != null && Radio92492.this.audioService != null) {
                Playlist audioServicePlaylist = Radio92492.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Radio92492.this.audioService.setPlaylist(Radio92492.this.playlist);
                    Radio92492.this.audioService.playerType = 3;
                    Radio92492.this.audioService.setAutoPlay(false);
                } else if (Radio92492.this.playlist.isSameAs(audioServicePlaylist)) {
                    Radio92492.this.playlist = audioServicePlaylist;
                    Radio92492.this.audioService.playerType = 3;
                    Radio92492.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio92492.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Auto-play takes precedence and also clears pendingPlaylistScroll, so track 0 is
                // not started right after the requested track.
                if (Radio92492.this.autoPlayTrackIndex >= 0) {
                    Radio92492.this.playTrack(Radio92492.this.autoPlayTrackIndex);
                    Radio92492.this.autoPlayTrackIndex = -1;
                    Radio92492.this.pendingPlaylistScroll = false;
                    return;
                }
                // Without an auto-play index, a pending flag starts playback from the first track.
                if (Radio92492.this.pendingPlaylistScroll) {
                    Radio92492.this.playTrack(0);
                    Radio92492.this.pendingPlaylistScroll = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio92492.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Radio92492.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio92492.this.audioCacheBound = true;
            // The cache service is switched to the shared cache file before the activity-specific
            // file name is passed to mergeAndDelete.
            Radio92492.this.audioCacheService.switchCache("audio_cache.dat");
            Radio92492.this.audioCacheService.mergeAndDelete("Radio92492_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            Radio92492.this.cacheTask = new PlaylistCacheTask();
            Radio92492.this.cacheTask.activity = Radio92492.this;
            Radio92492.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio92492.this.audioCacheBound = false;
            // A disconnect only clears the bound flag and cacheServiceTask; a cacheTask already
            // running is left for onStop to cancel.
            Radio92492.this.cacheServiceTask = null;
        }
    };
    /**
     * Each tick toggles currentTimeView between 0 (View.VISIBLE) and 4 (View.INVISIBLE). For
     * example, with progressBlinkVisible false the view becomes INVISIBLE and the flag turns true,
     * so the next tick shows it again. It is started for the Paused state, and other states stop
     * it and force the view back to VISIBLE so it never stays hidden.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio92492.this.currentTimeView != null) {
                TextView timeView = Radio92492.this.currentTimeView;
                int visibility = 0;
                if (!Radio92492.this.progressBlinkVisible) {
                    visibility = 4;
                }
                timeView.setVisibility(visibility);
                Radio92492.this.progressBlinkVisible = !Radio92492.this.progressBlinkVisible;
            }
        }
    });
    /**
     * Reads the service position and shows it as time text, moving the seek bar too when one is
     * attached. It reposts itself 1000 ms later while the service reports playing, so the chain
     * ends on its own once playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable playbackTimeUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio92492.this.audioService != null) {
                // Without a seek bar the next tick is posted on the time view; with one it is
                // posted on the seek bar.
                if (Radio92492.this.seekBar == null) {
                    int pos2 = Radio92492.this.audioService.getPosition();
                    if (pos2 != -1) {
                        Radio92492.this.setCurrentTimeText(TimeFormat.format(pos2));
                    } else {
                        Radio92492.this.setCurrentTimeText("0:00");
                    }
                    if (Radio92492.this.audioService.isPlaying()) {
                        Radio92492.this.currentTimeView.postDelayed(Radio92492.this.playbackTimeUpdater, 1000);
                        return;
                    }
                    return;
                }
                int pos3 = Radio92492.this.audioService.getPosition();
                Radio92492.this.seekBar.setProgress(pos3);
                if (pos3 != -1) {
                    Radio92492.this.setCurrentTimeText(TimeFormat.format(pos3));
                } else {
                    Radio92492.this.setCurrentTimeText("0:00");
                }
                if (Radio92492.this.audioService.isPlaying()) {
                    Radio92492.this.seekBar.postDelayed(Radio92492.this.playbackTimeUpdater, 1000);
                }
            }
        }
    };
    /**
     * Decides in onCreate and onRestart whether the playlist comes from the manager service or
     * straight from the resource arrays, and whether onStop saves it. It is saved in the instance
     * state so a recreated activity keeps the choice.
     */
    private boolean playlistIsExpandable;
    private boolean pendingPlaylistScroll;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel listeners clear it. onCreate
     * restores it, and when it is true the next playlist load is requested with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track-info ScrollView, captured in onSaveInstanceState and applied
     * after layout in onPrepareDialog; it is reset to 0 for each new lookup result.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what onPrepareDialog shows in dialog 2; a null or empty value
     * hides that section's heading, divider and text. They survive recreation through the instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and restored and compared with the no_track text.
     */
    private String statusText;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy cancel it, and
     * showTrackInfo clears it when a result is shown.
     */
    TrackInfoTask currentTask;
    /**
     * isTrackInfoChanged compares live-stream URLs with this value before starting a metadata
     * lookup; it is saved under the key "LastBad7Html". Being volatile, a write from another
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
     * treats the lookup as still pending, and onPrepareDialog for dialog 3 starts the lookup from
     * it.
     */
    AudioItem pendingTrackInfoItem;
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * Set only when the refresh action is kept in onCreateOptionsMenu; null makes
     * showRefreshProgress defer instead of expanding.
     */
    private MenuItem refreshMenuItem;
    /**
     * True means progress should be shown once the refresh menu item exists; it is not a record
     * that progress is on screen.
     */
    private boolean refreshProgressShown;
    private boolean needRefreshAction;

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "A", no
     * artist, album "B" and year "1999" give "A (B, 1999)", while title "A" with only year "1999"
     * gives "A (1999)". Remote tracks get their URI appended after a space. Without a title the
     * URI alone is used, and the result is passed to the listening_to format string.
     */
    private String describeNowPlaying(AudioItem track) {
        String msg = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String msg2 = title + " (";
                    if (hasArtist) {
                        msg2 += artist;
                        if (hasAlbum) {
                            msg2 += ", " + album;
                        }
                        if (hasYear) {
                            msg2 += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            msg2 += year;
                        }
                    } else {
                        msg2 += album;
                        if (hasYear) {
                            msg2 += ", " + year;
                        }
                    }
                    title = msg2 + ")";
                }
                if (track.isRemote()) {
                    msg = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    msg = title;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    msg = track.uri;
                }
            }
        }
        // With neither title nor URI, the format string receives an empty argument.
        return getString(R.string.listening_to, msg);
    }

    /**
     * The kind (1 ringtone, 2 notification, 3 alarm) also serves as the permission request code,
     * so onRequestPermissionsResult can map the answer back. If storage permission is already
     * granted (0 is PERMISSION_GRANTED), the sound is set at once and the pending fields are
     * cleared. Otherwise the user either sees a rationale dialog first or gets the system prompt
     * directly.
     */
    private void startRingtoneRequest(int ringtoneType, int itemIndex) {
        this.pendingType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; only the positive
                        // button goes on to the system permission prompt, and any other answer
                        // drops the pending request.
                        switch (which) {
                            case -2:
                                Radio92492.this.pendingType = -1;
                                Radio92492.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // pendingType doubles as the request code here, and
                                // pendingItemIndex stays set so the permission result can use it.
                                ActivityCompat.requestPermissions(Radio92492.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio92492.this.pendingType);
                                return;
                            default:
                                Radio92492.this.pendingType = -1;
                                Radio92492.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio92492.this.pendingType = -1;
                        Radio92492.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Kind 3 maps to ringtone type 4, the alarm type that getRingtoneTypeName accepts;
            // kinds 1 and 2 pass through unchanged.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
            }
            this.pendingType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist JSON, but not one older than
     * maxAgeMillis; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 86400000 ms (24 h), or 0 from onCreate when a track-info dialog was open or
     * pending.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.action.LOAD", (Uri) null, this, Radio92492_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92492_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The mode is written to both the activity's playlist and the service's, since they can be
     * different objects. It is persisted under PLAYLIST_MODE in the shared-name preferences read
     * by getPlaylistMode. A null or empty message keeps the change silent, as the options-menu
     * path does.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name so getPlaylistMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * The service receives the mode through its setter and the activity playlist through its
     * field, and the mode is persisted under REPEAT_MODE. A null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the "which" value; back or
     * outside taps go to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Only reached when canWriteSettings is false. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * re-checks the permission and resumes the saved request through startRingtoneRequest.
     */
    private void startWriteSettingsRequest(int ringtoneType, int itemIndex) {
        this.pendingType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio92492.this.pendingType = -1;
                        Radio92492.this.pendingItemIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        Radio92492.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio92492.this.pendingType = -1;
                        Radio92492.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio92492.this.pendingType = -1;
                Radio92492.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are dropped without showing anything.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(msg);
                this.statusToast.show();
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. A null URL gives false, so
     * onPrepareDialog shows empty stream info instead of starting a lookup.
     */
    private boolean isTrackInfoChanged(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * False with no cache service or an empty name; otherwise it checks whether a file exists at
     * the path the cache service reports for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Clears the task state right away, then posts the UI work to the main handler, which removes
     * the progress dialog, fills the info fields and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final LookupResult lookupResult) {
        this.currentTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio92492.this.removeDialog(3);
                    // For a null result or the empty() result (compared by reference), only the
                    // item's title is shown; the empty stream text hides that section.
                    if (lookupResult == null || lookupResult == LookupResult.empty()) {
                        Radio92492.this.trackInfoTitle = audioItem.title;
                        Radio92492.this.trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // When present, the song title goes under the title after a blank line.
                        Radio92492.this.trackInfoTitle = lookupResult.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + lookupResult.getSongTitle() : audioItem.title;
                        // Five lines are joined with the platform line separator: online or
                        // offline by nonzero status, current and unique listeners, peak, max, and
                        // bitrate.
                        Radio92492.this.trackInfoShoutcast = (((getString(lookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(lookupResult.currentListeners), Integer.valueOf(lookupResult.uniqueListeners)}) + newLine) + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(lookupResult.peakListeners)}) + newLine) + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(lookupResult.maxListeners)}) + newLine) + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(lookupResult.bitrate)});
                    }
                    // Cleared so values from a previously shown track do not reappear in the
                    // dialog.
                    Radio92492.this.trackInfoArtist = "";
                    Radio92492.this.trackInfoAlbum = "";
                    Radio92492.this.trackInfoYear = "";
                    Radio92492.this.trackInfoDescription = audioItem.description;
                    // Each new result starts the description at the top.
                    Radio92492.this.trackInfoScrollY = 0;
                    Radio92492.this.showingTrackInfo = true;
                    Radio92492.this.showDialog(2);
                    Radio92492.this.isTrackInfoChanged(audioItem.uri);
                }
            });
        }
    }

    // The steps of a lookup that the track-info helpers Radio92492LookupListener..$17 take on this activity.
    static void showTrackInfo(Radio92492 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
    /**
     * Clearing both marks that no lookup is running, so onSaveInstanceState stops saving the item
     * and a recreated activity does not resume it.
     */
    static void resetLookupState(Radio92492 radio) { radio.currentTask = null; radio.pendingTrackInfoItem = null; }
    static void refreshTrackInfoViews(Radio92492 radio) { radio.trackInfoScrollY = 0; }
    /**
     * Makes the options menu be rebuilt, which runs onCreateOptionsMenu again.
     */
    static void refreshMenuItems(Radio92492 radio) { radio.supportInvalidateOptionsMenu(); }

    /**
     * The pause icon shows only when asked for and the service holds this playlist; otherwise play
     * is visible and pause hidden. Both buttons are looked up lazily, and a missing pause button
     * ends the method after play is set.
     */
    private void setPlaybackIconsFor(boolean shouldShowPausePlayButtons) {
        boolean showPauseIcon = shouldShowPausePlayButtons && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseIcon) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPauseIcon) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, and a track
     * that is not a live stream. Ringtone type 1 also needs a device with telephony, while types 2
     * and 4 do not. On success the item, playlist folder and type go to SetRingtoneService; each
     * failure shows a long toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (track != null) {
                    if (track.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || ringtoneType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is found lazily and cached; onStop does not clear this one, unlike the title view.
     */
    private void setCurrentTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * -1 means the text colour must be resolved from the toolbar_theme attribute; if that
     * attribute is absent, toolbarThemeColor keeps its previous value. toolbarTextColor becomes
     * the tint derived from the theme, while the icons and texts below are coloured with
     * toolbarThemeColor.
     */
    private void applyToolbarColors(int defaultTextColor) {
        if (defaultTextColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarThemeColor = defaultTextColor;
            }
        } else {
            this.toolbarThemeColor = defaultTextColor;
        }
        this.toolbarTextColor = this.toolbarThemeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), this.toolbarThemeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colour with the toolbar text
            // colour.
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarThemeColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The track comes from the adapter, not the playlist, so nothing plays until the adapter
     * exists. With a track and a service, the service gets the playlist and a play intent carrying
     * TRACK_INDEX. When not bound yet, it also binds with the same intent, and onServiceConnected
     * later refreshes the UI.
     */
    private void playTrack(int index) {
        AudioItem track;
        if (this.playlist != null) {
            // The current index is moved even when nothing ends up playing.
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        } else {
            track = null;
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            startService(intent);
            // updatePlaybackUi sets the title only when this cached view is null, so clearing it
            // makes the new track's now-playing text appear.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                bindService(intent, this.playbackServiceConnection, 1);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * The text is stored first so it is saved and restored even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps the ringtone types 1, 2 and 4 to their display names and throws
     * IllegalArgumentException for any other value, so callers must pass a type, not the request
     * kind 3.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Returns "radio_event", built by lower-casing "Radio".
     */
    private static String sendAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Describes the playlist (asset path, automatic expansion, saved shuffle mode, repeat OFF,
     * class name as id), gives it to the manager, and sends EXPAND with the four track resource
     * arrays. The manager is told to save afterwards. Progress appears now and is hidden by the
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92492_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92492/radio_playlist_459998_260045_92492";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio92492_PlaylistManager.setCurrentPlaylist(expander.build());
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92492_track_files);
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92492_track_titles);
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92492_track_descriptions);
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92492_track_types);
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92492_playlist.json");
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then scrolls to the
     * "listIndex" saved by savePlaybackState. With a service bound, it uses the auto-play index or
     * the pending first-track request.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio92492));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is Activity's private-mode per-activity file, separate from the
        // shared-name file returned by this class's no-argument getPreferences.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int restoredIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(restoredIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so playing or pausing this list is not interrupted. For example, a service
                // paused on this same list keeps its position.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(this.autoPlayTrackIndex);
                }
                // The index is consumed even when playback was not started.
                this.autoPlayTrackIndex = -1;
            } else if (!this.pendingPlaylistScroll) {
                // Without the service or playlist, the flags stay set and onServiceConnected
                // handles them.
                return;
            } else {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            this.pendingPlaylistScroll = false;
        }
    }

    /**
     * A named file shared by name, unlike Activity.getPreferences(int); both mode keys live here.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The persisted name wins. Without one, the activity playlist's mode, then the service's mode,
     * then SEQUENTIAL is used. valueOf throws IllegalArgumentException for a stored name that is
     * not a constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        String storedMode = getPreferences().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (shuffleMode == null) {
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
     * Saves the first fully visible row, with -1 (none fully visible) stored as 0, plus the
     * playlist's player state and current index, in the activity-private preferences. Without a
     * layout manager nothing is written.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int idx = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. If the
     * service playlist matches the activity's, its index is kept. If it is a different list
     * altogether, the method returns and the service keeps its own. Otherwise the current item is
     * located in the new list. A service without a playlist simply receives the new one.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.matches((Object) this.playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only if it still points at the service's current
                    // item; otherwise the item is searched by identity and then by URI. For
                    // example, if index 4 no longer holds the playing item and that item is found
                    // at 7, the new list's current index becomes 7. Not finding it leaves the
                    // index unchanged.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = this.audioService.getCurrentItem();
                        if (svcCurrentItem != null) {
                            currentIndex = newPlaylist.indexOf(svcCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(svcCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service state so isSameAs-based UI logic sees the right playing or
                // paused state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Without the item, the flag
     * is raised so onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshProgressShown = false;
        } else {
            // Shown once the menu item exists
            this.refreshProgressShown = true;
        }
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshProgressShown = false;
    }

    /**
     * Acts only when the service holds this playlist. It shows the elapsed time (or "0:00" with no
     * track), starts the one-second updater while playing, and sets the icons from isPlaying.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int idx = this.audioService.getPosition();
                if (idx != -1) {
                    setCurrentTimeText(TimeFormat.format(idx));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Each call while playing posts another updater run.
                    this.currentTimeView.postDelayed(this.playbackTimeUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            setPlaybackIconsFor(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is placed on the manager before the SAVE intent is sent; the PLAYLIST_SAVED
     * reply needs no handling here.
     */
    private void savePlaylist() {
        Intent refreshIntent = new Intent("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.action.SAVE", (Uri) null, this, Radio92492_PlaylistManager.class);
        refreshIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92492_playlist.json");
        Radio92492_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(refreshIntent);
    }

    /**
     * Negative indexes are ignored; any other row tap starts that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundAllowed) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundAllowed) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92492_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is checked through the shared static helper with the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (!canWriteSettings()) {
                    this.pendingType = -1;
                    this.pendingItemIndex = -1;
                    break;
                } else if (!(this.pendingType == -1 || this.pendingItemIndex == -1)) {
                    int type = this.pendingType;
                    int index = this.pendingItemIndex;
                    startRingtoneRequest(type, index);
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pause and stop are sent as service intents. Play hands over the playlist and starts at its
     * current index (0 without a playlist). Next and previous go through the service when it holds
     * this playlist, and otherwise only move the activity's own index and redraw the rows. Shuffle
     * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        sendAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the first tap selects
                    // ONE_TRACK.
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int idx = id;
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings permission is obtained first, then startRingtoneRequest
                    // handles storage permission.
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, idx);
                        } else {
                            startWriteSettingsRequest(1, idx);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationSoundAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, idx);
                        } else {
                            startWriteSettingsRequest(2, idx);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmSoundAllowed) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, idx);
                        } else {
                            startWriteSettingsRequest(3, idx);
                        }
                    }
                    return true;
                // Builds a plain-text SEND intent from the row's description, falling back to the
                // app name when the text is empty. A missing playlist or item only shows an error
                // toast.
                case 4:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem pTrack = this.playlist.getItem(idx);
                            if (pTrack != null) {
                                String msg = describeNowPlaying(pTrack);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Only stores the item and shows dialog 3; onPrepareDialog starts the lookup from
                // pendingTrackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem pTrack2 = this.playlist.getItem(idx);
                        if (pTrack2 != null) {
                            pTrack2.source.isLiveStream();
                            this.pendingTrackInfoItem = pTrack2;
                            showDialog(3);
                        }
                    }
                    return true;
                // Download-then-play for downloadable, non-live items. The play PendingIntent
                // carries the index, player type, playlist id, manager prefix, title and a second
                // PendingIntent wrapping the manager's load intent. A bound cache service receives
                // it through download(); otherwise the cache service is started with a DOWNLOAD
                // intent and AUTOPLAY true.
                case 11:
                    if (this.playlist != null) {
                        AudioItem pTrack3 = this.playlist.getItem(idx);
                        if (pTrack3 != null && pTrack3.isDownloadable() && !pTrack3.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code, so with flags 0 it
                            // does not match an existing PendingIntent and carry over that one's
                            // extras.
                            int pendingCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String pTitle = pTrack3.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", (Uri) null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", idx);
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92492_PlaylistManager.getActionPrefix());
                            if (pTitle != null && !pTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", pTitle);
                            }
                            Intent refreshIntent = Radio92492_PlaylistManager.createLoadIntent(this, "Radio92492_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), refreshIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, pendingCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(pTrack3.uri, false, true, playPendingIntent);
                                    break;
                                } else {
                                    Intent startIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", pTrack3.uri);
                                    startIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                    startIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(startIntent);
                                    break;
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    return true;
                // Queues a download without autoplay, either through the bound service or by
                // starting it with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem pTrack4 = this.playlist.getItem(idx);
                        if (pTrack4 != null && pTrack4.isDownloadable() && !pTrack4.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(pTrack4.uri);
                                return true;
                            }
                            Intent startIntent2 = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            startIntent2.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", pTrack4.uri);
                            startIntent2.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                            startService(startIntent2);
                            return true;
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it the choice does nothing.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem pTrack5 = this.playlist.getItem(idx);
                        if (pTrack5 != null) {
                            this.audioCacheService.cancelDownload(pTrack5.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(idx);
                    break;
                // Pause, and stop in group 17, act only when the row is the current track of the
                // playlist the service holds.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                        return true;
                    }
                    return true;
                // Restart from zero. For the service's current track the player is reset and the
                // saved progress zeroed; for any other track only the cache progress is zeroed,
                // which needs the cache service. The rows are redrawn when progress was zeroed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean didSetZeroProgress = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(idx)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.reset();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUri(idx), 0);
                            }
                            didSetZeroProgress = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUri(idx), 0);
                            didSetZeroProgress = true;
                        }
                        if (didSetZeroProgress) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Deletes the cached copy through the bound service or, without it, by starting
                // the cache service with a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem pTrack6 = this.playlist.getItem(idx);
                        if (pTrack6 != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(pTrack6.uri);
                                return true;
                            }
                            Intent startIntent3 = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", (Uri) null, getApplicationContext(), AudioCacheService.class);
                            startIntent3.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", pTrack6.uri);
                            startService(startIntent3);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached only through the break statements above.
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92492_activity_title);
        // Inflates the radio controls into the stub and hides the stub if inflate returns null.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }
        boolean asking;
        // "asking" becomes true when a track-info dialog was on screen or a lookup was pending,
        // which makes the playlist load below ignore the saved file's age.
        if (savedInstanceState != null) {
            asking = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = asking;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                asking = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            asking = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistScroll = false;
        // When the manager is idle, expandable playlists are loaded from the saved JSON and other
        // playlists are built straight from the resource arrays. When it is busy, the result
        // arrives later by broadcast, and progress is shown if it is expanding.
        if (!Radio92492_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio92492_track_types, R.array.Radio92492_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed when a track-info dialog is involved.
                startPlaylistLoad(!this.showingTrackInfo && !asking ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92492/radio_playlist_459998_260045_92492";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio92492_track_files, R.array.Radio92492_track_titles, R.array.Radio92492_track_descriptions, R.array.Radio92492_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio92492_track_types, R.array.Radio92492_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }
            if (Radio92492_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio92492.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio92492.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and forgets the
                        // pending item, so a saved state will not restart it.
                        if (Radio92492.this.currentTask != null) {
                            Radio92492.this.currentTask.cancel(true);
                            Radio92492.this.currentTask = null;
                            Radio92492.this.pendingTrackInfoItem = null;
                            Radio92492.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consume;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consume = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                consume = true;
                break;
            case R.id.repeat_mode_all:
                consume = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_off:
                consume = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consume = true;
                }
                break;
            case R.id.repeat_mode_single:
                consume = false;
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consume = true;
                }
                break;
            case R.id.share:
                String msg2 = "";
                // The share text comes from the service's current title when there is one other
                // than the no_track text, with a stream URL appended. Otherwise it comes from this
                // playlist's current item, and failing both from the app's name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String msg = this.audioService.getNowPlayingText();
                    if (msg != null && msg.length() > 0 && !msg.equals(getString(R.string.no_track))) {
                        msg2 = getString(R.string.listening_to, new Object[]{msg});
                    }
                    AudioItem pTrack2 = this.audioService.getCurrentItem();
                    if (pTrack2 != null && pTrack2.isRemote()) {
                        if (msg2.length() > 0) {
                            msg2 = msg2 + " ";
                        }
                        msg2 = msg2 + pTrack2.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    msg2 = describeNowPlaying(this.playlist.getCurrentItem());
                }
                if (msg2.length() == 0) {
                    msg2 = getString(R.string.listening_to, new Object[]{AppInfo.getName(this, this.accentColor)});
                }
                Intent sendIntent = new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", msg2);
                startActivity(sendIntent);
                consume = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consume = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consume = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                consume = true;
                break;
            default:
                consume = false;
                break;
        }
        if (!consume) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView title = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // An empty title shows the track_has_no_title text instead of hiding the
                        // title section.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            title.setText(getString(R.string.track_has_no_title));
                        } else {
                            title.setText(this.trackInfoTitle);
                        }
                    }
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    View heading2 = this.trackInfoView.findViewById(R.id.album_heading);
                    View line2 = this.trackInfoView.findViewById(R.id.album_line);
                    TextView text2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading2 != null) {
                            heading2.setVisibility(View.GONE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.GONE);
                        }
                        if (text2 != null) {
                            text2.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading2 != null) {
                            heading2.setVisibility(View.VISIBLE);
                        }
                        if (line2 != null) {
                            line2.setVisibility(View.VISIBLE);
                        }
                        if (text2 != null) {
                            text2.setText(this.trackInfoAlbum);
                            text2.setVisibility(View.VISIBLE);
                        }
                    }
                    View heading3 = this.trackInfoView.findViewById(R.id.year_heading);
                    View line3 = this.trackInfoView.findViewById(R.id.year_line);
                    TextView text3 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading3 != null) {
                            heading3.setVisibility(View.GONE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.GONE);
                        }
                        if (text3 != null) {
                            text3.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading3 != null) {
                            heading3.setVisibility(View.VISIBLE);
                        }
                        if (line3 != null) {
                            line3.setVisibility(View.VISIBLE);
                        }
                        if (text3 != null) {
                            text3.setText(this.trackInfoYear);
                            text3.setVisibility(View.VISIBLE);
                        }
                    }
                    View heading4 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line4 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView text4 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading4 != null) {
                            heading4.setVisibility(View.GONE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.GONE);
                        }
                        if (text4 != null) {
                            text4.setVisibility(View.GONE);
                        }
                    } else {
                        if (heading4 != null) {
                            heading4.setVisibility(View.VISIBLE);
                        }
                        if (line4 != null) {
                            line4.setVisibility(View.VISIBLE);
                        }
                        if (text4 != null) {
                            text4.setText(this.trackInfoShoutcast);
                            text4.setVisibility(View.VISIBLE);
                        }
                    }
                    View heading5 = this.trackInfoView.findViewById(R.id.description_heading);
                    View line5 = this.trackInfoView.findViewById(R.id.description_line);
                    TextView text5 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading5 != null) {
                            heading5.setVisibility(View.GONE);
                        }
                        if (line5 != null) {
                            line5.setVisibility(View.GONE);
                        }
                        if (text5 != null) {
                            text5.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (heading5 != null) {
                        heading5.setVisibility(View.VISIBLE);
                    }
                    if (line5 != null) {
                        line5.setVisibility(View.VISIBLE);
                    }
                    if (text5 != null) {
                        text5.setText(this.trackInfoDescription);
                        text5.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout has measured the description;
                            // scrolling earlier has no content height to move into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio92492.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3:
                // For dialog 3 the lookup is chosen by item type. A live stream gets a metadata
                // fetch unless its URL equals lastBadHtml, in which case empty info is shown. An
                // asset is read through AssetInfoTask. Anything else goes through UrlInfoTask.
                // Without an item, an error toast is posted.
                final AudioItem trackItem = this.pendingTrackInfoItem;
                if (trackItem != null) {
                    if (trackItem.source.isLiveStream()) {
                        if (isTrackInfoChanged(trackItem.uri)) {
                            this.pendingTrackInfoItem = trackItem;
                            MetadataFetchTask.LookupListener lookupListener = new Radio92492LookupListener(this, trackItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(lookupListener);
                            this.currentTask = fetchTask;
                            fetchTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, LookupResult.empty());
                        return;
                    }
                    this.pendingTrackInfoItem = trackItem;
                    TrackInfoListener infoListener = new Radio92492TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.currentTask = assetTask;
                        try {
                            String assetPath = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A playlist folder is prefixed; for example, folder "f" and URI
                            // "a.mp3" open "f/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.currentTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.mainHandler != null) {
                                // Title and description only, with no stream section.
                                this.mainHandler.post(new Radio92492FallbackTrackInfo(this, trackItem));
                                return;
                            }
                            return;
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                        this.currentTask = urlTask;
                        urlTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                } else if (this.mainHandler != null) {
                    this.mainHandler.post(new Radio92492ErrorToast(this));
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int index = this.pendingItemIndex;
                    setAsRingtone(index, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int index2 = this.pendingItemIndex;
                    setAsRingtone(index2, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    int index3 = this.pendingItemIndex;
                    setAsRingtone(index3, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio92492_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackServiceConnection, 1);
        }
        if (!this.audioCacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Radio92492_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.playbackServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioCacheBound) {
            unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start finds them again.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int defaultTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(defaultTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts registered in onStart; it
     * compares the action and changes no state of the activity.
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
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED install the manager's
     * current playlist with repeat OFF and the stored shuffle mode, sync it with the service and
     * refill the adapter. NOT_LOADED falls back to expanding from resources. Expansion results and
     * ERROR_EXPANDING hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, because isSameAs must compare the
                // service's list with the old one; true also when the service holds no playlist.
                boolean svcIsPlayingOldList = Radio92492.this.audioService != null && (Radio92492.this.audioService.getPlaylist() == null || Radio92492.this.audioService.getPlaylist().isSameAs(Radio92492.this.playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode = Radio92492.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio92492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio92492.this.playlist = loadedPlaylist;
                    Radio92492.this.playlist.repeatMode = savedRepeatMode;
                    Radio92492.this.playlist.shuffleMode = savedShuffleMode;
                    Radio92492.this.syncPlaylistWithService(Radio92492.this.playlist);
                    Radio92492.this.refreshPlaylistAdapter();
                    // The freshly loaded playlist is written back through the manager.
                    Radio92492.this.savePlaylist();
                    if (svcIsPlayingOldList) {
                        Radio92492.this.audioService.setPlaylist(Radio92492.this.playlist);
                        Radio92492.this.audioService.playerType = 3;
                    }
                    Radio92492.this.updatePlaybackUi();
                    // Restarts the blinker when the service is paused on the newly installed list.
                    if (Radio92492.this.audioService != null && Radio92492.this.isPlayingThisPlaylist() && Radio92492.this.audioService.getState() == AudioService.PlayerState.Paused && Radio92492.this.progressBlinker != null) {
                        Radio92492.this.progressBlinker.start();
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio92492.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean svcIsPlayingOldList2 = Radio92492.this.audioService != null && (Radio92492.this.audioService.getPlaylist() == null || Radio92492.this.audioService.getPlaylist().isSameAs(Radio92492.this.playlist));
                Playlist.RepeatMode savedRepeatMode2 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedShuffleMode2 = Radio92492.this.getPlaylistMode();
                Playlist loadedPlaylist2 = Radio92492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist2 != null) {
                    Radio92492.this.playlist = loadedPlaylist2;
                    Radio92492.this.playlist.repeatMode = savedRepeatMode2;
                    Radio92492.this.playlist.shuffleMode = savedShuffleMode2;
                    Radio92492.this.syncPlaylistWithService(Radio92492.this.playlist);
                    Radio92492.this.refreshPlaylistAdapter();
                    if (svcIsPlayingOldList2) {
                        Radio92492.this.audioService.setPlaylist(Radio92492.this.playlist);
                        Radio92492.this.audioService.playerType = 3;
                    }
                }
                Radio92492.this.hideRefreshProgress();
            } else if ("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.Radio92492.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                // valueOf throws for a status name that is not a PlaylistStatus constant.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Radio92492.this.hideRefreshProgress();
                        return;
                    default:
                        return;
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
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * icons, time text, seek bar, blinker and title, and then redraw the rows so their per-item
     * state matches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio92492.this.isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw, since it does not accept null.
                    switch (AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title, switches to the pause icon and resets the
                        // time, since no position exists yet.
                        case Preparing:
                            if (Radio92492.this.audioService != null) {
                                Radio92492.this.setTrackTitle(Radio92492.this.audioService.getNowPlayingText());
                            }
                            Radio92492.this.setPlaybackIconsFor(true);
                            if (Radio92492.this.progressBlinker != null && Radio92492.this.currentTimeView != null) {
                                Radio92492.this.progressBlinker.stop();
                                Radio92492.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio92492.this.seekBar != null) {
                                Radio92492.this.seekBar.setProgress(0);
                            }
                            Radio92492.this.setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            Radio92492.this.setPlaybackIconsFor(false);
                            if (Radio92492.this.progressBlinker != null) {
                                Radio92492.this.progressBlinker.start();
                            }
                            break;
                        case Playing:
                            // updatePlaybackUi restarts the one-second time updater for the new
                            // playback.
                            Radio92492.this.updatePlaybackUi();
                            Radio92492.this.setPlaybackIconsFor(true);
                            if (Radio92492.this.progressBlinker != null && Radio92492.this.currentTimeView != null) {
                                Radio92492.this.progressBlinker.stop();
                                Radio92492.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets the seek bar (looked up here if needed) and time, shows
                        // the play icon, and blanks the title unless it already reads no_track.
                        case Stopped:
                            if (Radio92492.this.seekBar == null) {
                                Radio92492.this.seekBar = (SeekBar) Radio92492.this.findViewById(R.id.seekbar);
                            }
                            if (Radio92492.this.seekBar != null) {
                                Radio92492.this.seekBar.setProgress(0);
                            }
                            Radio92492.this.setCurrentTimeText("0:00");
                            Radio92492.this.setPlaybackIconsFor(false);
                            if (Radio92492.this.progressBlinker != null && Radio92492.this.currentTimeView != null) {
                                Radio92492.this.progressBlinker.stop();
                                Radio92492.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio92492.this.statusText != null && !Radio92492.this.statusText.equals(Radio92492.this.getString(R.string.no_track))) {
                                Radio92492.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = Radio92492.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                    // The reported position moves the seek bar when present and always updates the
                    // time text.
                    if (Radio92492.this.seekBar != null) {
                        int seekPos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                        Radio92492.this.seekBar.setProgress(seekPos);
                        Radio92492.this.setCurrentTimeText(TimeFormat.format(seekPos));
                        return;
                    }
                    Radio92492.this.setCurrentTimeText(TimeFormat.format(intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0)));
                } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A text that arrives while stopped, with the
                    // title not already no_track, is blanked, matching the Stopped case above.
                    String title = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = Radio92492.this.getString(R.string.no_track);
                    } else if (Radio92492.this.audioService != null && Radio92492.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio92492.this.statusText != null && !Radio92492.this.statusText.equals(Radio92492.this.getString(R.string.no_track))) {
                        title = "";
                    }
                    Radio92492.this.setTrackTitle(title);
                } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves the title as it
                    // was.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio92492.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record off the main thread and reports whether
     * anything changed, so onPostExecute redraws the rows only then. The activity field must be
     * set before execute, as the cache connection callback does.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Boolean> {
        Radio92492 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // keep decides whether downloaded files stay marked saved; autoDownload re-queues
                // items left QUEUED.
                boolean keep = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in as current so
                    // no row matches.
                    AudioItem current = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem != null) {
                            String pItemUrl = pItem.uri;
                            boolean isCurrent = pItem.isSameAs(current);
                            if (activity.audioCacheService.isCached(pItemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(pItemUrl);
                                // Saved items lose the mark unless keeping is on and the file
                                // still exists. Downloaded but unsaved items become saved when
                                // kept and present, and otherwise drop back to NONE.
                                if (cacheItem.saved) {
                                    if (!(keep && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(pItemUrl, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(pItemUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(pItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (pItem.isDownloadable() && !pItem.source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(pItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(pItemUrl, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current item gets the live state: STREAMING or PLAYING while
                            // playing, PAUSED while paused. A stopped service leaves its record
                            // unchanged through continue.
                            if (isPlayingThisPlaylist && isCurrent) {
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
                                activity.audioCacheService.setStatus(pItemUrl, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the saved and downloaded reconciliation runs.
                    int itemCount2 = activity.playlist.size();
                    for (int i2 = 0; i2 < itemCount2 && !isCancelled(); i2++) {
                        AudioItem pItem2 = activity.playlist.getItem(i2);
                        if (pItem2 != null) {
                            String pItemUrl2 = pItem2.uri;
                            if (activity.audioCacheService.isCached(pItemUrl2)) {
                                CacheItem cacheItem2 = activity.audioCacheService.getCacheItem(pItemUrl2);
                                if (cacheItem2.saved) {
                                    if (keep && activity.cachedFileExists(cacheItem2.fileName)) {
                                        // A kept file that still exists needs no change, so the
                                        // item does not count as modified.
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(pItemUrl2, false);
                                } else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keep && activity.cachedFileExists(cacheItem2.fileName)) {
                                        activity.audioCacheService.setSaved(pItemUrl2, true);
                                    } else {
                                        activity.audioCacheService.setStatus(pItemUrl2, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Boolean modified) {
            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && modified.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
