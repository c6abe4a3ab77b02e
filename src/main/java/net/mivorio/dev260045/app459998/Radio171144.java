/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * download, cache, share and ringtone actions for each track. onCreate builds the controls and
 * then either builds the playlist from resource arrays or asks Radio171144_PlaylistManager to load
 * or expand it; the manager's results come back as local broadcasts to PlaylistManagerReceiver.
 * onStart binds the player and cache services and registers the receivers, and onStop saves,
 * cancels the cache sync, unbinds and unregisters. The playlist field is shared with the service,
 * the adapter and the manager, and is replaced whenever a loaded or expanded playlist arrives.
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
 * The activity is its own listener for button clicks, row clicks and row context menus;
 * updateAdapter passes it to the PlaylistAdapter for all three roles.
 */
public class Radio171144 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Assigned in onCreate; click, context-menu, connection and receiver code reads recyclerView
     * directly, so those paths only work once onCreate has run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The tracks shown in the list. It is replaced by the manager's playlist on LOADED or
     * EXPANDED, or by the service's own object in onServiceConnected when both describe the same
     * list. It stays null until one of those paths or the resource build in onCreate fills it.
     */
    private Playlist playlist;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it can still hold the reference from the previous binding.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects. While it is null, the context-menu download and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private CacheEvents cacheBinder;
    private boolean audioCacheBound;
    /**
     * serviceStarting marks a bind in flight, so onStart and playTrack do not bind a second time
     * before onServiceConnected sets serviceBound; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false, serviceStarting = false;
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, with -1 meaning none, and
     * autoPlayPending asks for the first track. onServiceConnected or updateAdapter consumes them,
     * whichever first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These flags decide which context-menu entries are added and whether their handlers act;
     * shareIconShown also decides whether the toolbar keeps its share action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareIconShown = true;

    private CacheSyncTask cacheTask;
    /**
     * A sound request waiting on a permission step: the type (1 ringtone, 2 notification, 3 alarm)
     * and the list position. Both are -1 when nothing is pending, and onActivityResult checks for
     * that value.
     */
    private int pendingPermissionTrack = -1;
    private int pendingPermissionType = -1;

    /**
     * True when the resource arrays describe a playlist that the manager must expand. It is saved
     * across recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause clears it.
     */
    private boolean configurationRetained;

    /**
     * Set when a refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu starts it once refreshItem is found. It is saved in the instance state.
     */
    private boolean refreshProgressRunning;
    private MenuItem refreshItem;
    /**
     * Decides whether the options menu keeps its refresh item; it is only set for an expandable
     * playlist.
     */
    private boolean needRefresh;

    // Controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * A single Toast is kept so that a new message replaces the text on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Track info
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) should be visible. onPrepareDialog fills the dialog
     * only when it is set, and it is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being looked up. It is set before showDialog(3) and cleared when the
     * result is shown, the lookup fails or the busy dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The lookup task that is running; the busy dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata lookup reported an error; isNewHtml compares
     * against it so the same stream is not fetched again. It is volatile so that a write from
     * another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The contents of the track-info dialog are kept as fields so that onPrepareDialog can refill
     * the dialog and onSaveInstanceState can carry it across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The last text passed to setTrackTitle, which may be empty. It is compared with the no_track
     * text to decide whether a stopped player clears the title, and it is restored in onCreate.
     */
    private String statusText;
    /**
     * Rotation of the default display, read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Whether the next blinker tick shows the time text; each tick flips it.
     */
    private boolean textBlinkVisible = false;
    private static boolean initialized = true;

    /**
     * Stays -1 until onCreate reads the theme color. It is passed to AppInfo.getName when share
     * text falls back to the app name.
     */
    int accentColor = -1;

    // Handle navigation
    private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio171144_activity_title); }

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected boolean isParentReachable() { return reachabilityChecker.isReachable(this, "material"); }

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses
     * joined by commas with empty parts left out, then the URI for remote tracks, all wrapped in
     * the listening_to string. For title "Song", no album, artist "Band", year "1999" and a remote
     * URI u, the inner text is "Song (Band, 1999) u". A track with no title uses its URI alone,
     * and a null track gives empty inner text.
     */
    private String buildTrackDescription(AudioItem track) {
        String text = "";

        if (track != null) {
            // e.g. "Police State (The Clash Greatest Hits, 1999, All Music Guide)"
            String itemTitle = track.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                text = itemTitle;

                // Parentheses are added only when at least one of the three parts is present, so a
                // track with only a title stays bare.
                if (hasAlbum || hasArtist || hasYear) {

                    text += " (";

                    // The album leads when present, followed by artist and year. Without an album
                    // the artist leads with the year after it, or the year stands alone.
                    if (hasAlbum) {
                        text += albumTitle;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear)
                                text += ", " + year;
                        } else if (hasYear) {
                            text += year;
                        }
                    }

                    text += ")";
                }

                // Only remote tracks get their URI appended after a space; local tracks never show
                // it.
                if (track.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += track.uri;
                }
            } else {
                // Only a URL with no title

                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                    text = track.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a sound. If storage permission is already granted, it calls
     * setAsSound at once and clears the pending request. Otherwise it asks for
     * WRITE_EXTERNAL_STORAGE with the type as request code, so onRequestPermissionsResult can map
     * 1, 2 and 3 back to ringtone, notification and alarm. The pending fields are stored first
     * because the answer arrives in a later callback.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(Radio171144.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio171144.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String message = getString(R.string.file_save_permission_request);
                // The rationale dialog sends the permission request only when OK is pressed.
                // Cancel, any other button and dismissing the dialog all clear the pending
                // request.
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio171144.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio171144.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type other than 1, 2 or 3 matches no case and sets nothing, but the pending fields
            // are still cleared.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the oldest age in
     * milliseconds it will accept for a saved copy. The outcome comes back to
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one starts
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.action.LOAD",
                null, Radio171144.this, Radio171144_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio171144_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal with back or a
     * touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Finishes a lookup. It clears the task and pending item at once, then posts the dialog work
     * to uiHandler so it runs on the main thread whichever thread called it. The posted block
     * removes the busy dialog 3, fills the track-info fields and shows dialog 2, and
     * onPrepareDialog draws that dialog from those fields.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result, final TrackInfo tags) {
        infoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    trackInfoShoutcast = "";
                    String br = System.getProperty("line.separator");
                    // Stream statistics are added only for a real lookup result.
                    // LookupResult.empty() is compared by reference, so only that exact object
                    // counts as empty.
                    if (result != null && result != LookupResult.empty()) {
                        String title = result.getSongTitle();
                        // With a song title, the dialog title is the track title, a blank line and
                        // then the song: track "Radio X" and song "Tune" give "Radio X", two line
                        // separators, "Tune".
                        if (title.length() > 0)
                            trackInfoTitle = item.title + br + br + title;
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status selects the online text and zero selects the offline
                        // text.
                        int resId = (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast += getString(resId) + br;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year come from a file's tags; without tags they are cleared.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    // The scroll position is reset so a new dialog starts at the top;
                    // onSaveInstanceState overwrites it with the live position when the activity
                    // is recreated.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be
     * different objects. It stores the mode's name under PLAYLIST_MODE in the shared AudioActivity
     * preferences and shows the toast text if there is any. commit writes synchronously before
     * returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        // Save shuffle state so it persists between sessions
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist's
     * field is set directly, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Save repeat state so it persists between sessions
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Created while the activity is being constructed, which happens on the main thread, so
     * runnables posted to it run there. The lookup callbacks use it to get back to the UI.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True for a non-null URL that differs from the last one whose lookup failed. A null URL never
     * counts as new, so no fetch is started for it.
     */
    private boolean isNewHtml(String newHtml) {

        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's local path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only while the player plays and the
     * service holds this playlist; a service playing another list still leaves play visible here.
     * The buttons are looked up on first use because they come from the inflated ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Show pause button while playing this playlist, otherwise play button
        final boolean show = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * First step of setting a sound when the app may not write system settings. After the user
     * confirms, it opens the system write-settings screen for this package with request code 50.
     * onActivityResult then checks canWriteSettings again and, if the pending fields are still
     * set, continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingPermissionType = type;
        pendingPermissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request system settings permission
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Reuses one Toast, so a new message replaces the text already showing instead of queueing
     * another; null or empty text shows nothing.
     */
    private void showToast(String toastText) {

        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Row click from the adapter: negative positions are ignored and any other position starts
     * that track.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The item id carries the list position and the group id the action, and
     * onContextItemSelected decodes both. Nothing is added for an invalid position. Group 6 (track
     * info) needs a non-null item, group 1 (ringtone) also needs a phone radio, and groups 2, 3
     * and 4 follow their flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes a menu choice: the item id is the list position and the group id selects the action.
     * An id of -1 and unknown groups go to the superclass. A case that breaks out reaches the
     * final return true, so the event counts as handled even when its feature is off or the track
     * cannot be used.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 set the ringtone, notification or alarm sound. Permission to write
            // system settings is checked first: if it is granted the storage step runs directly,
            // otherwise the settings screen is requested and the flow continues in
            // onActivityResult.
            case 1:
                // Setting a sound needs permission to modify the system settings
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            // Group 4 shares the track description as plain text through ACTION_SEND. Without a
            // playlist or a track it shows an error toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    Intent emailIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // e.g. "Police State (The Clash Greatest Hits, 1999, All Music Guide)"
                            String text = buildTrackDescription(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                            emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                            emailIntent.setType("text/plain");
                            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Radio171144.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio171144.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (emailIntent != null) {
                        startActivity(emailIntent);
                        return true;
                    }
                }
                break;

            // Group 6 shows the busy dialog 3; onPrepareDialog finds pendingItem and starts the
            // lookup. The event is consumed even when no track is found.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                return true;

            // Group 11 downloads the track and plays it once the download finishes. A play intent
            // for AudioService is wrapped in a PendingIntent and given to the cache service,
            // either by a direct call or, if the service is not bound, in a DOWNLOAD intent with
            // AUTOPLAY set. Live streams and tracks that cannot be downloaded are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // The system hands back an existing PendingIntent when the intent and
                        // request code match, and with flag 0 that one keeps its old extras.
                        int startId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio171144_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);

                        // Intent that loads the saved playlist
                        Intent playlistLoadIntent = Radio171144_PlaylistManager.createLoadIntent(this, "Radio171144_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, startId, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            final int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, duration).show();
                            return true;
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            // Group 12 only queues the download; when it goes by intent, AUTOPLAY is false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Group 13 cancels a download only through a bound cache service; without one, the
            // choice still ends as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);

                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both start playing the chosen row.
            case 14:
            case 15:
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Groups 16 and 17 pause or stop only when the service holds this playlist and the
            // chosen row is its current track; in any other case nothing is sent.
            case 16:
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                    if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Group 18 sets the saved playback position back to 0. For the current track of this
            // playlist the service is reset first; for any other track only the cache progress is
            // cleared, and only if the cache service is bound. The list is then redrawn to show
            // the change.
            case 18:
                boolean handled = false;

                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);

                    if (playingThisPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Reset the service since it is playing this item
                        audioService.reset();

                        // Clear the cached progress too
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUri(position), 0);

                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUri(position), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Group 19 deletes the cached copy of the track, either by a direct call or through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(track.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The base activity calls this to choose the layout; onCreate uses R.id.recycler from
     * audio_main without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Handles the bottom controls. Play installs the activity's playlist in the service and starts
     * from the playlist's current index, or 0 without a playlist. Pause and stop send their
     * actions to whatever the service is playing.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Previous and next go through the service only when it holds this playlist.
                // Otherwise they just move the local playlist's current index and redraw the list,
                // without starting playback.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on, so the tap turns it off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getPlayMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, so the first tap gives ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Connection to AudioService. On connect it redraws the playback state and restarts the
     * blinker if this playlist is paused, then reconciles the playlists. If the service holds a
     * non-empty playlist that is the same as ours, the service's object replaces ours in the field
     * and the adapter. If the service has no playlist or an empty one, it is given ours. A
     * non-empty service playlist for another list leaves both unchanged. Any pending autoplay runs
     * last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be a ServiceBinder; the service object is read from its serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // Blink the track time if paused
                if (isPlayingThisPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Tell playlist adapter about updated playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Start playing track specified by autoplay intent extra
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it switches the service to audio_cache.dat and
     * calls mergeAndDelete with Radio171144_cache.dat, then starts CacheSyncTask to update each
     * row's cache state. The task comes last so it reads entries from the cache the service has
     * just been switched to.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio171144_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBinder is cleared, but audioCacheService keeps its reference, so code that
            // checks it for null still finds it set.
            audioCacheBound = false;
            cacheBinder = null;
        }
    };

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only these three constants.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Final step of setting a sound. It checks in turn that external storage is mounted, that a
     * playlist exists, that the position is valid, that the track is not a live stream and, for a
     * ringtone, that the device has a phone radio; each failed check shows a toast and stops. When
     * all pass, it gives the track, the playlist folder and the type to SetRingtoneService, whose
     * result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackNumber, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackNumber) ? playlist.getItem(trackNumber) : null;
                if (track != null) {
                    // Can't set a live stream as a sound
                    if (track.source.isLiveStream()) {
                        String soundType = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundType),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Can't set ringtone on a device without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    /* Let the service set the track as the sound */

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundType = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundType), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the cache
     * settings, the files on disk and the player. It stops early when cancelled, as onStop does,
     * and returns whether anything was written so onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean changed = false;

            // Reads the playlist and both services from the activity's fields while running off
            // the main thread. With no playlist or no cache service it reports no change.
            if (playlist != null && audioCacheService != null) {
                final boolean cacheEnabled = CachePrefs.isCacheEnabled();
                final boolean downloadingAllowed = CachePrefs.isAutoDownloadEnabled();

                // With the player bound, the pass also tracks play state. Rows are compared with
                // the service's current item when the service holds this playlist, and with
                // AudioItem.empty() otherwise.
                if (audioService != null) {
                    final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    final AudioItem currentItem = playingThisPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();

                    final int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // A saved entry stays saved only while caching is enabled and its
                                // file exists; otherwise the saved mark is removed. A downloaded
                                // entry becomes saved under the same test or goes back to NONE.
                                // For example, with caching off, a DOWNLOADED entry whose file is
                                // present still goes to NONE.
                                if (cacheItem.saved) {
                                    if (!(cacheEnabled && cachedFileExists(cacheItem.fileName))) {
                                        // Clear saved state
                                        audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        // Move from downloaded state to saved
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        // Move from downloaded state to neither
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With automatic download allowed, QUEUED entries are queued again
                                // when downloadable and not live. PLAYING or STREAMING marks on
                                // any row other than the service's current one are set back to
                                // STOPPED.
                                final CacheItem.CacheState status = cacheItem.state;
                                if (downloadingAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // Enqueue tracks in QUEUED state
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrentItem)) {
                                    // Move from playing/streaming state to stopped
                                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row then takes the player's live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. It is left unchanged
                            // when stopped.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming())
                                        audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the saved and downloaded checks run. The continue
                    // statements skip rows that need no change, so changed is set only when
                    // something was written.
                    final int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Clear saved state
                                    audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setSaved(url, true);
                                    } else {
                                        audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask result can carry the flag to onPostExecute.
            Boolean result = new Boolean(changed);
            return result;
        }

        /**
         * Runs on the main thread; a cancelled task leaves the list alone even if entries changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the controls, restores the dialog and refresh state and reads the autoplay extra. It
     * then gets a playlist in one of three ways: build it from the resource arrays now, ask the
     * manager to load it, or, if the manager is already loading or expanding, wait for its
     * broadcast. Services and receivers are connected later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio171144_activity_title);

        // Inflate the bottom controls, hide the stub if that fails
        ViewStub safeLayout = (ViewStub) findViewById(R.id.music_controls);
        if (safeLayout != null) {
            safeLayout.setLayoutResource(R.layout.radio_controls);

            // With NO_ID as the inflated id, the inflated root keeps the id given in
            // radio_controls rather than taking the stub's.
            safeLayout.setInflatedId(View.NO_ID);

            View control = safeLayout.inflate();
            if (control == null) {
                safeLayout.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after inflation because they belong to radio_controls, not to
        // the main layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 placeholder is replaced, with the theme color from AppInfo.
        if (accentColor == -1)
            accentColor = AppInfo.getThemeColor(this);

        boolean trackInfoPending;
        // Restores the state written in onSaveInstanceState. A saved pendingItem means a lookup
        // was interrupted, so track info still counts as pending.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Extract intent extras
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file. A copy
        // up to 86400000 ms (one day) old is accepted, or the limit is 0 when track info is
        // showing or pending. A plain playlist is built from the four resource arrays and shown at
        // once.
        if (!Radio171144_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio171144_track_types, R.array.Radio171144_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                final long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from the built-in track arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio171144/radio_playlist_459998_260045_171144";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Radio171144_track_files, R.array.Radio171144_track_titles,
                        R.array.Radio171144_track_descriptions, R.array.Radio171144_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlayMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // While the manager is busy, the flags are set only on a fresh start, because a
            // recreated activity already restored them above. The refresh spinner resumes if an
            // expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio171144_track_types, R.array.Radio171144_track_files);
            }

            // Restore refresh animation
            if (Radio171144_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        AdHelper.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // A tint of -1 makes applyToolbarColors take the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: 2 is the track-info dialog built around audio_track_info,
     * and 3 is the busy dialog shown while a lookup runs. Their contents are set in
     * onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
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

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the running lookup and remove the 'busy' dialog
                        if (infoTask != null) {
                            infoTask.cancel(true);
                        } else {
                            return;
                        }

                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each of the five sections shows its heading, divider line and text only when its
                // field is non-empty. A live stream, which gets no tags, therefore shows only the
                // title, the stream statistics and a description if it has one.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            String noTitle = getString(R.string.track_has_no_title);
                            titleTextView.setText(noTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog's pending
                                // layout pass; before layout the scroll view has no measured
                                // content to scroll to.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run () {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses a lookup by the kind of track. A live stream gets stream metadata through
            // MetadataFetchTask unless its URL failed before, an asset is read through an asset
            // file descriptor, and any other track goes to UrlInfoTask. Every successful lookup
            // ends in showTrackInfo.
            case 3:
                // Start a lookup for the item chosen from the context menu.
                // If there is none, remove the busy dialog.
                if (this.pendingItem != null) {
                    final AudioItem item = this.pendingItem;
                    if (item.source.isLiveStream()) {
                        // Fetch metadata info for the live stream
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.LookupListener listener = new MetadataFetchTask.LookupListener() {

                                @Override
                                public void onLookupError(String url, int code) {
                                    // Records the failed URL, so a later request for the same
                                    // stream skips the fetch and is shown with an empty result.
                                    lastBadHtml = url;
                                }

                                @Override
                                public void onLookupResult(LookupResult result) {
                                    LookupResult shoutcastInfo = result;
                                    showTrackInfo(item, shoutcastInfo, null);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } else {
                            // A stream that failed before is shown at once with the empty result,
                            // which leaves out the statistics block.
                            showTrackInfo(item, LookupResult.empty(), null);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                showTrackInfo(item, LookupResult.empty(), tags);
                            }
                        };

                        if (item.isAsset()) {
                            // Fetch metadata info from local file via asset file descriptor
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            infoTask = assetInfoTask;
                            try {
                                String localUrl = item.uri;
                                // Asset paths are relative to the playlist folder: folder "radio"
                                // and URI "a.mp3" open "radio/a.mp3". With no folder, or an empty
                                // one, the URI is used as it is.
                                String assetFilename = (playlist != null) ? playlist.folder : null;
                                if (assetFilename != null && !"".equals(assetFilename)) {
                                    localUrl = assetFilename + "/" + localUrl;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(localUrl);
                                assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new TrackInfoErrorTask(this));
                                }
                            }
                        } else {
                            // Fetch metadata info from a remote web address
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            infoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up. The removal and the error toast
                    // are posted so they run after the dialog has finished being shown.
                    if (uiHandler != null) {
                        uiHandler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Inflates the options menu and either pins the share action as an icon or removes it. The
     * refresh item is kept only when needRefresh is set, and refreshItem is remembered so
     * startRefreshAnimation can expand its action view. A refresh requested before the menu
     * existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareIconShown) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshProgressRunning)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload that takes the inflater and false finishes the menu, and its
        // result is returned unchanged.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled so it does not reach this activity's dialogs after
     * destruction. This is the only place audioService is cleared.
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
     * Handles toolbar items: handled items return true and the rest go to the superclass. The
     * shuffle items change the mode but leave handled false, so the superclass also receives them
     * and its result is returned. The repeat items act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                final Playlist.ShuffleMode sequential = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sequential, null);
                break;

            case R.id.shuffle_mode_on:
                final Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share text prefers the service's now-playing text, skipping it when it equals the
            // no_track text, and appends the current item's URI for remote items. When the service
            // has no track, it describes the playlist's current item, where index -1 means none.
            // If the text is still empty, it names the app.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    // Add the track URL
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        text = buildTrackDescription(track);
                    }
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, accentColor));

                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(emailIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }
        return false;
    }

    /**
     * The list position is saved on every pause, so returning to the activity restores the scroll.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        configurationRetained = false;
    }

    /**
     * Stores the first fully visible row and the playlist's player state and current index in this
     * activity's private preferences; updateAdapter reads listIndex back to restore the scroll.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int visIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visIndex == -1)
                visIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visIndex);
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
     * True when a service is bound and holds a playlist that isSameAs ours. Play/pause display,
     * previous and next routing and all AudioServiceReceiver handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 (SDK_INT of 22 or less) writing settings needs no runtime grant, so the result
     * is true; from 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > 22)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE. Without the service
     * the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telemanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telemanager != null) {
            int type = telemanager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage step continues; if not, the pending request is dropped.
     * Because handled stays false, every result, 50 included, is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;
        switch (requestCode) {
            case 50:
                // User may have returned without permission
                if (canWriteSettings()) {
                    if (pendingPermissionType == -1 || pendingPermissionTrack == -1) {
                        // Nothing pending
                    } else {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used in setSoundWithPermission; when the permission
     * is granted, the pending track is set as that sound. A denial or an empty result array sets
     * nothing. The pending fields are cleared after every result, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the menu item exists, this expands its action view and clears the flag. With no item
     * yet, it sets refreshProgressRunning so that onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean useIndeterminate = refreshItem == null;
        if (!useIndeterminate)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        refreshProgressRunning = useIndeterminate;
    }

    /**
     * Collapses the refresh action view if there is one and clears the flag, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshProgressRunning = false;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save the
     * result to the playlist file. The expander's playlist, carrying the path, the id and the play
     * modes, is placed in the manager as its current playlist before the intent is sent. The
     * result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and either one can stop the
     * spinner started here.
     */
    private void expandPlaylist() {

        final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio171144_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio171144/radio_playlist_459998_260045_171144";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlayMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio171144_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio171144_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio171144_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio171144_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio171144_track_types);

        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio171144_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress while the playlist is expanded
        startRefreshAnimation();
    }

    /**
     * Creates the PlaylistAdapter on first use or gives the current playlist to the existing one,
     * restores the saved scroll position, and runs a pending autoplay if the service is bound.
     * Autoplay starts only when the service is stopped, or paused on another playlist. For
     * example, autoPlayTrack 3 with the service playing another list plays nothing, yet
     * autoPlayTrack is still reset to -1.
     */
    private void updateAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio171144));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the last known list index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Auto-play the requested track if the service is stopped,
        // or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean wasPlayingOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && wasPlayingOtherPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean wasPlayingOtherPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && wasPlayingOtherPlaylist))
                    playTrack(0);
            } else {
                // With nothing pending it returns here, leaving autoPlayPending as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The playlist is handed over as the manager's static current playlist before the SAVE intent
     * is sent, so the service finds it when it handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.action.SAVE", null,
                this, Radio171144_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio171144_playlist.json");
        Radio171144_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Preferences shared under the AudioActivity name, where the shuffle and repeat modes are
     * stored; saveListState uses this activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        String preferencesName = "net.mivorio.dev260045.app459998.AudioActivity";

        final int mode = Context.MODE_PRIVATE;
        return getSharedPreferences(preferencesName, mode);
    }

    /**
     * The shuffle mode comes from the activity's playlist, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; both branches are empty, so
     * neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reset repeat to OFF, keep the old shuffle mode, sync with the service
     * and redraw the list; LOADED also saves and refreshes the controls. NOT_LOADED starts an
     * expansion, and EXPANDED or an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service is given the new list when
                // it has no playlist or holds one the same as the old list.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlayMode runs while the old playlist is still in the field, so its shuffle
                // mode carries over to the loaded one.
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                final Playlist loadedPlaylist = Radio171144_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    savePlaylist();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                final Playlist loadedPlaylist = Radio171144_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    // Carry the service's current track position over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Carries the service's position onto a new playlist, then installs that playlist in the
        // service. When the service's playlist does not match the activity's but isSameAs the new
        // one, the index comes from the service's current index if that row holds its current
        // item, otherwise from searching the new list by item and then by URI. A service playlist
        // that matches neither returns early without touching the service. The player state is
        // copied whenever the service has a playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service is at index 4 but row 4 is no longer its current
                    // item, the item is searched for in the new list. If neither the item nor its
                    // URI is found, the index is -1 and the new list's current index is left
                    // unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Redraws the title, the time and the play/pause buttons from the service, but only when it
     * holds this playlist. The title is written only while trackTitleView is null, which playTrack
     * and onStop arrange. While playing, progressUpdater is scheduled one second later to keep the
     * time moving, and a position of -1 shows 0:00.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Set the current track text view if it has not yet been set
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Set the track time view
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Set a timer to update the track time text view
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls; every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            AudioService.PlayerState playerState;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlayerState name; valueOf throws for a missing or
                // unknown value.
                playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Stopped resets the seek bar and the time, shows play, stops the blinker with
                    // the time left visible, and blanks the title unless it already reads
                    // no_track.
                    case Stopped:
                        // Set seek bar at start of track
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Set the track time view
                        setTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Stop blinking the track time text view
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the current track text view
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the new now-playing text and the pause button, stops the
                    // blinker and resets the time to 0:00.
                    case Preparing:
                        // Set the current track text view
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the track time text view
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset track time text view
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // Set the status bar track title and player controls
                        refreshPlaybackUi();

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the track time text view
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the blinker, which hides and shows the time text in turn until
                    // another state stops it.
                    case Paused:
                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Start blinking the track time text view
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }

                // Update the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is shown in the time text whether or not the seek bar has been
                // found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormat.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked unless the title already reads
                // no_track, in line with the Stopped case.
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // Override when stopped
                if (trackTitle != null && trackTitle.length() != 0) {
                    boolean isStopped = (audioService != null &&
                            (audioService.getState() == AudioService.PlayerState.Stopped));
                    if (isStopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Moves the seek bar and the time text to the service's position and posts itself again every
     * 1000 ms while the service plays, using the seek bar if it exists and the time view
     * otherwise; once playback stops, the chain ends. A position of -1 shows 0:00 and is passed to
     * the seek bar as it is.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormat.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick toggles the time text between visible and invisible; BlinkTimer decides how often
     * ticks come.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Makes the position current in the playlist and takes the item from the adapter. When both
     * the item and the service exist, it installs the activity's playlist in the service and sends
     * the play intent for that index. trackTitleView is cleared so that refreshPlaybackUi writes
     * the new now-playing text. If the service is not bound, the same intent is used to bind, and
     * the UI refreshes on connect.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState can save it and
     * onCreate can show it again.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(statusText);
    }

    /**
     * The time view is looked up on first use and again after onStop clears other cached views;
     * with no view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * "Radio" lowercased plus "_event" gives "radio_event".
     */
    private static String buildEventName() {
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    /**
     * Marks that the activity is being kept across a configuration change; the next onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only for an expandable playlist: AdHelper.reset() runs, then the manager's recorded status
     * is checked. EXPANDED runs the expansion again and SAVED reloads the saved file with a
     * one-day (86400000 ms) age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio171144_PlaylistManager.readStatus(this);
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

    /**
     * Saves the track-info dialog state, the pending lookup item, the failed stream URL, the
     * refresh flags and the title text for onCreate to restore. The scroll position is read from
     * the dialog only while it is showing; otherwise no value is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START action and binds the cache service, each only when it is not
     * already bound or starting. Each receiver is registered only while its field is null, so two
     * onStart calls without an onStop do not register it twice. The final refreshPlaybackUi acts
     * only if audioService still holds a reference from an earlier binding; on a first start the
     * redraw waits for onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio171144.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers and
     * drops the cached title view and seek bar so they are looked up again. serviceStarting is
     * reset only when a binding had completed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio171144_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioCacheBound) {
            unbindService(cacheConnection);
            audioCacheBound = false;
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

        stopRefreshAnimation();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means there is no swatch, and the controls keep their background; any other
     * color is also painted behind the bottom controls. The tint is applied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tintColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout bottomSafeLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomSafeLayout != null)
                bottomSafeLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(tintColor);
    }

    /**
     * Chooses the tint for the controls: a tintColor of -1 takes the text color of the toolbar
     * theme, and any other value is used as given. If the theme attribute does not resolve,
     * currentColor keeps its previous value. The play, pause and stop buttons and both text views
     * are then tinted with currentColor, and toolbarTint is derived from the theme when it
     * resolves.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = tintColor;
            }
        } else {
            currentColor = tintColor;
        }

        toolbarTint = currentColor;

        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), currentColor);
        }

        // Set the 'play' button color
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        // Set the 'pause' button color
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

        // Set track name text color
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(currentColor);

        // Set track time color
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(currentColor);

        // Set the 'stop' button color
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starting value of the tint, used until applyToolbarColors replaces it.
     */
    private int currentColor = -536870913;
    private int toolbarTint = -536870913;
    private int toolbarColor;
}
