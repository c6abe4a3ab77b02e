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
 * Acts as the click listener for the play, pause and stop buttons, and as the item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action on the list arrives at
 * a method of this activity.
 */
public class Radio92527 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Created and registered in onStart and unregistered and nulled in onStop; a null value
     * therefore also means "not registered", which is what stops onStart from registering a second
     * copy.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Feature switches for the per-track context menu; the constructor turns ringtone,
     * notification and alarm off and share on, and onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon; when
     * false, the share item is removed from the menu.
     */
    private boolean shareAsAction;
    /**
     * True when the resource track lists can be expanded by the playlist manager; it decides
     * whether onCreate loads through the manager or builds the playlist in place, and whether
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * written to the saved state and compared with the no_track string in the receiver.
     */
    private String statusText;
    /**
     * The refresh menu item whose action view doubles as a progress indicator while the playlist
     * expands; null when the menu was not built yet or had the refresh item removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when progress should be shown but no refresh item exists yet; onCreateOptionsMenu sees
     * it and starts the progress once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Package-private so the lookup helpers can read it; true while the track-info dialog is meant
     * to be on screen, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheEvents activeLoader;
    /**
     * The cache reconciliation task started once the cache service connects; onStop cancels it and
     * drops the reference.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, whichever of refreshList or the service connection runs with both a playlist and
     * a service plays track 0, then clears the flag.
     */
    private boolean pendingAutoPlay;
    // indicates the index of the track that should auto play, if any
    private int autoPlayTrack;
    /**
     * True from the bindService call until onStop unbinds; together with serviceBound it keeps
     * onStart from binding twice while a connection is still pending.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds the cache
     * again only while this is false.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in onServiceConnected; null until then and set back to null in
     * onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private static boolean defaultEnabled = true;
    /**
     * Shared helper that isParentReachable asks whether a parent screen can be reached.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    /**
     * Player mode read from PodcastPreferences in each onStart; the constructor's STREAM value
     * only lasts until then.
     */
    private PlayerMode playerType;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * carried across recreation in the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int displayRotation2;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; background
     * lookup callbacks use it to get dialog work back onto that thread.
     */
    private final Handler handler;
    /**
     * Theme accent color, resolved once in onCreate while it is still -1; the share fallback
     * passes it to AppInfo.getName.
     */
    int accentColor;
    private int toolbarColor;
    /**
     * The list views, set up in onCreate; playTrack, onClick and the receivers call
     * recyclerView.getAdapter() directly and so rely on onCreate having found the recycler.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Views looked up lazily with findViewById on first use; onStop nulls trackTitleView and
     * seekBar so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Colors applied to the playback controls; they keep the constructor's value until
     * applyToolbarColors resolves a theme color or receives one.
     */
    private int iconColor;
    private int textColor;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast;

    /**
     * A value of -1 in autoPlayTrack, accentColor, pendingRequestCode, pendingTrackIndex and
     * displayRotation2 means not set.
     */
    public Radio92527() {
        // A Handler made with no arguments binds to the Looper of the constructing thread, which
        // showTrackInfo relies on to post dialog work.
        this.handler = new Handler();
        this.autoPlayTrack = -1;
        this.accentColor = -1;
        this.iconColor = -536870913;
        this.textColor = -536870913;
        // Placeholder mode; onStart replaces it with the stored preference before any playback
        // happens.
        this.playerType = PlayerMode.STREAM;
        // Both permission fields start at -1, meaning no ringtone permission flow is in progress.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.toast = null;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.shareAsAction = true;
        this.blinkVisible = false;
        this.displayRotation2 = -1;
    }

    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year in
     * parentheses, then the uri for remote items; with no title it falls back to the uri, and with
     * neither it formats an empty description. For title "Song", artist "A", no album and year
     * "1999", a local item gives listening_to("Song (A, 1999)").
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean oa = artist != null && artist.length() > 0;
                boolean ob = album != null && album.length() > 0;
                boolean oc = year != null && year.length() > 0;
                // Parentheses are only added when at least one of the three details is non-empty;
                // a title alone is used unchanged.
                if (oa || ob || oc) {
                    title = title + " (";
                    // Details keep the order artist, album, year; the first one present gets no
                    // leading comma, every later one gets ", " in front.
                    if (oa) {
                        title = title + artist;
                        if (ob) {
                            title = title + ", " + album;
                        }
                        if (oc) {
                            title = title + ", " + year;
                        }
                    } else if (ob) {
                        title = title + album;
                        if (oc) {
                            title = title + ", " + year;
                        }
                    } else if (oc) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items append the uri after a space so the shared text says where the
                // stream lives; local items share only the title text.
                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description is always wrapped in the listening_to format string, so callers get the
        // formatted phrase even for a null item.
        return getString(R.string.listening_to, description);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio92527_activity_title);
    }

    /**
     * Starts the storage-permission step of setting a ringtone. The request code and track index
     * are stored first because the rationale dialog, onRequestPermissionsResult and
     * onActivityResult all resume from these fields instead of from parameters.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, only when the permission is
        // held, so any other value takes the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android asks for a rationale, the request is shown only after the user agrees
            // in the dialog; otherwise permissions are requested at once with the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Declining or dismissing in any way clears both pending fields so a
                            // stale track index cannot be used by a later permission result.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Cancel clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // OK clicked
                                ActivityCompat.requestPermissions(Radio92527.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // We have the permission
            switch (requestCode) {
                case 1: {
                    startSetRingtone(position, 1);
                    break;
                }
                case 2: {
                    startSetRingtone(position, 2);
                    break;
                }
                case 3: {
                    startSetRingtone(position, 4);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; a
     * back-press or outside tap goes to the cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * accepted age in milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.LOAD", null, this, Radio92527_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92527_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Asks the playlist manager to expand the resource track lists into a full playlist and save
     * it afterwards. An empty playlist with this activity's name, id and modes is published
     * through setCurrentPlaylist before the service starts, and the progress indicator stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio92527_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Radio92527/radio_playlist_459998_260045_92527";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle mode comes from getPlaylistMode, so the user's saved choice survives a refresh,
        // while repeat is reset to OFF.
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same value the direct build in onCreate uses,
        // so both ways of creating the playlist produce the same id.
        builder.id = this.getClass().getName();
        Radio92527_PlaylistManager.setCurrentPlaylist(builder.build());
        // Passes the four resource array ids for files, titles, descriptions and track types; they
        // must line up index by index, as they do for fromResources in onCreate.
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92527_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92527_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92527_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92527_track_types);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92527_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        updateRefreshItem();
    }

    /**
     * Shows the current playlist and then serves a waiting autoplay request. The first call
     * creates the adapter, later calls only swap its playlist; the scroll position saved by
     * savePrefs is restored each time.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio92527);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is the activity's own preferences file, separate from the named file
        // getPrefs returns; listIndex, playerState and currentTrack live here.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore the list index
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay needs both a playlist and a bound service; without either, the request waits
        // for onServiceConnected or the next refresh.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playThis = playlist.isSameAs(servicePlaylist);
                // Plays only when the service is stopped, or paused on a different playlist;
                // playing anything, or paused on this playlist, leaves the service alone. For
                // autoPlayTrack 2 and a stopped service this calls playTrack(2); in every branch
                // the request is consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playThis)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (this.pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playThis = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playThis)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setPlaylistMode and
     * setRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle mode in priority order: the saved preference, then the activity's
     * playlist, then the service's mode, then SEQUENTIAL. A stored string that is not a
     * ShuffleMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                mode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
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
     * Saves the first fully visible row so refreshList can scroll back to it;
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. commit writes synchronously before returning.
     */
    private void savePrefs() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                // The player state and current index are stored only when a playlist exists;
                // otherwise just the list index is written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist is loaded, and the service's playlist is the
     * same one by isSameAs; most UI updates from the service are gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        final boolean match = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return match;
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer systems are
     * asked through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
        return hasPermission;
    }

    /**
     * Treats the device as having telephony unless a TelephonyManager exists and reports
     * PHONE_TYPE_NONE; a missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasFeature = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasFeature = false;
        }
        return hasFeature;
    }

    /**
     * Expands the refresh item's action view, which serves as the progress indicator; if the menu
     * is not built yet, it records the request so onCreateOptionsMenu calls this again.
     */
    private void updateRefreshItem() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Collapses the progress action view and drops any waiting request, so a later menu rebuild
     * does not show progress again.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the controls with the service, but only when the service is playing this activity's
     * playlist. The title is set only while trackTitleView is null, which happens after playTrack
     * or onStop cleared it; a position of -1 shows "0:00".
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1) {
                    setTimeText(TimeFormat.format(time));
                } else {
                    setTimeText("0:00");
                }
                boolean isPlaying = audioService.isPlaying();
                // Starts the once-a-second progress loop when playing; progressUpdater reposts
                // itself until the service stops playing.
                if (isPlaying && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes the activity's playlist to the manager before starting the SAVE action, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.action.SAVE", null, this, Radio92527_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92527_playlist.json");
        Radio92527_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, stores it under PLAYLIST_MODE and shows the message if one is given. The
     * mode must not be null because its name() is stored.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than by writing its
     * playlist's field; the choice is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Builds "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        final String eventName = ("Radio".toLowerCase() + "_event");
        return eventName;
    }

    /**
     * True for any non-null url that differs from lastFailedUrl; when nothing has failed yet,
     * every non-null url counts as new.
     */
    private boolean isNewUrl(String nextUrl) {
        return nextUrl != null && !nextUrl.equals(this.lastFailedUrl);
    }

    /**
     * Handles the control bar. Play hands the activity's playlist to the service and starts it at
     * the playlist's current index, or 0 without a playlist; pause and stop just send the service
     * its action. Previous and next go to the service only when it is on this playlist; otherwise
     * they move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The index travels as an extra so the service starts at the row the user
                // selected, not necessarily where it last was.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Not playing this playlist: previous moves the local current index and
            // notifyDataSetChanged redraws the highlight without touching playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // MANUAL advance is used because the user pressed next, as opposed to a track
                // ending.
                Playlist.AdvanceMode advance_mode = Playlist.AdvanceMode.MANUAL;
                playlist.advance(advance_mode);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with its own toast.
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = this.getString(R.string.audio_shuffle_is_on);
                this.setPlaylistMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = this.getString(R.string.audio_shuffle_is_off);
                this.setPlaylistMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the activity's
            // playlist; a missing playlist or mode is treated as OFF.
            Playlist.RepeatMode repeat_mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat_mode) {
                case OFF: {
                    repeat_mode = Playlist.RepeatMode.ONE_TRACK;
                    String message = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(repeat_mode, message);
                    break;
                }
                case ONE_TRACK: {
                    repeat_mode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(repeat_mode, message);
                    break;
                }
                case ALL_TRACKS: {
                    repeat_mode = Playlist.RepeatMode.OFF;
                    String message = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(repeat_mode, message);
                    break;
                }
                default: {
                }
            }
        }
    }

    /**
     * Empty or null text is ignored; otherwise the one shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves and applies the control colors. An argument of -1 means derive the icon color from
     * the toolbar_theme attribute's text color; if that attribute does not resolve, the previous
     * iconColor is kept. The text color starts equal to the icon color and is replaced by the
     * theme's tint color when the theme resolves.
     */
    private void applyToolbarColors(int iconColorIn) {
        int toolbarTheme;
        if (iconColorIn == -1) {
            toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarThemeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                this.iconColor = ThemeUtils.getTextColor(toolbarThemeColor);
            }
        } else {
            this.iconColor = iconColorIn;
        }
        this.textColor = this.iconColor;
        toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarThemeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            this.textColor = ThemeUtils.getTintColor(toolbarThemeColor, this.iconColor);
        }
        // Each view is looked up and tinted only if present, since the inflated controls layout
        // may not contain all of them; all of these views receive iconColor.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is kept for saved
     * state even when the title view cannot be found.
     */
    private void setTrackTitle(String nextTitle) {
        statusText = nextTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(nextTitle);
        }
    }

    /**
     * Validates a request before starting SetRingtoneService: external storage must be mounted,
     * the playlist and item must exist, live streams are refused, and the ringtone type needs
     * telephony. Each refusal shows its own toast naming the sound type.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses the
        // request.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String typeName = this.getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 is RingtoneManager.TYPE_RINGTONE; notification and alarm sounds
                        // are allowed on devices without telephony.
                        if (!hasTelephony() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The item, the playlist folder and the type travel as extras; the
                            // service's outcome is broadcast back to SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps RingtoneManager type values 1, 2 and 4 to display names; any other value throws, so
     * callers must pass one of those three types.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameResId;
        switch (type) {
            case 1: {
                typeNameResId = R.string.ringtone;
                break;
            }
            case 2: {
                typeNameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                typeNameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(typeNameResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This local shadows the field; it is also set when a lookup was in progress, and is
        // combined with the field below to choose the playlist's maximum age.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92527_activity_title);
        // Inflates the radio controls into the music_controls stub; if inflation returns nothing,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // Keep the id of the inflated layout
            stub.setInflatedId(ViewStub.NO_ID);
            View controlsContainer = stub.inflate();
            if (controlsContainer == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Button lookups happen after the stub is inflated, since the buttons live inside the
        // inflated controls.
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
        // The rows do not change the list's size, which lets RecyclerView skip relayout when items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }
        // Restores the track-info state written by onSaveInstanceState under the same keys, plus
        // the refresh and expand flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            // A restored pendingTrack means a lookup was running; when the progress dialog is
            // shown again, onPrepareDialog starts the lookup anew from it.
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last status line so the title is not blank after rotation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start; after recreation the autoplay request is
        // not replayed.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // If the manager is not already working, an expandable playlist is loaded through the
        // manager and a fixed one is built here directly.
        if (!Radio92527_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio92527_track_types, R.array.Radio92527_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally accepts a saved playlist up to 86400000 ms (24 hours) old; when the
                // track-info dialog was open or a lookup was running it passes 0 instead.
                long maxAge = !this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Builds the playlist from the four resource arrays with the same name, id and
                // modes as expandPlaylist, then shows it at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Radio92527/radio_playlist_459998_260045_92527";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio92527_track_files, R.array.Radio92527_track_titles, R.array.Radio92527_track_descriptions, R.array.Radio92527_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its broadcast will deliver the playlist; the expandable flag
            // is recomputed only on a fresh start because the saved state already holds it
            // otherwise.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio92527_track_types, R.array.Radio92527_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Shows the refresh progress again when an expansion is still running, for example
            // after rotation.
            if (Radio92527_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Makes the volume keys change the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = (((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
        if (display != null) {
            this.displayRotation2 = (display.getRotation());
        }
        // -1 asks applyToolbarColors to take the icon color from the toolbar theme.
        this.applyToolbarColors(-1);
    }


    /**
     * Request codes for the storage permission; setRingtoneWithPermission and
     * onRequestPermissionsResult translate them to RingtoneManager types.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM = 3;
    /**
     * The request code and track index of a permission flow in progress, or -1 for none; they live
     * only in memory and are not in the saved state.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;

    /**
     * Builds the options menu. Share is forced into the toolbar or removed depending on
     * shareAsAction; refresh is kept only for expandable playlists and, if an expansion started
     * before the menu existed, its progress is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = false;
        // The base class's three-argument overload adds its own items; its result is what this
        // method returns.
        handled = super.onCreateOptionsMenu(menuInflater, menu, false);
        return handled;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Repeat items act only when a playlist exists; shuffle items change
     * the mode without marking the item handled; refresh saves the scroll position and expands the
     * playlist again; anything not handled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String eventName;
        String category;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.refresh: {
                savePrefs();
                expandPlaylist();
                eventName = getEventName();
                category = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SHUFFLE;
                this.setPlaylistMode(shuffle_mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setPlaylistMode(shuffle_mode, null);
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text unless it is the no_track
                // string, then adds the uri of a remote current item; for "Song" and a remote item
                // it becomes listening_to("Song") plus a space and the uri.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Shows the no_current_track toast and consumes the item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }


    // The steps of a lookup that the track-info helpers Radio92527LookupListener..$17 take on this activity.
    static void showTrackInfo(Radio92527 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
    /**
     * Drops the running lookup and its track, so a progress dialog shown later does not restart
     * the finished lookup.
     */
    static void resetTrackInfo(Radio92527 radio) { radio.trackInfoTask = null; radio.pendingTrack = null; }
    /**
     * Resets the saved scroll so the next track-info dialog opens at its top.
     */
    static void refreshTrackInfoView(Radio92527 radio) { radio.trackInfoScrollY = 0; }
    static void updateRefreshItem(Radio92527 radio) { radio.updateRefreshItem(); }

    /**
     * Finishes a lookup and shows the result. The task and pending track are cleared at once,
     * while the dialog work is posted to the handler so it runs on the handler's thread even when
     * called from a background callback; without a handler nothing is shown.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        this.trackInfoTask = null;
        this.pendingTrack = null;
        if (handler != null) {
            final Runnable showDialogRunnable;
            showDialogRunnable = new Runnable() {
                @Override
                public final void run() {
                    // removeDialog both dismisses the progress dialog and discards it, so the next
                    // lookup gets a freshly built one.
                    removeDialog(3);
                    String shoutcast = "";
                    // A null result, or the object LookupResult.empty() returns, shows just the
                    // item title; otherwise the song title is appended after a blank line and the
                    // status text is built.
                    if (result != null && result != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status text is five lines: online or offline, current and unique
                        // listeners, peak listeners, max listeners and bitrate, joined with the
                        // system line separator.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for a
                    // lookup result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Sets showingTrackInfo before showDialog, because onPrepareDialog only fills
                    // the dialog when the flag is true.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            };
            handler.post(showDialogRunnable);
        }
    }


    /**
     * Connection to the player service. On connect it refreshes the controls, restarts the blink
     * when this playlist is paused, reconciles the two playlists, and runs any waiting autoplay
     * request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio92527.this.serviceBound = true;
            // We're bound so update the play/pause buttons as appropriate
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service is given the activity's playlist; a service already on the
                    // same playlist has its object adopted so both share one current index; a
                    // service on another playlist is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // The service has no playlist yet, so give it the one we loaded in onCreate
                        audioService.setPlaylist(Radio92527.this.playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // The service already has this playlist, so use its copy
                        Radio92527.this.playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Autoplay runs here only when a playlist exists, since playTrack needs the
                    // adapter's item at the index.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio92527.this.serviceBound = false;
        }
    };


    /**
     * Connection to the cache service. On connect it calls switchCache with "audio_cache.dat" and
     * mergeAndDelete with this activity's own cache file name, then starts CacheUpdateTask to
     * bring the list's cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio92527.this.cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio92527_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Radio92527.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            activeLoader = null;
        }
    };
    /**
     * Toggles the time view between visible and invisible on each BlinkTimer tick, which makes the
     * time blink while paused; stopping the timer elsewhere is followed by forcing the view
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (Radio92527.this.blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after being applied, so consecutive ticks alternate visible
                // and invisible.
                Radio92527.this.blinkVisible = !Radio92527.this.blinkVisible;
            }
        }
    });
    private boolean blinkVisible;
    /**
     * Once-a-second position updater. It uses the seek bar when present and the time view
     * otherwise, and reposts itself through that same view only while the service is playing, so
     * the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means no position; the time then reads "0:00".
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(TimeFormat.format(time));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Looks up the time view on first use and caches it; without the view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Negative indexes are ignored; any other index is passed to playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        String eventName = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Plays the row at index. The activity's playlist is moved to that index first, the adapter's
     * item confirms the row exists, and then the service gets the playlist and a play intent; with
     * no item or no service nothing further happens.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
                this.startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi set the title again for
                // the new track.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent connects it;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds a row's context menu: the item id carries the row index and the group id selects the
     * action. Invalid indexes get no entries; track info appears only for a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context-menu actions. The item id is the row index, -1 meaning none, and the
     * group id picks the action; handled groups return true and anything else goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String eventName;
        String category;
        boolean cacheOn = true;
        boolean itemSelected = false;
        int index = item.getItemId();

        if (index != -1) {
            AudioItem audioItem;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first make sure settings may be written; without that, the system
                // settings screen is opened and onActivityResult resumes the storage-permission
                // step.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                        }
                    }
                    itemSelected = true;
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION, index);
                        }
                    }
                    itemSelected = true;
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM, index);
                        }
                    }
                    itemSelected = true;
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        // Shares the selected row's description; a missing playlist or item shows
                        // an error toast and starts nothing.
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = describeItem(audioItem);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                    itemSelected = true;
                    break;
                }
                // Groups 14 and 15 both simply play the row.
                case 14:
                case 15: {
                    this.playTrack(index);
                    eventName = getEventName();
                    category = getActivityTitleForAnalytics();
                    itemSelected = true;
                    break;
                }
                // Stores the row as pendingTrack and shows the progress dialog; onPrepareDialog
                // starts the actual lookup for it.
                case 6: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Downloads a downloadable, non-stream track and lets the cache service start it
                // when finished. A PLAY intent for the row is wrapped in a PendingIntent with a
                // fresh request code so earlier autoplay intents are not reused, and a second
                // PendingIntent carrying a playlist LOAD intent is nested as an extra.
                case 11: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // Download the track and let the cache service start playing it when done
                            int autoPlayRequestCode = RequestCodes.next();
                            String autoplayTitle = audioItem.title;
                            Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92527_PlaylistManager.getActionPrefix());
                            if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", autoplayTitle);
                            }
                            final Intent loadIntent = Radio92527_PlaylistManager.createLoadIntent(this, "Radio92527_playlist.json");
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, autoPlayRequestCode, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // Uses the bound cache service when available; otherwise the same
                                // request is sent as a DOWNLOAD intent with AUTOPLAY set.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, cacheOn, pendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", cacheOn);
                                    intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(intent);
                                }
                                eventName = getEventName();
                                category = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent with AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection is consumed
                // and nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Deletes the row's cached file, through the bound service or a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Resets the row's saved progress to 0. If the row is the service's current track
                // on this playlist, the player is reset too; otherwise only the cache progress
                // changes, which needs the bound cache service.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSameAs(servicePlaylist);
                        boolean doIt = false;
                        if (playingThis && playlist.isCurrentIndex(index)) {
                            doIt = true;
                        }
                        if (doIt) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.reset();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
                // Pause and stop act only when the row is the current track of the service's
                // playlist and that playlist is this one.
                case 16: {
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean playingThis = playlist.isSameAs(servicePlaylist);
                            if (playingThis) {
                                playingThis = playlist.isCurrentIndex(index);
                                if (playingThis) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThis = playlist.isSameAs(servicePlaylist);
                        if (playingThis) {
                            playingThis = playlist.isCurrentIndex(index);
                            if (playingThis) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                this.startService(intent);
                            }
                        }
                    }
                    itemSelected = true;
                    break;
                }
            }
        }
        if (itemSelected) {
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Saves the list position whenever the activity leaves the foreground and clears the retaining
     * flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePrefs();
        this.retainingConfig = false;
    }

    /**
     * Url of the last failed lookup, saved under "LastBad7Html"; volatile so a write from another
     * thread is seen by isNewUrl.
     */
    volatile String lastFailedUrl;
    /**
     * Root of the track-info dialog layout, inflated each time that dialog is created and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset shown by the track-info dialog; they are kept in the saved state so
     * the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * The lookup in progress, if any; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched, from the context-menu selection until showTrackInfo or
     * the reset clears it.
     */
    AudioItem pendingTrack;

    /**
     * Creates the managed dialogs. The info dialog's OK and cancel both clear showingTrackInfo;
     * cancelling the progress dialog cancels the lookup and removes the dialog so it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio92527.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int arg1) {
                                Radio92527.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                String text = this.getString(R.string.getting_track_info);
                ProgressDialog pdlg = new ProgressDialog(this);
                pdlg.setMessage(text);
                pdlg.setIndeterminate(true);
                pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog, including when the system shows the dialogs again after
     * recreation, so this is where info rows are filled and lookups are started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title;
                            // An empty or missing title shows the track_has_no_title text instead.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }
                        View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                        View artist_line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section hides its heading, divider and text together when
                        // its value is empty, so no empty heading is left behind.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artist_heading != null) {
                                artist_heading.setVisibility(View.VISIBLE);
                            }
                            if (artist_line != null) {
                                artist_line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No artist
                            if (artist_heading != null) {
                                artist_heading.setVisibility(View.GONE);
                            }
                            if (artist_line != null) {
                                artist_line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View album_heading = trackInfoView.findViewById(R.id.album_heading);
                        View album_line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (album_heading != null) {
                                album_heading.setVisibility(View.VISIBLE);
                            }
                            if (album_line != null) {
                                album_line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No album
                            if (album_heading != null) {
                                album_heading.setVisibility(View.GONE);
                            }
                            if (album_line != null) {
                                album_line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View year_heading = trackInfoView.findViewById(R.id.year_heading);
                        View year_line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (year_heading != null) {
                                year_heading.setVisibility(View.VISIBLE);
                            }
                            if (year_line != null) {
                                year_line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No year
                            if (year_heading != null) {
                                year_heading.setVisibility(View.GONE);
                            }
                            if (year_line != null) {
                                year_line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcast_heading != null) {
                                shoutcast_heading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcast_line != null) {
                                shoutcast_line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // No shoutcast
                            if (shoutcast_heading != null) {
                                shoutcast_heading.setVisibility(View.GONE);
                            }
                            if (shoutcast_line != null) {
                                shoutcast_line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        View description_heading = trackInfoView.findViewById(R.id.description_heading);
                        View description_line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (description_heading != null) {
                                description_heading.setVisibility(View.VISIBLE);
                            }
                            if (description_line != null) {
                                description_line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling earlier would have no content height to move within.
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
                            // No description
                            if (description_heading != null) {
                                description_heading.setVisibility(View.GONE);
                            }
                            if (description_line != null) {
                                description_line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case TRACK_INFO_PROGRESS_DIALOG:
                if (pendingTrack != null) {
                    // Live streams get a metadata lookup unless the url is the last one that
                    // failed, in which case the dialog opens at once with an empty result.
                    if (pendingTrack.source.isLiveStream()) {
                        final AudioItem item = pendingTrack;
                        boolean newUrl = isNewUrl(item.uri);
                        MetadataFetchTask.LookupListener delegate = null;

                        if (newUrl) {
                            pendingTrack = item;
                            delegate = new Radio92527LookupListener(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(delegate);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }

                    } else {
                        final AudioItem item = pendingTrack;
                        TrackInfoListener delegate = null;
                        pendingTrack = item;
                        delegate = new Radio92527TrackInfoListener(this, item);
                        // Local assets are opened from the playlist folder when one is set; an
                        // IOException clears the lookup and posts a fallback that shows what the
                        // item itself knows.
                        if (item.isAsset()) {
                            // Show track info for a local track
                            AssetInfoTask assetTask = new AssetInfoTask(delegate);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Radio92527FallbackTrackInfo(this, item));
                                }
                            }

                        } else {
                            // Show track info from an online media file
                            UrlInfoTask thisTask = new UrlInfoTask(delegate);
                            trackInfoTask = thisTask;
                            thisTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending track there is nothing to look up, so an error toast is
                    // posted.
                    if (handler != null) {
                        handler.post(new Radio92527ErrorToast(this));
                    }
                }
                break;
        }
    }


    /**
     * Finishes the storage-permission step. A grant for one of the three request codes starts the
     * matching RingtoneManager type for the stored row; grantResults can be empty when the request
     * was interrupted, which counts as a refusal. The pending fields are cleared after any result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system page for this
     * package with request code 50; the code and row are stored first so onActivityResult can
     * continue.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Launch intent to the permissions page for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // Cancel clicked
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel clicked
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Back from the write-settings page the result code is not consulted; canWrite is checked
     * again and, if granted, the flow continues with the storage step for the stored request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * activity's, with repeat OFF and the saved shuffle mode, and is shared with the service; a
     * load that found nothing triggers an expansion; an expansion error stops the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean servicePlaylistIsNone = false;
                // Checked before the playlist is replaced, because afterwards isSameAs would
                // compare against the new playlist.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    servicePlaylistIsNone = true;
                }
                Playlist.RepeatMode repeatMode = Radio92527.activityRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = Radio92527.this.getPlaylistMode();
                Playlist newPlaylist = Radio92527_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Radio92527.this.playlist = newPlaylist;
                    Radio92527.this.playlist.repeatMode = repeatMode;
                    Radio92527.this.playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    Radio92527.this.refreshList();
                    // A loaded playlist is saved straight back through the manager.
                    Radio92527.this.savePlaylist();
                    // We've reloaded the playlist. If the service playlist was nonexistent before or
                    // identical to the playlist we'd loaded in this activity, we'll give it our reloaded version
                    if (servicePlaylistIsNone) {
                        Radio92527.this.audioService.setPlaylist(playlist);
                        Radio92527.this.audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Restarts the blink when the reloaded playlist is the one paused in the
                    // service.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // We need to expand the playlist
                    expandPlaylist();
                } else {
                    if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean servicePlaylistIsNone = false;
                        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                            servicePlaylistIsNone = true;
                        }
                        Playlist.RepeatMode repeatMode = Radio92527.activityRepeatModeOff();
                        Playlist.ShuffleMode shuffleMode = Radio92527.this.getPlaylistMode();
                        Playlist newPlaylist = Radio92527_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            Radio92527.this.playlist = newPlaylist;
                            Radio92527.this.playlist.repeatMode = repeatMode;
                            Radio92527.this.playlist.shuffleMode = shuffleMode;
                            syncPlaylistWithService(playlist);
                            Radio92527.this.refreshList();
                            // We've reloaded the playlist. If the service playlist was nonexistent before or
                            // identical to the playlist we'd loaded in this activity, we'll give it our reloaded version
                            if (servicePlaylistIsNone) {
                                Radio92527.this.audioService.setPlaylist(playlist);
                                Radio92527.this.audioService.playerType = 3;
                            }
                        }
                        // Progress stops once the expansion has finished, whether or not a
                        // playlist came back.
                        stopRefreshProgress();
                    } else {
                        if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusExtra = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                                if (statusExtra != null) {
                                    // valueOf throws IllegalArgumentException for a status string
                                    // that is not a PlaylistStatus name; only ERROR_EXPANDING
                                    // changes the UI.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                                    switch (status) {
                                        case ERROR_EXPANDING: {
                                            stopRefreshProgress();
                                            break;
                                        }
                                        case ERROR_SAVING: {
                                            break;
                                        }
                                        case ERROR_LOADING: {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Hands the reloaded playlist to the service, keeping its current track and state
        private void syncPlaylistWithService(Playlist newPlaylist) {
            // Called after the field already holds newPlaylist, so the matches check compares the
            // service's playlist with the new one. A differing playlist that is not the same by
            // isSameAs is left in the service; otherwise the service's current item is located in
            // the new playlist and its player state is copied before handing it over.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        // The service's index is kept while it still points at the current item;
                        // otherwise the item is searched by identity, then by uri. For example, a
                        // current item at 3 that moved to 5 in the reloaded list ends up at 5.
                        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem current = audioService.getCurrentItem();
                            if (current != null) {
                                index = newPlaylist.indexOf(current);
                                if (index == -1) {
                                    index = newPlaylist.indexOf(current.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the new playlist's own current
                        // index unchanged.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    newPlaylist.playerState = audioService.getState();
                }
                // With no playlist in the service, the new one is handed over directly.
                audioService.setPlaylist(newPlaylist);
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService results; it reads whether the action is
     * RINGTONE_SET, and neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final boolean success = "net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!success) {
                "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the player service's broadcasts to the controls, but only while the service is on
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state string; each state sets the
                    // buttons, the blink and the position display to match.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Stopped: {
                            // A stop resets progress to zero and clears the title unless it
                            // already shows no_track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayButtons(false);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // refreshPlaybackUi also starts the progress loop now that the service
                            // reports playing.
                            refreshPlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                    }
                    // Update the list to show the playing icon next to the current track
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Position updates come as milliseconds in SEEK_POSITION, with 0 when the
                    // extra is missing.
                    if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int pos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormat.format(pos));
                        } else {
                            int pos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                            setTimeText(TimeFormat.format(pos));
                        }
                    } else {
                        if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                            String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                            // Empty text shows no_track; new text arriving while the player is
                            // stopped after a user stop is blanked so the stopped screen does not
                            // announce the next track.
                            if (text == null || text.length() == 0) {
                                text = getString(R.string.no_track);
                            } else {
                                if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    // User stopped it, so don't change it to the new track
                                    text = "";
                                }
                            }
                            setTrackTitle(text);
                        } else {
                            if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
                            } else {
                                // A service error replaces the title with its message.
                                if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                                    String error = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                                    if (error != null) {
                                        setTrackTitle(error);
                                    }
                                }
                            }
                        }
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
     * Binds the player with a START intent unless it is bound or binding, binds the cache service
     * while not connected, registers the three local receivers if they are not registered, and
     * refreshes the controls. Until the player connects, refreshPlaybackUi does nothing;
     * onServiceConnected repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92527.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy saving or
     * expanding, the cache task is cancelled, both services are unbound, the receivers are
     * unregistered, and views that are only needed on screen are released.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio92527_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Release the receivers so they won't handle any more broadcasts
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Release UI widgets that are only required when visible
        trackTitleView = null;
        seekBar = null;
        this.stopRefreshProgress();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloaded playlists always get repeat OFF through this helper.
     */
    private static Playlist.RepeatMode activityRepeatModeOff() {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        return mode;
    }

    /**
     * Cancels any running lookup so it cannot report into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Show the pause button only while this playlist is playing
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class calls this hook to set the activity's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the shared helper with "material".
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(Radio92527.this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog and menu state under the keys onCreate reads. The scroll position is read
     * live from the dialog's scroll view while it is showing, so rotation keeps the reader's
     * place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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

    /**
     * Loads the banner again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A primarySwatch of -1 means no color, so the control bar keeps its background; swatchIndex
     * is passed as the icon color, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int swatchIndex) {
        if (primarySwatch != -1) {
            toolbarColor = primarySwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On returning from stopped, an expandable playlist is refreshed from the manager's stored
     * status: EXPANDED expands again, SAVED loads with a one-day maximum age, and other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio92527_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long maxAge = 86400000L;
                    loadPlaylist(maxAge);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache catalog in line with the files on disk and with
     * playback. It reports whether any entry changed, and onPostExecute redraws the list only then
     * and only if the task was not cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio92527 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching off, keepFiles is false, every file check below fails, and every
                // saved entry in the list is marked unsaved.
                boolean keepFiles = CachePrefs.isCacheEnabled();
                boolean resume = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // We're playing a playlist
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    final boolean playingThisPlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // When another playlist is playing, an empty item is used, so isSameAs
                    // never matches a track in this list.
                    AudioItem serviceTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isThisTrack = item.isSameAs(serviceTrack);
                            boolean fileExists;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry whose file cannot be confirmed is marked unsaved.
                                if (cacheItem.saved) {
                                    // This is a saved file
                                    // Does the file actually still exist?
                                    fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File f = new File(localPath);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        // Do nothing
                                    } else {
                                        // The file is gone, so mark it as not saved
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else {
                                    // A finished but unsaved download is saved when its file is
                                    // kept, and reset to NONE otherwise.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (keepFiles && activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                File f = new File(localPath);
                                                fileExists = f.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            // It's downloaded and keeping it, so save it to the catalog
                                            activity.audioCacheService.setSaved(url, true);
                                        } else {
                                            // No longer downloading
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Resume downloads that are still queued
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are queued again in the
                                // cache service; live streams and items that are not downloadable
                                // are skipped.
                                if (resume && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(url);
                                    }
                                } else {
                                    // A track that is not playing any more is marked as stopped
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING entry that is not the service's
                                        // current track becomes STOPPED; when another playlist is
                                        // playing, that is every such entry in this list.
                                        if (!playingThisPlaylist || !isThisTrack) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's status is set from the service even if it has no
                            // cache entry: STREAMING or PLAYING while playing, PAUSED when paused,
                            // and unchanged otherwise.
                            if (playingThisPlaylist && isThisTrack) {
                                // This is the currently playing track
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // If there is no service, we're not playing any playlist
                    int playlistCount = activity.playlist.size();
                    for (int i = 0; i < playlistCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item2 = activity.playlist.getItem(i);
                        if (item2 != null) {
                            String url = item2.uri;
                            boolean fileExists;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // This is a saved file
                                    // Does the file actually still exist?
                                    fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                            File f = new File(localPath);
                                            fileExists = f.exists();
                                        }
                                    }
                                    if (fileExists) {
                                        // A saved entry whose file still exists needs no change,
                                        // so the loop moves on.
                                        continue;
                                    }
                                    // The file is gone, so mark it as not saved
                                    activity.audioCacheService.setSaved(url, false);
                                    changed = true;
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileExists = false;
                                        if (keepFiles && activity.audioCacheService != null) {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String localPath = activity.audioCacheService.getLocalPath(cacheItem.fileName);
                                                File f = new File(localPath);
                                                fileExists = f.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            // It's downloaded and keeping it, so save it to the catalog
                                            activity.audioCacheService.setSaved(url, true);
                                        } else {
                                            // Not downloading anymore
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a cache service nothing is checked and the result stays false.
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed;
            changed = (Boolean) obj;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
