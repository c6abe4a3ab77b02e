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

public class Radio92512 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // last known colors in case we can't get theme color
    private int color = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int toolbarColor;
    // context menu flags
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private final Handler handler = new Handler();
    // player variables
    private String statusText;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1; // current display rotation
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView; // android widget
    protected LinearLayoutManager layoutManager; // android widget
    private MenuItem refreshItem; // android menu resource
    private boolean refreshPending;
    private boolean needRefresh;
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    /**
     * -1 means not yet resolved; onCreate fills it once.
     */
    int accentColor = -1;
    /**
     * -1 means no permission flow is pending; both pending fields are always set and cleared
     * together.
     */
    private int pendingRequestCode = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed at most
     * once.
     */
    private int autoPlayTrack = -1;
    private int pendingItemId = -1;
    // player objects/listeners/receivers
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlayerMode playerMode = PlayerMode.STREAM;
    // toolbar widgets
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    // player widgets
    private TextView timeCurrentView;
    private TextView titleView;
    private SeekBar seekBar;

    // Other
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    private Toast toast = null;
    private Radio92512.CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is true while connected; serviceBinding is true from the bind call until
     * onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean audioCacheBound;
    private boolean blinkOn = false;
    private Playlist playlist;
    private CacheEvents cacheEvents;
    private View trackInfoView;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every use of audioService below is guarded against null; updateNowPlaying also does
            // nothing in that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // update UI with the service state
            updateNowPlaying();

            if (audioService != null) {
                // A paused track belonging to this playlist makes the time text blink again after
                // a rebind, matching the Paused branch in AudioServiceReceiver.
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Use playlist instance from player service if possible instead of restored playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is simply replaced by ours. A non-empty one is adopted
                // only when it is the same playlist, so the activity, the adapter and the service
                // share one instance and index changes made by the service show up in the list. A
                // different non-empty playlist is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // autoPlayTrack from the launching intent takes priority over autoPlayFirst. Both
                // are cleared here so that reconnecting after onStop/onStart does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Runs off the UI thread and reads the radio fields directly, so radio must be assigned before
     * execute. It is cancelled in onStop, and the loops check isCancelled between items.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio92512 radio;
        // Makes the cache state of the playlist items consistent with their local files.
        // Returns true if we changed any items
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // With keep disabled, every exists check below is false, so every saved item is
                // unsaved and every DOWNLOADED item is reset to NONE.
                boolean keep = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    boolean isServicePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int n = radio.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isCached(fromUri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fromUri);

                                // A saved item whose local file has gone, or whose localFile is
                                // null or empty, loses its saved flag.
                                if (ci.saved) { // permanently saved item
                                    boolean exists = keep && radio.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(radio.audioCacheService.getLocalPath(ci.fileName)).exists();

                                    if (!exists) {
                                        radio.audioCacheService.setSaved(fromUri, false);
                                        modified = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Change DOWNLOADED state to SAVED or NONE (depending on whether file exists)
                                    boolean exists = keep && radio.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(radio.audioCacheService.getLocalPath(ci.fileName)).exists();

                                    if (exists) {
                                        radio.audioCacheService.setSaved(fromUri, true);
                                    }
                                    else {
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState status = ci.state;

                                // Queued items are re-enqueued only when auto download is on. Live
                                // streams and non-downloadable items are never enqueued.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        radio.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current item's status is taken from the live service state. This
                            // runs whether or not the item is cached.
                            if (isServicePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.setStatus(fromUri, radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int n = radio.playlist.size();

                    for (int i = 0; i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String fromUri = item.uri;

                            if (radio.audioCacheService.isCached(fromUri)) {
                                CacheItem ci = radio.audioCacheService.getCacheItem(fromUri);

                                if (ci.saved) {
                                    boolean exists = keep && radio.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(radio.audioCacheService.getLocalPath(ci.fileName)).exists();

                                    if (!exists) {
                                        radio.audioCacheService.setSaved(fromUri, false);
                                    }
                                    else {
                                        continue;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keep && radio.audioCacheService != null && item != null && ci.fileName != null && ci.fileName.length() > 0 && new File(radio.audioCacheService.getLocalPath(ci.fileName)).exists();

                                    if (exists) {
                                        radio.audioCacheService.setSaved(fromUri, true);
                                    }
                                    else {
                                        // File no longer exists so reset its state
                                        radio.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                if (radio.audioCacheService != null) {
                }
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boolResult = (Boolean) result;

            // The adapter is only refreshed when something changed and the task was not cancelled
            // by onStop.
            if (!isCancelled() && boolResult && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The two calls run in this order so that mergeAndDelete acts on the cache selected by
            // switchCache just before.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio92512_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio92512.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // cacheEvents is dropped together with the binding.
            cacheEvents = null;
        }
    };
    /**
     * Each tick flips the time text between visible and invisible. Callers that stop the timer set
     * the view back to VISIBLE explicitly, because it may have stopped on an invisible tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blink the time text as feedback to the user
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the updates stop
     * on pause or stop. A position of -1 shows "0:00"; setProgress clamps the -1 to the bar's
     * minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio92512.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        Radio92512.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000); // Update once per second
                    }
                }
                else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        Radio92512.this.setTimeText(TimeFormat.format(position));
                    }
                    else {
                        Radio92512.this.setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With no seek bar, the chain is posted on the time view instead, so
                        // timeCurrentView must have been looked up before this runs.
                        timeCurrentView.postDelayed(this, 1000); // Update once per second
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. With all fields set, the result is "Title (Album, Artist, Year)".
     * With only artist and year, it is "Title (Artist, Year)". Remote items get " " plus their URI
     * appended. An untitled item uses just its URI with no parenthesis. A null item gives the
     * empty string inside the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            title += year;
                        }
                    }

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            }
            else {
                String fromUri = item.uri;

                if (fromUri != null && fromUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return Radio92512.this.getString(R.string.listening_to, text);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, matching the
     * context-menu groups and onRequestPermissionsResult. The pending fields are stored first so
     * the rationale dialog and the permission callback can act on them later.
     */
    private void setMediaWithPermission(int requestCode, int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldShow) {
                String message = Radio92512.this.getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        message,
                        // Click "Ok" button
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request uses the stored pendingRequestCode, so the
                                    // result comes back to onRequestPermissionsResult under the
                                    // same code.
                                    ActivityCompat.requestPermissions(Radio92512.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        },
                        // Click "Cancel" or touch outside dialog
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                            }
                        });

                // Nothing more happens until the user answers the rationale dialog; declining or
                // cancelling clears the pending values.
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Permission is already held: the action runs at once and the pending values are
            // cleared, since no callback will follow.
            switch (requestCode) {
            case 1:
                setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * maxAge is in milliseconds and is passed to the playlist manager unchanged. The file name
     * must match the one used by savePlaylistState, expandPlaylist and the download reload intent.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.LOAD", null, this, Radio92512_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92512_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Lookup listeners call this, so the UI work is posted to the handler created with the
     * activity. The task fields are cleared first, so a state save after the lookup finishes does
     * not restore a pending lookup.
     */
    private void showTrackInfo(AudioItem item, LookupResult result) {
        gettingTrackInfo = null;
        trackInfoTask = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed rather than dismissed, so onPrepareDialog
                    // starts a fresh lookup next time dialog 3 is shown.
                    removeDialog(3);
                    String shoutCast;

                    if (result == null || result == LookupResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutCast = "";
                    }
                    else {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Show" with stream title "Song" gives "Show", two
                        // line separators, then "Song". An empty stream title leaves just "Show".
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + nl + nl + result.getSongTitle() : item.title;
                        // A non-zero status selects the online text; then come listener counts,
                        // peak, max and bitrate, one per line.
                        shoutCast = Radio92512.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                    Radio92512.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl +
                                    Radio92512.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + nl +
                                    Radio92512.this.getString(R.string.metadata_max_listeners, result.maxListeners) + nl +
                                    Radio92512.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are cleared so the dialog hides those rows; only
                    // title, stream info and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio92512.this.showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // The steps of a lookup that the track-info helpers Radio92512LookupListener..$17 take on this activity.
    void handleLookupResult(AudioItem item, LookupResult result) { showTrackInfo(item, result); }
    void finishTrackInfoRequest() { gettingTrackInfo = null; trackInfoTask = null; }
    void applyTrackInfo() { trackInfoScrollY = 0; }
    void refreshTrackInfoDialog() { supportInvalidateOptionsMenu(); }

    /**
     * Both the activity's list and the service's list are updated because they can be separate
     * instances. The mode is stored with commit, which writes synchronously, under PLAYLIST_MODE
     * in the app-wide preferences.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service is updated as well as the local list so a playing service follows the change
     * without a reload. The value is stored under REPEAT_MODE. A null or empty toastText, as the
     * options menu passes, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        String toastString = toastText;

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Exactly one of play or pause is visible. Pause appears only when the service is playing this
     * activity's playlist, so playback of another list shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The settings screen's answer arrives in onActivityResult under request code 50; the pending
     * values carry the chosen action and item there. The package URI must name this app for the
     * settings screen to open its entry.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                message,
                // Click "Ok" button
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                            startActivityForResult(intent, 50); // system settings screen returns its result to onActivityResult
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                },
                // Click "Cancel" or touch outside dialog
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });

    }

    /**
     * One Toast is reused, so repeated messages replace the visible text instead of queueing one
     * after another.
     */
    private void showToast(String text) {
        CharSequence str = text;

        if (str != null && str.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * 0xFFFFFFFF serves as "no color given": the toolbar theme's text color is used instead. If
     * the theme attribute does not resolve, color keeps its last value, initially 0xdfffffff.
     */
    private void applyToolbarColor(int pc) {
        int primaryColor = pc;

        if (primaryColor == 0xFFFFFFFF) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (theme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                color = primaryColor;
            }
        }
        else {
            color = primaryColor;
        }

        tintColor = color;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (theme != 0) {
            // tintColor falls back to color when no toolbar theme resolves.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), color);
        }

        ImageView view;

        view = (ImageView) findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(color);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(color);
        }

        view = (ImageView) findViewById(R.id.stop);

        if (view != null) {
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires external storage in the "mounted" state. Live streams are refused for every sound
     * type, and a ringtone is refused on devices without telephony. Only the item, its playlist
     * folder and the type are sent to SetRingtoneService; the result arrives as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int itemId, int type) {
        String state = Environment.getExternalStorageState();

        if ("mounted".equals(state)) {
            if (playlist != null) {
                // An out-of-range itemId yields a null item and the "could not get selected item"
                // toast rather than an exception.
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String fmt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
        else {
            String fmt = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, fmt, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The item is looked up through the adapter, so the adapter must already hold this playlist.
     * The service is started before binding, so it keeps running after onStop unbinds.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        RecyclerView recyclerView = this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemIndex);

            startService(intent); // Make sure service is started

            // updateNowPlaying only writes the title while titleView is null, so clearing it
            // forces the new track's title to show.
            titleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        default:
            throw new IllegalArgumentException("Invalid type: "+ type);
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() +"_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return Radio92512.this.getString(R.string.Radio92512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        // The up arrow is enabled only under the "material" theme.
        boolean enabled = navigationHelper.isReachable(this, "material");
        return enabled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * resultCode is not consulted; the write-settings permission is checked again directly. If it
     * was granted, the stored action continues into the storage-permission step; otherwise the
     * pending action is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    setMediaWithPermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }

            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int viewId = v != null ? v.getId() : 0;

        if (v != null) {
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service, so pressing it takes
                    // playback over from any other list, starting at the current index or at 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause current service track
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                // Stop current service track:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they just move the local selection and redraw the list.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous(); // set current position to previous
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
            }
        }
    }

    /**
     * A matched group that ends in break still returns true at the bottom, so the event is
     * consumed even when nothing was done. Only unknown groups, and an item id of -1, reach the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed = false;
        Intent intent = null;

        int itemId = item.getItemId();

        if (itemId != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1:
                // Write-settings permission is checked first; setMediaWithPermission then checks
                // storage permission, so a ringtone needs both.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(1, itemId);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                }
                else {
                    break;
                }
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(2, itemId);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                }
                else {
                    break;
                }
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaWithPermission(3, itemId);
                        return true;
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                }
                else {
                    break;
                }
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null) {
                            String text = getNowPlayingText(audioItem);

                            // A zero-length text falls back to naming the app.
                            if (text.length() == 0) {
                                text = Radio92512.this.getString(R.string.listening_to, AppInfo.getName(Radio92512.this, accentColor));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }

                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Opening dialog 3 triggers the lookup in onPrepareDialog, which reads
                        // gettingTrackInfo, so that field must be set before showDialog.
                        audioItem.source.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }

                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // The load and play PendingIntents use distinct request codes. Two
                        // PendingIntents with the same component and request code count as equal
                        // regardless of extras, and with flags 0 the second would reuse the first.
                        int requestCode = RequestCodes.next();
                        Playlist thisPlaylist = playlist;
                        String trackTitle = audioItem.title;

                        // sent to AudioService to play the track once it has been downloaded
                        Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

                        if (thisPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        // The extras let the service find and reload this playlist before playing
                        // the track once the download completes.
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92512_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio92512_PlaylistManager.createLoadIntent(this, "Radio92512_playlist.json"); // to reload playlist

                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                // When bound, the cache service is called directly. Otherwise the
                                // same request is sent as a start intent carrying the same
                                // autoplay PendingIntent.
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", playPendingIntent); // sent when the download completes

                                startService(intent);
                            }

                            processed = true;
                            break;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                        return true;
                    }
                }

                break;
            case 12:
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                            boolean play = false;
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", play);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            }
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(itemId);
                processed = true;
                break;
            case 16:
                // Pause and stop only act when the chosen row is the current track of the playlist
                // the service is playing; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                    return true;
                }

                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track, the service position is reset as well as the stored
                    // progress; other tracks only have their stored progress zeroed, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.reset();
                        processed = true;
                        int progress = 0;

                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), progress);
                        }
                    }
                    else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemId), 0);
                            processed = true;
                        }
                    }

                    if (processed) {
                        RecyclerView recyclerView = this.recyclerView;
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                        return true;
                    }
                }

                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        return true;
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
            }

            if (processed) {
                getEventName();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The ViewStub must be inflated before the findViewById calls below, because the play, pause
     * and stop buttons come from the inflated controls layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio92512_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps whatever id its own layout gives it.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();

            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // bind to buttons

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
        recyclerView.setHasFixedSize(true); // optimization

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getThemeColor(this);
        }

        boolean trackInfoShowing = false;

        // Every key read here must match onSaveInstanceState exactly, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A lookup that was in progress counts as the info dialog showing, so the playlist
            // below is loaded with a max age of 0.
            if (gettingTrackInfo != null) {
                trackInfoShowing = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent thisIntent = getIntent();

        if (thisIntent != null && savedInstanceState == null) {
            autoPlayTrack = thisIntent.getIntExtra("AutoPlayTrack", -1);
            thisIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-playing the first track is always off here; only an AutoPlayTrack extra of 0 or
        // more starts playback.
        autoPlayFirst = false;

        // A load already running is not started twice. Expandable playlists are loaded through the
        // manager service; fixed ones are built at once from the resource arrays.
        if (!Radio92512_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio92512_track_types, R.array.Radio92512_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                boolean showingTrackInfo = this.showingTrackInfo;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. With the info dialog up, 0 is
                // passed instead.
                long maxAge = (!showingTrackInfo && !trackInfoShowing) ? 24L * 60L * 60L * 1000L : 0L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92512/radio_playlist_459998_260045_92512";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Radio92512_track_files, R.array.Radio92512_track_titles, R.array.Radio92512_track_descriptions, R.array.Radio92512_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id that isSameAs compares, so it must stay
                // the same across launches for the service's playlist to be recognised.
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation, the flags restored from the bundle are kept; they are only
            // recomputed on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio92512_track_types, R.array.Radio92512_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion still in progress gets its refresh spinner back.
            if (Radio92512_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // 0xFFFFFFFF asks applyToolbarColor to take the color from the toolbar theme.
        int toolBarColor = 0xFFFFFFFF;
        applyToolbarColor(toolBarColor);
    }

    /**
     * Dialog 2 shows the track info and dialog 3 the lookup progress. Both ways of closing dialog
     * 2 clear showingTrackInfo, so it is not reopened after a state restore.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;

        switch (id) {
        case 2:
            trackInfoView =  LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            d = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        case 3:
            ProgressDialog progd = new ProgressDialog(this);
            progd.setMessage(getString(R.string.getting_track_info));
            progd.setIndeterminate(true);
            progd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling aborts the running lookup and removes the dialog, so the next
                    // show starts a new lookup.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(3);
                    }
                }
            });
            d = progd;
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }

        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // disable share if needed
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int drawableResId = R.drawable.ic_share_black_24dp;
                    item.setIcon(drawableResId);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only when a refresh action is wanted. refreshPending means
        // startRefresh ran before the menu existed, so the spinner is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefresh();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    /**
     * onSaveInstanceState has already run by now, so clearing gettingTrackInfo does not affect the
     * saved state.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean processed = false;

        switch (id) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
                processed = true;
            }

            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                processed = true;
            }

            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                processed = true;
            }

            break;
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
        case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
        case R.id.share:
            {
                String messageForShare = "";

                // Service data is used while the service has a track, even one from another
                // playlist. Otherwise the list's current item is used, and when nothing is
                // available the app name is shared.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        messageForShare = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    boolean isStream = audioItem != null && audioItem.isRemote();

                    if (isStream) {
                        if (messageForShare.length() > 0) {
                            messageForShare += " ";
                        }

                        messageForShare += audioItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        messageForShare = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (messageForShare.length() == 0) {
                    messageForShare = Radio92512.this.getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, messageForShare);
                startActivity(intent);
                processed = true;
            }

            break;
        case R.id.stop:
            // Stop current service track:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            processed = true;
            break;
        case R.id.refresh:
            // The list position and player state are saved before the playlist is rebuilt.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
        default:
            break;
        }

        boolean result;

        if (processed) {
            result = true;
        }
        else {
            boolean defaultHandling = super.onOptionsItemSelected(item);

            if (defaultHandling) {
                result = true;
            }
            else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Scroll position and player state are written on every pause, so refreshPlaylistView can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * onPrepareDialog runs on every showDialog. For id 2 it fills in the view and hides each
     * section whose text is empty. For id 3 it starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                TextView gotTextView;
                View v;

                tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    String title = trackInfoTitle;

                    if (title != null && title.length() > 0) {
                    }
                    else {
                        title = Radio92512.this.getString(R.string.track_has_no_title);
                    }

                    tv.setText(title);
                }

                v = trackInfoView.findViewById(R.id.artist_heading);
                View gotView = trackInfoView.findViewById(R.id.artist_line);
                gotTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.VISIBLE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setText(trackInfoArtist);
                        gotTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.GONE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.album_heading);
                gotView = trackInfoView.findViewById(R.id.album_line);
                gotTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.VISIBLE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setText(trackInfoAlbum);
                        gotTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.GONE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.year_heading);
                gotView = trackInfoView.findViewById(R.id.year_line);
                gotTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.VISIBLE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setText(trackInfoYear);
                        gotTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.GONE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                gotView = trackInfoView.findViewById(R.id.shoutcast_line);
                gotTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.VISIBLE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setText(trackInfoShoutcast);
                        gotTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.GONE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                gotView = trackInfoView.findViewById(R.id.description_line);
                gotTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null && trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.VISIBLE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setText(trackInfoDescription);
                        gotTextView.setVisibility(View.VISIBLE);

                        // scroll to previous position
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            // The scroll is posted because the text has just been set and the view
                            // has not been laid out, so an immediate scrollTo could be lost.
                            scroll.post(new Runnable() {
                                public void run() {
                                    int x = 0;
                                    int y = trackInfoScrollY;
                                    scroll.scrollTo(x, y);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (gotView != null) {
                        gotView.setVisibility(View.GONE);
                    }

                    if (gotTextView != null) {
                        gotTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = gettingTrackInfo;

            if (item != null) {
                boolean isStream = item.source.isLiveStream();

                if (isStream) {
                    // Live streams are queried for stream metadata; otherwise they show only the
                    // title and description.
                    if (isNewBadHtml(item.uri)) {
                        gettingTrackInfo = item;

                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new Radio92512LookupListener(this, item));
                        trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, LookupResult.empty());
                    }
                }
                else {
                    AudioItem audioItem = item;

                    gettingTrackInfo = audioItem;
                    TrackInfoListener listener = new Radio92512TrackInfoListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String fromUri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" with uri "a.mp3" gives "music/a.mp3". A null
                            // or empty folder uses the uri alone.
                            String fileUri = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
                            // openFd only works for assets stored uncompressed; a compressed or
                            // missing asset throws and ends up in the catch below.
                            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUri) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Radio92512FallbackTrackInfo(this, item));
                            }
                        }
                    }
                    else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Radio92512ErrorToast(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setMediaWithPermission. The pending values are cleared after
     * every result, granted or not, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * When returning to an expandable playlist, status EXPANDED triggers a new expansion and SAVED
     * reloads with the one-day max age. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio92512_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                loadPlaylist(maxAge);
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
        // Set on a configuration change and cleared again in onPause.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match the reads in onCreate. The scroll offset is read from the live dialog
     * view at save time; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is pending; its presence on restore reopens the
        // lookup path.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);

            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY",  trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",  trackInfoTitle);
        outState.putString("TrackInfoAlbum",  trackInfoAlbum);
        outState.putString("TrackInfoArtist",  trackInfoArtist);
        outState.putString("TrackInfoYear",  trackInfoYear);
        outState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
        outState.putString("TrackInfoDescription",  trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // serviceBinding prevents a second bind while a connection is still pending.
        // BIND_AUTO_CREATE creates the service but does not start it; playTrack starts it.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!audioCacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Receivers are registered here and unregistered in onStop; each null check keeps a
        // receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = Radio92512.this.new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = Radio92512.this.new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = Radio92512.this.new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refresh the player controls with the current service state
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Playlist state is saved only when the manager is not already saving or expanding, so two
        // writes of the same file do not overlap.
        if (playlistExpandable && !Radio92512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding does not stop the service once playTrack has started it, so playback continues
        // in the background.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefresh();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int toolbarRgb) {
        // 0xFFFFFFFF means no swatch, so the controls panel keeps its background; the toolbar
        // color is applied either way.
        if (rgb != 0xFFFFFFFF) {
            toolbarColor = rgb;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);

            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(toolbarRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so another
     * list's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String typeString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra, so the service must send
                // PlayerState constant names.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(typeString);

                switch(state) {
                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);

                    // Stopping the blink can leave the text invisible, so visibility is restored.
                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    break;
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }

                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    // A real title is cleared on stop; the "no track" text is left in place.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        Radio92512.this.setTrackTitle("");
                    }

                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeCurrentView != null) {
                        blinkTimer.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;
                default:
                    break;
                }

                // Every state change redraws the list so row indicators follow the player.
                RecyclerView recyclerView = Radio92512.this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                }
                else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");

                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Radio92512.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced, or the comparison
                // would be made against the new list. A service with no playlist at all also
                // counts as playing ours, so the loaded list is handed to it below.
                boolean wasServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio92512.this.getShuffleMode();
                // Get the playlist loaded by the PlaylistManager
                Playlist loadedPlaylist = Radio92512_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio92512.this.playlist = loadedPlaylist;
                    // Repeat is forced to OFF and shuffle is taken from getShuffleMode on every
                    // load, so modes stored inside the loaded playlist never carry over.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    Radio92512.this.refreshPlaylistView();
                    // Only the LOADED path saves here; the expand request asks the manager to save
                    // after expanding.
                    savePlaylistState();

                    if (wasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio92512.this.updateNowPlaying();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same ordering rule as the LOADED case: this is decided before the field is
                // overwritten.
                boolean wasServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio92512.this.getShuffleMode();
                Playlist loadedPlaylist = Radio92512_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    Radio92512.this.playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    Radio92512.this.refreshPlaylistView();

                    if (wasServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh spinner always ends on an
                // EXPANDED broadcast.
                Radio92512.this.stopRefresh();
            }
            else if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus constant
                    // name, so the manager must send enum names only.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio92512.this.stopRefresh();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track position where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    // If the service is playing some other playlist, the method returns before
                    // setPlaylist, so the new list is not pushed and the other playback continues.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex(); // Current index in current track list

                    // The service index is trusted only while it still points at the item the
                    // service is actually playing. Otherwise that item is searched for in the new
                    // list, first by item equality and then by URI. Example: the service says
                    // index 4, but the playing track now sits at 2 in the reloaded list, so 2 is
                    // used.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);

                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copied so that savePlaybackState and the list rows see the service's playing,
                // paused or stopped state on the new instance.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The start intent uses the application context. A skeleton playlist is stored in the manager
     * before the service starts, because the manager works on that current playlist. The spinner
     * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio92512_PlaylistManager.class); // uses the application context

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92512/radio_playlist_459998_260045_92512";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        Radio92512_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92512_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92512_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92512_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92512_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92512_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefresh();
    }

    /**
     * The adapter is created only once; later calls swap its playlist. The scroll position comes
     * from the listIndex written by savePlaybackState to the same activity preferences.
     */
    private void refreshPlaylistView() {
        RecyclerView recyclerView = this.recyclerView;

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio92512.this, Radio92512.this, Radio92512.this, playlist, R.layout.audio_list_row_radio92512));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean wasServicePlaylist;

            if (autoPlayTrack >= 0) {
                wasServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on a different playlist. A paused track of this playlist is never
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !wasServicePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                wasServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !wasServicePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this shared file, while list position and player state go
     * to the activity's own preferences.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (modeName != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible; 0 is stored
     * then. playlist.playerState must be non-null for name().
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            SharedPreferences prefs;
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex",  listIndex);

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
     * True only when the service holds a playlist with the same identity as ours, judged by
     * isSameAs; most player UI updates depend on this.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Below API 23, WRITE_SETTINGS is granted at install time, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean result = Settings.System.canWrite(this);
            return result;
        }
        else {
            return true;
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshPending and carried out by
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        boolean pending = false;
        MenuItem item = refreshItem;

        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            pending = false;
        }
        else {
            pending = true;
        }

        refreshPending = pending;
    }

    private void stopRefresh() {
        MenuItem item = refreshItem;

        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }

        refreshPending = false;
    }

    /**
     * Only acts while the service plays this playlist. The title is written only when titleView is
     * null. The progress chain is started after 1000 ms while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    Radio92512.this.setTimeText(TimeFormat.format(position));
                }
                else {
                    Radio92512.this.setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000); // Update once per second
                    }
                }
            }
            else {
                Radio92512.this.setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored in the manager before the service is started, because the save works
     * on that current playlist.
     */
    private void savePlaylistState() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app459998.Radio92512.PlaylistManager.action.SAVE", null, this, Radio92512_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92512_playlist.json");
        Radio92512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

}
