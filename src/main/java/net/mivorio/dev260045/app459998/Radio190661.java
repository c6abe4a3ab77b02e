/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests as intents to a bound AudioService, while
 * the toolbar controls mirror that service's state. onStart binds the audio and cache services and
 * registers three local broadcast receivers, and onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds and unregisters, so code that touches audioService or audioCacheService
 * has to tolerate null or stale references around those calls. A fixed playlist is built straight
 * from resource arrays in onCreate, while an expandable one comes from the
 * Radio190661_PlaylistManager service, whose broadcasts PlaylistManagerReceiver turns into a new
 * playlist for the list and the service. Context menu entries let a track become a ringtone,
 * notification or alarm sound after permission checks, share it, manage its cache entry or fetch
 * its details into a dialog.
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

public class Radio190661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Static helper shared by every instance of this screen; in this class only isParentReachable
     * uses it, passing the material key.
     */
    private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

    /**
     * Created in onCreate; savePreferences reads the first fully visible row from it and
     * updateList scrolls back to that stored row.
     */
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * The playlist this screen shows. It is replaced as a whole when the manager broadcasts a
     * loaded or expanded playlist, and onServiceConnected swaps in the service's own instance when
     * isSameAs holds, so screen and service then share one object and its current index.
     */
    private Playlist playlist;

    private ServiceStatusTask cacheObserver;

    /**
     * Found lazily by resetProgress and set to null in onStop; progressUpdater and
     * AudioServiceReceiver fall back to updating only the time text while it is null.
     */
    private SeekBar seekBar;

    private TextView timeText;

    /**
     * Cached title view. playTrack and onStop set it to null, and updatePlaybackState only reloads
     * the title from the service's now-playing text while it is null, so clearing it forces that
     * refresh on the next call.
     */
    private TextView trackTitleText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * One Toast is reused by showToast, so a quick series of shuffle or repeat changes updates the
     * text of the same toast.
     */
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so between onStop
     * and the next connection it still refers to the last service even though serviceBound is
     * false.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheServiceBound;

    /**
     * Cache service from the second binding. Most cache actions in onContextItemSelected call it
     * directly when it is set and otherwise send an intent with the same data to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private int displayRotation;

    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog run there and may change dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Started on each cache service connection and cancelled in onStop; its loop checks
     * isCancelled between items.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;

    /**
     * Tint for play, pause, stop, title and time; the constructor gives a fixed start value and
     * applyToolbarColors replaces it with the toolbar theme's text color or the swatch color.
     */
    private int controlColor;

    private int contrastColor;

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state and
     * compared with the no_track string to decide whether a stop or a now-playing change blanks
     * the title.
     */
    private String statusText;

    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or onStop;
     * bindingService is set before each bindService call so onStart does not bind again while a
     * bind is pending.
     */
    private boolean serviceBound = false;

    private boolean bindingService = false;

    /**
     * Feature switches fixed in the constructor: they decide which context menu entries
     * onCreateItemContextMenu adds, whether onContextItemSelected acts on them, and whether the
     * share action stays in the options menu.
     */
    private boolean ringtoneEnabled;

    private boolean notificationSoundEnabled;

    private boolean alarmSoundEnabled;

    private boolean shareTrackEnabled;

    private boolean shareActionEnabled;

    // true while the blinking time text is hidden
    private boolean blinkHidden;

    /**
     * Refresh item, held only while needRefreshAction is true. Expanding its action view shows
     * progress during expansion and hideRefresh collapses it again.
     */
    private MenuItem refreshItem;

    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, otherwise -1. It is
     * consumed once, by onServiceConnected or by updateList, whichever first finds both a playlist
     * and a service.
     */
    private int autoPlayTrack;

    /**
     * Request to start track 0, checked after autoPlayTrack; onCreate resets it to false and every
     * consumer clears it after use.
     */
    private boolean autoPlayFirst;

    private boolean retainingInstance;

    /**
     * Remembers that refresh progress was asked for while the menu item did not exist yet;
     * onCreateOptionsMenu then calls updateRefreshItem. It is saved with the instance state so the
     * request survives recreation.
     */
    private boolean startProgressWhenActionReady;

    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is set.
     */
    private boolean needRefreshAction;

    /**
     * Whether the playlist comes from the manager service. It decides whether onStop saves the
     * json and whether onRestart reloads or expands.
     */
    private boolean playlistIsExpandable;

    /**
     * Track-info dialog state. showTrackInfo and the lookup listeners fill the strings,
     * onPrepareDialog reads them into dialog 2, and onSaveInstanceState stores all of them so the
     * dialog content survives recreation.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item being looked up and the task doing it; both are set to null when the lookup ends or is
     * cancelled, and pendingItem is also saved with the instance state.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Uri compared by isNewHtml: a live stream whose uri equals it skips the metadata fetch and
     * the dialog opens with an empty result. It is saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * -1 means not yet resolved; onCreate fills it from the theme, and the share actions pass it
     * to AppInfo.getName when no track text exists.
     */
    int accentColor = -1;

    /**
     * Set-as request kept across the rationale dialog, the system permission prompt and the
     * write-settings screen; -1 in both fields means nothing is pending, and the result callbacks
     * reset them to -1.
     */
    private int pendingRequestType;

    private int pendingTrackIndex;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Binding callback for AudioService. On connect it adopts the service playlist when it is the
     * same list, or hands this screen's playlist to a service that has none, then runs any pending
     * auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder, so this connection only works with a service in
            // the same process.
            Radio190661.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio190661.this.serviceBound = true;
            // Refreshes title, time and buttons now that the service can be asked for its state.
            Radio190661.this.updatePlaybackState();
            // A paused player makes the time text blink again; onStop stops the blinking before
            // unbinding.
            if (Radio190661.this.audioService != null && Radio190661.this.isPlayingThisPlaylist()
                    && Radio190661.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Radio190661.this.startBlinking();
            }
            // With no playlist yet the auto-play flags stay set, and updateList consumes them once
            // the manager delivers the list.
            if (Radio190661.this.playlist != null && Radio190661.this.audioService != null) {
                Playlist servicePlaylist = Radio190661.this.audioService.getPlaylist();
                // A non-empty service playlist that is not the same list is left untouched: the
                // service keeps playing its own list and this screen only shows its own.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio190661.this.playlist.isSameAs(servicePlaylist)) {
                        // Using the service's instance means index and player state changes made
                        // by the service show up in this screen's list without copying.
                        Radio190661.this.playlist = servicePlaylist;
                        Radio190661.this.audioService.playerType = 3;
                        Radio190661.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio190661.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist receives this screen's list, so later
                    // play requests from here have a list to index into.
                    Radio190661.this.audioService.setPlaylist(Radio190661.this.playlist);
                    Radio190661.this.audioService.playerType = 3;
                    Radio190661.this.audioService.setAutoPlay(false);
                }
                // An explicit track wins over autoPlayFirst; both flags are cleared so a later
                // reconnection does not start playback again.
                if (Radio190661.this.autoPlayTrack >= 0) {
                    Radio190661.this.playTrack(Radio190661.this.autoPlayTrack);
                    Radio190661.this.autoPlayTrack = -1;
                    Radio190661.this.autoPlayFirst = false;
                    return;
                }
                if (Radio190661.this.autoPlayFirst) {
                    Radio190661.this.playTrack(0);
                    Radio190661.this.autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its last value until onDestroy.
            Radio190661.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio190661.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio190661.this.cacheServiceBound = true;
            // Switches the service to audio_cache.dat and then calls mergeAndDelete with this
            // screen's own cache file name; both run on every connection, before the sync task
            // reads any entry.
            Radio190661.this.audioCacheService.switchCache("audio_cache.dat");
            Radio190661.this.audioCacheService.mergeAndDelete("Radio190661_cache.dat");
            // The list's cache states are reconciled once the service is there; onStop cancels it.
            Radio190661.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            Radio190661.this.cacheSyncTask.activity = Radio190661.this;
            Radio190661.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio190661.this.cacheServiceBound = false;
            // Cleared together with the binding flag so onStart binds again after the service goes
            // away.
            Radio190661.this.cacheObserver = null;
        }
    };

    // toggles the time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio190661.this.timeText != null) {
                TextView view;
                int visibility;
                // Alternates VISIBLE (0) and INVISIBLE (4) on each tick; INVISIBLE keeps the
                // text's space, so the controls do not shift while it blinks.
                if (Radio190661.this.blinkHidden) {
                    view = Radio190661.this.timeText;
                    visibility = 0;
                } else {
                    view = Radio190661.this.timeText;
                    visibility = 4;
                }
                view.setVisibility(visibility);
                Radio190661.this.blinkHidden = !Radio190661.this.blinkHidden;
            }
        }
    });

    /**
     * One-second position poll that reposts itself only while the service reports playing, so the
     * loop ends by itself after pause or stop; updatePlaybackState posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio190661.this.audioService != null) {
                if (Radio190661.this.seekBar != null) {
                    int position = Radio190661.this.audioService.getPosition();
                    // A position of -1 means no position and shows as 0:00; the seek bar still
                    // receives -1, which ProgressBar clamps to its lowest value.
                    if (position != -1) {
                        Radio190661.this.seekBar.setProgress(position);
                        Radio190661.this.setTimeText(TimeFormat.format(position));
                    } else {
                        Radio190661.this.seekBar.setProgress(position);
                        Radio190661.this.setTimeText("0:00");
                    }
                    if (Radio190661.this.audioService.isPlaying()) {
                        // The next run is posted on the seek bar here and on the time text in the
                        // branch below, whichever view exists.
                        Radio190661.this.seekBar.postDelayed(Radio190661.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes.
                int position = Radio190661.this.audioService.getPosition();
                if (position != -1) {
                    Radio190661.this.setTimeText(TimeFormat.format(position));
                } else {
                    Radio190661.this.setTimeText("0:00");
                }
                if (Radio190661.this.audioService.isPlaying()) {
                    Radio190661.this.timeText.postDelayed(Radio190661.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share sentence for one item from title, artist, album, year and, for remote
     * items, the uri. Example with title T, artist A, no album, year Y: T (A, Y); with album B and
     * no artist: T (B). A remote item then gets a space and its uri appended. With no title the
     * uri alone is used, and with neither the text stays empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty on this path, so a remote item always gets a space before
                // its uri.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The text is always passed through the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Carries out a set-as request once WRITE_EXTERNAL_STORAGE is granted. Request types 1, 2 and
     * 3 become ringtone types 1, 2 and 4, the values getRingtoneTypeName names ringtone,
     * notification sound and alarm sound. The request type doubles as the permission request code
     * so onRequestPermissionsResult can resume the same action with pendingTrackIndex.
     */
    private void requestSetAs(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 when the permission is granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the confirm dialog comes first: OK (-1) asks the system,
            // while Cancel (-2), any other button or cancelling the dialog drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio190661.this.pendingRequestType = -1;
                                Radio190661.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio190661.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio190661.this.pendingRequestType);
                                return;
                            default:
                                Radio190661.this.pendingRequestType = -1;
                                Radio190661.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio190661.this.pendingRequestType = -1;
                        Radio190661.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask directly and leave the pending fields for
                // onRequestPermissionsResult to use and clear.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Permission already held: act at once, then clear the pending pair; an unknown type
            // matches no case and only clears.
            switch (requestType) {
                case 1:
                    this.startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.startSetRingtone(trackIndex, 4);
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load Radio190661_playlist.json, passing maxAgeMillis as an
     * extra. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, the latter making the screen expand from resources instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.action.LOAD", (Uri) null, this, Radio190661_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio190661_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, so the listener tells them apart by its which
     * argument: -1 for OK and -2 for Cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Fills the track-info fields from a lookup result and shows dialog 2. The lookup fields are
     * cleared at once; the dialog work is posted to the handler, which removes progress dialog 3
     * first. Artist, album and year are always blank on this path, so onPrepareDialog hides those
     * sections.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio190661.this.removeDialog(3);
                    String shoutcastText;
                    // A null or empty result gives only the item title and no Shoutcast section.
                    if (result != null && result != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the station title, a blank
                        // line, then the song title.
                        if (result.getSongTitle().length() > 0) {
                            Radio190661.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            Radio190661.this.trackInfoTitle = item.title;
                        }

                        // Status 0 selects the offline string; the other lines give current and
                        // unique listeners, peak, maximum and bitrate, joined by the platform line
                        // separator.
                        shoutcastText = Radio190661.this.getString(result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSeparator + Radio190661.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + lineSeparator + Radio190661.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + lineSeparator + Radio190661.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + lineSeparator + Radio190661.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    } else {
                        Radio190661.this.trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    Radio190661.this.trackInfoShoutcast = shoutcastText;
                    Radio190661.this.trackInfoArtist = "";
                    Radio190661.this.trackInfoAlbum = "";
                    Radio190661.this.trackInfoYear = "";
                    Radio190661.this.trackInfoDescription = item.description;
                    // A new lookup opens at the top; onSaveInstanceState captures later scrolling.
                    Radio190661.this.trackInfoScrollY = 0;
                    Radio190661.this.showingTrackInfo = true;
                    Radio190661.this.showDialog(2);
                    Radio190661.this.isNewHtml(item.uri);
                }
            });
        }

    }

    // The steps of a lookup that the track-info helpers Radio190661LookupListener..$17 take on this activity.
    static void showTrackInfo(Radio190661 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
    /**
     * Clears both lookup fields without closing any dialog.
     */
    static void resetLookupState(Radio190661 radio) { radio.pendingTask = null; radio.pendingItem = null; }
    /**
     * Only the stored scroll offset is reset; onPrepareDialog applies it the next time dialog 2 is
     * prepared.
     */
    static void refreshTrackInfoViews(Radio190661 radio) { radio.trackInfoScrollY = 0; }
    /**
     * Makes the options menu rebuild through onCreateOptionsMenu.
     */
    static void refreshMenuItems(Radio190661 radio) { radio.supportInvalidateOptionsMenu(); }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, then stores PLAYLIST_MODE in the shared AudioActivity preferences with a
     * synchronous commit. A null or empty message shows no toast, which the options menu entries
     * use.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Unlike shuffle, the service receives repeat through setRepeatMode instead of a playlist
     * field; the mode is stored as REPEAT_MODE next to PLAYLIST_MODE and the toast follows the
     * same null-or-empty rule.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Keeps one of play and pause visible. Pause shows only when playing is true and the service
     * is on this playlist, so playback of another list leaves play visible here. Both views are
     * looked up lazily, so a call before the layout exists changes nothing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, so such
     * a live stream goes straight to the empty result.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Needs the cache service: it maps the cache file name to a local path through the service and
     * checks that the file exists. Null or empty names give false.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getLocalPath(path)).exists();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its current track. If
     * the service playlist neither matches this screen's playlist nor is the same as the new one,
     * nothing changes, so another list keeps playing. A missing service playlist gets the new one
     * directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service's list points at index 4 but its current item is
                    // elsewhere; finding that item at 6 in the new list makes 6 the index, while a
                    // lookup that fails everywhere gives -1, which isValidIndex rejects, so the
                    // new list keeps its own index.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes over the service's player state, so its rows can show
                // the current state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Explains why write-settings access is needed; OK opens the system MANAGE_WRITE_SETTINGS
     * screen for this package with request code 50, and onActivityResult resumes the saved request
     * from there. Cancel or dismissing drops it.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio190661.this.pendingRequestType = -1;
                        Radio190661.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
                        Radio190661.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio190661.this.pendingRequestType = -1;
                        Radio190661.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio190661.this.pendingRequestType = -1;
                Radio190661.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Finds the time view lazily; before the layout exists the call does nothing.
     */
    private void setTimeText(String text) {
        if (this.timeText == null) {
            this.timeText = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.timeText != null) {
            this.timeText.setText(text);
        }

    }

    /**
     * Tints play, pause and stop and colors the title and time text. A color of -1 means take the
     * text color of the toolbar theme; if that theme attribute is missing, controlColor keeps its
     * previous value. contrastColor starts as controlColor and becomes the theme's tint for it
     * when the theme resolves.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }

        this.contrastColor = this.controlColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.contrastColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), this.controlColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks the request and hands the item to SetRingtoneService. Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and for ringtone type 1 a
     * device with telephony. Each failure shows a long toast naming the problem; success sends the
     * item, the playlist folder and the ringtone type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Selects index in the playlist, gives the whole playlist to the service and sends its play
     * action with that index. Nothing is sent when the adapter has no item there or the service is
     * not connected, but the playlist's index has already moved. If not yet bound, the same intent
     * also binds, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes updatePlaybackState reload the title from the
            // service.
            trackTitleText = null;
            if (!serviceBound) {
                bindingService = true;
                // Flag 1 is BIND_AUTO_CREATE.
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * statusText records the text even before the view exists, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Turns ringtone type 1, 2 or 4 into its display name; any other value throws
     * IllegalArgumentException, so callers only pass the types startSetRingtone receives.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    nameId = R.string.ringtone;
                    break;
                case 2:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * Builds the lowercase radio_event name.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. The template travels
     * through the static setLoadedPlaylist, not the intent, and must be set before startService.
     * It uses the same storage key and id as the playlist onCreate builds. The result arrives as
     * PLAYLIST_EXPANDED, and SAVE_AFTER_EXPANDING makes the manager write the json as well.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio190661_PlaylistManager.class);
        // Unlike onCreate, the expander is built without fromResources; the four resource array
        // ids travel as extras and the manager reads them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio190661/radio_playlist_459998_260045_190661";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio190661_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio190661_track_files);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio190661_track_titles);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio190661_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio190661_track_types);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio190661_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or flags it for when the menu exists.
        updateRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, scrolls to the saved row,
     * then consumes a pending auto-play request. Auto-play starts only when the service is
     * stopped, or paused on a different list, so a playing service is left alone. Without a
     * playlist or service the flags stay set for onServiceConnected.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190661));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // listIndex is written by savePreferences; a missing value starts at row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request runs at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Preferences shared under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks up the shuffle mode from this screen's playlist, then from the service, then falls
     * back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Writes to the activity's own preferences: the first fully visible row (-1, meaning none,
     * becomes 0), the playlist's player state name and current index. Nothing is written before
     * onCreate creates the layout manager.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Compares playlists only, not the player state: it is true for a paused or stopped service as
     * long as its playlist is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * After stopping the timer the time text is forced visible, since the last tick may have left
     * it INVISIBLE.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeText != null) {
            blinkTimer.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * WRITE_SETTINGS became a special grant in API 23; below that the check always passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view as progress; without the item yet, the flag makes
     * onCreateOptionsMenu do it once the menu exists.
     */
    private void updateRefreshItem() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenActionReady = startLater;
    }

    /**
     * Finds the seek bar lazily, zeroes it and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Collapses the progress view and drops any request waiting for the menu.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes title, time and buttons only when the service is on this playlist; otherwise the
     * controls stay as they are. While playing it posts the one-second position poll.
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying() && timeText != null) {
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through setLoadedPlaylist, set before startService. The result arrives
     * as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.action.SAVE", null,
                this, Radio190661_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio190661_playlist.json");
        // The manager reads the playlist from this static slot, not from the intent.
        Radio190661_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * A row tap plays that row; negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * Group ids encode the action and the item id carries the track index, which
     * onContextItemSelected reads back. Track info (group 6) appears only when the item exists,
     * and the ringtone entry also needs telephony. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareTrackEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Defaults: ringtone, notification and alarm entries off, share entries on; -1 marks no
     * pending request, no auto-play track and an unknown rotation.
     */
    public Radio190661() {
        this.controlColor = -536870913;
        this.contrastColor = -536870913;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareTrackEnabled = true;
        this.shareActionEnabled = true;
        this.blinkHidden = false;
        this.displayRotation = -1;
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
        this.autoPlayTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio190661_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen opened by requestWriteSettings. If access
        // is now granted, the saved request resumes at requestSetAs, which then checks storage
        // permission; otherwise it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetAs(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and sends its play action for the playlist's current
     * index, or 0 without a playlist; pause and stop send their actions. Previous and next go to
     * the service only when it plays this playlist; otherwise they only move the local selection
     * and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles
                // between two modes.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from this
                // screen's playlist; without one it starts at OFF and moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }

    }

    /**
     * The item id is the track index and the group id the action. An id of -1 goes to the
     * superclass. Group 6 starts a track-info lookup, groups 1 to 3 set ringtone, notification or
     * alarm sound, group 4 shares, and groups 11 to 19 handle playback and the cache entry for
     * that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean adapterChanged = false;
                groups:
                switch (groupId) {
                    case 1:
                        // A disabled feature breaks out and the method still returns true at the
                        // end.
                        if (this.ringtoneEnabled) {
                            // Setting a system sound needs write-settings access, so without it
                            // the user is sent to that screen first and the request resumes from
                            // onActivityResult.
                            if (this.canWriteSettings()) {
                                this.requestSetAs(1, itemId);
                                return true;
                            }

                            this.requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(2, itemId);
                                return true;
                            }

                            this.requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestSetAs(3, itemId);
                                return true;
                            }

                            this.requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareTrackEnabled) {
                            int errorId;
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    String description = this.describeItem(item);
                                    String shareText = description;
                                    // An empty description falls back to the app name, resolved
                                    // with accentColor.
                                    if (description.length() == 0) {
                                        shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                                    }

                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    // Failures show a toast and fall through to return true
                                    // without sharing.
                                    errorId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                errorId = R.string.error_no_playlist;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    // Group 11 handles downloadable items that are not live
                                    // streams: it builds a play intent for this track and
                                    // playlist, wraps it in a PendingIntent and passes it with a
                                    // download request that has autoplay on.
                                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                        // Each PendingIntent gets its own code from
                                        // RequestCodes.next; PendingIntents that match in request
                                        // code and intent are treated as one by the system.
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = item.title;
                                        Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", (Uri) null, this, AudioService.class);
                                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }

                                        // Besides track index and player type, the play intent
                                        // carries the playlist id, the manager's action prefix, an
                                        // optional title and a PendingIntent that loads
                                        // Radio190661_playlist.json.
                                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio190661_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio190661_PlaylistManager.createLoadIntent(this, "Radio190661_playlist.json");
                                        playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        // A null PendingIntent shows an error toast and ends
                                        // handling.
                                        if (autoplayIntent != null) {
                                            // A bound cache service is called directly; otherwise
                                            // a DOWNLOAD intent with the same uri, autoplay flag
                                            // and PendingIntent starts AudioCacheService.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    // Group 12 queues a download without autoplay, under the same
                                    // item rules as group 11.
                                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(item.uri);
                                            return true;
                                        }

                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Group 13 cancels a download only through a bound cache service.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        this.audioCacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the track.
                                this.playTrack(itemId);
                                break;
                            case 16:
                                // Pause and stop act only on the current track of the playlist the
                                // service plays; other tracks break out and still return true.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass());
                                    this.startService(pauseIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass());
                                    this.startService(stopIntent);
                                    return true;
                                }
                                break groups;
                            // Group 18 resets playback of the current track and calls setProgress2
                            // with 0 for its uri; for another track only setProgress2 runs, and
                            // that needs the cache service. The list is redrawn when either
                            // happened.
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.reset();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        }
                                        adapterChanged = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress2(this.playlist.getUri(itemId), 0);
                                        adapterChanged = true;
                                    }

                                    if (adapterChanged) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Group 19 deletes the cache entry, directly or through a DELETE
                                // intent.
                                if (this.playlist != null) {
                                    AudioItem item = this.playlist.getItem(itemId);
                                    if (item != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCache(item.uri);
                                            return true;
                                        }

                                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Unknown groups go to the superclass.
                                return super.onContextItemSelected(menuItem);
                        }

                        // Only cases that leave the inner switch with a plain break (groups 11, 14
                        // and 15) reach these analytics calls.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                // Remembers the item and opens progress dialog 3; onPrepareDialog then starts the
                // lookup for pendingItem.
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio190661_activity_title);
        // The radio controls layout is inflated into the stub; if inflation returns null the stub
        // is hidden.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play, pause and stop all route clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The adapter is attached later by updateList, once a playlist exists.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restores dialog, status and refresh state saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null && savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh start, so recreation does not replay the
            // request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from json with a one-day
        // limit (86400000 ms, 24 × 60 × 60 × 1000), or 0 while track info is shown or being
        // fetched; a fixed playlist is built from resource arrays at once. While the manager is
        // busy, its broadcast delivers the result later.
        if (!Radio190661_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio190661_track_types, R.array.Radio190661_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                } else {
                    maxAgeMillis = 0L;
                }

                this.loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio190661/radio_playlist_459998_260045_190661";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio190661_track_files, R.array.Radio190661_track_titles, R.array.Radio190661_track_descriptions, R.array.Radio190661_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.id = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags take the same value, so the refresh action exists exactly when the
                // playlist is expandable.
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio190661_track_types, R.array.Radio190661_track_files);
            }

            // Shows refresh progress while an expansion is still running.
            if (Radio190661_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // Stream 3 is STREAM_MUSIC, so the volume keys change playback volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme until the swatch arrives.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 inflates the track-info view and keeps it in trackInfoView for
            // onPrepareDialog; both OK and cancel clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio190661.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio190661.this.showingTrackInfo = false;
                    }
                }).create();
            // Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup
            // and removes the dialog so it is created fresh next time.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio190661.this.pendingTask != null) {
                            Radio190661.this.pendingTask.cancel(true);
                            Radio190661.this.pendingTask = null;
                            Radio190661.this.pendingItem = null;
                            Radio190661.this.removeDialog(3);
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
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Show-as-action 2 is SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
        if (this.shareActionEnabled) {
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

        // The refresh item is kept only for expandable playlists, and pending progress is applied
        // now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup keeps its listener from acting on this destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // handled set to false passes the item on to the superclass.
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so updateList can scroll back after the
                // expanded list arrives.
                this.savePreferences();
                this.expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing text plus the uri of a remote
                // current item. Example: text N and uri U give the listening_to sentence for N, a
                // space, then U.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                String shareText = text;
                // With nothing to describe, the share names the app.
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries change the mode but report unhandled, so the superclass also
                // sees them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }

            handled = false;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and current track each time the screen leaves the foreground.
        this.savePreferences();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2 each section (artist, album, year, Shoutcast, description) is shown with
        // its heading and divider only when its text is non-empty; the title falls back to
        // track_has_no_title. Nothing is changed unless the dialog is meant to be showing and its
        // view exists.
        if (id == 2) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                String title;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    title = this.trackInfoTitle;
                } else {
                    title = this.getString(R.string.track_has_no_title);
                }

                titleView.setText(title);
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the new text is laid out, so scrollTo has content to
                        // scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio190661.this.trackInfoScrollY);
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

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else {
            // Dialog 3 starts the lookup for pendingItem. Live streams use a metadata fetch unless
            // their uri equals lastBadHtml; assets are opened from the assets folder; anything
            // else is read by UrlInfoTask from its uri. Each path records the task in pendingTask
            // so cancelling the dialog can stop it.
            if (id == 3) {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (this.isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask.LookupListener icecastCallback = new Radio190661LookupListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(icecastCallback);
                            this.pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                            return;
                        }
                        this.showTrackInfo(item, LookupResult.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoListener soundFileCallback = new Radio190661TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(soundFileCallback);
                        this.pendingTask = assetTask;

                        try {
                            String url = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder f and uri a.mp3 give f/a.mp3; a null or empty folder
                            // leaves a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio190661FallbackTrackInfo(this, item));
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlTask = new UrlInfoTask(soundFileCallback);
                    this.pendingTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no item to look up, the progress dialog closes and a toast says so.
                if (this.handler != null) {
                    this.handler.post(new Radio190661ErrorToast(this));
                }
            }

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the request types from requestSetAs; a grant (0) runs startSetRingtone
        // for the saved index with ringtone type 1, 2 or 4. The pending pair is cleared whatever
        // the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last status decides: EXPANDED expands again,
        // SAVED reloads with the one-day limit, and other statuses do nothing.
        if (this.playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio190661_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Records that the instance is being kept for a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being looked up is saved only while a lookup is pending.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while dialog 2 is showing; otherwise no offset
        // is written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        // Player type 3 matches the value every play request from this screen uses.
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", (Uri) null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }
        // The cache binding triggers the cache sync task in cacheServiceConnection.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, 1);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field to null, so repeated starts do not register twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Controls are refreshed with any service still referenced; onServiceConnected refreshes
        // again after a new bind.
        this.updatePlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is written back unless the manager is already saving or expanding.
        if (this.playlistIsExpandable && !Radio190661_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Dropping the view caches makes the next updatePlaybackState reload the title and
        // resetProgress find the seek bar again.
        this.trackTitleText = null;
        this.seekBar = null;
        this.hideRefresh();

        // onServiceConnected starts it again after the next bind if the player is still paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls as they are; a text color of -1 makes
        // applyToolbarColors fall back to the theme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is not on this playlist, so playback of
            // another list does not change these controls.
            if (!Radio190661.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // The STATE extra has to name a PlayerState constant; valueOf throws for null or
                // an unknown name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(Radio190661.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio190661.this.updatePlaybackState();
                        Radio190661.this.updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        Radio190661.this.updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Without a seek bar only the time text follows the position; a missing position extra
            // reads as 0.
            if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormat.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; non-empty text that arrives while the
                // service is stopped is blanked unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(Radio190661.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED takes no action here; only ERROR puts its message in the title.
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
     * Walks the playlist in the background, reconciles each cached item's saved flag and state
     * with the cache settings and the service's playback, and returns whether anything changed so
     * onPostExecute can redraw. It checks isCancelled between items, so onStop's cancel ends the
     * walk early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio190661 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepOffline = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, currentItem is AudioItem.empty() instead of the
                    // service's item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A saved entry stays saved only while keepOffline is on and its
                                // file exists; a downloaded unsaved entry becomes saved under the
                                // same condition or drops to NONE.
                                if (cacheItem.saved) {
                                    if (!(keepOffline && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED entries are queued again; PLAYING
                                // or STREAMING entries that are not the current track of this list
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only saved and downloaded states are reconciled; playback
                    // states stay as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged cache leaves the list alone.
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * LOADED and EXPANDED take the manager's static playlist, reset repeat to OFF, keep the
     * current shuffle mode, sync it to the service and show it. LOADED also saves it again and
     * restarts blinking if the service is paused on it; EXPANDED hides refresh progress.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingSavedPlaylist = false;
            if ("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced, so it compares the service's list with
                // the old one; a service without a playlist also qualifies.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingSavedPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the old playlist's shuffle mode carries over to
                // the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio190661_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (isPlayingSavedPlaylist) {
                        // The service is pointed at the new instance even when syncServicePlaylist
                        // returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    isPlayingSavedPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio190661_PlaylistManager.getLoadedPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();

                    if (isPlayingSavedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefresh();
                return;
            }

            // Only ERROR is inspected: ERROR_EXPANDING hides the refresh progress and other
            // statuses take no action; valueOf throws for an unknown status name.
            if (!"net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app459998.Radio190661.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            return;
                        default:
                            return;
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
}
