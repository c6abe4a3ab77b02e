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

public class Radio92472 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is the max age passed to playlist loads from
   * onCreate and onRestart; onCreate uses 0 instead while a track-info dialog or lookup is being
   * restored.
   */
  private static final int MAX_CACHED_COVER_AGE = 1000 * 60 * 60 * 24;  // Milliseconds

  private static boolean enabled = true;

  /**
   * Static, so every instance of the activity shares one helper; isParentReachable is its only use
   * here.
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

  /**
   * The three receivers are non-null only between onStart and onStop; onStart's null checks keep a
   * receiver from being registered twice, and onStop unregisters and nulls them.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created and started when the cache service connects, and cancelled in onStop. Its loop checks
   * isCancelled before each track, so a cancel stops it at the next item.
   */
  private TrackCacheTask trackCacheTask;
  private int toolbarColor;
  /**
   * Inflated in onCreateDialog(2). onPrepareDialog fills its sections, and onSaveInstanceState
   * reads the scroll position from it while the dialog is showing.
   */
  private View trackInfoView;

  // Scroll position of the track info dialog.
  int trackInfoScrollY;

  // Contents of the track info dialog.
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info lookup is running or about to start through dialog 3. It is saved under
   * "GettingTrackInfo", and if it is present on restore, onCreate reloads the playlist with a max
   * age of 0.
   */
  AudioItem pendingTrackItem;
  /**
   * Lookup task behind the progress dialog. It is cancelled in onDestroy or when the progress
   * dialog is cancelled, and loadTrackInfo clears it before the result is shown, so a late cancel
   * cannot reach a finished task.
   */
  TrackInfoTask currentTask;

  // Compared against a stream uri to decide whether its metadata needs to be looked up.
  volatile String lastHtml;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause, which sets it back to
   * false.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * True when Playlist.isExpandable reports that the resource arrays need the manager service to
   * build the list. It decides whether onStop saves the list and whether onRestart reloads or
   * re-expands it.
   */
  private boolean playlistExpandable;
  private boolean startFromBeginning;
  /**
   * Keeps the refresh item in the options menu; when it is false, onCreateOptionsMenu removes the
   * item.
   */
  private boolean needRefresh;
  /**
   * A refresh-progress request made before the refresh menu item existed. onCreateOptionsMenu
   * replays it, and it is saved across recreation as "StartProgressWhenActionReady".
   */
  private boolean refreshPending;
  private MenuItem refreshMenuItem;

  /**
   * True from loadTrackInfo until dialog 2 is dismissed with OK or cancelled. It is saved and
   * restored, and a restored true value makes onCreate reload the playlist at once.
   */
  boolean showingTrackInfo;

  private Playlist playlist;

  /**
   * -1 means not yet resolved; onCreate fills it from AppInfo on first use.
   */
  int themeColor = -1;

  /**
   * While a ringtone permission flow runs, this holds the request code (1 ringtone, 2
   * notification, 3 alarm) and pendingRingtoneType holds the track position. Both go back to -1
   * when the flow ends, is denied or is cancelled.
   */
  private int pendingPermissionRequest = -1;
  private int pendingRingtoneType = -1;

  /**
   * Overwritten from PodcastPreferences in every onStart.
   */
  private PlayerMode playerType = PlayerMode.STREAM;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Last text pushed to the title view. It is saved across recreation and compared with the
   * no-track string before the title is blanked.
   */
  private String statusText;
  /**
   * Built lazily by showToast and reused for every later message.
   */
  private Toast toast = null;

  private TextView trackTitleView;

  private SeekBar seekBar;

  private TextView timeCurrentView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Starting colors only; applyToolbarColors replaces both from the theme or the toolbar swatch.
   */
  private int textColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;

  /**
   * playerBinding is set as soon as bindService is called and playerBound when the connection
   * arrives, so onStart does not issue a second bind while one is pending. onStop clears both
   * after unbinding.
   */
  private boolean playerBound = false;
  private boolean playerBinding = false;
  private boolean cacheBound;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Flipped on each blink tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity, so its posts run on the main thread's looper; lookup callbacks post
   * through it to touch dialogs and views.
   */
  private final Handler handler = new Handler();
  private CacheEvents cacheDialogHolder;

  private int rotation = -1;
  /**
   * Track position taken from the "AutoPlayTrack" extra, or -1 for none. Whichever of refreshList
   * or the player connection first has both a playlist and a service consumes it and sets it back
   * to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Returns "radio_event". The callers here discard the value.
   */
  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Cancels any info lookup that is still running and drops the pending item and the service
   * reference before the activity goes away.
   */
  @Override protected void onDestroy() {
    if (currentTask != null) {
      currentTask.cancel(true);
      currentTask = null;
    }
    pendingTrackItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * The group id selects the action, and the item id is the track position, because menu entries
   * are added as menu.add(group, position, ...). Every case that breaks falls through to the final
   * return true, so an item in a listed group counts as handled even when its condition fails;
   * only id -1 and unlisted groups reach the superclass.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == -1) {
      return super.onContextItemSelected(item);
    }

    final int groupId = item.getGroupId();
    switch (groupId) {
      case 6: // Track Info
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(id);
          if (trackItem != null) {
            trackItem.source.isLiveStream();
            pendingTrackItem = trackItem;
            // Dialog 3 is the progress dialog. Its onPrepareDialog starts the lookup for
            // pendingTrackItem, and the result arrives through loadTrackInfo, which removes dialog
            // 3 and shows dialog 2.
            showDialog(3);
          }
        }
        return true;
      case 1: // Set Ringtone
        if (ringtoneEnabled) {
          // Request codes 1, 2 and 3 run through the permission chain and are mapped back to
          // ringtone, notification and alarm types in setAsSound and onRequestPermissionsResult.
          doRingtoneThings(1, id);
          return true;
        }
        break;
      case 2: // Set Notification Sound
        if (notificationEnabled) {
          doRingtoneThings(2, id);
          return true;
        }
        break;
      case 3: // Set Alarm Sound
        if (alarmEnabled) {
          doRingtoneThings(3, id);
          return true;
        }
        break;
      case 4: // Share
        if (shareEnabled) {
          Intent intent = null;

          if (playlist != null) {
            final AudioItem track = playlist.getItem(id);
            if (track != null) {
              // buildNowPlayingText wraps the title, metadata and, for remote tracks, the uri in
              // the listening_to string. The app-name fallback is used only if that text comes
              // back empty.
              final String msgError = buildNowPlayingText(track);
              final String msg = (msgError.length() == 0)
                  ? getString(R.string.listening_to, AppInfo.getName(this, themeColor))
                  : msgError;

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
            return true;
          }
        }
        break;
      case 14: // Play Track
      case 15: // Play Track
        playTrack(id);
        getEventPrefix();
        getActivityTitleForAnalytics();
        return true;
      case 16: // Audio Pause
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null) {
            // Pause acts only when this screen's list is the one the service holds and the chosen
            // row is its current track; any other row falls through to break and nothing is sent.
            isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          }
          if (isCurrent) {
            // Every path that hands control to the service sets playerType to 3 and turns
            // auto-play off first.
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The command goes through startService with the service's own pause action and class,
            // and is not called directly on the bound object.
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 17: // Audio Stop
        if (audioService != null) {
          boolean isCurrent = false;
          if (playlist != null) {
            isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          }
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        break;
      case 18: // Audio Seek to 0:00
        // Seek to start: for the current track the player is reset and its cached progress set to
        // 0. For any other track only the stored progress is zeroed, and only when the cache
        // service is bound. The adapter is then refreshed so the row's progress redraws.
        if (audioService != null && playlist != null) {
          boolean handled = false;
          boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
          if (isCurrent) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(id), 0);
            }
            handled = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(id), 0);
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
      case 11: // Download and play
        if (playlist != null) {
          final AudioItem track = playlist.getItem(id);
          // Only downloadable tracks that are not live streams can be downloaded; live streams and
          // other items fall through to break.
          if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
            // A null pending intent means the auto-play service intent could not be built, so the
            // user gets a toast and the item is still consumed.
            final int code = RequestCodes.next();
            PendingIntent pendingIntent = createAutoPlayIntent(code, playlist, id, track.title);
            if (pendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // Both paths carry the auto-play PendingIntent: the bound service gets it directly,
            // and the unbound path puts it into the DOWNLOAD intent's AUTOPLAY_INTENT extra, so
            // playback can start once the file is in.
            if (audioCacheService != null) {
              audioCacheService.download(track.uri, false, true, pendingIntent);
            } else {
              Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }
            getEventPrefix();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      case 12: // Download
        if (playlist != null) {
          final AudioItem track = playlist.getItem(id);
          if (track != null && track.isDownloadable() && !track.source.isLiveStream()) {
            if (audioCacheService != null) {
              // Plain download: no auto-play intent is attached, and the unbound path sets
              // AUTOPLAY to false.
              audioCacheService.enqueueDownload(track.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;
      case 13: // Cancel Download
        // Cancelling needs the bound cache service; without it nothing is sent.
        if (playlist != null && audioCacheService != null) {
          final AudioItem track = playlist.getItem(id);
          if (track != null) {
            audioCacheService.cancelDownload(track.uri);
          }
        }
        break;
      case 19: // Delete
        if (playlist != null) {
          final AudioItem track = playlist.getItem(id);
          if (track != null) {
            // Deletion works whether or not the cache service is bound: it uses a direct call when
            // bound and a DELETE service intent otherwise.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(track.uri);
            } else {
              Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Builds the intent fired after a download finishes. It is a PLAY action for AudioService that
   * carries the track index, player type 3, the playlist id when there is a list, the manager
   * prefix, the title when non-empty, and a nested PendingIntent that reloads the saved playlist
   * JSON first.
   */
  private PendingIntent createAutoPlayIntent(int code, Playlist playlist, int trackIndex, String trackTitle) {
    Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
    autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
    autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
    if (playlist != null) {
      autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
    }
    autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92472_PlaylistManager.getPrefix());

    if (trackTitle != null && !trackTitle.isEmpty()) {
      autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackTitle);
    }

    // Intent that reloads the playlist.
    Intent loadPlaylistIntent = Radio92472_PlaylistManager.createLoadIntent(this, "Radio92472_playlist.json");
    // The reload PendingIntent takes its own request code from RequestCodes.next(), separate from
    // the code of the outer play intent.
    PendingIntent reloadIntent = PendingIntent.getService(this, RequestCodes.next(),
        loadPlaylistIntent, 0);
    autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", reloadIntent);

    // With flags 0, the platform returns an existing PendingIntent whose request code and intent
    // match, and that PendingIntent keeps its old extras. The code passed in therefore decides
    // whether this call gets its own entry.
    return PendingIntent.getService(this, code, autoPlayIntent, 0);
  }

  /**
   * Inflates the controls, wires the list and restores dialog and refresh state. It then takes one
   * of three playlist paths and finally sets up volume keys, the ad banner, the rotation and the
   * toolbar colors.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio92472_activity_title);

    // Inflate the control bar
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID, the inflated control bar keeps the id from its own layout and does not take
      // the stub's inflated id.
      stub.setInflatedId(ViewStub.NO_ID);
      View result = stub.inflate();
      if (result == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Get references to the controls.
    if (playButton == null) {
      // The buttons are null on a fresh instance. The null checks also let updatePlayPauseButtons
      // look them up lazily.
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
    // Fixed size tells the RecyclerView that adapter changes do not resize the view itself, which
    // skips a relayout on each notifyDataSetChanged.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getThemeColor(this);
    }

    // needTask marks a lookup that was pending when the state was saved. Together with
    // showingTrackInfo it forces a fresh playlist load below.
    boolean needTask = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      needTask = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status text is pushed back into the title view right away, so the control bar
      // shows it before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    final Intent intent = getIntent();
    // The extras are read only on a fresh start. A recreated activity gets the same intent back,
    // and reading it again would replay the auto-play request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startFromBeginning = false;

    // There are three cases. If the manager is idle and the list is expandable, it is asked to
    // load the list. If the manager is idle and the list is not expandable, the list is built from
    // the resource arrays right here. If the manager is busy, the list stays empty until its
    // broadcast arrives, with refresh progress shown while it expands.
    if (!Radio92472_PlaylistManager.isBusyLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio92472_track_types, R.array.Radio92472_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // Reload right away when a track info dialog is being restored.
        final long maxAge = (showingTrackInfo || needTask) ? 0 : MAX_CACHED_COVER_AGE;
        startPlaylistLoad(maxAge);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio92472/radio_playlist_459998_260045_92472";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio92472_track_files, R.array.Radio92472_track_titles, R.array.Radio92472_track_descriptions, R.array.Radio92472_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        // Chained assignment: on a fresh start both flags take the expandable result, while on a
        // restore both keep the values from the bundle.
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92472_track_types, R.array.Radio92472_track_files);
      }
      if (Radio92472_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // We want to control all our own audio settings.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, adLayout);

    final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = manager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 tells applyToolbarColors to derive the text color from the toolbar theme, because no
    // swatch has arrived yet.
    applyToolbarColors(-1);
  }

  /**
   * Called from the lookup task's callback. The dialog switch is posted to the handler so it
   * happens on the main thread. currentTask is cleared first, so a later cancel of the progress
   * dialog cannot cancel a finished task.
   */
  // The steps of a lookup that the track-info helpers Radio92472LookupListener..$17 take on this activity.
  static void accessLoadTrackInfo(Radio92472 radio, AudioItem item, LookupResult result) { radio.loadTrackInfo(item, result); }
  /**
   * Clears the same two fields that loadTrackInfo clears, so a later cancel of the progress dialog
   * finds no task to cancel.
   */
  static void accessClearTrackInfoCache(Radio92472 radio) { radio.currentTask = null; radio.pendingTrackItem = null; }
  /**
   * Resets the saved scroll so the next track-info dialog opens at the top.
   */
  static void accessApplyTrackInfoFields(Radio92472 radio) { radio.trackInfoScrollY = 0; }
  /**
   * supportInvalidateOptionsMenu makes the menu be built again, which runs onCreateOptionsMenu
   * with the current needRefresh and refreshPending flags.
   */
  static void accessPrepareTrackInfoView(Radio92472 radio) { radio.supportInvalidateOptionsMenu(); }

  /**
   * The task fields are cleared at once on the caller's thread, but all dialog and field work is
   * posted to the main thread. There, dialog 3 is removed, the five text fields are filled, and
   * dialog 2 is shown through onPrepareDialog.
   */
  private void loadTrackInfo(final AudioItem item, final LookupResult result) {
    currentTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(3);

          // Artist, album and year are always blanked here, so onPrepareDialog hides those three
          // sections for every lookup shown through this path.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          // The empty result is matched by reference with ==, so only the instance
          // LookupResult.empty() returns counts as empty. In that case the title is the item's
          // title alone and the stream section is blank.
          if (result == null || result == LookupResult.empty()){
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            final String lineSep = System.getProperty("line.separator");

            // Example: item title "Morning" with song title "Tune" gives "Morning", two platform
            // line separators, then "Tune"; an empty song title leaves just "Morning".
            final String extra = result.getSongTitle();
            if (extra.length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + extra;
            } else {
              trackInfoTitle = item.title;
            }
            StringBuilder buf = new StringBuilder();
            // Any non-zero status reads as online and 0 as offline. The listener, peak, max and
            // bitrate lines follow, one per line and with no trailing separator.
            int status1 = result.status;
            int resId = status1 != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            String status = getString(resId);
            buf.append(status);
            buf.append(lineSep);
            final String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            buf.append(listeners);
            buf.append(lineSep);
            final String peak = getString(R.string.metadata_peak_listeners, result.peakListeners);
            buf.append(peak);
            buf.append(lineSep);
            final String max = getString(R.string.metadata_max_listeners, result.maxListeners);
            buf.append(max);
            buf.append(lineSep);
            final String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
            buf.append(bitrate);
            trackInfoShoutcast = buf.toString();
          }
          trackInfoDescription = item.description;

          // Each new result opens scrolled to the top; only a restore brings back a saved scroll
          // position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          hasNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override public final void onItemClick(int index) {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  @Override protected void onStart() {
    super.onStart();

    // The preference is read again on every start, so a change made in another screen applies when
    // this one returns.
    playerType = PodcastPreferences.getPlayerMode(this);

    // Binds with a START action and player type 3. BIND_AUTO_CREATE creates the service if it is
    // not running, and the connection callback later sets audioService.
    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound without an action; its connection callback switches the cache
    // file and starts TrackCacheTask.
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    // The receivers are registered with LocalBroadcastManager, so they get only broadcasts sent
    // through it inside this process.
    if (audioServiceReceiver == null) {
      IntentFilter mediaFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
      mediaFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
      mediaFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
      mediaFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
      mediaFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
      mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, mediaFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // If the player is already bound, the control bar is brought up to date here. On a first start
    // it is not bound yet, and playerConnection does this once it connects.
    syncPlayerState();
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Saves the lookup, the dialog contents and scroll, the refresh flags and the title text, so
   * that onCreate can rebuild the dialogs and the control bar after recreation.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stored only while a lookup is pending; on restore, its presence makes the playlist reload at
    // once.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // If we managed to open the dialog, we need to check the scroll position. Otherwise, we save
      // that from the last time we saved the state.
      View sv = trackInfoView.findViewById(R.id.scrollview);
      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * When the list is managed by the service, this re-expands it if the saved status is EXPANDED.
   * If the status is SAVED, it reloads the list when the saved file is older than a day. Any other
   * status does nothing.
   */
  @Override protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();

      final PlaylistStatus status = Radio92472_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Check for new expansions every 24 hours.
        startPlaylistLoad(MAX_CACHED_COVER_AGE);
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onPause() {
    super.onPause();

    // The first fully visible row is saved every time the screen loses focus, so refreshList can
    // scroll back to it.
    savePosition();

    retainingInstance = false;
  }

  @Override protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
      // A save is queued only while the manager is neither saving nor expanding. Requests from
      // expandPlaylist already ask the manager to save after expanding.
      if (!Radio92472_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Cancelled before the services are unbound; its loop reads both services and stops at the
    // next item once cancelled.
    if (trackCacheTask != null) {
      trackCacheTask.cancel(true);
      trackCacheTask = null;
    }

    // Both binding flags are cleared so the next onStart binds again.
    if (playerBound) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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

    // Cleared so that setTrackTitle and the Stopped handler look the views up again after the next
    // start.
    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();

    // onServiceConnected starts it again after the next bind if the player is still paused.
    if (progressBlinker != null && timeCurrentView != null) {
      progressBlinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * The share item is pinned to the action bar when sharing is enabled, and removed otherwise. The
   * refresh item is kept only when needRefresh is true, and it is stored so progress can be shown
   * on it.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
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

    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A progress request that came before the menu existed is replayed now that refreshMenuItem
      // is set.
      if (refreshPending) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  /**
   * A bg of -1 means no swatch color, so only the text colors are updated and the control bar
   * background stays as it is.
   */
  @Override protected void onToolbarSwatchReady(final int bg, final int fg) {
    if (bg != -1) {
      toolbarColor = bg;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(fg);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Items left with handled false go to the superclass, and its result is returned; the rest
   * return true.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    final int id = item.getItemId();
    switch (id) {
      case R.id.goto_current_track:
        // Always answered with a no-current-track toast; no track is looked up.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        // The list position is saved before re-expanding, so refreshList can scroll back once the
        // expanded list arrives.
        savePosition();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          // With no playlist the repeat items count as unhandled and go to the superclass.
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

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // handled is set to false after the mode changes, so the superclass also sees the shuffle
        // item.
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.share:
        // With a service that has a track, the share text is its now-playing text plus the uri for
        // remote items. Otherwise it is built from the list's current item. If both are empty, the
        // app name is used in listening_to. Example: text "Song" and a remote item give
        // listening_to("Song") followed by a space and the uri.
        String nowPlaying = "";
        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          // The no-track placeholder is skipped, so it never gets shared as a song title.
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, text);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isRemote()) {
            if (nowPlaying.length() > 0) {
              nowPlaying += " " + item2.uri;
            } else {
              nowPlaying = item2.uri;
            }
          }
        } else if (playlist != null) {
          int pos = playlist.getCurrentIndex();
          // -1 means the list has no current track, and the text stays empty.
          if (pos != -1) {
            AudioItem item2 = playlist.getCurrentItem();
            nowPlaying = buildNowPlayingText(item2);
          }
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        break;

      case R.id.stop:
        // Without a bound service, stop does nothing.
        if (audioService != null) {
          Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent2);
        }
        break;

      default:
        handled = false;
        break;
    }
    if (!handled) {
      if (super.onOptionsItemSelected(item)) return true;
      return false;
    }
    return true;
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio92472_activity_title);
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Dialog 2 is filled from the trackInfo fields. For dialog 3, the lookup suited to the pending
   * item starts; if there is no pending item, a posted error toast is shown instead.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: // The track info
        // Each of the five sections has a heading, a rule and a text, which are shown together
        // only when their field is non-empty and hidden together otherwise. Missing views are
        // skipped one by one.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // An empty or null title shows the track_has_no_title string instead of a blank.
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistRule = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistRule != null) artistRule.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistRule != null) artistRule.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumRule = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumRule != null) albumRule.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumRule != null) albumRule.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearRule = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearRule != null) yearRule.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearRule != null) yearRule.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastRule != null) shoutcastRule.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastRule != null) shoutcastRule.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          View descHeading = trackInfoView.findViewById(R.id.description_heading);
          View descRule = trackInfoView.findViewById(R.id.description_line);
          TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
            if (descRule != null) descRule.setVisibility(View.VISIBLE);
            if (descText != null) {
              descText.setText(trackInfoDescription);
              descText.setVisibility(View.VISIBLE);
              final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                // The scroll is posted so it runs after the new text is laid out; ScrollView
                // clamps scrollTo to the content height, so scrolling earlier could land short.
                sv.post(new Runnable() {
                  @Override public void run() {
                    sv.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descHeading != null) descHeading.setVisibility(View.GONE);
            if (descRule != null) descRule.setVisibility(View.GONE);
            if (descText != null) descText.setVisibility(View.GONE);
          }
        }
        break;
      case 3: // Getting track info
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          if (item.source.isLiveStream()) {
            // hasNewHtml is true when the uri differs from lastHtml, and only then is the stream's
            // metadata fetched. Otherwise the empty result goes straight to loadTrackInfo, which
            // shows just the title and description.
            if (hasNewHtml(item.uri)) {
              pendingTrackItem = item;
              MetadataFetchTask.LookupListener listener = new Radio92472LookupListener(this, item);
              MetadataFetchTask task = new MetadataFetchTask(listener);
              currentTask = task;
              task.execute(new String[]{item.uri});
            } else {
              loadTrackInfo(item, LookupResult.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoListener callback = new Radio92472TrackInfoListener(this, item);
            // Assets are read through an AssetFileDescriptor; any other non-live item is handed to
            // UrlInfoTask with its uri.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              currentTask = task;
              try {
                String assetFile = item.uri;
                // Asset paths are relative to the playlist folder when one is set. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // "a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  assetFile = playlist.folder + "/" + assetFile;
                }
                final AssetFileDescriptor fd = getAssets().openFd(assetFile);
                task.execute(new AssetFileDescriptor[]{fd});
              } catch (IOException e) {
                e.printStackTrace();
                currentTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Radio92472FallbackTrackInfo(this, item));
                }
              }
            } else {
              UrlInfoTask task = new UrlInfoTask(callback);
              currentTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // No pending item, for example after the lookup finished before a restore: the progress
          // dialog is dismissed on the next loop pass, with the failure toast.
          if (handler != null) {
            handler.post(new Radio92472ErrorToast(this));
          }
        }
        break;
    }
  }

  /**
   * Managed dialogs are built once and then reused, with onPrepareDialog refilling them on each
   * showDialog. removeDialog discards one, so it is built again the next time.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case 2: // Track Info
        // Kept in a field because onPrepareDialog and onSaveInstanceState need the same view after
        // this method returns.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // OK and cancel both clear the flag, so a closed dialog is not reopened after
              // recreation.
              @Override public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;

      case 3: // Getting Track Info
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            // Acts only while a lookup task is running. It cancels the task, forgets the item and
            // discards the dialog, so the next request builds a fresh one.
            if (currentTask != null) {
              currentTask.cancel(true);
              currentTask = null;
              pendingTrackItem = null;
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

  /**
   * Asks the manager to load "Radio92472_playlist.json" if it is newer than maxAge. The manager
   * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver turns the
   * latter into an expansion.
   */
  private void startPlaylistLoad(long maxAge) {
    final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.action.LOAD", null, this, Radio92472_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92472" + "_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, adLayout);
  }

  /**
   * Only positions that playlist.isValidIndex accepts get entries. Each entry uses the position as
   * its item id so onContextItemSelected can find the track again. A null item still gets the
   * optional entries, under a generic header.
   */
  @Override public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // isNoPhoneDevice returns true when there is no TelephonyManager or its phone type is
      // anything but NONE; only then is the ringtone entry offered.
      if (ringtoneEnabled && isNoPhoneDevice()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Starts a fresh expansion. The manager's current playlist is set to a new, still-unexpanded
   * list with the same path, modes and id; then the four resource-array ids, the file name and a
   * save-after-expanding flag are sent. Progress shows until PLAYLIST_EXPANDED or an expansion
   * error arrives.
   */
  private void expandPlaylist() {
    // Load the playlist
    Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92472_PlaylistManager.class);

    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio92472/radio_playlist_459998_260045_92472";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    // The shell list is set before the intent is sent, so the manager works on it; the resource
    // arrays travel only as ids in the extras.
    Radio92472_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92472_track_files);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92472_track_titles);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92472_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92472_track_types);

    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92472" + "_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Creates the adapter the first time and swaps the list into it later. It then scrolls to the
   * saved row and may start the pending auto-play track. The whole method does nothing before the
   * RecyclerView exists.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92472));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    final SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      // Falls back to row 0 when no position was saved; the value comes from the per-activity
      // preferences that savePosition writes.
      int listIndex = settings.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Auto-play starts only when the service is stopped, or paused on a different list; a service
    // that is playing or paused on this list is left alone. Example: a paused service holding
    // another list with autoPlayTrack 2 plays track 2 from this list.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        final Playlist currentList = audioService.getPlaylist();
        final boolean sameList = playlist.isSameAs(currentList);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(autoPlayTrack);
        }
        // Reset whether or not the track was played, so the request fires at most once.
        autoPlayTrack = -1;
      } else if (startFromBeginning) {
        final Playlist currentList = audioService.getPlaylist();
        final boolean sameList = playlist.isSameAs(currentList);
        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
          playTrack(0);
        }
      } else {
        // With nothing pending there is nothing to clear; it returns before the startFromBeginning
        // reset.
        return;
      }
      startFromBeginning = false;
    }
  }

  /**
   * A named preferences file, separate from the per-activity getPreferences file that holds the
   * list position; the shuffle and repeat modes are stored here.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The shuffle mode comes from the first source that has one: the stored name, then this list,
   * then the service, then SEQUENTIAL. A stored name that is not an enum constant makes valueOf
   * throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    final String stored = getPrefs().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode sm = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    if (sm == null) {
      if (playlist != null) {
        sm = playlist.shuffleMode;
      } else if (audioService != null) {
        sm = audioService.getShuffleMode();
      } else {
        sm = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return sm;
  }

  /**
   * Applies the mode to this list and to whatever list the service holds, which may be a different
   * one. commit writes it to preferences synchronously, and a toast follows only when a message is
   * given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through setRepeatMode, while this list's field is set directly. The
   * mode is stored under REPEAT_MODE with a synchronous commit.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One Toast instance is reused, so quick toggles update its text and do not stack separate
   * toasts.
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

  /**
   * Saves the first fully visible row as listIndex, plus the list's player state and current track
   * when there is a list. Nothing is saved before the layout manager exists.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int first = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1), for example with an empty list or no fully visible row, is stored as row
      // 0.
      if (first == RecyclerView.NO_POSITION) {
        first = 0;
      }
      final SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        final SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
          editor.putInt("listIndex", first);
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
   * False when either side is missing; otherwise Playlist.isSameAs decides whether the service
   * holds this screen's list.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }

    final Playlist servicePlaylist = audioService.getPlaylist();
    return playlist.isSameAs(servicePlaylist);
  }

  @Override public void onClick(View view) {
    if (view == null) {
      return;
    }

    final int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play always hands this screen's list to the service, even if the service was on another
        // list, and asks for the list's current index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play the selected track, or the first one without a playlist.
        final int current = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", current);
        intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventPrefix();
        getActivityTitleForAnalytics();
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
      // While the service plays this list, the service moves tracks. Otherwise only the local
      // cursor moves and the rows redraw, and nothing starts playing.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      // A toggle based on the stored mode: SEQUENTIAL turns to SHUFFLE, and anything else turns to
      // SEQUENTIAL, each with a toast.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        final String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
      } else {
        final String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
      }
    } else if (id == R.id.indicator_repeat) {
      // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from this
      // list's mode, which counts as OFF when there is no list or no mode.
      Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (mode) {
      case OFF:
        final String message1 = getString(R.string.repeating_current_song);
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message1);
        break;
      case ONE_TRACK:
        final String message2 = getString(R.string.repeating_all_songs);
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message2);
        break;
      case ALL_TRACKS:
        final String message0 = getString(R.string.repeat_is_off);
        setRepeatMode(Playlist.RepeatMode.OFF, message0);
        break;
      default:
        break;
      }
    }
  }

  /**
   * Remembers the request, then asks the user before sending them to the system write-settings
   * screen. Declining or cancelling clears both pending fields; going ahead returns through
   * onActivityResult with code 50.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app's own package.
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * Ringtone setting needs write-settings access first. With access the flow goes on to the
   * storage check; without it the user is sent to the settings screen.
   */
  private void doRingtoneThings(final int requestCode, final int position) {
    if (canWriteSettings()) {
      setAsSound(requestCode, position);
    }
    else {
      requestWriteSettingsPermission(requestCode, position);
    }
  }

  /**
   * Second step: storage permission. If it is missing, the user either sees a rationale dialog or
   * is asked directly with requestCode, and the answer comes to onRequestPermissionsResult. If it
   * is granted, the sound is set at once and the pending fields are cleared.
   */
  private void setAsSound(final int requestCode, final int position) {
    pendingPermissionRequest = requestCode;
    pendingRingtoneType = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio92472.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission has already been granted
      switch (requestCode) {
        // Codes other than 1, 2 and 3 set nothing but still clear the pending fields below.
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingPermissionRequest = -1;
      pendingRingtoneType = -1;
    }

  }

  /**
   * Below API 23 there is no runtime write-settings check, so access counts as granted.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (Settings.System.canWrite(this)) {
        return true;
      }
      else {
        return false;
      }
    }
    else {
      return true;
    }
  }

  /**
   * True when there is no TelephonyManager or its phone type is anything but NONE; false only for
   * a device that reports PHONE_TYPE_NONE.
   */
  private boolean isNoPhoneDevice() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument;
   * dismissing the dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the return from the write-settings screen. If access is now granted and a request
    // is pending, the flow resumes at the storage check; if not, the pending request is dropped.
    // Other codes go only to the superclass.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
          setAsSound(pendingPermissionRequest, pendingRingtoneType);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * A cancelled request arrives with empty arrays, which the length checks treat as denied. Codes
   * 1, 2 and 3 map to the three sound types, and any other code goes to the superclass.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: // Ringtone
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2: // Notification
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3: // Alarm
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted
          setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared after every result, granted, denied or unknown, so a stale position is never reused.
    pendingPermissionRequest = -1;
    pendingRingtoneType = -1;
  }

  /**
   * The checks run in order: storage mounted, list present, valid item, not a live stream,
   * telephony for the ringtone type. Each failure shows a toast naming the sound type and stops;
   * ringtoneTypeName throws for a type other than the three.
   */
  private void setRingtone(int pos, int type) {
    final String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(pos)) {
      item = playlist.getItem(pos);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.source.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // Refuse to set a ringtone on a device without telephony.
    if (!isNoPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // Okay, do it.
    Intent intent = new Intent(this, SetRingtoneService.class);
    // The service receives the item, the list's folder and the sound type; its outcome is
    // broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Both actions are matched, but neither branch does anything.
      if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about other lists are ignored, so another screen's playback leaves this control
      // bar as it is.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
        final String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
        // The state name is parsed with valueOf. States without a case fall to default, and the
        // adapter is still refreshed after the switch.
        switch (AudioService.PlayerState.valueOf(stateString)) {

          case Playing:
            syncPlayerState();
            updatePlayPauseButtons(true);
            // Playing stops the blinker and keeps the time visible; Paused starts the blinker so
            // the time flashes.
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            if (progressBlinker != null) {
              progressBlinker.start();
            }
            break;

          case Stopped:
            // seekBar is nulled in onStop, so it is looked up again here before being zeroed.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null) {
              // The title is blanked on stop unless it already shows the no-track text.
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (progressBlinker != null && timeCurrentView != null) {
              progressBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
        // The time text is updated even when there is no seek bar; only the bar's progress needs
        // one.
        if (seekBar != null) {
          final int trackPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          seekBar.setProgress(trackPosition);
          final String currentTime = TimeFormat.format(trackPosition);
          setCurrentTimeText(currentTime);
        } else {
          final int trackPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          final String currentTime = TimeFormat.format(trackPosition);
          setCurrentTimeText(currentTime);
        }
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track string. Non-empty text that arrives while the service is
        // stopped is blanked, unless the title already shows the no-track string.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
        // Error messages replace the track title; a missing message leaves it unchanged.
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Runs off the main thread over this activity's list. It marks saved entries unsaved when their
   * file cannot be confirmed, and marks downloaded entries saved or resets them to NONE. It queues
   * auto-downloads and sets the play status of the current track. It returns whether anything
   * changed.
   */
  final class TrackCacheTask extends AsyncTask {
    /**
     * Set by cacheConnection just before execute; every field of the activity is read through it.
     */
    Radio92472 activity;

    @Override protected final Object doInBackground(Object... args) {
      boolean changedCacheStatus = false;

      final Playlist currentPlaylist = activity.playlist;

      if (currentPlaylist != null && activity.audioCacheService != null) {
        // canRead below needs verifyCache to be true, so with cache checking off, saved entries
        // are marked unsaved and downloaded ones are reset to NONE.
        boolean verifyCache = CachePrefs.isCacheEnabled();
        boolean autoCache = CachePrefs.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean found = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, an empty placeholder is compared against, so no
          // item counts as current.
          AudioItem currentItem2 = found ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            final String remoteUri = item.uri;
            final boolean isCurrent = item.isSameAs(currentItem2);
            // First check the "saved" state and set it if it doesn't match the cached file.
            if (activity.audioCacheService.isCached(remoteUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUri);
              if (cacheItem.saved) {// is saved
                // Readable means a non-empty file name whose local path exists, checked only when
                // cache verification is on.
                boolean canRead = verifyCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                if (!canRead) {
                  activity.audioCacheService.setSaved(remoteUri, false);
                  changedCacheStatus = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Not saved but downloaded?
                boolean canRead = verifyCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                if (canRead) {
                  activity.audioCacheService.setSaved(remoteUri, true);
                } else {
                  activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.NONE);
                }
                changedCacheStatus = true;
              }
              // Read from the cacheItem fetched before the updates above; the QUEUED and PLAYING
              // or STREAMING checks use that earlier state.
              CacheItem.CacheState cacheState = cacheItem.state;
              if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.source.isLiveStream()) {
                  activity.audioCacheService.enqueueDownload(item.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!found || !isCurrent)) {
                activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.STOPPED);
                changedCacheStatus = true;
              }
            }
            // The rest of the loop sets the live status of the current track only, whether or not
            // it is cached.
            if (!found || !isCurrent) continue;
            if (activity.audioService.isPlaying()) {
              if (activity.audioService.isStreaming()) {
                activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.STREAMING);
              } else {
                activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.PLAYING);
              }
            } else {
              // A stopped service leaves the current track's status unchanged and does not count
              // as a change.
              if (!activity.audioService.isPaused()) continue;
              activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.PAUSED);
            }
            changedCacheStatus = true;
          }
        } else {
          // Without the player service only the saved and downloaded reconciliation runs; queued
          // and playing states are left as they are.
          final int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            final String remoteUri = item.uri;
            if (activity.audioCacheService.isCached(remoteUri)) {
              CacheItem cacheItem = activity.audioCacheService.getCacheItem(remoteUri);
              if (cacheItem.saved) {
                boolean canRead = verifyCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                if (!canRead) {
                  activity.audioCacheService.setSaved(remoteUri, false);
                  changedCacheStatus = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                boolean canRead = verifyCache && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
                if (canRead) {
                  activity.audioCacheService.setSaved(remoteUri, true);
                } else {
                  activity.audioCacheService.setStatus(remoteUri, CacheItem.CacheState.NONE);
                }
                changedCacheStatus = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changedCacheStatus);
    }

    @Override protected final void onCancelled() {
    }

    /**
     * Runs on the main thread. A cancelled task skips the redraw, and the adapter refreshes only
     * when some status changed.
     */
    @Override protected final void onPostExecute(Object result_) {
      Boolean result = (Boolean) result_;
      if (isCancelled()) {
        return;
      }
      if (result && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Records the text in statusText even when the view cannot be found, so the state save and
   * restore still carry it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setCurrentTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * On connect, the control bar is synced and the blinker started if the service is paused on this
   * list. The service's list is then reconciled with this one, and any pending auto-play track is
   * played.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds the service through serviceRef, and get() may return null; the later
      // checks on audioService guard against that.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      playerBound = true;

      syncPlayerState();

      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
        if (progressBlinker != null) {
          progressBlinker.start();
        }
      }

      if (playlist == null || audioService == null) {
        return;
      }

      Playlist servicePlaylist = audioService.getPlaylist();
      // A service with no list, or an empty one, gets this list; one holding the same list
      // replaces this screen's copy, so both share one instance with its current index and state.
      if (servicePlaylist == null || servicePlaylist.size() == 0) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
      } else if (playlist.isSameAs(servicePlaylist)) {
        playlist = servicePlaylist;
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(servicePlaylist);
        }
      }
      // The pending track from the launch intent wins over startFromBeginning, and both are
      // cleared so nothing replays on a later bind.
      if (autoPlayTrack >= 0) {
        playTrack(autoPlayTrack);
        autoPlayTrack = -1;
        startFromBeginning = false;
      } else if (startFromBeginning) {
        playTrack(0);
        startFromBeginning = false;
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      playerBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The service switches to the shared "audio_cache.dat" and merges in this screen's own cache
      // file before TrackCacheTask reads cache states.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio92472_cache.dat");
      // The list's cache states are reconciled once the service is there; onStop cancels it.
      trackCacheTask = new TrackCacheTask();
      trackCacheTask.activity = Radio92472.this;
      trackCacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // The dialog holder is dropped along with the service connection.
      cacheDialogHolder = null;
    }
  };

  /**
   * Shows progress by expanding the refresh action view. Without the menu item it only sets
   * refreshPending, which onCreateOptionsMenu checks later.
   */
  private void showRefreshProgress() {
    // Without a refresh item yet, remember the request until the menu is created.
    boolean pending = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      pending = true;
    }
    refreshPending = pending;
  }

  /**
   * Collapses the refresh view when there is one and always clears the pending flag, so a request
   * is not replayed once its work is done.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  /**
   * Maps a RingtoneManager type to its display string, used in the storage and live-stream error
   * toasts.
   */
  private String ringtoneTypeName(int type) {
    int sound;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        sound = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        sound = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        sound = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(sound);
  }

  /**
   * Acts only while the service plays this list. It sets the time text, schedules progressUpdater
   * one second later if playing, and sets the play or pause button.
   */
  private void syncPlayerState() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is taken from the service only when the view reference was cleared, as
        // playTrack and onStop do; otherwise the broadcast text stays.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int position = audioService.getPosition();
        // -1 from getPosition shows "0:00". Example: 125000 ms is formatted by TimeFormat from
        // that value.
        setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Moves the list cursor first so the service starts on that index. Nothing is sent when the
   * adapter has no item at the position or the service is not bound yet.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item == null || audioService == null) {
      return;
    }

    // Setup audio service to play it.
    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
    startService(intent);

    // Cleared so the title view is looked up and refreshed again.
    trackTitleView = null;

    // Bind to it so we get the updates.
    if (!playerBound) {
      // Binding with the play intent itself means the connection callback will sync the control
      // bar once the service answers.
      playerBinding = true;
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    } else {
      syncPlayerState();
    }
  }

  /**
   * Pause shows only when the service is playing this list; in every other case play shows.
   * Example: a service playing another list shows the play button here.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    final boolean showPlay = !isPlaying || !isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlay) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlay) {
        pauseButton.setVisibility(View.GONE);
      } else {
        pauseButton.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * fg of -1 takes the text color from the toolbar theme, or keeps the current textColor when the
   * theme cannot be resolved. Any other fg is used as it is. The play, pause and stop icons and
   * the two text views are then tinted with textColor.
   */
  private void applyToolbarColors(int fg) {
    if (fg == -1) {
      int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (theme != 0) {
        Context color = ThemeUtils.getThemedContext(this, theme);
        fg = ThemeUtils.getTextColor(color);
        textColor = fg;
      }
    } else {
      textColor = fg;
    }
    tintColor = textColor;
    int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (theme != 0) {
      Context color = ThemeUtils.getThemedContext(this, theme);
      // tintColor starts equal to textColor and is replaced by the theme's tint when the toolbar
      // theme resolves.
      tintColor = ThemeUtils.getTintColor(color, textColor);
    }

    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(textColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(textColor);
    }
    ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The manager's current playlist is set before the SAVE intent, so the manager writes this
   * screen's list to "Radio92472_playlist.json".
   */
  private void savePlaylist() {
    final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.action.SAVE", null, this, Radio92472_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92472" + "_playlist.json");
    Radio92472_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Hands a newly loaded playlist to the service, keeping the current track and player state.
  private void transferPlaylistState(Playlist newPlaylist) {
    // Nothing happens without a service or a new list. If the service has no list, the new one is
    // handed over as it is.
    if (audioService != null && newPlaylist != null) {
      final Playlist other = audioService.getPlaylist();
      if (other != null) {
        Playlist.prepare();
        // Index carrying runs only when the service's list does not match the old one. If the
        // service's list is not also the same as the new list, the method returns without touching
        // the service.
        if (!other.matches(playlist)) {
          if (!other.isSameAs(newPlaylist)) {
            return;
          }
          // The service list's index is trusted when it points at the service's current item.
          // Otherwise the item is searched in the new list, first as an item and then by uri, and
          // it stays -1 if it is not found.
          int current = other.getCurrentIndex();
          if (current == -1 || !AudioItem.areSame(other.getItem(current), audioService.getCurrentItem())) {
            // Find the current track in the new list so it stays selected.
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = newPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          if (newPlaylist.isValidIndex(current)) {
            newPlaylist.setCurrentIndex(current);
          }
        }
        // The new list takes the service's live state, so the rows show the right play state at
        // once.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Reacts to the manager's load, expand, save and error broadcasts. The list is replaced only
   * when the manager's current playlist is non-null.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: the service counts as playing this source when it
        // has no list or one that is the same as the old list.
        final boolean isCurrentSource = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        // Repeat is reset to OFF on every load, while shuffle comes from the stored preference.
        final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode sm = getPlaylistMode();
        final Playlist pl = Radio92472_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;

          transferPlaylistState(playlist);

          refreshList();
          // The loaded list is saved again at once through the manager.
          savePlaylist();

          if (isCurrentSource) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          syncPlayerState();

          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            if (progressBlinker != null) {
              progressBlinker.start();
            }
          }
        }
      } else if ("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list, or one too old, leads to a full expansion.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        final boolean isCurrentSource = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode sm = getPlaylistMode();
        final Playlist pl = Radio92472_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = rm;
          playlist.shuffleMode = sm;

          transferPlaylistState(playlist);

          refreshList();

          if (isCurrentSource) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Progress is hidden even when the manager had no playlist to hand back.
        hideRefreshProgress();
      } else if ("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // We don't have to do anything here.
      } else if ("net.mivorio.dev260045.app459998.Radio92472.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only an expansion error hides the refresh progress; load and save errors are ignored.
        // The status name is parsed with valueOf.
        final String statusString = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            case ERROR_SAVING:
              break;
            default:
              break;
          }
        }
      }
    }
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Each tick flips the time text between visible and invisible. While the view is missing, the
   * tick does nothing and the phase stays as it was.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible
            ? View.VISIBLE
            : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Shows the service position in the seek bar when it exists, and always in the time text. It
   * reposts itself one second later only while the service is playing, so it stops on its own at
   * pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {

      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          final String currentTime = TimeFormat.format(currentPosition);
          setCurrentTimeText(currentTime);
        } else {
          // A position of -1 goes to the seek bar as it is, and the time text shows "0:00".
          seekBar.setProgress(currentPosition);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      } else {
        int currentPosition = audioService.getPosition();
        if (currentPosition != -1) {
          final String currentTime = TimeFormat.format(currentPosition);
          setCurrentTimeText(currentTime);
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          // Without the seek bar, the repost goes through the time view.
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" with only the non-empty parts, then adds the uri for
   * remote items. With no title it uses the uri alone. The result is always wrapped in
   * listening_to, even when empty or for a null item.
   */
  private String buildNowPlayingText(AudioItem item) {
    String msg = "";

    if (item != null) {
      final String encodedTitle = item.title;
      if (encodedTitle != null && encodedTitle.length() > 0) {
        final String songName = encodedTitle;
        final String album = item.album;
        final String artist = item.artist;
        // albumArtist holds item.year and is shown as the last part inside the parentheses.
        final String albumArtist = item.year;

        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;

        msg = songName;
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)", and a
        // remote item then adds a space and its uri.
        if (hasAlbum || hasArtist || hasAlbumArtist) {
          msg += " (";
          if (hasAlbum) {
            msg += album;
            if (hasArtist) {
              msg += ", " + artist;
            }
            if (hasAlbumArtist) {
              msg += ", " + albumArtist;
            }
          } else if (hasArtist) {
            msg += artist;
            if (hasAlbumArtist) {
              msg += ", " + albumArtist;
            }
          } else if (hasAlbumArtist) {
            msg += albumArtist;
          }
          msg += ")";
        }

        if (item.isRemote()) {
          if (msg.length() > 0) {
            msg += " ";
          }
          msg += item.uri;
        }
      } else {
        final String url = item.uri;
        if (url != null && url.length() > 0) {
          msg = item.uri;
        }
      }
    }
    msg = getString(R.string.listening_to, msg);

    return msg;
  }

  /**
   * A null uri returns false; any uri other than lastHtml returns true, including when lastHtml is
   * null.
   */
  private boolean hasNewHtml(String trackUrl) {
    // True when the uri differs from the last looked-up one.
    if (trackUrl != null && !trackUrl.equals(lastHtml)) {
      return true;
    }
    return false;
  }
}
