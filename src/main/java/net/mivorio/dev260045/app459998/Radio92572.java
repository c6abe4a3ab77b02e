/*
 * Shows a fixed list of radio tracks, binds to AudioService for playback and to AudioCacheService
 * for per-track cache state, and drives a play/pause/stop bar with a time display. onCreate either
 * builds the playlist directly from resource arrays or asks Radio92572_PlaylistManager to load or
 * expand it; those results come back as local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds both services and registers three local receivers, and onStop saves, unbinds and
 * unregisters them again. Tapping a row calls playTrack, which hands the playlist to the service
 * and starts it; AudioServiceReceiver then updates the title, time and buttons, but only while the
 * service is playing this playlist. The context menu covers track info (a progress dialog that
 * starts a background lookup and then switches to an info dialog) and setting a ringtone, which
 * passes through write-settings and storage permission steps with the request held in two pending
 * fields.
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
import android.content.res.Resources;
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

public class Radio92572 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Lower-cases "Radio" and adds the suffix, so this returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";   //$NON-NLS-1$
	}

	private static boolean firstRun = true;

	/**
	 * -1 means the theme color has not been read yet; onCreate fills it once, and the share
	 * fallbacks pass it to AppInfo.getName.
	 */
	int appAccentColor = -1;
  /**
   * Static, so every instance of this activity shares one helper; isParentReachable is its only
   * caller here.
   */
  private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();

  /**
   * Set to true when the activity hands over a non-configuration instance and reset to false in
   * onPause.
   */
  private boolean retainingInstance;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The list this screen shows. It stays null until it is built or loaded. It can be replaced by
   * the service's own instance when the two match, or by the manager's loaded or expanded
   * playlist.
   */
  private Playlist playlist;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * Root of the info dialog's custom layout. A new one is inflated each time the dialog is
   * created, and onPrepareDialog and onSaveInstanceState look up its child views.
   */
  private View trackInfoView;
  /**
   * These fields hold the text shown in the track info dialog. fillTrackInfo fills them,
   * onPrepareDialog shows them, and they are saved in the instance state so a recreated activity
   * can redraw the dialog with the same text and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
	String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being looked up. It is set before the progress dialog is shown and
   * cleared when the lookup finishes, is cancelled or fails. A non-null value in the saved state
   * makes onCreate treat track info as being restored.
   */
  AudioItem pendingTrackItem;
  /**
   * isNewBadHtml compares stream URLs with this value; a stream whose URL equals it skips the
   * metadata fetch and goes straight to an empty result. Declared volatile, so a value written on
   * any thread is visible to the others.
   */
  volatile String lastBadHtml;

  private boolean showingTrackInfoDummy;

  /**
   * Sent as the player type to AudioService, both through its playerType field and through the
   * PLAYER_TYPE intent extra, whenever this screen starts or adopts playback.
   */
  private static final int PLAYBACK_MODE_PLAYLIST = 3;

  /**
   * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog; the two
   * values must stay distinct from each other.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  TrackInfoTask infoTask;

  /**
   * Context menu group ids. onContextItemSelected chooses the action by group and reads the
   * playlist position from the item id. onCreateItemContextMenu here adds only the info, ringtone,
   * notification, alarm and share groups; the other groups are still handled if a menu item
   * carries them.
   */
  private static final int ITEM_GROUP_RINGTONE = 1;
  private static final int ITEM_GROUP_NOTIFICATION_SOUND = 2;
  private static final int ITEM_GROUP_ALARM_SOUND = 3;
  private static final int ITEM_GROUP_SHARE = 4;
  private static final int ITEM_GROUP_INFO = 6;
  private static final int ITEM_GROUP_AUTOPLAY_AUDIO = 11;
  private static final int ITEM_GROUP_SAVE_CACHE = 12;
  private static final int ITEM_GROUP_CANCEL_CACHE = 13;
  private static final int ITEM_GROUP_PLAY_AUDIO = 14;
  private static final int ITEM_GROUP_RESUME_AUDIO = 15;
  private static final int ITEM_GROUP_PAUSE_AUDIO = 16;
  private static final int ITEM_GROUP_STOP_AUDIO = 17;
  private static final int ITEM_GROUP_RESET_AUDIO = 18;
  private static final int ITEM_GROUP_DELETE_CACHE = 19;
  /**
   * Same order for every context item, so entries appear in the order they are added.
   */
  private static final int ITEM_ORDER_DEFAULT = 0;

  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String KEY_GETTING_TRACK_ITEM = "GettingTrackInfo";     //$NON-NLS-1$
  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";     //$NON-NLS-1$

	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";          //$NON-NLS-1$
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";              //$NON-NLS-1$
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";          //$NON-NLS-1$
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";              //$NON-NLS-1$
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";    //$NON-NLS-1$
  private static final String KEY_TRACK_INFO_DESCRIPTION= "TrackInfoDescription";   //$NON-NLS-1$
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";       //$NON-NLS-1$

  /**
   * These two keys carry the refresh-spinner request and the decision to keep the refresh menu
   * item across recreation.
   */
  private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady"; //$NON-NLS-1$
  private static final String KEY_NEED_REFRESH = "NeedRefreshAction";   //$NON-NLS-1$

  /**
   * Bundle key for lastBadHtml.
   */
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html"; //$NON-NLS-1$

  /**
   * Bundle key for playlistExpandable, which decides between the manager service path and building
   * the list directly.
   */
  private static final String KEY_IS_EXPANDABLE = "PlaylistIsExpandable";   //$NON-NLS-1$

  /**
   * Launch intent extras. They are read only on a fresh start, so recreating the activity does not
   * trigger autoplay again.
   */
  private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";   //$NON-NLS-1$
  private static final String KEY_FROM_NOTIFICATION = "fromNotification";   //$NON-NLS-1$

  private static final String KEY_STATUS_TEXT = "StatusText";   //$NON-NLS-1$

  /**
   * Keys in the file returned by getAudioPrefs; each stores an enum name() that is later turned
   * back with valueOf.
   */
  private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";   //$NON-NLS-1$
  private static final String KEY_REPEAT_MODE = "REPEAT_MODE";   //$NON-NLS-1$

  private int toolbarColor;
  /**
   * Keys in this activity's own preference file: savePlaybackState writes them and updateTrackList
   * reads the list index back to restore the scroll position.
   */
  private static final String KEY_LIST_INDEX = "listIndex";   //$NON-NLS-1$

  private static final String KEY_PLAYER_STATE = "playerState"; //$NON-NLS-1$
  private static final String KEY_CURRENT_TRACK = "currentTrack";   //$NON-NLS-1$

  /**
   * Runtime permission request codes that also encode the sound kind; onRequestPermissionsResult
   * maps each one back to a RingtoneManager type. They are 1 to 3, so they cannot collide with
   * REQUEST_WRITE_SETTINGS.
   */
  private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
  private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

  /**
   * Request code for the system write-settings screen, handled in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";   //$NON-NLS-1$
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio92572_activity_title);
  }
  /**
   * The sound kind and playlist position of a ringtone request that is waiting on a dialog, the
   * system settings screen or a permission result. -1 means none. Every path that cancels, denies
   * or completes the request resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * The last text given to setTrackTitle, kept even when the view is missing. It is saved across
   * recreation and compared with the no_track string to decide when to blank the title.
   */
  private String statusText;
  /**
   * Set in onServiceConnected and cleared in onDestroy; every use checks it for null first.
   */
  private AudioService audioService;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Background task that reconciles cache states. It is started when the cache service connects
   * and cancelled in onStop.
   */
  private CacheEvents cacheLoader;
  private ServiceStatusTask cacheMonitor;
  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerMode streamMode = PlayerMode.STREAM;
  /**
   * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; the
   * progress code checks it for null and falls back to the time text alone.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * True while the info dialog should be up. The dialog's OK and cancel handlers clear it. Saved,
   * so onCreate can accept a playlist of any age when the dialog is coming back.
   */
  boolean showingTrackInfo;
  /**
   * Whether the resource arrays contain entries that the manager service must expand. It chooses
   * load/expand over a direct build, and it controls saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as both the service and the list are ready;
   * onServiceConnected or updateTrackList consumes it.
   */
  private boolean playlistPending;
  /**
   * Null until onCreateOptionsMenu runs, or when the refresh item was removed; the spinner methods
   * check for it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a spinner request that arrived before the menu item existed, so onCreateOptionsMenu
   * can start the spinner later.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefresh;

  /**
   * One Toast is reused, so a quick second message replaces the text of the first instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Initial colors; applyToolbarTheme overwrites both from the toolbar theme or from the swatch
   * callback.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;

  /**
   * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
   * does not bind twice. onStop resets both flags so the next onStart binds again.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate the matching context menu entries. The three sound flags start false and
   * nothing in this class sets them, so those entries are only offered if that changes.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationSoundAllowed = false;
  private boolean alarmSoundAllowed = false;
  private boolean shareAllowed = true;
  /**
   * True keeps the share action as a toolbar icon; false removes it from the options menu.
   */
  private boolean shareMenuVisible = true;
  /**
   * The visibility the blink tick applies next; each tick flips it, so the time text alternates
   * between shown and hidden.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run on
   * the UI thread.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Rotation of the default display as read in onCreate; -1 if no display was returned.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launch intent, -1 for none. It is used once, by whichever of
   * onServiceConnected or updateTrackList first has both a playlist and a service, and is then
   * reset to -1.
   */
  private int autoPlayTrack = -1;

	/**
	 * On connect this reconciles the two playlists. If the service already holds a non-empty
	 * playlist that isSameAs this one, the activity adopts the service's instance so both share
	 * position and state. If the service holds an empty playlist, or none, this playlist is handed
	 * over. If the service holds a different non-empty playlist, it is left as it is. After that,
	 * a pending autoplay index takes priority over playlistPending.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder; the reference it holds can come back null, which the
      // null checks below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      refreshPlaybackUi();

      // onStop stopped the blink, so after rebinding to a player that is paused on this list the
      // blink has to start again.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
        // Blink the time display while paused.
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

			//... See if we need to initialize the service with the current playlist.
			if (playlist != null && audioService != null) {
				// An empty service playlist counts as no playlist and drops to the else branch,
				// which gives the service this list.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopting the service's instance keeps the activity, adapter and service on
					// one object, so index changes on either side stay in step.
					if (playlist.isSameAs(servicePlaylist)) {
						// It matches.
						playlist = servicePlaylist;
						audioService.playerType = PLAYBACK_MODE_PLAYLIST;
						audioService.setAutoPlay(false);

						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYBACK_MODE_PLAYLIST;
					audioService.setAutoPlay(false);
				}

				// Autoplay wins over playlistPending; both are cleared and the return skips the
				// track 0 start.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
					return;
				}
				if (playlistPending) {
					// Start playing the playlist.
					playTrack(0);
					playlistPending = false;
				}
			}
		}

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
	};

	/**
	 * When the cache service connects, it selects the shared cache file and folds in this screen's
	 * separate file, then starts CacheEvents to reconcile row states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder wrapping an AudioCacheService; unlike the audio
      // connection, the result is used here without a null check.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheServiceBound = true;
      // The shared cache file is selected first so that the merge that follows has a target.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio92572_cache.dat");
      // The list's cache states are reconciled once the service is there; onStop cancels it.
      cacheLoader = new CacheEvents();
      cacheLoader.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      cacheMonitor = null;
    }
	};

  // Toggles the time display while playback is paused.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // A tick before the time view has been looked up does nothing. BlinkTimer is started when
      // playback is paused and stopped, with the view forced visible, on stop, prepare, play and
      // onStop.
      if (currentTimeView != null) {
        int visibility;
        if (blinkVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }

        currentTimeView.setVisibility(visibility);
        blinkVisible = !blinkVisible;
      }
    }});

  /**
   * Polls the service position once a second. It posts itself again only while the service reports
   * playing, so polling ends on its own after a pause or stop. refreshPlaybackUi starts it.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          // -1 means the service has no position; the time then reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          // The seek bar is used as the posting target when it exists; otherwise the time view is.
          if (audioService.isPlaying()) {
            // Process next second.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormat.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Process next second.
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * The order matters here: the controls stub is inflated before the buttons are looked up, and
   * the saved state is restored before the playlist path is chosen, because restored track info
   * changes the maximum playlist age.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get the local broadcast manager.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio92572_activity_title);

    // Replaces the stub with the radio controls layout. With NO_ID as the inflated id, the
    // inflated root keeps whatever id its own layout gives it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Play button.
    if (playButton == null) {
      // Each button is looked up only if it is not already held, and gets this activity as its
      // click listener; a layout without a button just leaves it null.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    // Pause button.
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Stop button.
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Row changes do not change the RecyclerView's own size, which lets it skip a full relayout
    // when the adapter updates.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The theme color is resolved once per instance and then reused for the share fallback text.
    if (appAccentColor == -1) {
      appAccentColor = AppInfo.getThemeColor(this);
    }

    boolean restoringTrackInfo;
    // restoringTrackInfo becomes true if the info dialog was showing or a lookup was in flight, so
    // the saved playlist is then accepted at any age.
    if (savedInstanceState != null) {
      //... Restore instance state.
      restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_ITEM);
      if (pendingTrackItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // The saved status text is written straight into the title view, so the previous title shows
      // before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
      needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
      playlistExpandable = savedInstanceState.getBoolean(KEY_IS_EXPANDABLE);
    } else {
      restoringTrackInfo = false;
    }

    // Check whether we were launched from a notification.
    Intent intent = getIntent();
    // Read only on a fresh launch; after recreation autoPlayTrack stays -1, so a rotation does not
    // restart the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
      intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
    }

    playlistPending = false;
    // If the manager is idle, decide between loading and a direct build. An expandable list asks
    // the manager to load its saved JSON file, normally with a maximum age of 86,400,000 ms (24
    // hours). If the manager answers PLAYLIST_NOT_LOADED, PlaylistManagerReceiver expands the list
    // instead.
    if (!Radio92572_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio92572_track_types, R.array.Radio92572_track_files);
      if (playlistExpandable) {
        // We need the playlist to be refreshed.
        needRefresh = true;

        // Load the saved playlist; accept any age when restoring track info.
        long maxAge;
        if (!showingTrackInfo && !restoringTrackInfo) {
          maxAge = 86400000L;
        } else {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // The playlist has no expandable entries, so build it directly.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same path, mode, shuffle, repeat and id settings as expandPlaylist, so both routes build
        // their playlists the same way. Shuffle comes from the stored preference.
        expander.path = "Radio92572/radio_playlist_459998_260045_92572";
        expander = expander.fromResources(this, R.array.Radio92572_track_files, R.array.Radio92572_track_titles, R.array.Radio92572_track_descriptions, R.array.Radio92572_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
        playlist = expander.build();
        updateTrackList();
      }
    } else {
      // The manager is already loading or expanding, so no second request is sent. On a fresh
      // launch the expandable flag is recomputed only to decide whether the refresh item appears;
      // after recreation the restored values stand.
      if (savedInstanceState == null) {
        // We need the playlist to be refreshed.
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio92572_track_types, R.array.Radio92572_track_files);
        needRefresh = playlistExpandable;
      }

      // The menu does not exist yet, so this usually just records progressWhenReady, and
      // onCreateOptionsMenu starts the spinner.
      if (Radio92572_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window manager service is present; a null display leaves displayRotation at
		// -1.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarTheme to take the color from the toolbar theme.
    applyToolbarTheme(-1);
  }

  /**
   * Loads the banner into the same container again when the superclass signals a delayed ad load.
   */
  @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the row plays
	 * at once.
	 */
	@Override
  public final void onItemClick(int pos) {
    if (pos < 0) {
      return;
    }

    playTrack(pos);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each entry's item id is the playlist position, which onContextItemSelected reads back as the
   * index. A null item gets the generic header and no info entry, but the other entries are still
   * added. An invalid position adds nothing.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      final AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);

        // Add "Track info" item.
        menu.add(ITEM_GROUP_INFO, position, ITEM_ORDER_DEFAULT, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // The ringtone entry also requires the device to report telephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(ITEM_GROUP_RINGTONE, position, ITEM_ORDER_DEFAULT, R.string.audio_context_menu_ringtone);
      }
      if (notificationSoundAllowed) {
        menu.add(ITEM_GROUP_NOTIFICATION_SOUND, position, ITEM_ORDER_DEFAULT, R.string.audio_context_menu_notification_sound);
      }
      if (alarmSoundAllowed) {
        menu.add(ITEM_GROUP_ALARM_SOUND, position, ITEM_ORDER_DEFAULT, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(ITEM_GROUP_SHARE, position, ITEM_ORDER_DEFAULT, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Builds the toolbar menu: the share item is shown as an icon or removed, and the refresh item
   * is kept only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    //... Inflate the options menu from an XML resource.
    MenuInflater inflater = getMenuInflater();
    int menuId = R.menu.radio_list_options_menu;
    inflater.inflate(menuId, menu);
    if (shareMenuVisible) {
      MenuItem menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        // Show the share item as a toolbar icon.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    //... Handle progress option.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // refreshMenuItem is now set, so a spinner request recorded earlier can finally expand it.
      if (progressWhenReady) {
        startRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    //... Invoke delegate method to process.
    boolean finalResult = super.onCreateOptionsMenu(inflater, menu, false);

    return finalResult;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

	//... Actions menu...
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled starts false; any item not handled by the switch is passed to the superclass.
    boolean handled = false;

    //... Handle item selection.
    switch (item.getItemId()) {
      // Stop goes to the service as a startService intent with its stop action rather than as a
      // direct call.
      case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
        handled = true;
        break;

      // The share text is chosen in order: the service's now-playing text with a remote item's URI
      // appended; otherwise the current playlist item's text; otherwise the app name. For example,
      // a service title T on a remote item gives the listening_to text for T, a space, then the
      // URI.
      case R.id.share:
        //... Handle sharing this audio file.
        String text = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					// The URI is appended only for remote items, so local assets never expose a
					// path.
					AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";   //$NON-NLS-1$
						}
          	text = text + currentItem.uri;
					}
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Used when the service has no track but the local playlist has a current
					// index.
					AudioItem item2 = playlist.getCurrentItem();
					text = buildNowPlayingText(item2);
        }

        // Empty only when neither source produced text.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getName(this, appAccentColor));
        }

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");   //$NON-NLS-1$
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

        handled = true;
        break;

      // Saves the scroll position and track before the playlist is replaced, so updateTrackList
      // can scroll back afterwards.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      //... Shuffle submenu.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

      //... Repeat submenu.
      case R.id.repeat_mode_off:
				// Repeat mode -- OFF.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        //... Repeat mode -- ONE_TRACK.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        //... Repeat mode -- ALL_TRACKS.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

			// Only shows a message; no scrolling is done.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
        break;

      default:
        handled = false;
    }

    // The superclass gets the item only when the switch left handled false.
    if (!handled) {
      if (super.onOptionsItemSelected(item)) {
        handled = true;
      }
    }

    return handled;
  }

  /**
   * Sets the mode on both the activity's playlist and the service's playlist, which may be the
   * same object. It also stores the enum name, so getPlaylistModeOrDefault picks it up on the next
   * launch. A null or empty msg, as from the menu, shows no toast.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    // Update the service's playlist as well.
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // commit writes synchronously, so the stored mode is in place before any following read.
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_PLAYLIST_MODE, mode.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Repeat goes to the service through its setter and to the local playlist directly, and is
   * stored by name. The indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_REPEAT_MODE, mode.name());
        editor.commit();
      }
    }

    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Null or empty strings are ignored. The Toast is created once and its text is replaced, so
   * rapid messages do not stack.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install, so this returns true; from
   * API 23 the user must allow it on the system settings screen.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }

    return canWrite;
  }

  /**
   * The pending pair is stored first because the dialog callbacks and onRequestPermissionsResult
   * read it. With storage permission already granted, the sound is set at once. Otherwise a
   * rationale dialog or a direct request follows, using the sound kind as the request code.
   */
  private void checkPermissionThenSetRingtone(int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;

    // Check if we have write permission
    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Setting a sound needs external storage write access as well as write-settings access.
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String s = getString(R.string.file_save_permission_request);

        showPermissionDialog(s, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionType equals ringtoneType here, so the result comes back under
                // the same sound kind.
                ActivityCompat.requestPermissions(Radio92572.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      }
    } else {
      // Maps the request code to a RingtoneManager type. An unknown code sets nothing but still
      // clears the pending pair.
      switch (ringtoneType) {
        case PERMISSION_REQUEST_SET_RINGTONE:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

        case PERMISSION_REQUEST_SET_ALARM_SOUND:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Sends the user to the system screen where this package can be allowed to change settings. The
   * answer comes back to onActivityResult under REQUEST_WRITE_SETTINGS, with the pending pair kept
   * until then.
   */
  private void showWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
    pendingPermissionType = ringtoneType;
    pendingTrackIndex = trackIndex;

    String s = getString(R.string.write_settings_permission_request);

    showPermissionDialog(s, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface arg0) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /**
   * One listener serves both buttons and tells them apart by the which argument; back or touching
   * outside the dialog goes to the cancel listener.
   */
  private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * After the settings screen closes, write access is checked again. If it was granted and a
   * request is still pending, the flow continues into the storage permission check; otherwise the
   * request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        //... Check if we have permission to write settings.
        if (canWriteSettings()) {
          if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
            checkPermissionThenSetRingtone(pendingPermissionType, pendingTrackIndex);
          }
        } else {
          pendingPermissionType = -1;
          pendingTrackIndex = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Only one permission is requested, so only the first grant result is checked. The position
   * comes from pendingTrackIndex because the request was asynchronous. The pending pair is cleared
   * for every request code, including the ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_REQUEST_SET_RINGTONE:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case PERMISSION_REQUEST_SET_ALARM_SOUND:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Applies the given color (or the toolbar theme's primary color when -1) to the playback controls.
   */
  private void applyToolbarTheme(int swatch) {
    // With -1 and no toolbar theme attribute, primaryColor keeps its previous value. An explicit
    // swatch replaces it directly.
    if (swatch == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        // Retrieve the primary theme color for the toolbar.
        Context toolbarRes = ThemeUtils.getThemedContext(this, toolbarTheme);
        swatch = ThemeUtils.getTextColor(toolbarRes);
        primaryColor = swatch;
      }
    } else {
      primaryColor = swatch;
    }
    // The accent color starts equal to the primary color and is tinted only when a toolbar theme
    // resolves.
    accentColor = primaryColor;

    // Use a blend of the toolbar theme and the primary color as the accent color.
    int selectTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (selectTheme != 0) {
      Context selectRes = ThemeUtils.getThemedContext(this, selectTheme);
      accentColor = ThemeUtils.getTintColor(selectRes, primaryColor);
    }

    // SRC_IN keeps each icon's shape and replaces its color; the title and time text take the same
    // primary color.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Writes all the fields onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only when non-null, so the restore side reads null and does not treat track info as
    // pending.
    if (pendingTrackItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_ITEM, pendingTrackItem);
    }
    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

		//... Handle the optional scrollable view setting.
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is captured only while the dialog is up. Otherwise the key is left
			// out, and onCreate's default of 0 applies.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(KEY_START_PROGRESS, progressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH, needRefresh);   //$NON-NLS-1$
    outState.putBoolean(KEY_IS_EXPANDABLE, playlistExpandable);

    outState.putString(KEY_STATUS_TEXT, statusText);
  }

	/**
	 * Colors the music controls background with the toolbar swatch and applies the primary swatch.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int primarySwatch) {
    // -1 for the toolbar swatch leaves the controls background unchanged; the primary swatch is
    // passed on as is, so -1 there means a theme-derived color.
    if (toolbarSwatch != -1) {
      toolbarColor = toolbarSwatch;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(primarySwatch);
	}

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Managed dialogs are created once per id and cached until removeDialog. onPrepareDialog runs on
   * every showDialog, which is why the lookup is started there and why the progress dialog is
   * removed after each use.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog fDialog = new ProgressDialog(this);
        fDialog.setMessage(getString(R.string.getting_track_info));
        fDialog.setIndeterminate(true);
        // Back cancels the running lookup, interrupting it, and removes the dialog so the next
        // request builds a fresh one. With no task, the dialog just closes.
        fDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog){
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = fDialog;
        break;
      }

      case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the AlertDialog supplies the container. It is kept in
        // a field so that onPrepareDialog and onSaveInstanceState can reach its child views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // Build and return a track info dialog with custom view.
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which){
                // Clearing the flag stops a later save from bringing the dialog back after
                // recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog){
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For the info dialog, each optional section, made of a heading, a divider line and a text view,
   * is shown only when its value is non-empty and hidden with GONE otherwise. For the progress
   * dialog, it starts the lookup that matches the pending item's kind.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Set only when the description section is shown, because the saved scroll offset is restored
    // only then.
    boolean showDescription = false;

    switch (id) {
      case DIALOG_TRACK_INFO: {
				// Update the information for this item.
        if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = trackInfoTitle;
						// A missing or empty title shows the track_has_no_title text, so the title
						// line is never blank.
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

          //... Handle the optional artist setting.
          View artistView = trackInfoView.findViewById(R.id.artist_heading);
					View rowView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // fillTrackInfo sets artist, album and year to empty strings, so for lookups made here
          // these three sections stay hidden.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistView != null) {
              artistView.setVisibility(View.VISIBLE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
            if (artistView != null) {
              artistView.setVisibility(View.GONE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

          //... Handle the optional album setting.
          View albumView = trackInfoView.findViewById(R.id.album_heading);
					rowView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumView != null) {
              albumView.setVisibility(View.VISIBLE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
            if (albumView != null) {
              albumView.setVisibility(View.GONE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

          //... Handle the optional year setting.
          View yearView = trackInfoView.findViewById(R.id.year_heading);
					rowView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearView != null) {
              yearView.setVisibility(View.VISIBLE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
            if (yearView != null) {
              yearView.setVisibility(View.GONE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					//... Handle the optional Shoutcast setting.
					View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
					rowView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.VISIBLE);
						}
						if (rowView != null) {
							rowView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
						if (rowView != null) {
							rowView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

          //... Handle the optional description setting.
          View descriptionView = trackInfoView.findViewById(R.id.description_heading);
					rowView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionView != null) {
              descriptionView.setVisibility(View.VISIBLE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							showDescription = true;
						}
					} else {
            if (descriptionView != null) {
              descriptionView.setVisibility(View.GONE);
            }
						if (rowView != null) {
							rowView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
        }

        // trackInfoScrollY is the restored offset after recreation and 0 after a fresh lookup.
        if (showDescription) {
					ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            final ScrollView sView = scrollView;

            // Restore the scroll position once the view has been laid out.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                sView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
        break;
      }

      // The lookup has three paths: a live stream gets a metadata fetch unless its URL matches
      // lastBadHtml; an asset is opened as a file descriptor for AssetInfoTask; anything else goes
      // to UrlInfoTask. infoTask keeps the running task, so that cancel and onDestroy can stop it.
      case DIALOG_GETTING_TRACK_INFO: {
        if (pendingTrackItem != null) {
          AudioItem item = pendingTrackItem;
          // A stream whose URL matches lastBadHtml goes straight to an empty result, which
          // fillTrackInfo turns into title-only info.
          if (item.source.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              // Start the metadata download process.
              pendingTrackItem = item;
              // The listener receives the result later and calls back into this activity through
              // the static helpers below.
              MetadataFetchTask.LookupListener listener = new Radio92572LookupListener(this, item);
              MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
              infoTask = metadataTask;
              metadataTask.execute(item.uri);
            } else {
              // We already know it's a dead end.
              showTrackInfo(item, LookupResult.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoListener listener = new Radio92572TrackInfoListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              infoTask = assetTask;
              try {
                String url = item.uri;
                // Asset URIs are relative to the playlist folder; for example, folder "music" and
                // URI "a.mp3" open "music/a.mp3". A null or empty folder uses the URI unchanged.
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  url = folder + "/" + url;
                }
                AssetFileDescriptor afd = getAssets().openFd(url);

                assetTask.execute(afd);
              } catch (IOException ex) {
                ex.printStackTrace();
                // When the asset cannot be opened, the lookup state is cleared and
                // Radio92572FallbackTrackInfo is posted to the UI handler in place of the task.
                infoTask = null;
                pendingTrackItem = null;
                if (uiHandler != null) {
                  uiHandler.post(new Radio92572FallbackTrackInfo(this, item));
                }
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(listener);
              infoTask = urlTask;
              urlTask.execute(item.uri);
            }
          }
        } else {
          // No pending item means nothing to look up, so an error toast is posted.
          if (uiHandler != null) {
            uiHandler.post(new Radio92572ErrorToast(this));
          }
        }

        break;
      }
    }
  }

  /**
   * Cancels any running lookup, interrupting it, and drops the pending item and the service
   * reference before the activity goes away.
   */
  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrackItem = null;

		audioService = null;
    super.onDestroy();
  }

  /**
   * Binds the audio service with its START action, and BIND_AUTO_CREATE creates the service if it
   * is not running. Each receiver is registered only if its field is null, which pairs with onStop
   * unregistering it and setting the field back to null.
   */
  @Override
  protected void onStart() {
    super.onStart();
    streamMode = PodcastPreferences.getPlayerMode(this);

    // The second flag covers a bind that has been requested but not yet connected.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", PLAYBACK_MODE_PLAYLIST);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside this
    // process reach them.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // With no service reference this returns at once, and onServiceConnected refreshes later; a
    // reference kept from an earlier connection refreshes right away.
    refreshPlaybackUi();
  }

  /**
   * Undoes onStart in reverse. The playlist is saved first, unless the manager is already saving
   * or expanding. Then the cache task is cancelled, both services are unbound with their flags
   * reset, and the receivers are unregistered. Finally the cached title and seek bar views are
   * cleared, so the next refresh looks them up again.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Skipped while the manager is busy, so two saves of the same file do not overlap.
    if (playlistExpandable && !Radio92572_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheLoader != null) {
      cacheLoader.cancel(true);
      cacheLoader = null;
    }

    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }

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

    trackTitleView = null;
    seekBar = null;
    stopRefreshSpinner();

    // onServiceConnected starts it again after the next bind if the player is still paused.
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Runs every time the screen leaves the foreground, so the scroll position and current track are
   * always stored before the activity can be killed.
   */
  @Override
  protected void onPause() {
    super.onPause();

    // Save the list position and playback state when going into the background.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Save the current state of playback.
   */
  private void savePlaybackState() {
    // The first fully visible row is used as the scroll position. NO_POSITION, when no row is
    // fully visible, is stored as 0. The player state and current index are stored only when a
    // playlist exists.
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(KEY_LIST_INDEX, index);

          if (playlist != null) {
            editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Only expandable playlists are refreshed here. An EXPANDED status expands again, and SAVED
   * reloads with the 24-hour age limit; any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.reset();

      // Re-expand or reload the playlist depending on the manager's state.
      PlaylistStatus status = Radio92572_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Decided by the shared static helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  /**
   * Parent activity class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources resources = getResources();
    String[] classNames = resources.getStringArray(R.array.activity_000_classes);
    return classNames;
  }

  /**
   * Play hands this playlist to the service and starts it at the current index. Prev and next
   * control the service only while it plays this list; otherwise they move the local playlist
   * cursor and redraw the rows, without starting playback. The indicators toggle shuffle and cycle
   * repeat with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYBACK_MODE_PLAYLIST;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Without a playlist, index 0 is sent.
						int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", PLAYBACK_MODE_PLAYLIST);
						startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          break;

        case R.id.pause:
          if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
          break;

				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;

        case R.id.prev:
					// isPlayingPlaylist being true guarantees that audioService is non-null here.
					if (isPlayingPlaylist()) {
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
          break;

        case R.id.next:
					if (isPlayingPlaylist()) {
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
          break;

        case R.id.indicator_shuffle:
          //... Click event generated by shuffle indicator.
          Playlist.ShuffleMode mode = getPlaylistModeOrDefault();
          // The current mode comes from the stored preference first, so the toggle flips the value
          // that was saved last.
          if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat:
          //... Click event generated by repeat indicator.
          Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
          // A null repeat mode counts as OFF, so the first tap always goes to ONE_TRACK.
          switch (repeat) {
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;

            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;

            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
          }
          break;
      }
    }
  }

  /**
   * The item id is the playlist position set in onCreateItemContextMenu, and the group chooses the
   * action. For the three sound kinds, write-settings access is handled first, through the
   * settings screen if needed, and then storage permission in checkPermissionThenSetRingtone.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    int index = item.getItemId();

    // -1 means the item was not built by this class's context menu, so the superclass handles it.
    if (index == -1) {
      // No context menu item selected.
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case ITEM_GROUP_RINGTONE:
        if (ringtoneAllowed) {
          //... Check if we have permission to write settings.
          if (canWriteSettings()) {
            checkPermissionThenSetRingtone(PERMISSION_REQUEST_SET_RINGTONE, index);
          } else {
            showWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
          }
        }
        break;

      case ITEM_GROUP_NOTIFICATION_SOUND:
        if (notificationSoundAllowed) {
          //... Check if we have permission to write settings.
          if (canWriteSettings()) {
            checkPermissionThenSetRingtone(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
          } else {
            showWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
          }
        }
        break;

      case ITEM_GROUP_ALARM_SOUND:
        if (alarmSoundAllowed) {
          //... Check if we have permission to write settings.
          if (canWriteSettings()) {
            checkPermissionThenSetRingtone(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
          } else {
            showWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
          }
        }
        break;

      case ITEM_GROUP_SHARE:
        if (shareAllowed) {
          // The share text for the chosen row comes from buildNowPlayingText; a missing playlist
          // or item shows an error instead.
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(index);

            if (item2 != null) {
              String msg = buildNowPlayingText(item2);

              if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getName(this, appAccentColor));
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");     //$NON-NLS-1$
              shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      // Play and resume both call playTrack, which starts the row from the service's side.
      case ITEM_GROUP_PLAY_AUDIO:
      case ITEM_GROUP_RESUME_AUDIO:
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

			case ITEM_GROUP_PAUSE_AUDIO:
				// Pause and stop act only when the service is playing this playlist and the row is
				// its current track; any other row is ignored.
				if (audioService != null && playlist != null) {
          boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isPlaylist) {
						// It is the current playlist.
						audioService.playerType = PLAYBACK_MODE_PLAYLIST;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

      case ITEM_GROUP_STOP_AUDIO:
        if (audioService != null && playlist != null) {
          boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (isPlaylist) {
            // It is the current playlist.
            audioService.playerType = PLAYBACK_MODE_PLAYLIST;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      // For the current track, the service is reset and its cached progress set to 0. For any
      // other row, only the cached progress is cleared. Either change redraws the list so the
      // progress indicators update.
      case ITEM_GROUP_RESET_AUDIO:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
          if (isPlaylist) {
            // It is the current playlist.
            audioService.playerType = PLAYBACK_MODE_PLAYLIST;
            audioService.setAutoPlay(false);
            audioService.reset();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(index), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      // Only downloadable items that are not live streams are cached. With the cache service
      // bound, the download is queued directly; otherwise it is sent as a DOWNLOAD intent with
      // autoplay off.
      case ITEM_GROUP_SAVE_CACHE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            boolean downloadable = item2.isDownloadable();
						if (downloadable && !item2.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.enqueueDownload(item2.uri);
              } else {
                // Download to local app cache.
                Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item2.uri);
                cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
        }
        break;

      case ITEM_GROUP_DELETE_CACHE:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item2.uri);
            } else {
              // Delete from local app cache.
              Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item2.uri);
              startService(cacheIntent);
            }
          }
        }
        break;

      // Downloads the track and hands the cache service a PendingIntent that plays it once the
      // download is done. That play intent carries the index, the playlist id, the manager prefix
      // and the title. It also carries a second PendingIntent that can reload the playlist from
      // the manager's JSON file.
      case ITEM_GROUP_AUTOPLAY_AUDIO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null && item2.isDownloadable() && !item2.source.isLiveStream()) {
            // Fresh request codes keep each PendingIntent distinct; with flags 0 a matching one
            // would be reused, and its older extras would be kept.
            int requestCode = RequestCodes.next();
            Playlist playlist2 = playlist;
            String title = item2.title;

            // Play the item once its download has finished.
            Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", PLAYBACK_MODE_PLAYLIST);
            if (playlist2 != null) {
              intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist2.id);
            }
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92572_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
            }

            // Need to keep the playlist alive.
            Intent intentLoad = Radio92572_PlaylistManager.createLoadIntent(this, "Radio92572_playlist.json");
            intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intentLoad, 0));
            PendingIntent pIntent = PendingIntent.getService(this, requestCode, intent, 0);

            if (pIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              break;
            }

            // The same autoplay intent is passed on whether the service is bound or started with a
            // DOWNLOAD intent.
            if (audioCacheService != null) {
              audioCacheService.download(item2.uri, false, true, pIntent);
            } else {
              // Download to local app cache.
              Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item2.uri);
              cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
              cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pIntent);
              startService(cacheIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
        }
        break;

      case ITEM_GROUP_CANCEL_CACHE:
        if (playlist != null && audioCacheService != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
            audioCacheService.cancelDownload(item2.uri);
          }
        }
        break;

      // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to start
      // the lookup.
      case ITEM_GROUP_INFO:
        if (playlist != null) {
          AudioItem item2 = playlist.getItem(index);
          if (item2 != null) {
						item2.source.isLiveStream();
						pendingTrackItem = item2;
						showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      default:
        handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Mirrors the service's broadcasts in the controls, the title, the time text and the list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this playlist, so playback
			// from another list does not change this screen.
			if (!isPlayingPlaylist()) {
				return;
			}

      if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra must be an exact PlayerState name; valueOf throws for any other string.
        String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
        switch (state) {
          // Stopped resets the seek bar and time to zero, shows the play button and stops the
          // blink.
          case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
            updatePlayControls(false);

            // Stop blinking and show the time.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
					  // The title is blanked unless it already shows the no_track text.
					  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          // Preparing shows the now-playing text and the pause button and resets the time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
						}
            updatePlayControls(true);

            // Stop blinking and show the time.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
            break;

          // Playing refreshes the whole UI, which also restarts the once-a-second position
          // polling.
          case Playing:
            refreshPlaybackUi();
            updatePlayControls(true);

            // Stop blinking and show the time.
            if (blinkTimer != null && currentTimeView != null) {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;

          // Paused shows the play button and makes the time text blink.
          case Paused:
            updatePlayControls(false);

            // Blink the time display while paused.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
						break;

          default:
            break;
        }

				// Update any "progress" icons in the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

      } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
        // The position extra defaults to 0 when missing and is shown as formatted time.
        int position;
        if (seekBar != null) {
          // Update the seek bar position.
          position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);

          // Update the position indicator.
          setTimeText(TimeFormat.format(position));
        } else {
          position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(position));
        }
      } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        //... Update the now playing text.
        String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				// An empty title shows no_track. While stopped, a new title is blanked unless the
				// display already shows no_track. For example, with statusText T and state
				// Stopped, an incoming title U is replaced by an empty string.
				if (trackTitle == null || trackTitle.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
          }
        }
        setTrackTitle(trackTitle);
      } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here.
      } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
        // A non-null error message takes the place of the title.
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
          //... Update the now playing text.
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Both ringtone result actions are accepted, but neither changes anything on screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do here.
      } else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
        // Nothing to do here.
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Applies the manager's results. A loaded list replaces this one, is synced with the service,
   * redrawn and saved back. A missing saved list starts an expansion. An expanded list is applied
   * the same way without saving here, since the expand request asked the manager to save, and the
   * spinner then stops. Of the errors, only an expansion error stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // We can retrieve the playlist.
        boolean servicePlayback = false;
        // Worked out before the playlist is replaced, so it reflects whether the service was idle
        // or on the old copy of this list.
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          servicePlayback = true;
        }

        // A loaded list always starts with repeat OFF and with the shuffle mode from
        // getPlaylistModeOrDefault.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

        Playlist loadedPlaylist = Radio92572_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          updateTrackList();
          // Hands the loaded list back to the manager, which writes it to the JSON file.
          savePlaylist();

          if (servicePlayback) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYBACK_MODE_PLAYLIST;
          }

          refreshPlaybackUi();

					// The service may already be paused on this list; the blink starts to match.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						// Blink the time display while paused.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
        }
      } else if ("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand the playlist.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean servicePlayback = false;
        if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
          servicePlayback = true;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();

        Playlist loadedPlaylist = Radio92572_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Moves the service onto the new copy while keeping its current track and state.
          syncServicePlaylist(playlist);

          updateTrackList();

          if (servicePlayback) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYBACK_MODE_PLAYLIST;
          }
        }

        //... Stop the refresh item.
        stopRefreshSpinner();
      } else if ("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				//... Successfully saved the playlist.
      } else if ("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must be an exact PlaylistStatus name, since valueOf throws for any
        // other string.
        String statusStr = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

          switch (status) {
            case ERROR_EXPANDING:
              //... Stop the refresh item.
              stopRefreshSpinner();
              break;

            case ERROR_LOADING:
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

  /**
   * Brings the service's playlist in line with a freshly loaded or expanded playlist.
   */
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // If the service's list matches the current list, only the player state is copied. If not, but
    // it isSameAs the loaded list, the service's current item is found in the loaded list, by item
    // first and then by URI, and made current. A different playlist returns here and leaves the
    // service untouched. A service with no list gets the loaded one directly.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(loadedPlaylist)) {
            return;
          }
          // This is a reloaded copy of the existing playlist. Update the item.
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is used only if it still points at the item being played. For
          // example, index 3 holding the service's current item keeps 3; index -1, or a different
          // item at that index, triggers the search.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              // Try by item first.
              index = loadedPlaylist.indexOf(item);
              if (index == -1) {
                // Try by URL next.
                index = loadedPlaylist.indexOf(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // A search that finds nothing gives -1, so the loaded list keeps its own current index.
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }

        // Copies the service's state so the rows show the right playing or paused icon.
        loadedPlaylist.playerState = audioService.getState();
      }

      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = PLAYBACK_MODE_PLAYLIST;
    }
  }

  /**
   * The intent carries only the file name, so the playlist itself is handed to the manager through
   * its static setter before the service starts. Reversing these two calls would hand the manager
   * whatever list was set before.
   */
  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.action.SAVE", null, this, Radio92572_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92572_playlist.json");  //$NON-NLS-1$
    Radio92572_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Checks, in order: external storage is mounted, a playlist exists, the position is valid, the
   * item is not a live stream, and a ringtone needs telephony. Each failure shows a toast. The
   * copy itself is done by SetRingtoneService, which receives the item, the playlist folder and
   * the RingtoneManager type.
   */
  private void setAsRingtone(int position, int type) {
    // Check if we have any files in external storage.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    boolean streamingAudio = item.source.isLiveStream();
    if (streamingAudio) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // Check if this device is a phone.
    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    //... Start the task.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Only the three RingtoneManager types used here are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    int nameResId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        nameResId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        nameResId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        nameResId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);   //$NON-NLS-1$
    }

    String title = getString(nameResId);
    return title;
  }

  /**
   * A missing telephony service counts as telephony; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    boolean telephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    return telephony;
  }

  /**
   * Builds the "listening to" text for sharing the given item.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Details in parentheses follow the title in the order artist, album, year. For example,
    // artist A and year Y give "T (A, Y)", album B alone gives "T (B)", and year Y alone gives "T
    // (Y)". A remote item gets a space and its URI appended. An empty title falls back to the URI
    // alone, and a null item gives empty text. The result is always wrapped in the listening_to
    // format.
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
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  // The steps of a lookup that the track-info helpers Radio92572LookupListener..$17 take on this activity.
  static void showTrackInfo(Radio92572 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
  /**
   * Clears the same lookup fields that showTrackInfo clears, without showing anything.
   */
  static void resetTrackInfo(Radio92572 radio) { radio.infoTask = null; radio.pendingTrackItem = null; }
  static void updateTrackInfoState(Radio92572 radio) { radio.trackInfoScrollY = 0; }
  /**
   * Rebuilds the options menu, so onCreateOptionsMenu reads needRefresh and progressWhenReady
   * again.
   */
  static void refreshPlayControls(Radio92572 radio) { radio.supportInvalidateOptionsMenu(); }

  /**
   * The lookup fields are cleared at once. Everything that touches dialogs is posted to the UI
   * handler, so it runs on the main thread whatever thread called this. Inside, the progress
   * dialog is removed before the info dialog is filled and shown.
   */
  private void showTrackInfo(final AudioItem item, final LookupResult result) {
    infoTask = null;
    pendingTrackItem = null;
    if (uiHandler != null) {
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * A result counts as real only if it is not the LookupResult.empty() instance; this is an
   * identity check. With a result, the title gets the song title after a blank line, for example
   * "Station", a blank line, then "Song". The stream block lists online or offline status (status
   * 0 means offline), current and unique listeners, peak, maximum and bitrate, one per line.
   */
  private void fillTrackInfo(AudioItem item, LookupResult result) {
    String shoutcast;
    if (result != null && result != LookupResult.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
          .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline)
          .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
          .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
          .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always set to empty strings here, so the dialog shows only the
    // title, the stream block and the description.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * A null URL counts as already known, so the fetch is skipped. With lastBadHtml null, any
   * non-null URL counts as new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * False when the cache service is not bound or the name is empty; otherwise it checks the file
   * at the service's local path.
   */
  private boolean cacheFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getLocalPath(fileName)).exists();
  }

  /**
   * The time view is looked up on first use and then cached, until onStop clears the other cached
   * views.
   */
  private void setTimeText(String s) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(s);
    }
  }

  /**
   * Start playing the item in the playlist at the specified index.
   */
	private void playTrack(int index) {
		// The index is set on the playlist first, then the item is fetched through the adapter.
		// With no adapter or no item at that index, nothing further happens, but the playlist's
		// index has already changed.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

    AudioItem item = null;
    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (playlistAdapter != null) {
      item = (AudioItem) playlistAdapter.getItem(index);
    }
    if (item == null) {
      return;
		}

    // Without a service only the playlist's current index changes.
    if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYBACK_MODE_PLAYLIST;
      audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing the cached title view makes refreshPlaybackUi write the new now-playing text,
      // because it sets the title only when that view is null.
      trackTitleView = null;

      // If the service is not bound, this binds with the same play intent, and onServiceConnected
      // refreshes the UI once connected.
      if (serviceBound) {
				refreshPlaybackUi();
			} else {
        serviceBindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

  /**
   * Returns early when there is no service or it is not playing this playlist. The title is
   * rewritten only when the cached title view is null. Position polling is scheduled only while
   * playing. The play and pause buttons are then set from the service's playing state.
   */
  private void refreshPlaybackUi() {
    if (audioService == null) {
      return;
    }

		final boolean playingList = isPlayingPlaylist();
		if (!playingList) {
			return;
    }

    // Refresh the UI.
    if (audioService.hasTrack()) {
      if (trackTitleView == null) {
        setTrackTitle(audioService.getNowPlayingText());
      }

      // Update the time based on the current position in the track.
      int position = audioService.getPosition();
      if (position != -1) {
        setTimeText(TimeFormat.format(position));
      } else {
        setTimeText("0:00");
      }

      if (audioService.isPlaying() && currentTimeView != null) {
        currentTimeView.postDelayed(progressRunnable, 1000);
      }
    } else {
      setTimeText("0:00");
    }

    // Set play/pause state.
    updatePlayControls(audioService.isPlaying());
	}

  /**
   * statusText is updated even when the view cannot be found, so the saved state and the
   * stopped-state checks still see the latest text.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The pause button shows only when book is true and the service is playing this playlist; the
   * play and pause buttons always have opposite visibility.
   */
  private void updatePlayControls(boolean book) {
    // Only show the pause button when this playlist is the one playing.
    boolean isPlaying = book && isPlayingPlaylist();

    // Update the play and pause buttons.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True when the service is known and its playlist isSameAs this one. This says which list the
   * service holds, not whether audio is currently playing.
   */
  private boolean isPlayingPlaylist() {
		boolean isPlaylist = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
		return isPlaylist;
	}

  /**
   * With the menu item present, its action view is expanded. Otherwise the request is kept in
   * progressWhenReady, and onCreateOptionsMenu starts the spinner later.
   */
  private void startRefreshSpinner() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    } else {
      // The menu item is not ready yet; start once it is.
      pending = true;
    }
    progressWhenReady = pending;
  }

  /**
   * Also clears any waiting request, so a menu rebuilt later does not start the spinner again.
   */
  private void stopRefreshSpinner() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

	/**
	 * Builds an unexpanded template with the same settings as onCreate and hands it to the manager
	 * through its static setter. The intent carries the resource array ids and the file name, and
	 * asks the manager to save after expanding. The result arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
    Intent expandIntent = new Intent("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92572_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Radio92572/radio_playlist_459998_260045_92572";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getPlaylistModeOrDefault();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = this.getClass().getName();

    Playlist playlistMaker = expander.build();
    Radio92572_PlaylistManager.setCurrentPlaylist(playlistMaker);

    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92572_track_files);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92572_track_titles);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92572_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92572_track_types);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92572_playlist.json"); //$NON-NLS-1$
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    //... Start the service expanding the playlist automatically.
    startService(expandIntent);

    //... Start the refresh animation.
    startRefreshSpinner();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("net.mivorio.dev260045.app459998.Radio92572.PlaylistManager.action.LOAD", null, this, Radio92572_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92572_playlist.json"); //$NON-NLS-1$
		loadIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

  /**
   * Creates the adapter the first time, with this activity as click and context-menu listener, and
   * later only swaps in the new playlist. It then scrolls to the saved index, 0 by default, and
   * handles a pending autoplay or playlistPending request.
   */
  private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}

    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92572);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (playlistAdapter != null) {
        playlistAdapter.setPlaylist(playlist);
			}
		}

		//... Scroll to the saved place in the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
		}

		//... See if we are supposed to play a track.
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or is paused on a different
			// playlist, so active playback is not interrupted. The request is used up either way.
			if (autoPlayTrack >= 0) {
				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				// With no pending request, the method ends here and leaves playlistPending as it
				// is.
				if (!playlistPending) {
					return;
				}

				boolean playlistMatch = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatch)) {
					playTrack(0);
				}
			}

			playlistPending = false;
		}
	}

	/**
	 * A fixed file name rather than getPreferences, so the shuffle and repeat modes are not tied
	 * to this activity's class name.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", MODE_PRIVATE);
    return prefs;
	}

	/**
	 * The mode comes from the first source that has one: the stored preference, then the
	 * playlist's own mode, then the service's mode, and SEQUENTIAL when none of those exist. A
	 * stored name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistModeOrDefault() {
		Playlist.ShuffleMode mode = null;
		String storedMode = getAudioPrefs().getString(KEY_PLAYLIST_MODE, null);
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}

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
   * Reconciles the cache state of each playlist item with the files on disk and the current playback.
   */
  final class CacheEvents extends AsyncTask {
    /**
     * Runs on a background thread and calls the cache service directly. The loop checks
     * isCancelled on every pass, so onStop's cancel ends it early. The return value says whether
     * any cache entry changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      // With no playlist or no cache service, nothing is checked and the result is false.
      if (playlist != null && audioCacheService != null) {
        boolean storageReady = CachePrefs.isCacheEnabled();
        boolean canDownload = CachePrefs.isAutoDownloadEnabled();
        // When the audio service is known, the states of the track being played are also updated;
        // the else branch only reconciles the saved and downloaded states.
        if (audioService != null) {
          boolean playingList = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, the current item is an empty item, so the
          // isCurrent test that follows compares each row with it.
          AudioItem currentItem = playingList ? audioService.getCurrentItem() : AudioItem.empty();
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (audioCacheService.isCached(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                // A saved entry whose file is missing, or whose storage is disabled, loses its
                // saved flag. An unsaved DOWNLOADED entry becomes saved if its file exists and is
                // reset to NONE if not.
                if (cacheItem.saved) {
                  if (!(storageReady && cacheFileExists(cacheItem.fileName))) {
                    audioCacheService.setSaved(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && cacheFileExists(cacheItem.fileName)) {
                    audioCacheService.setSaved(url, true);
                  } else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                // The state was read before the updates above, so these checks use the state as it
                // was at the start of this pass.
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED entries are queued again only when auto-download is on; a stale PLAYING
                // or STREAMING state on a row that is not being played becomes STOPPED.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    audioCacheService.enqueueDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent)) {
                  audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The row being played gets STREAMING or PLAYING while it plays and PAUSED when
              // paused. In any other state it is skipped, so a stopped player leaves its cache
              // state alone.
              if (playingList && isCurrent) {
                CacheItem.CacheState newState;
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                audioCacheService.setStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, the same saved and downloaded reconciliation runs, but
          // playback states are not touched.
          int count = playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (audioCacheService.isCached(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.saved) {
                  if (storageReady && cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  audioCacheService.setSaved(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && cacheFileExists(cacheItem.fileName)) {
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
      // Boxed because the raw AsyncTask returns Object.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * The list is redrawn only if the task was not cancelled, something changed, and the
     * RecyclerView still exists.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
