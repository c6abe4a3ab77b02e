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

public class Radio92547
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One instance shared by every activity of this class; isParentReachable asks it about the
   * "material" key.
   */
  private static MivorioActivity.NavigationHelper themeChecker = new MivorioActivity.NavigationHelper();
  /**
   * -1 means not resolved yet; onCreate fills it from AppInfo.getThemeColor, and share text passes
   * it to AppInfo.getName when no track text is available.
   */
  int accentColor = -1;
  /**
   * The list the adapter shows. It is replaced by PlaylistManagerReceiver, or by the service's own
   * instance in onServiceConnected when both are the same playlist, so the activity and the
   * service can end up sharing one object and its current index.
   */
  private Playlist playlist;
  /**
   * Track index kept across a permission round trip, paired with permissionRequestCode; -1 means
   * nothing is waiting.
   */
  private int pendingTrackIndex = -1;
  /**
   * Taken from the binder on connect and cleared only in onDestroy, so it can outlive an unbind;
   * almost every method checks it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheService audioCacheService;
  /**
   * Inflated once by onCreateDialog(2) and filled each time by onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog. It is saved with instance state so a rotated dialog returns
   * to the same place, and reset to 0 for each new lookup.
   */
  int trackInfoScrollY;
  /**
   * The title, album, artist, year, stream and description texts shown by dialog 2. They live in
   * fields and in the saved bundle so the dialog can be refilled after recreation without a new
   * lookup.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * One Toast reused by showToast, so quick repeated toggles replace the text instead of queueing
   * several toasts.
   */
  private Toast toast = null;
  /**
   * Last text given to setTitleText; saved with instance state and compared against the no_track
   * string when the player stops.
   */
  private String statusText;
  /**
   * Read from PodcastPreferences on every onStart.
   */
  private PlayerMode streamType = PlayerMode.STREAM;
  private boolean cacheBound;
  /**
   * True between onServiceConnected and onStop or disconnect; playTrack binds again when it is
   * false.
   */
  private boolean audioBound = false;
  /**
   * Set before bindService, so a second onStart while a bind is still pending does not bind twice;
   * onStop clears it.
   */
  private boolean audioConnecting = false;
  /**
   * Feature switches for the context menu and the options menu. With the values here the ringtone,
   * notification and alarm entries are not added, while share is added and also shown as a toolbar
   * action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareAsAction = true;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcast;
  private CacheEvents cacheHelper;
  /**
   * Phase of the blink: the next tick shows the time when true and hides it when false.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that builds the activity, so work posted to it from lookup callbacks
   * runs there.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
   * once, by onServiceConnected or refreshAdapter, whichever finds both the playlist and the
   * service first.
   */
  private int autoPlayTrack = -1;
  /**
   * Asks for track 0 to start once the playlist and the service are both there; onCreate clears
   * it, and the autoplay paths reset it after use.
   */
  private boolean autoPlayPending;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Compared with a live stream's URI by isNewHtml; when they are equal the lookup is skipped and
   * an empty result is shown. It is saved and restored under its own bundle key, and volatile so
   * reads on other threads see the latest write.
   */
  volatile String lastFetchedHtml;
  /**
   * True when the resource track types need the playlist manager; this picks the load/expand path
   * in onCreate and onRestart and makes onStop save the playlist file.
   */
  private boolean playlistExpandable;
  /**
   * The refresh item from the current options menu, or null when the menu is not built yet or has
   * no refresh item.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu starts
   * it once the item appears.
   */
  private boolean refreshSpinning;
  /**
   * Whether the options menu keeps the refresh item at all; it is saved with instance state.
   */
  private boolean needRefreshAction;
  /**
   * Toolbar swatch color last applied to the controls' background.
   */
  private int toolbarColor;
  /**
   * Text color used for the control icons and texts; applyThemeColors overwrites the initial
   * value.
   */
  private int themeColor = -536870913;
  /**
   * Tint derived from themeColor by ThemeUtils.getTintColor when a toolbar theme exists, and
   * otherwise equal to themeColor.
   */
  private int resolvedColor = -536870913;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView titleText;
  private TextView timeText;
  private SeekBar seekBar;
  /**
   * Track whose info is being looked up. Its presence in the saved bundle tells onCreate that a
   * lookup was running; completion, cancel and onDestroy clear it.
   */
  AudioItem pendingItem;
  /**
   * Running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  private CacheSyncTask cacheSyncTask;
  /**
   * True while dialog 2 is open; it is saved so a recreated activity reloads the playlist with a
   * max age of 0.
   */
  boolean showingTrackInfo;
  /**
   * Context-menu group (1, 2 or 3) of the ringtone action waiting on a permission, also used as
   * the permission request code; -1 means nothing is waiting.
   */
  private int permissionRequestCode = -1;
  /**
   * Connection for AudioService. Connecting sets up the UI, shares the playlist with the service
   * and runs any pending autoplay.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      // The service comes from the binder's serviceRef, and the steps below check audioService for
      // null rather than assume the reference is set.
      audioService = ((AudioService)localServiceBinder.serviceRef.get());

      audioBound = true;

      // Runs first so the title, time and buttons match whatever the service is already doing
      // before the playlist is handed over.
      updatePlaybackUi();
      // A service already paused on this list makes the time blink at once, which also restarts
      // the blink that onStop turned off.
      if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        startBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist localPlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes this list, using the player type 3
        // that every intent in this file sends, and without autoplay.
        if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(localPlaylist)) {
          playlist = localPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)recycler.getAdapter();
          if (localPlaylistAdapter != null) {
            localPlaylistAdapter.setPlaylist(localPlaylist);
          }
        }

        // An explicit track from the intent wins over the generic autoplay of track 0; each is
        // reset after one use so a later reconnect does not restart playback.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      audioBound = false;
    }
  };
  /**
   * Connection for AudioCacheService; every connect selects the shared cache file and starts the
   * cache-state sync.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      ServiceBinder localServiceBinder = (ServiceBinder)paramIBinder;
      audioCacheService = ((AudioCacheService)localServiceBinder.serviceRef.get());

      cacheBound = true;

      // Both calls run on each connect, so the per-activity cache file name is passed to
      // mergeAndDelete every time the activity binds, after the shared file name has been given to
      // switchCache.
      audioCacheService.switchCache("audio_cache.dat");

      audioCacheService.mergeAndDelete("Radio92547_cache.dat");
      // The list's cache states are reconciled once the service is there; onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio92547.this;
      cacheSyncTask.execute();
    }

    public final void onServiceDisconnected(ComponentName paramComponentName)
    {
      cacheBound = false;
      // Disconnection clears only these two fields; audioCacheService keeps its reference.
      cacheHelper = null;
    }
  };
  // Toggles the elapsed time display while playback is paused
  private BlinkTimer blinkTimer = new BlinkTimer(
          new Runnable()
          {
            public final void run()
            {
              // INVISIBLE keeps the text's space, so the controls don't shift while blinking.
              if (timeText != null) {
                TextView localTextView;
                int i;
                // The value 0 is View.VISIBLE and 4 is View.INVISIBLE. Starting from blinkVisible
                // false, the first tick hides the time and sets the flag true, and the next tick
                // shows it again.
                if (blinkVisible)
                {
                  localTextView = timeText;
                  i = 0;
                } else {
                  localTextView = timeText;
                  i = 4;
                }
                localTextView.setVisibility(i);
                blinkVisible = (!blinkVisible);
              }
            }
          }
  );
  /**
   * Polls the service position every 1000 ms while it plays and reschedules itself on whichever
   * view is at hand; once the service is no longer playing it simply stops rescheduling.
   */
  private Runnable progressRunnable = new Runnable()
  {
    public final void run()
    {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int i = audioService.getPosition();
        // A position of -1 means the service has none; the text falls back to "0:00", and the -1
        // given to the seek bar is clamped by ProgressBar to its minimum.
        if (i != -1) {
          seekBar.setProgress(i);
          setTimeText(formatTime(i));
        } else {
          seekBar.setProgress(i);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressRunnable, 1000L);
        }
      } else {
        // Without a seek bar only the time text is updated, and the reschedule goes through
        // timeText, which setTimeText has just looked up.
        int j = audioService.getPosition();
        if (j != -1) {
          setTimeText(formatTime(j));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeText.postDelayed(progressRunnable, 1000L);
        }
      }
    }
  };

  /**
   * Builds the controls and the list, restores the saved state, then either builds the playlist at
   * once or asks the playlist manager for it.
   */
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio92547_activity_title);

    // The controls come from a ViewStub, so radio_controls is inflated into the shared audio_main
    // layout here; an inflate that returns nothing leaves the stub hidden.
    ViewStub localViewStub = (ViewStub) findViewById(R.id.music_controls);
    if (localViewStub != null) {
      localViewStub.setLayoutResource(R.layout.radio_controls);
      // With View.NO_ID the inflated root keeps the id given in radio_controls.
      localViewStub.setInflatedId(View.NO_ID);
      View localView = localViewStub.inflate();
      if (localView == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up only when the fields are still null and are wired only when the
    // layout has them, so a layout without one of them still works.
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = ((ImageButton) findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recycler = ((RecyclerView) findViewById(R.id.recycler));
    // Playlist swaps do not change the RecyclerView's own size, so a changed adapter does not
    // trigger a new measure of the view.
    recycler.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getThemeColor(this);
    }

    // Set to true when a lookup was running at save time; together with showingTrackInfo it
    // selects a zero max age below.
    boolean bool = false;
    if (paramBundle != null) {
      showingTrackInfo = paramBundle.getBoolean("ShowingTrackInfo");
      lastFetchedHtml = paramBundle.getString("LastBad7Html");
      pendingItem = ((AudioItem) paramBundle.getParcelable("GettingTrackInfo"));
      if (pendingItem != null) {
        bool = true;
      }
      trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      trackInfoYear = paramBundle.getString("TrackInfoYear");
      trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      statusText = paramBundle.getString("StatusText");
      if (statusText != null) {
        // Restores the title text right away, before the service reconnects, so the title does not
        // flash empty.
        setTitleText(statusText);
      }
      refreshSpinning = paramBundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }

    Intent localIntent = getIntent();
    // The intent is read only on a fresh start. On recreation autoPlayTrack stays -1, so a
    // rotation does not restart the track the intent asked for.
    if (localIntent != null && paramBundle == null) {
      autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
      localIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // While the manager is idle this activity decides how the playlist arrives; while it is busy,
    // the broadcast from the running request delivers it instead.
    if (!Radio92547_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio92547_track_types, R.array.Radio92547_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;

        // The max age is 0 when the info dialog was open or a lookup was pending, and otherwise
        // 86,400,000 ms, which is 24 hours (86,400,000 / 3,600,000 = 24).
        loadPlaylist(showingTrackInfo | bool ? 0L : 86400000L);
      }
      else {
        // The non-expandable path builds the playlist synchronously from the four resource arrays,
        // so the list can show at once without the manager.
        Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
        localPlaylistExpander.path = "Radio92547/radio_playlist_459998_260045_92547";
        Playlist.PlaylistExpander localPlaylistExpander4 = localPlaylistExpander.fromResources(this, R.array.Radio92547_track_files, R.array.Radio92547_track_titles, R.array.Radio92547_track_descriptions, R.array.Radio92547_track_types);

        localPlaylistExpander4.expandMode = Playlist.ExpandMode.AUTOMATIC;
        localPlaylistExpander4.shuffleMode = getPlaylistMode();
        localPlaylistExpander4.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, as in expandPlaylist, so both paths label the playlist the
        // same way.
        localPlaylistExpander4.id = getClass().getName();
        playlist = localPlaylistExpander4.build();
        refreshAdapter();
      }
    } else {
      // On a fresh start with a busy manager the flags are derived again here, because there is no
      // bundle to restore them from.
      if (paramBundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio92547_track_types, R.array.Radio92547_track_files);
        needRefreshAction = playlistExpandable;
      }
      // While the manager is expanding, the spinner is shown, or requested for when the menu is
      // built.
      if (Radio92547_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
    // screen.
    setVolumeControlStream(3);

    LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadBanner(this, localLinearLayout);

    Display localDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (localDisplay != null) {
      // The current rotation is stored so it can be compared with a later display rotation.
      lastRotation = localDisplay.getRotation();
    }

    // Passing -1 resolves the icon and text colors from the toolbar theme before any swatch
    // arrives.
    applyThemeColors(-1);
  }

  // -1 resolves the color from the toolbar theme
  private void applyThemeColors(int color)
  {
    // When the -1 path finds no toolbar theme attribute (0), themeColor keeps its earlier value.
    int col;
    if (color == -1) {
      col = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (col != 0) {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, col));
        themeColor = color;
      }
    } else {
      themeColor = color;
    }
    // resolvedColor first equals themeColor and is replaced by the theme-derived tint only when a
    // toolbar theme exists.
    this.resolvedColor = themeColor;

    col = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (col != 0) {
      resolvedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, col), themeColor);
    }

    // SRC_IN replaces the icon's colors with themeColor while keeping its alpha. The views are
    // looked up by id each time rather than taken from the button fields.
    ImageView playImage = (ImageView) findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView) findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(themeColor);
    }
    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(themeColor);
    }

    ImageView stopImage = (ImageView) findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * paramInt1 is the swatch background color, where -1 means none and leaves the controls'
   * background as it is; paramInt2 goes to applyThemeColors, where -1 again means resolve from the
   * theme.
   */
  protected void onToolbarSwatchReady(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1) {
      toolbarColor = paramInt1;
      LinearLayout local = (LinearLayout)findViewById(R.id.music_controls);

      if (local != null) {
        local.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(paramInt2);
  }

  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio92547_activity_title);
  }

  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

    AdHelper.loadBanner(this, localLinearLayout);
  }

  /**
   * The keys written here mirror the ones onCreate reads, so any key renamed on one side must also
   * be renamed on the other.
   */
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);

    // pendingItem is written only while a lookup runs; onCreate treats its presence as "a lookup
    // was pending".
    if (pendingItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", pendingItem);
    }
    paramBundle.putString("LastBad7Html", lastFetchedHtml);
    paramBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the open dialog; when the dialog is closed, the last
    // stored trackInfoScrollY is not written.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View localScrollView = trackInfoView.findViewById(R.id.scrollview);
      if (localScrollView != null) {
        trackInfoScrollY = localScrollView.getScrollY();

        paramBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    paramBundle.putString("TrackInfoTitle", trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", trackInfoArtist);
    paramBundle.putString("TrackInfoYear", trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    paramBundle.putBoolean("NeedRefreshAction", needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    paramBundle.putString("StatusText", statusText);
  }

  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }

  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks a configuration-change recreation; onPause resets the flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  protected void onUserLeaveHint()
  {
  }

  protected void onRestart()
  {
    super.onRestart();

    // On returning to the activity the manager's last state decides what happens: after an
    // expansion the playlist is expanded again, and after a save the file is reloaded with a
    // 24-hour max age.
    if (playlistExpandable)
    {
      AdHelper.reset();

      PlaylistStatus localPlaylistStatus = Radio92547_PlaylistManager.getStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (localPlaylistStatus == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  protected void onResume()
  {
    super.onResume();
  }

  protected void onPause()
  {
    super.onPause();

    // The list position and current track are saved on every pause, so they survive the activity
    // being killed while in the background.
    savePlaylistState();

    retainingInstance = false;
  }

  protected void onStart()
  {
    super.onStart();
    // The player mode is read again on each start, so a preference changed elsewhere applies when
    // the user comes back.
    streamType = PodcastPreferences.getPlayerMode(this);

    if ((!audioBound) && (!audioConnecting)) {
      audioConnecting = true;

      // The START action and player type 3 go with the bind intent; flag 1 is
      // Context.BIND_AUTO_CREATE, so binding creates the service if it is not running.
      Intent localIntent1 = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
      localIntent1.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

      bindService(localIntent1, audioConnection, 1);
    }
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);

    // Receivers are registered with LocalBroadcastManager, so they see only in-process broadcasts,
    // and only between onStart and onStop.
    if (audioReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, localIntentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, localIntentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter localIntentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_LOADED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_SAVED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      localIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, localIntentFilter);
      }
    }

    // This uses any service reference kept from an earlier start; on the very first start
    // audioService is still null, so the call returns at once.
    updatePlaybackUi();
  }

  protected void onStop()
  {
    super.onStop();

    // The playlist file is saved only when the manager is not already saving or expanding, so two
    // file operations on it do not overlap.
    if ((playlistExpandable) && (!Radio92547_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      // The sync task is cancelled because it reads the bound services, and they are unbound just
      // below.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (audioBound) {
      unbindService(audioConnection);
      audioBound = false;
      // Clearing audioConnecting lets the next onStart bind again.
      audioConnecting = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioReceiver != null) {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing titleText makes the next updatePlaybackUi set the title again, since it only writes
    // the title when titleText is null. Clearing seekBar makes position updates fall back to the
    // time text.
    titleText = null;
    seekBar = null;

    stopRefreshAnimation();

    // onServiceConnected starts it again after the next bind if the player is still paused.
    stopBlinking();
  }

  protected void onDestroy()
  {
    // A running lookup is cancelled so that its callback does not try to show dialogs on a
    // destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.radio_list_options_menu, paramMenu);
    Object localObject;
    // Share shows as an action (2 is MenuItem.SHOW_AS_ACTION_ALWAYS) with its own icon, or is
    // removed from the menu entirely.
    if (shareAsAction) {
      localObject = paramMenu.findItem(R.id.share);
      if (localObject != null) {
        ((MenuItem)localObject).setShowAsAction(2);
      }
      if (localObject != null) {
        ((MenuItem)localObject).setShowAsAction(2);
        ((MenuItem)localObject).setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      paramMenu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set; a spinner requested before this
    // point is started now through updateRefreshItem, which also clears refreshSpinning.
    if (needRefreshAction) {
      refreshMenuItem = paramMenu.findItem(R.id.refresh);
      if (refreshSpinning)
        updateRefreshItem();
    }
    else {
      refreshMenuItem = null;
      paramMenu.removeItem(R.id.refresh);
    }

    // The three-argument super call gets the inflater and the menu.
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }

  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    return super.onPrepareOptionsMenu(paramMenu);
  }

  /**
   * Items handled here end with bool1 true; false passes the item on to super, which happens for
   * the shuffle items and for repeat items when there is no playlist.
   */
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    boolean bool1;
    switch (paramMenuItem.getItemId()) {
      case R.id.goto_current_track:
        // This item always reports that there is no current track and does not scroll the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        bool1 = true;
        break;
      case R.id.refresh:
        // The list position is saved before the manager is asked to expand the playlist again.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        bool1 = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          bool1 = true;
          break;
        }
        bool1 = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          bool1 = true;
          break;
        }
        bool1 = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          bool1 = true;
          break;
        }
        bool1 = false;
        break;
      case R.id.share:
        // Share text is taken first from the service's now-playing text, unless that is empty or
        // the no_track placeholder, with a remote item's URI appended after a space. Failing that
        // it comes from the playlist's current item, and as a last resort the app name is used.
        String localObject = "";
        if ((audioService != null) && (audioService.hasTrack())) {
          String str1 = audioService.getNowPlayingText();
          // For example, now-playing text "Song A" on a remote item yields the listening_to text
          // built from "Song A", followed by a space and the item's uri.
          if ((str1 != null) && (str1.length() > 0) && (!str1.equals(getString(R.string.no_track)))) {
            localObject = getString(R.string.listening_to, new Object[] {
                    str1 });
          }
          AudioItem localAudioItem = audioService.getCurrentItem();
          if ((localAudioItem != null) && (localAudioItem.isRemote())) {
            if (localObject.length() > 0) {
              localObject = localObject + " ";
            }
            localObject = localObject + localAudioItem.uri;
          }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          localObject = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (localObject.length() == 0) {
          localObject = getString(R.string.listening_to, new Object[] {
                  AppInfo.getName(this, accentColor) });
        }

        Intent localIntent = new Intent("android.intent.action.SEND");
        localIntent.setType("text/plain");
        localIntent.putExtra("android.intent.extra.TEXT", localObject);
        startActivity(localIntent);
        bool1 = true;
        break;
      case R.id.shuffle_mode_off:
        // The shuffle items change the mode without a toast and still return false, so super also
        // sees them.
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        bool1 = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        bool1 = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        bool1 = true;
        break;
      default:
        bool1 = false;
        break;
    }
    if (!bool1) {
      return super.onOptionsItemSelected(paramMenuItem);
    }
    return true;
  }

  /**
   * Buttons send start-service intents to the bound service's class rather than calling it
   * directly, so the service receives every command through its intent actions.
   */
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }

    int i = paramView.getId();

    if (i == R.id.play) {
      if (audioService != null) {
        // The play button hands over this playlist and asks for its current index, or 0 when there
        // is no playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;

        Intent localIntent8 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        localIntent8.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        localIntent8.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
        startService(localIntent8);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (i == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (i == R.id.prev) {
      // When the service holds this list, prev and next go to the service. Otherwise only the
      // local index moves and the list is redrawn so the highlight follows; with no playlist a
      // toast explains why nothing happened.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter localAdapter2 = recycler.getAdapter();
        if (localAdapter2 != null) {
          localAdapter2.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (i == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter localAdapter3 = recycler.getAdapter();
        if (localAdapter3 != null) {
          localAdapter3.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (i == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode and then the
      // playlist's and the service's.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

    }
    else if (i == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
      // mode counts as OFF.
      Playlist.RepeatMode localRepeatMode = (playlist != null && playlist.repeatMode != null)
          ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (localRepeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
      }
    }
  }

  @Override
  public void onItemClick(int paramInt)
  {
    // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
    if (paramInt < 0) {
      return;
    }

    playTrack(paramInt);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The item id is the track position given by onCreateItemContextMenu, and the group id selects
   * the action; an id of -1 is not a track entry and goes to super.
   */
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int i = paramMenuItem.getItemId();
    if (i == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }

    int groupId = paramMenuItem.getGroupId();
    AudioItem localAudioItem;
    // Group 6 stores the track and shows progress dialog 3, whose onPrepareDialog starts the
    // lookup.
    if (groupId == 6) {
      if (playlist != null) {
        localAudioItem = playlist.getItem(i);
        if (localAudioItem != null) {
          localAudioItem.source.isLiveStream();
          pendingItem = localAudioItem;
          showDialog(3);
        }
      }
      return true;
    }

    Intent localObject2 = null;
    switch (groupId) {
      case 1:
        // The ringtone groups 1 to 3 check write-settings permission first; without it the user is
        // sent to grant it, and onActivityResult resumes with the same group and track.
        if (ringtoneEnabled) {
          if (canWriteSettings())
            setRingtoneOrRequest(1, i);
          else
            requestWriteSettingsAndSet(1, i);
          return true;
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings())
            setRingtoneOrRequest(2, i);
          else
            requestWriteSettingsAndSet(2, i);
          return true;
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings())
            setRingtoneOrRequest(3, i);
          else
            requestWriteSettingsAndSet(3, i);
          return true;
        }
        break;
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            localAudioItem = playlist.getItem(i);
            if (localAudioItem != null) {
              String str = buildNowPlayingText(localAudioItem);
              if (str.length() == 0) {
                str = getString(R.string.listening_to, new Object[] {
                        AppInfo.getName(this, accentColor) });
              }
              localObject2 = new Intent("android.intent.action.SEND");
              localObject2.setType("text/plain");
              localObject2.putExtra("android.intent.extra.TEXT", str);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (localObject2 != null) {
            startActivity(localObject2);
            return true;
          }
        }
        break;
      case 11:
        // Download-and-play builds a PendingIntent that plays track i on AudioService once the
        // download finishes, carrying the playlist id, the manager's action prefix, the title when
        // present, and a second PendingIntent that reloads the playlist JSON.
        if (playlist != null) {
          localAudioItem = playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream()))
          {
            // Each PendingIntent gets its own code from RequestCodes.next(), so a new one does not
            // match and reuse an earlier one with an equal intent.
            int requestCode = RequestCodes.next();
            Playlist localPlaylist = playlist;
            String title = localAudioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", i);
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
            if (localPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", localPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92547_PlaylistManager.getActionPrefix());
            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
            }
            Intent loadIntent = Radio92547_PlaylistManager.createLoadIntent(this, "Radio92547_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // The bound cache service is called directly; when it is not bound, a DOWNLOAD
              // intent with the same autoplay PendingIntent starts the service instead.
              if (audioCacheService != null) {
                audioCacheService.download(localAudioItem.uri, false, true, service);
              } else {
                Intent localIntent1 = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                localIntent1.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", localAudioItem.uri);
                localIntent1.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
                localIntent1.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", service);
                startService(localIntent1);
              }
              getEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        break;
      case 12:
        if (playlist != null) {
          localAudioItem = playlist.getItem(i);
          if ((localAudioItem != null) && (localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream()))
          {
            // This group queues a download without autoplay, either through the bound service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(localAudioItem.uri);
              return true;
            }
            Intent localIntent2 = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent2.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", localAudioItem.uri);
            localIntent2.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
            startService(localIntent2);
            return true;
          }
        }
        break;
      case 13:
        // Cancelling a download needs the bound cache service; without it the group does nothing.
        if ((playlist != null) && (audioCacheService != null)) {
          localAudioItem = playlist.getItem(i);
          if (localAudioItem != null) {
            audioCacheService.cancelDownload(localAudioItem.uri);
            return true;
          }
        }
        break;
      case 14:
      case 15:
        playTrack(i);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
        // Pause and stop act only when the service holds this list and i is its current track, so
        // these entries cannot stop some other track.
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent localIntent3 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(localIntent3);
          return true;
        }
        break;
      case 17:
        if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i)))
        {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent localIntent4 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(localIntent4);
          return true;
        }
        break;
      case 18:
        if ((audioService != null) && (playlist != null))
        {
          boolean bool = false;
          // For the current track, reset clears the service's playback and the stored progress;
          // for any other track only the stored progress goes back to 0. The list is then redrawn.
          if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(i))) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(i), 0);
            }
            bool = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(i), 0);
            bool = true;
          }

          if (bool) {
            RecyclerView.Adapter localAdapter = recycler.getAdapter();
            if (localAdapter != null) {
              localAdapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          localAudioItem = playlist.getItem(i);
          if (localAudioItem != null) {
            // Deleting the cache uses the bound service when present, and otherwise sends a DELETE
            // intent with the track's URI.
            if (audioCacheService != null) {
              audioCacheService.deleteCache(localAudioItem.uri);
              return true;
            }
            Intent localIntent5 = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent5.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", localAudioItem.uri);
            startService(localIntent5);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(paramMenuItem);
    }
    // Each handled group that breaks ends here with true, even when its conditions failed, so
    // super only sees ids of -1 and unknown groups.
    return true;
  }

  protected void onPrepareDialog(int paramInt, Dialog paramDialog) {
    super.onPrepareDialog(paramInt, paramDialog);
    // Each optional field hides its heading, divider and text when empty, so no
    // empty section shows.
    if (paramInt == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView localTextView1 = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (localTextView1 != null) {
          // An empty or missing title shows the track_has_no_title text instead of a blank line.
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            localTextView1.setText(trackInfoTitle);
          }
          else {
            localTextView1.setText(getString(R.string.track_has_no_title));
          }
        }
        View localView1 = trackInfoView.findViewById(R.id.artist_heading);
        View localView2 = trackInfoView.findViewById(R.id.artist_line);
        TextView localTextView2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoArtist);
            localTextView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.album_heading);
        localView2 = trackInfoView.findViewById(R.id.album_line);
        localTextView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoAlbum);
            localTextView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.year_heading);
        localView2 = trackInfoView.findViewById(R.id.year_line);
        localTextView2 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoYear);
            localTextView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        localView2 = trackInfoView.findViewById(R.id.shoutcast_line);
        localTextView2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoShoutcast);
            localTextView2.setVisibility(View.VISIBLE);
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null) {
            localTextView2.setVisibility(View.GONE);
          }
        }
        localView1 = trackInfoView.findViewById(R.id.description_heading);
        localView2 = trackInfoView.findViewById(R.id.description_line);
        localTextView2 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (localView1 != null) {
            localView1.setVisibility(View.VISIBLE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.VISIBLE);
          }
          if (localTextView2 != null) {
            localTextView2.setText(trackInfoDescription);
            localTextView2.setVisibility(View.VISIBLE);

            // The scroll restore is posted so it runs after the new text is laid out, since
            // ScrollView.scrollTo clamps to the current content height. It runs only in the branch
            // where a description is present.
            final ScrollView localScrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                public final void run()
                {
                  localScrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (localView1 != null) {
            localView1.setVisibility(View.GONE);
          }
          if (localView2 != null) {
            localView2.setVisibility(View.GONE);
          }
          if (localTextView2 != null)
            localTextView2.setVisibility(View.GONE);
        }
      }
    } else if (paramInt == 3) {
      // Dialog 3 starts the lookup that fits the track: stream metadata for live streams, an asset
      // descriptor for bundled files, and a URL task otherwise.
      final AudioItem localAudioItem = pendingItem;
      if (localAudioItem != null) {
        if (localAudioItem.source.isLiveStream()) {
          // A live stream is queried only when its URI differs from lastFetchedHtml; otherwise the
          // info dialog opens with an empty result.
          if (isNewHtml(localAudioItem.uri)) {
            pendingItem = localAudioItem;
            MetadataFetchTask lcmTask = new MetadataFetchTask(new LookupCallback(this, localAudioItem));
            infoTask = lcmTask;
            lcmTask.execute(new String[] {
                    localAudioItem.uri });
            return;
          }
          showTrackInfo(localAudioItem, LookupResult.empty());
          return;
        }

        pendingItem = localAudioItem;
        TrackInfoListener localListener = new TrackInfoHandler(this, localAudioItem);

        if (localAudioItem.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(localListener);
          infoTask = assetInfoTask;
          try
          {
            String str1 = localAudioItem.uri;
            // An asset path is prefixed with the playlist folder when there is one: folder "radio"
            // and uri "a.mp3" give "radio/a.mp3", while an empty or null folder leaves "a.mp3".
            String str2 = playlist != null ? playlist.folder : null;
            String str3 = (str2 != null) && (!"".equals(str2)) ? str2 + "/" + str1 : str1;
            assetInfoTask.execute(new AssetFileDescriptor[] {
                    getAssets().openFd(str3) });
            return;
          } catch (IOException localIOException) {
            localIOException.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new ShowInfoRunnable(this, localAudioItem));
            }
            return;
          }
        }
        UrlInfoTask urlInfoTask = new UrlInfoTask(localListener);
        infoTask = urlInfoTask;
        urlInfoTask.execute(new String[] {
                localAudioItem.uri });
        return;
      }
      // With no pending item there is nothing to look up, so an error toast is posted instead.
      if (handler != null) {
        handler.post(new ErrorToastRunnable(this));
      }
    }
  }

  private static String getEventName() {
    // Always returns "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private void loadPlaylist(long paramLong)
  {
    // The manager service loads the JSON file and replies with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles; paramLong is the max age in
    // milliseconds.
    Intent localIntent = new Intent("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.action.LOAD", null, this, Radio92547_PlaylistManager.class);

    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92547_playlist.json");
    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);

    startService(localIntent);
  }

  private void expandPlaylist()
  {
    Intent localIntent = new Intent("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio92547_PlaylistManager.class);

    // A fresh playlist built from the resource path is stored in the manager's static slot before
    // startService, so it is in place by the time the EXPAND request is delivered.
    Playlist.PlaylistExpander localPlaylistExpander = new Playlist.PlaylistExpander(this);
    localPlaylistExpander.path = "Radio92547/radio_playlist_459998_260045_92547";
    localPlaylistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    localPlaylistExpander.shuffleMode = getPlaylistMode();
    localPlaylistExpander.repeatMode = Playlist.RepeatMode.OFF;
    localPlaylistExpander.id = getClass().getName();

    Radio92547_PlaylistManager.setCurrentPlaylist(localPlaylistExpander.build());

    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92547_track_files);
    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92547_track_titles);
    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92547_track_descriptions);
    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92547_track_types);

    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92547_playlist.json");
    // SAVE_AFTER_EXPANDING asks the manager to write the file itself, which is why the
    // PLAYLIST_EXPANDED branch does not call savePlaylistFile.
    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(localIntent);

    // The spinner starts here and is stopped by the PLAYLIST_EXPANDED broadcast or an
    // ERROR_EXPANDING status.
    updateRefreshItem();
  }

  private void refreshAdapter() {
    if (recycler == null) {
      return;
    }
    // The first call creates the adapter with this activity as the click and context-menu
    // listener; later calls only swap its playlist.
    if (recycler.getAdapter() == null) {
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92547));
    }
    else {
      PlaylistAdapter adapter = ((PlaylistAdapter)recycler.getAdapter());
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences localSharedPreferences = getPreferences(0);
    if (localSharedPreferences != null) {
      // The scroll position comes back from the "listIndex" value that savePlaylistState writes on
      // pause.
      int i = localSharedPreferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(i);
      }
    }

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean bool = playlist.isSameAs(audioService.getPlaylist());

        // Autoplay starts only when the service is stopped, or paused on a different list, so it
        // never interrupts a track already playing or paused in this list. For example,
        // autoPlayTrack 2 with the service paused on this list plays nothing, and autoPlayTrack is
        // still reset to -1.
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending autoplay the method returns early, leaving autoPlayPending untouched.
        if (!autoPlayPending) {
          return;
        }

        boolean bool = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!bool)))
          playTrack(0);
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getPrefs()
  {
    // Shuffle and repeat modes live in this shared preferences file, while the list position uses
    // the activity's own getPreferences file.
    return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
  }

  private static Playlist.RepeatMode getRepeatModeDefault()
  {
    // Loaded and expanded playlists get this value from PlaylistManagerReceiver.
    return Playlist.RepeatMode.OFF;
  }

  private Playlist.ShuffleMode getPlaylistMode()
  {
    // The mode is looked up in order: the stored preference, then the current playlist, then the
    // service, then SEQUENTIAL. An unknown stored name makes Enum.valueOf throw
    // IllegalArgumentException.
    Playlist.ShuffleMode localShuffleMode = null;
    SharedPreferences localSharedPreferences = getPrefs();
    String str = localSharedPreferences != null ? localSharedPreferences.getString("PLAYLIST_MODE", null) : null;
    if (str != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(str);
    }
    if (localShuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // When no row is completely visible, the position is -1 and is saved as 0.
      int i = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (i == -1)
        i = 0;
      SharedPreferences localSharedPreferences = getPreferences(0);
      if (localSharedPreferences != null) {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null) {
          localEditor.putInt("listIndex", i);

          if (playlist != null) {
            localEditor.putString("playerState", playlist.playerState.name());
            localEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          // commit writes synchronously, so the values are on disk before onPause returns.
          localEditor.commit();
        }
      }
    }
  }

  private void savePlaylistFile()
  {
    Intent localIntent = new Intent("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.action.SAVE", null, this, Radio92547_PlaylistManager.class);

    localIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92547_playlist.json");
    // The playlist goes to the manager through its static slot; only the file name travels in the
    // intent.
    Radio92547_PlaylistManager.setCurrentPlaylist(playlist);

    startService(localIntent);
  }

  private void playTrack(int paramInt) {
    if (playlist != null) {
      // The index is set on the playlist before the intent is sent, and the item is read from the
      // adapter, so a position the adapter cannot resolve plays nothing.
      playlist.setCurrentIndex(paramInt);
    }

    PlaylistAdapter localAdapter = (PlaylistAdapter)recycler.getAdapter();
    AudioItem localAudioItem = localAdapter != null ? (AudioItem)localAdapter.getItem(paramInt) : null;

    if ((localAudioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent localIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      localIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", paramInt);
      startService(localIntent);

      // Clearing titleText makes updatePlaybackUi write the new track's title.
      titleText = null;

      // When not yet bound, the same play intent is used to bind, so onServiceConnected refreshes
      // the UI once the service arrives.
      if (!audioBound) {
        audioConnecting = true;
        bindService(localIntent, audioConnection, 1);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * Updates the controls only when the service holds this list, so another list's state never
   * shows here; it starts the one-second progress poll when playing.
   */
  private void updatePlaybackUi() {
    if (audioService == null) {
      return;
    }
    if (!isPlayingPlaylist()) {
      return;
    }
    if (audioService.hasTrack()) {
      if (titleText == null) {
        setTitleText(audioService.getNowPlayingText());
      }
      int i = audioService.getPosition();
      if (i != -1) {
        setTimeText(TimeFormat.format(i));
      }
      else {
        setTimeText("0:00");
      }
      if ((audioService.isPlaying()) && (timeText != null))
        timeText.postDelayed(progressRunnable, 1000L);
    }
    else {
      setTimeText("0:00");
    }

    updatePlayButtons(audioService.isPlaying());
  }

  private boolean isPlayingPlaylist() {
    // True when the service holds this same playlist, whether or not it is actually playing.
    return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // From API 23, Settings.System.canWrite decides; earlier versions grant the permission at
    // install, so this returns true.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing TelephonyManager counts as
    // having telephony.
    if ((localTelephonyManager != null) && (localTelephonyManager.getPhoneType() == 0)) {
      return false;
    }
    return true;
  }

  private void requestWriteSettingsAndSet(final int paramInt1, final int paramInt2) {
    // The group and track are stored before the dialog, so onActivityResult can resume the action.
    permissionRequestCode = paramInt1;
    pendingTrackIndex = paramInt2;

    showRetryDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface paramDialogInterface, int paramInt)
      {
        switch (paramInt) {
          // -1 is the positive button and opens the system write-settings screen for this package
          // with request code 50; the negative button (-2), any other button and cancel all clear
          // the waiting action.
          case -1:
            Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            localIntent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
            startActivityForResult(localIntent, 50);
            break;
          default:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
          case -2:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface paramDialogInterface)
      {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  protected void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent) {
    switch (paramInt1) {
      case 50:
        // The permission is checked again on return rather than trusting the result code, since
        // the settings screen returns no grant result.
        if (canWriteSettings()) {
          if ((permissionRequestCode != -1) && (pendingTrackIndex != -1))
            setRingtoneOrRequest(permissionRequestCode, pendingTrackIndex);
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(paramInt1, paramInt2, paramIntent);
  }

  private boolean isNewHtml(String paramString) {
    boolean bool = false;
    // True only for a non-null URI that differs from lastFetchedHtml; a null URI gives false.
    if ((paramString != null) && (!paramString.equals(lastFetchedHtml)))
      bool = true;
    return bool;
  }

  public void onBackPressed()
  {
    super.onBackPressed();
  }

  protected Dialog onCreateDialog(int paramInt)
  {
    switch (paramInt) {
      case 2:
        // Dialog 2's view is kept in trackInfoView so onPrepareDialog can fill it; both OK and
        // cancel clear showingTrackInfo, so a later save does not restore the dialog.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener()
                {
                  public final void onClick(DialogInterface paramDialogInterface, int paramInt)
                  {
                    showingTrackInfo = false;
                  }
                }
        ).setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                  public final void onCancel(DialogInterface paramDialogInterface)
                  {
                    showingTrackInfo = false;
                  }
                }
        ).create();
      case 3:
        // Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and removes
        // the dialog, so the next showDialog(3) builds a new one.
        ProgressDialog localProgressDialog = new ProgressDialog(this);
        localProgressDialog.setMessage(getString(R.string.getting_track_info));
        localProgressDialog.setIndeterminate(true);
        localProgressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                  public final void onCancel(DialogInterface paramDialogInterface)
                  {
                    if (infoTask != null) {
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingItem = null;
                      removeDialog(3);
                    }
                  }
                }
        );
        return localProgressDialog;
    }
    return super.onCreateDialog(paramInt);
  }

  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  protected boolean isToolbarEnabled()
  {
    return true;
  }

  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu paramContextMenu, int paramInt)
  {
    AudioItem localAudioItem;
    // An invalid position gets no menu at all. Each entry's item id is the position, which
    // onContextItemSelected reads back, and each group id names the action.
    if ((playlist == null) || (!playlist.isValidIndex(paramInt))) {
      return;
    }

    localAudioItem = playlist.getItem(paramInt);
    if (localAudioItem != null) {
      paramContextMenu.setHeaderTitle(localAudioItem.title);
      paramContextMenu.add(6, paramInt, 0, R.string.audio_context_menu_track_info);
    }
    else {
      paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires telephony, the same check setRingtoneFromTrack makes for
    // ringtones.
    if ((ringtoneEnabled) && (hasTelephony())) {
      paramContextMenu.add(1, paramInt, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      paramContextMenu.add(2, paramInt, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      paramContextMenu.add(3, paramInt, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      paramContextMenu.add(4, paramInt, 0, R.string.audio_context_menu_share);
    }
  }

  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null) {
      // Collapsing the action view stops the spinner, and refreshSpinning is cleared so a later
      // onCreateOptionsMenu does not start it again.
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  // Starts the refresh animation now, or once the menu item exists
  private void updateRefreshItem() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void setPlaylistFromService(Playlist paramPlaylist)
  {
    // Runs only when the service is bound and a playlist is given; when the service holds no
    // playlist, the given one is handed over without reconciling.
    if ((audioService != null) && (paramPlaylist != null)) {
      Playlist localPlaylist = audioService.getPlaylist();
      if (localPlaylist != null) {
        Playlist.prepare();
        // When the service's list does not match the activity's list and is not the same playlist
        // as the given one either, the method returns and the service keeps its own list.
        if (!localPlaylist.matches(playlist)) {
          if (!localPlaylist.isSameAs(paramPlaylist)) {
            return;
          }
          // Carry the playing track over to the new playlist
          int index = localPlaylist.getCurrentIndex();
          // The service's index is trusted only when its item equals the service's current item;
          // otherwise the new list is searched, first by item and then by URI. For example, a
          // current item at index 4 of the old list that sits at index 6 of the new one makes 6
          // the current index.
          if ((index == -1) || (!AudioItem.areSame(localPlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem localAudioItem = audioService.getCurrentItem();
            if (localAudioItem != null) {
              index = paramPlaylist.indexOf(localAudioItem);
              if (index == -1) {
                index = paramPlaylist.indexOf(localAudioItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new playlist takes the service's player state, so the list marks the track as
        // playing or paused correctly.
        paramPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(paramPlaylist);
      audioService.playerType = 3;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    // The repeat mode goes to the service, the playlist and the preferences file; the toast
    // appears only for a non-empty message, so the menu items change it silently.
    if (audioService != null) {
      audioService.setRepeatMode(paramRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = paramRepeatMode;
    }
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private void setPlaylistMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    // Both the activity's list and the service's list are updated, since they can be different
    // objects.
    if (playlist != null) {
      playlist.shuffleMode = paramShuffleMode;
    }
    Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (localPlaylist != null) {
      localPlaylist.shuffleMode = paramShuffleMode;
    }
    SharedPreferences localSharedPreferences = getPrefs();
    if (localSharedPreferences != null) {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null) {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0))
      showToast(paramString);
  }

  private String buildNowPlayingText(AudioItem paramAudioItem)
  {
    // With a title, artist, album and year that are present are added in brackets, separated by
    // commas: artist "A" and year "Y" give "T (A, Y)", album "B" and year "Y" give "T (B, Y)", and
    // only a year gives "T (Y)".
    String str = "";
    if (paramAudioItem != null) {
      String title = paramAudioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String aItem_artist = paramAudioItem.artist;
        String aItem_album = paramAudioItem.album;
        String aItem_year = paramAudioItem.year;
        boolean bool = (aItem_artist != null) && (aItem_artist.length() > 0);
        boolean bool2 = (aItem_album != null) && (aItem_album.length() > 0);
        boolean bool3 = (aItem_year != null) && (aItem_year.length() > 0);
        if ((bool) || (bool2) || (bool3))
        {
          String text = title + " (";
          if (bool) {
            text = text + aItem_artist;
            if (bool2) {
              text = text + ", " + aItem_album;
            }
            if (bool3) {
              text = text + ", " + aItem_year;
            }
          } else if (!bool2) {
            if (bool3) {
              text = text + aItem_year;
            }
          } else {
            text = text + aItem_album;
            if (bool3) {
              text = text + ", " + aItem_year;
            }
          }
          title = text + ")";
        }

        // A remote item adds a space and its URI after the title; an item without a title uses the
        // URI alone. The result is always wrapped in the listening_to format.
        str = paramAudioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + paramAudioItem.uri : title;
      } else {
        String uri = paramAudioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          str = paramAudioItem.uri;
        }
      }
    }

    return getString(R.string.listening_to, new Object[] {
            str });
  }

  private void showToast(String paramString) {
    if ((paramString != null) && (paramString.length() > 0)) {
      // The Toast is created once with empty text and then only gets new text, so each call
      // replaces what is on screen.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(paramString);
        toast.show();
      }
    }
  }

  private String getRingtoneTypeName(int paramInt) {
    int i;
    // Takes ringtone types (1, 2 and 4), not the menu groups; any other value throws
    // IllegalArgumentException.
    switch (paramInt) {
      case 1:
        i = R.string.ringtone;
        break;
      case 2:
        i = R.string.notification_sound;
        break;
      case 4:
        i = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + paramInt);
    }

    return getString(i);
  }

  private void setRingtoneOrRequest(int paramInt1, int paramInt2) {
    permissionRequestCode = paramInt1;
    pendingTrackIndex = paramInt2;
    // 0 is PackageManager.PERMISSION_GRANTED. Without the storage permission, a rationale dialog
    // or a direct request follows, using the group as the request code so
    // onRequestPermissionsResult can map it back.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showRetryDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            switch (paramInt) {
              case -1:
                ActivityCompat.requestPermissions(Radio92547.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio92547.this.permissionRequestCode);
                break;
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
              case -2:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface paramDialogInterface)
          {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, paramInt1);
      }
    }
    else {
      // Menu groups map to ringtone types as 1 to 1, 2 to 2, and 3 to 4, the type
      // getRingtoneTypeName treats as the alarm sound.
      switch (paramInt1) {
        case 1:
          setRingtoneFromTrack(paramInt2, 1);
          break;
        case 2:
          setRingtoneFromTrack(paramInt2, 2);
          break;
        case 3:
          setRingtoneFromTrack(paramInt2, 4);
      }

      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {
    switch (paramInt) {
      case 1:
        // A grant is grantResults[0] == 0; an empty array, which Android passes when the request
        // is interrupted, counts as not granted. The waiting action is cleared for every request
        // code.
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
          setRingtoneFromTrack(pendingTrackIndex, 1);
        break;
      case 2:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
          setRingtoneFromTrack(pendingTrackIndex, 2);
        break;
      case 3:
        if ((paramArrayOfInt.length > 0) && (paramArrayOfInt[0] == 0))
          setRingtoneFromTrack(pendingTrackIndex, 4);
        break;
      default:
        super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);
    }

    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  private void showRetryDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    // The same listener serves both buttons and tells them apart by the button argument, -1 for OK
    // and -2 for cancel.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }

  private void setRingtoneFromTrack(int paramInt1, int paramInt2) {
    String str2;
    Intent localIntent;
    Object localObject;
    // Without mounted external storage ("mounted" is Environment.MEDIA_MOUNTED) nothing is set,
    // and the toast names the ringtone type.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem localAudioItem = null;
        if (playlist.isValidIndex(paramInt1)) {
          localAudioItem = playlist.getItem(paramInt1);
        }

        if (localAudioItem != null) {
          // Live streams cannot be set as any sound, so they are rejected before the service is
          // started.
          if (localAudioItem.source.isLiveStream()) {
            str2 = getString(R.string.unable_to_set_live_stream, new Object[] {
                    getRingtoneTypeName(paramInt2) });
            Toast.makeText(this, str2, Toast.LENGTH_LONG).show();
            return;
          }

          // Devices without telephony can still set notification and alarm sounds (types 2 and 4),
          // but not a ringtone (type 1).
          if ((hasTelephony()) || (paramInt2 != 1)) {
            localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            localIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", paramInt2);
            startService(localIntent);
          } else {
            localObject = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, (CharSequence)localObject, Toast.LENGTH_LONG).show();
          }
        }
        else {
          localObject = getString(R.string.error_could_not_get_selected_item);
          Toast.makeText(this, (CharSequence)localObject, Toast.LENGTH_LONG).show();
        }
      } else {
        localObject = getString(R.string.error_no_playlist);
        Toast.makeText(this, (CharSequence)localObject, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      str2 = getString(R.string.unable_to_set_no_external_storage, new Object[] { getRingtoneTypeName(paramInt2) });

      Toast.makeText(this, str2, Toast.LENGTH_LONG).show();
    }
  }

  // The steps of a lookup that the track-info helpers (Radio92547LookupListener..$17) take on this activity.
  static void showTrackInfo(Radio92547 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
  /**
   * Clearing both fields lets a new lookup start and keeps a finished one from being restored
   * after rotation.
   */
  static void resetLookupState(Radio92547 radio) { radio.infoTask = null; radio.pendingItem = null; }
  /**
   * A new result starts the dialog at the top.
   */
  static void refreshTrackInfoViews(Radio92547 radio) { radio.trackInfoScrollY = 0; }
  /**
   * Rebuilds the options menu through supportInvalidateOptionsMenu.
   */
  static void refreshMenuItems(Radio92547 radio) { radio.supportInvalidateOptionsMenu(); }

  private void showTrackInfo(final AudioItem paramAudioItem, final LookupResult paramLookupResult)
  {
    // The lookup state is cleared at once, while the dialog work is posted so it runs on the
    // handler's thread whatever thread the callback came from.
    infoTask = null;
    pendingItem = null;
    if (handler != null)
      handler.post(new Runnable()
      {
        public final void run()
        {
          // The progress dialog is removed before dialog 2 is filled and shown; showingTrackInfo
          // is set so the dialog is restored after rotation.
          removeDialog(3);
          fillStreamInfo(paramAudioItem, paramLookupResult);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(paramAudioItem.uri);
        }
      });
  }

  private void fillStreamInfo(AudioItem paramAudioItem, LookupResult paramLookupResult)
  {
    String str1;
    // A result other than LookupResult.empty() puts the song title under the station title after a
    // blank line, for example "Station", an empty line, then "Song", and builds the status,
    // listener, peak, maximum and bitrate lines.
    if ((paramLookupResult != null) && (paramLookupResult != LookupResult.empty())) {
      String str2 = System.getProperty("line.separator");
      trackInfoTitle = (paramLookupResult.getSongTitle().length() > 0 ? paramAudioItem.title + str2 + str2 + paramLookupResult.getSongTitle() : paramAudioItem.title);

      str1 = getString(paramLookupResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + str2 + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramLookupResult.currentListeners), Integer.valueOf(paramLookupResult.uniqueListeners) })
              + str2 + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramLookupResult.peakListeners) })
              + str2 + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramLookupResult.maxListeners) })
              + str2 + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramLookupResult.bitrate) });
    }
    else {
      // With an empty result the stream section text is empty, so onPrepareDialog hides that
      // section.
      trackInfoTitle = paramAudioItem.title;
      str1 = "";
    }

    trackInfoShoutcast = str1;
    // Artist, album and year are always set empty here, so onPrepareDialog hides those sections
    // for tracks looked up through this method.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = paramAudioItem.description;
  }

  private boolean isCachedFile(String paramString)
  {
    // True only when the cache service is bound, the name is non-empty, and a file exists at the
    // service's local path for it.
    return (audioCacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(audioCacheService.getLocalPath(paramString)).exists());
  }

  private static String formatTime(int paramInt)
  {
    return TimeFormat.format(paramInt);
  }

  private void startBlinking()
  {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  private void stopBlinking()
  {
    // Stopping also makes the time visible again, so a blink cannot leave it hidden; with no time
    // view yet, the timer keeps running.
    if ((blinkTimer != null) && (timeText != null)) {
      blinkTimer.stop();
      timeText.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress()
  {
    if (seekBar == null) {
      // The seek bar is looked up lazily, since onStop clears the field.
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private void setTitleText(String paramString)
  {
    // statusText is recorded even when the title view is missing, so the text is still saved with
    // instance state.
    statusText = paramString;

    if (titleText == null) {
      titleText = ((TextView)findViewById(R.id.track_title));
    }
    if (titleText != null)
      titleText.setText(paramString);
  }

  private void setTimeText(String paramString)
  {
    if (timeText == null) {
      timeText = ((TextView)findViewById(R.id.time_current));
    }
    if (timeText != null)
      timeText.setText(paramString);
  }

  private void updatePlayButtons(boolean paramBoolean)
  {
    // The pause button shows only while the service is playing this list; in every other case the
    // play button shows, so exactly one of the two is visible when both exist.
    boolean bool = (paramBoolean) && (isPlayingPlaylist());

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (bool)
        playButton.setVisibility(View.GONE);
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      if (bool)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      // Broadcasts are ignored while the service holds a different list, so another list's events
      // do not change this screen.
      String actionString = paramIntent.getAction();

      if (!isPlayingPlaylist())
      {
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(actionString)) {
        String playerState = paramIntent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
        paramIntent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
        // The state name is turned into the enum with valueOf, which throws for a missing or
        // unknown name.
        switch (AudioService.PlayerState.valueOf(playerState))
        {
          // Preparing shows the new title and the pause button and resets progress to 0 before any
          // position arrives.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // Stopped clears the title unless it already shows the no_track text.
            resetProgress();
            updatePlayButtons(false);
            stopBlinking();
            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
              setTitleText("");
            break;
          case Playing:
            // Playing goes through updatePlaybackUi, which also restarts the one-second progress
            // poll.
            updatePlaybackUi();
            updatePlayButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayButtons(false);
            startBlinking();
            break;
          default:
            break;
        }

        // The list is redrawn after each state change so the row state follows the player.
        RecyclerView.Adapter localAdapter = recycler.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(actionString)) {
        if (seekBar != null) {
          // Position broadcasts update the time directly; a missing position is read as 0.
          int i = paramIntent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          seekBar.setProgress(i);
          setTimeText(formatTime(i));
          return;
        }
        int i = paramIntent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
        setTimeText(formatTime(i));
        return;
      }
      if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
        String sitem_title = paramIntent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string; a real text that arrives while the service is
        // stopped and the title is not no_track blanks the title.
        if ((sitem_title != null) && (sitem_title.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                  && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            sitem_title = "";
          }
        }
        else {
          sitem_title = getString(R.string.no_track);
        }
        setTitleText(sitem_title);
        return;
      }
      // TRACK_CHANGED is left to the state broadcasts; only ERROR is handled here, and it shows
      // its message as the title.
      if ((!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(actionString))
              && ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(actionString))) {
        String errorMessage = paramIntent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String intentAction = paramIntent.getAction();

      // i records whether the service should get the new list: it has no list, or it holds the old
      // one. It is decided before playlist is replaced below, since the comparison uses the old
      // list.
      int i = 0;
      Playlist localObject;
      Playlist.RepeatMode localRepeatMode;
      Playlist.ShuffleMode localShuffleMode;
      if ("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))))
        {
          i = 1;
        }

        localRepeatMode = getRepeatModeDefault();
        localShuffleMode = getPlaylistMode();

        // The loaded list comes from the manager's static slot and gets the default repeat mode
        // and the stored shuffle mode.
        localObject = Radio92547_PlaylistManager.getCurrentPlaylist();
        if (localObject != null) {
          playlist = localObject;

          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;

          setPlaylistFromService(playlist);
          refreshAdapter();

          // The loaded list is saved again right after loading, through the manager's SAVE action.
          savePlaylistFile();

          if (i != 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // A service already paused on this list starts the blink again.
          if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused))
          {
            startBlinking();
          }
        }
      }
      else if ("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
      {
        // When nothing could be loaded, the playlist is expanded from the resources instead.
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
      {
        if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)))) {
          i = 1;
        }

        localRepeatMode = getRepeatModeDefault();
        localShuffleMode = getPlaylistMode();

        localObject = Radio92547_PlaylistManager.getCurrentPlaylist();
        if (localObject != null) {
          playlist = localObject;

          playlist.repeatMode = localRepeatMode;
          playlist.shuffleMode = localShuffleMode;

          setPlaylistFromService(playlist);
          refreshAdapter();

          if (i != 0) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops whether or not the manager supplied a list.
        stopRefreshAnimation();
      }
      else if ((!"net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
              && ("net.mivorio.dev260045.app459998.Radio92547.PlaylistManager.broadcast.ERROR".equals(intentAction))) {
        String item = paramIntent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
        if (item != null) {
          // valueOf throws for an unknown status name; only ERROR_EXPANDING stops the spinner,
          // while load and save errors are ignored.
          PlaylistStatus status = PlaylistStatus.valueOf(item);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String str1 = paramIntent.getAction();
      if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(str1)) {
        "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(str1);
      }
    }
  }

  // Brings the cache states of the playlist tracks in line with the files and the player
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by cacheConnection before execute; the task reads the activity's playlist and both bound
     * services.
     */
    Radio92547 activity;

    protected final Object doInBackground(Object[] paramArrayOfObject)
    {
      // Runs off the main thread and walks the playlist until it ends or the task is cancelled;
      // changed records whether any cache entry was updated, so the list needs redrawing.
      Playlist localPlaylist = activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (activity.audioCacheService != null)) {
        boolean autoCache = CachePrefs.isCacheEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean bool4 = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds another list, an empty item is compared instead of its current
          // item.
          AudioItem localAudioItem3 = bool4 ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int i2 = activity.playlist.size();
          for (int i3 = 0; (i3 < i2) && (!isCancelled()); i3++) {
            AudioItem localAudioItem = activity.playlist.getItem(i3);
            if (localAudioItem != null) {
              String str4 = localAudioItem.uri;
              boolean bool5 = localAudioItem.isSameAs(localAudioItem3);
              if (activity.audioCacheService.isCached(str4)) {
                CacheItem localCacheItem = activity.audioCacheService.getCacheItem(str4);

                // A saved entry is unmarked when auto-caching is off or its file is gone; a
                // downloaded entry that is not saved is either marked saved (auto-cache on and
                // file present) or reset to NONE.
                if (localCacheItem.saved) {
                  if (!(autoCache && activity.isCachedFile(localCacheItem.fileName))) {
                    activity.audioCacheService.setSaved(str4, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (autoCache && activity.isCachedFile(localCacheItem.fileName))
                    activity.audioCacheService.setSaved(str4, true);
                  else
                    activity.audioCacheService.setStatus(str4, CacheItem.CacheState.NONE);
                  changed = true;
                }

                CacheItem.CacheState status = localCacheItem.state;

                // With auto-download on, a QUEUED entry is queued again when the track is
                // downloadable and not live; a PLAYING or STREAMING entry that is not the
                // service's current track of this list becomes STOPPED.
                if ((autoDownload) && (status == CacheItem.CacheState.QUEUED)) {
                  if ((localAudioItem.isDownloadable()) && (!localAudioItem.source.isLiveStream())) {
                    activity.audioCacheService.enqueueDownload(localAudioItem.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!bool4) || (!bool5))) {
                  activity.audioCacheService.setStatus(str4, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track of this list takes its state from the player: STREAMING or
              // PLAYING while playing, PAUSED while paused, and no change otherwise.
              if ((bool4) && (bool5)) {
                CacheItem.CacheState state;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming())
                    state = CacheItem.CacheState.STREAMING;
                  else
                    state = CacheItem.CacheState.PLAYING;
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  state = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(str4, state);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the saved and downloaded reconciliation runs, since
          // there is no player state to compare against.
          int i5 = activity.playlist.size();
          for (int i6 = 0; (i6 < i5) && (!isCancelled()); i6++) {
            AudioItem localAudioItem2 = activity.playlist.getItem(i6);
            if (localAudioItem2 != null)
            {
              String str5 = localAudioItem2.uri;
              if (activity.audioCacheService.isCached(str5)) {
                CacheItem localCacheItem2 = activity.audioCacheService.getCacheItem(str5);
                if (localCacheItem2.saved) {
                  if (autoCache && activity.isCachedFile(localCacheItem2.fileName))
                    continue;
                  activity.audioCacheService.setSaved(str5, false);
                } else {
                  if (localCacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (autoCache && activity.isCachedFile(localCacheItem2.fileName))
                    activity.audioCacheService.setSaved(str5, true);
                  else
                    activity.audioCacheService.setStatus(str5, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      // The Boolean tells onPostExecute whether anything changed.
      return new Boolean(changed);
    }

    protected final void onCancelled()
    {
    }

    protected final void onPostExecute(Object paramObject)
    {
      Boolean bool = (Boolean)paramObject;
      // The list is redrawn only when the task was not cancelled, something changed, and the
      // RecyclerView exists.
      if ((!isCancelled()) &&
              (bool.booleanValue()) &&
              (activity.recycler != null)) {
        RecyclerView.Adapter localAdapter = activity.recycler.getAdapter();
        if (localAdapter != null)
          localAdapter.notifyDataSetChanged();
      }
    }
  }
}
