/*
 * Shows one list of radio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService keeps each row's download and play state in step. The playlist is built
 * at once from resource arrays, or loaded and expanded in the background by
 * Radio92477_PlaylistManager; the finished list comes back by a local broadcast and the static
 * getCurrentPlaylist handoff. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, cancels the cache sync task, unbinds and unregisters them. Row
 * context menus encode the action in the group id and the row in the item id. Track info uses
 * progress dialog 3, a background lookup, then info dialog 2.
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
 * The three interfaces route taps to this activity: onClick serves the transport buttons,
 * onItemClick plays a tapped row, and onCreateItemContextMenu builds the long-press menu that
 * onContextItemSelected decodes.
 */
public class Radio92477 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean firstRun = true;

  /**
   * Static, so every instance shares one helper; isParentReachable asks it with the key
   * "material".
   */
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

  private LocalBroadcastManager localBroadcast;

  /**
   * -1 means not yet resolved. onCreate fills it from AppInfo.getThemeColor, and the share
   * fallbacks pass it to AppInfo.getName.
   */
  int accentColor = -1;

  private int toolbarColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set in onServiceConnected and cleared in onDestroy. Nearly every control checks it for null
   * first, so taps made before the bind completes do nothing.
   */
  private AudioService audioService;
  /**
   * pendingRequestCode and pendingIndex carry a sound request across permission dialogs and the
   * settings screen: code 1 is ringtone, 2 notification and 3 alarm, with the row beside it. -1 in
   * either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingIndex = -1;

  /**
   * Holds the menu item whose action view is expanded as a busy indicator. It is null before the
   * menu is built, and also when onCreateOptionsMenu removes the refresh item because needsRefresh
   * is false.
   */
  private MenuItem refreshItem;

  /**
   * Re-read from PodcastPreferences on each onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;

  /**
   * A single Toast is reused, so a new message replaces the one already on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  /**
   * ARGB with alpha 0xdf. iconColor keeps this value until applyIconColor resolves a theme or
   * toolbar color; themedColor is the tinted form of iconColor computed alongside it.
   */
  private int iconColor = 0xdfffffff;
  private int themedColor = 0xdfffffff;

  /**
   * Becomes true only in cacheConnection.onServiceConnected, and is cleared in onStop after
   * unbinding.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  /**
   * serviceBound means onServiceConnected has run. serviceBinding means bindService was already
   * requested, so onStart does not bind a second time while the connection is pending. onStop
   * clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioServiceReceiver audioReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * These flags gate both menu building and menu handling. With ringtone, notification and alarm
   * false, groups 1 to 3 are never added and their handlers do nothing. Share is on, so group 4
   * and the toolbar share item appear.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean playlistExpandable;

  /**
   * Asks for row 0 to be played once both playlist and service exist. onCreate sets it false and
   * the auto-play paths clear it after use.
   */
  private boolean autoPlayFirst;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingInstance;

  /**
   * Created when the cache service connects and cancelled in onStop; doInBackground checks
   * isCancelled before each track.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Each run of the runnable flips the time view between visible and invisible, so the elapsed
   * time flashes while playback is paused. Callers stop the timer and force the view visible again
   * when play resumes or stops.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private CacheEvents cacheEvents;

  /**
   * needsRefresh decides whether onCreateOptionsMenu keeps the refresh item at all. refreshPending
   * remembers a startRefresh that came before the menu existed, so onCreateOptionsMenu can replay
   * it. Both survive recreation through the saved state.
   */
  private boolean needsRefresh;
  private boolean refreshPending;

  /**
   * The activity's own playlist, which can be a different object from the service's playlist even
   * when isSameAs reports them equal.
   */
  private Playlist playlist;
  /**
   * Recorded from the display in onCreate.
   */
  private int lastRotation = -1;

  /**
   * The last text given to setTrackTitle. It is kept even when the title view is missing, saved as
   * "StatusText" and shown again in onCreate.
   */
  private String statusText;

  /**
   * Only the Stopped branch of AudioServiceReceiver looks this up, and onStop clears it, so the
   * ticker and position branches that test it for null usually update only the time text.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Polls the service once a second while it plays, and reposts itself only while isPlaying is
   * true, so the loop ends on its own after pause or stop. A position of -1 shows "0:00".
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();

          // TimeFormat.format turns the position into the text shown, and the seek bar gets the
          // same raw value.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Keep looping
            seekBar.postDelayed(progressTicker, 1000L);
          }
        }
        else {
          // Without a seek bar the same polling runs, but it posts the next tick through the time
          // view instead.
          int position = audioService.getPosition();

          if (position != -1) {
            setTimeText(TimeFormat.format(position));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Keep looping
            timeCurrentView.postDelayed(progressTicker, 1000L);
          }
        }
      }
    }
  };

  // Playlist audioService connection management
  private int autoPlayTrack = -1;

  /**
   * autoPlayTrack above holds the row named by the launching intent's "AutoPlayTrack" extra, -1
   * for none. Whichever runs first with both playlist and service present, this callback or
   * refreshList, consumes it.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // The service comes through the binder's serviceRef, and the later null checks cover a
      // reference that yields null.
      audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();

      serviceBound = true;

      // The display is refreshed before the playlist handover, so it reflects what the service is
      // already doing.
      refreshDisplay();

      // A service left paused on this playlist starts the time flashing again, because onStop
      // stopped the blink timer.
      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getState() == AudioService.PlayerState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // If we have a playlist, hand it to the player service, unless the service
      // already has a different, non-empty playlist.

      if (playlist != null && audioService != null) {
        // The activity's playlist goes to the service only when the service has none, or an empty
        // one. A different non-empty playlist is left in place, so another screen's playback is
        // not taken over merely by opening this one.
        Playlist servicePlaylist = audioService.getPlaylist();

        // setAutoPlay(false) hands the list over without starting playback. Player type 3 is the
        // value this activity writes whenever it gives the service a playlist.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // The audioService doesn't have a playlist yet, so set it without
          // starting playback

          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          // If the audioService does have a playlist, and we're re-connecting to
          // the same playlist, use it but don't change what's playing

          playlist = servicePlaylist;

          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          // The activity adopts the service's own instance, so its current index and state show in
          // the rows.
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Start playing the requested track, if any

        if (autoPlayTrack >= 0) {
          // An explicit track wins over autoPlayFirst, and the return keeps row 0 from also being
          // started.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
          return;
        }

        // Reached only when no explicit track was asked for, for example after a launch without
        // the "AutoPlayTrack" extra.
        if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service runs switchCache before mergeAndDelete, and only then starts
   * CacheSyncTask, so the sync reads the cache as it stands after that merge.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();

      cacheBound = true;

      // The two cache file names are passed in this order and must stay in this order.
      audioCacheService.switchCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Radio92477_cache.dat");
      // The list's cache states are reconciled once the service is there; onStop cancels it.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheEvents = null;
    }
  };

  /**
   * Builds share text from an item's tags. With title "Song", artist "A", no album and year "1999"
   * the text is "Song (A, 1999)". A remote item then gets " " plus its uri, and an item without a
   * title falls back to its uri alone.
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String nowPlaying = "";

    if (audioItem != null) {
      String title = audioItem.title;

      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);

        boolean haveOther = haveArtist || haveAlbum || haveYear;

        // The bracket lists whichever of artist, album and year exist, comma-separated, in that
        // order. With only an album and a year it reads "(Album, 1999)".
        if (haveOther) {
          title += " (";

          if (haveArtist) {
            title += artist;

            if (haveAlbum) {
              title += ", " + album;
            }

            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveAlbum) {
            title += album;

            if (haveYear) {
              title += ", " + year;
            }
          }
          else {
            title += year;
          }

          title += ")";
        }

        // Remote items get their address appended, so whoever receives the shared text can find
        // the stream.
        if (audioItem.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }

        nowPlaying = title;
      }
      else {
        // Without a title the uri alone is used, and if that is empty too the text stays "".
        String name = audioItem.uri;

        if (name != null && name.length() > 0) {
          nowPlaying = audioItem.uri;
        }
      }
    }

    // The text is always wrapped in the listening_to string, so the returned value is that string
    // even when nowPlaying is empty.
    String toast = getString(R.string.listening_to, nowPlaying);
    return toast;
  }

  /**
   * The pending fields are written before the permission check, because the rationale dialog and
   * onRequestPermissionsResult both read them later. When permission is already granted the sound
   * is set at once and the pending state is cleared.
   */
  private void setSoundWithPermission(int requestCode, int rowIndex) {
    pendingRequestCode = requestCode;
    pendingIndex = rowIndex;

    int permissionCheck =
      ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
      int ringtoneType;

      // Request codes 1, 2 and 3 match the context menu groups and map to the three
      // RingtoneManager types; any other code sets nothing.
      switch (requestCode) {
        case 1:
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          setSound(rowIndex, ringtoneType);
          break;

        case 2:
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          setSound(rowIndex, ringtoneType);
          break;

        case 3:
          ringtoneType = RingtoneManager.TYPE_ALARM;
          setSound(rowIndex, ringtoneType);
          break;

        default:
          break;
      }

      pendingRequestCode = -1;
      pendingIndex = -1;
    }
    else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Positive asks for the permission under pendingRequestCode, so onRequestPermissionsResult
      // sees the same code. Negative or any other button drops the pending request.
      DialogInterface.OnClickListener buttonListener;

      buttonListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // The answer arrives in onRequestPermissionsResult, which takes the row from
              // pendingIndex.
              ActivityCompat.requestPermissions(Radio92477.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                pendingRequestCode);

              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingIndex = -1;
              break;
          }
        }
      };

      // Cancelling the dialog by back or by an outside tap drops the request just as Cancel does.
      showRationale(getString(R.string.file_save_permission_request), buttonListener,
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingIndex = -1;
          }
        });
    }
    else {
      // No rationale is due, so the system prompt is shown directly, and its result comes back
      // under the original request code.
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
    }
  }

  /**
   * Load (restore) the last-saved playlist, unless it's older than the given age.
   */
  private void loadPlaylist(long maxAgeMillisec) {
    // The manager runs the load in the background and answers with PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED. PlaylistManagerReceiver handles both: a loaded list is shown, a missing
    // one is expanded.
    Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.action.LOAD", null, this,
      Radio92477_PlaylistManager.class);

    // Set the playlist file name
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92477_playlist.json");

    // Set the maximum playlist age
    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisec);

    // Start loading in the background
    startService(intent);
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; cancelling goes
   * to the separate cancel listener.
   */
  private void showRationale(String message, DialogInterface.OnClickListener buttonListener,
                             DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

    builder.setMessage(message)
      .setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * The track whose info is being fetched. Context menu group 6 sets it, onPrepareDialog(3) reads
   * it to start the lookup, and onSaveInstanceState keeps it so a lookup can resume after
   * recreation.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, kept so that cancelling the progress dialog or onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Inflated once in onCreateDialog(2); onPrepareDialog fills it each time the dialog is shown.
   */
  private View infoView;
  /**
   * True while dialog 2 is up. Its OK button and its cancel both clear it, and it is saved so a
   * recreated activity keeps its state.
   */
  boolean showingTrackInfo;
  /**
   * isNewHtml treats a uri equal to this as one already tried, and onPrepareDialog(3) then skips
   * the lookup. It is saved as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The info strings are the contents of dialog 2. onPrepareDialog hides any section whose string
   * is null or empty.
   */
  String infoTitle;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Vertical scroll of the description, read from the live view on save and applied again after
   * layout.
   */
  int infoScrollY;

  /**
   * infoTask and pendingItem are cleared first, so a later onSaveInstanceState no longer records a
   * lookup in progress. The dialog work is posted to handler, which was created with the activity,
   * so it runs on the activity's thread whatever thread delivers the result.
   */
  // The steps of a lookup that the track-info helpers Radio92477LookupListener, ...TrackInfoListener
  // and ...FallbackTrackInfo take on this activity.
  static void loadTrackInfo(Radio92477 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
  /**
   * Same clearing as the first two lines of showTrackInfo, for a lookup that ends without a
   * result.
   */
  static void clearLoadingState(Radio92477 radio) { radio.infoTask = null; radio.pendingItem = null; }
  /**
   * Only the scroll offset is reset, so the next time dialog 2 is prepared its description starts
   * at the top.
   */
  static void refreshTrackInfoText(Radio92477 radio) { radio.infoScrollY = 0; }
  /**
   * Rebuilds the options menu through the support library's invalidate call.
   */
  static void updateMenuState(Radio92477 radio) { radio.supportInvalidateOptionsMenu(); }

  /**
   * Both fields are cleared at once, before the handler hop, so onSaveInstanceState called in
   * between does not save a lookup as still in progress.
   */
  private void showTrackInfo(final AudioItem item, final LookupResult result) {
    infoTask = null;
    pendingItem = null;

    // Everything that touches dialogs or fields runs in the posted runnable, on the handler's
    // thread.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed rather than dismissed, so the next showDialog(3) builds
          // a fresh one.
          removeDialog(3);

          String infoString;

          // The result is compared with LookupResult.empty() by reference. An empty result, or
          // null, yields a dialog holding just the item title and description.
          if (result != null && result != LookupResult.empty()) {
            String crLf = System.getProperty("line.separator");

            // A stream song title goes two line breaks below the item title, as in "Station",
            // blank line, "Song"; without one the item title stands alone.
            infoTitle = (result.getSongTitle().length() > 0)
              ? (item.title + crLf + crLf + result.getSongTitle())
              : item.title;

            // The text lists online or offline status, current and unique listeners, peak, maximum
            // and bitrate, one per line. A status of 0 reads offline; anything else reads online.
            infoString = getString(result.status != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + crLf

              + getString(R.string.metadata_current_listeners,
              result.currentListeners, result.uniqueListeners) + crLf

              + getString(R.string.metadata_peak_listeners,
              result.peakListeners) + crLf

              + getString(R.string.metadata_max_listeners,
              result.maxListeners) + crLf

              + getString(R.string.metadata_bitrate,
              result.bitrate);
          }
          else {
            infoTitle = item.title;
            infoString = "";
          }

          // A stream lookup fills only the status block, so artist, album and year are cleared and
          // their sections hide.
          infoShoutcast = infoString;
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;

          infoScrollY = 0;
          showingTrackInfo = true;
          // showDialog(2) runs onPrepareDialog, which copies the fields set above into the view.
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * A null uri counts as not new, so no lookup is started for it.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Used when the app may not change system settings. The settings page comes back through
   * onActivityResult with code 50, which resumes the pending request.
   */
  private void requestWriteSettings(final int requestCode, final int rowIndex) {
    pendingRequestCode = requestCode;
    pendingIndex = rowIndex;

    showRationale(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens this app's own write-settings page rather than the general
              // list.
              intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
              startActivityForResult(intent, 50);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingIndex = -1;
        }
      });
  }

  //---------------------------------------------------------------------------------------------
  // Menu item implementations

  @SuppressWarnings("deprecation")
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    // The activity's playlist and the service's playlist can be separate objects, so the mode is
    // set on both. It is then persisted by enum name, which currentShuffleMode reads back with
    // valueOf.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    // A null service, or a service with no playlist, skips this step.
    Playlist servicePlaylist = (audioService != null)
      ? audioService.getPlaylist()
      : null;

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    // commit writes synchronously, so the mode is stored before the toast shows.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  /**
   * Repeat goes to the service through its setter and to the activity's playlist as a field, then
   * is persisted as "REPEAT_MODE".
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastMessage != null && toastMessage.length() > 0) {
      showToast(toastMessage);
    }
  }

  // Show or hide the Play and Pause buttons
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause shows only when the service is playing this activity's playlist; while another list
    // plays, this screen offers Play.
    isPlaying = isPlaying && isPlayingThisPlaylist();

    // The buttons are looked up lazily and cached, so the method works even when called before
    // onCreate has set them.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Show a toast. Empty or null strings are silently ignored. Replace the
   * message in any existing toast
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // Created once with empty text and then reused, so quick successive messages replace each
      // other instead of queueing.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  // Update the various button's colors when the theme changes
  private void applyIconColor(int newColor) {
    // -1 means no color was given, so the toolbar theme's text color is used. If the theme
    // attribute cannot be resolved, iconColor keeps its previous value.
    if (newColor == -1) {
      // No color given, so take it from the toolbar theme
      int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
        iconColor = newColor;
      }
    }
    else {
      iconColor = newColor;
    }

    // The tint starts as iconColor and is replaced by the theme's tint whenever toolbar_theme
    // resolves.
    themedColor = iconColor;

    int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
    }

    // Play, pause and stop icons are recolored with SRC_IN, keeping their shapes but painting them
    // iconColor; the title and time text take the same color.
    ImageView playIcon = (ImageView)findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(iconColor);
    }

    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(iconColor);
    }

    ImageView stopIcon = (ImageView)findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Set the selected track as the ringtone, notification sound or alarm sound.
   */
  @SuppressWarnings("deprecation")
  private void setSound(int rowIndex, int ringtoneType) {
    // Checks run in order: storage mounted, playlist present, valid row, not a live stream, then
    // for ringtones only a phone device. The work itself is done by SetRingtoneService, and its
    // answers arrive at SetRingtoneReceiver.
    String extStorageState = Environment.getExternalStorageState();

    // Without mounted external storage the request ends in a toast naming the sound type.
    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
      AudioItem selected = null;

      if (playlist != null) {
        if (playlist.isValidIndex(rowIndex)) {
          selected = playlist.getItem(rowIndex);
        }

        if (selected != null) {
          // A live stream has no fixed file to use, so it is refused with a toast naming the sound
          // type.
          if (selected.source.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();

            return;
          }

          // Only the ringtone needs a phone device; notification and alarm sounds are also allowed
          // on devices without telephony.
          if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
          else {
            // NOTE: Intent, not PendingIntent
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The service receives the item, the playlist folder and the RingtoneManager type,
            // under the keys shown.
            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", selected);
            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage,
          soundTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The time view is found lazily and cached; when the layout has none, the text is dropped.
   */
  private void setTimeText(String cs) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(cs);
    }
  }

  /**
   * The playlist index is set first, so the service gets a list that already points at the row.
   * The item comes from the adapter, and nothing plays until the service is bound.
   */
  private void playTrack(int rowIndex) {
    // Save updated index in playlist
    if (playlist != null) {
      playlist.setCurrentIndex(rowIndex);
    }

    // Get the track to play
    AudioItem audioItem = null;

    // The adapter is cast to PlaylistAdapter, which refreshList installed.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = (AudioItem)adapter.getItem(rowIndex);
    }

    // Play the track
    if (audioItem != null) {
      // The service gets the playlist with auto play off and is then told to play through a
      // started intent that carries TRACK_INDEX.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());

        intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", rowIndex);

        startService(intent);

        // Clear the reference to the title widget so it's looked up again
        trackTitleView = null;

        // Clearing trackTitleView lets refreshDisplay write the new now-playing text, since it
        // only sets the title while that view is null. An unbound service is bound instead, and
        // onServiceConnected then refreshes.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshDisplay();
        }
      }
    }
  }

  /**
   * statusText is stored even when no title view exists, so the text can still be saved and
   * restored.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Maps a RingtoneManager type to a display string for toasts.
   */
  private String soundTypeName(int ringtoneType) {
    final int stringRes;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringRes = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        stringRes = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        stringRes = R.string.alarm_sound;
        break;

      // Any type other than the three throws IllegalArgumentException; callers pass only
      // RingtoneManager constants.
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringRes);
  }

  /**
   * Returns "radio_event".
   */
  private static String eventName() {
    return ("Radio").toLowerCase() + "_event";
  }

  //---------------------------------------------------------------------------------------------
  // Implement MivorioActivity abstract methods

  @Override
  protected boolean isToolbarEnabled() {
    // The base activity shows a toolbar for this screen.
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Whether up navigation is offered depends on the shared helper's answer for this activity under
   * "material".
   */
  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * The class names of the possible parent activities come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * audio_main holds the music_controls stub and the recycler that onCreate wires up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio92477_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  //---------------------------------------------------------------------------------------------

  private void expandPlaylist() {
    // Uses the application context, so the started service is not tied to this activity instance.
    Intent expandIntent = new Intent("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio92477_PlaylistManager.class);

    // The expander builds only the playlist shell: its path, modes and id. The track resources
    // travel as extras below for the manager to fill in.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

    expander.path = "Radio92477/radio_playlist_459998_260045_92477";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    // The class name is the playlist id, the same value the download path sends as PLAYLIST_ID.
    expander.id = getClass().getName();

    // The shell is handed over through the manager's static slot before the intent starts, because
    // the manager reads it from there.
    Radio92477_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
      R.array.Radio92477_track_files);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Radio92477_track_titles);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio92477_track_descriptions);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Radio92477_track_types);
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92477_playlist.json");

    // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
    // savePlaylist itself.
    expandIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // The progress indicator stays up until PLAYLIST_EXPANDED or ERROR_EXPANDING calls
    // stopRefresh.
    startRefresh();
  }

  /**
   * Refresh the contents of the list of tracks
   */
  private void refreshList() {
    // The adapter is created once and then only given the new playlist. The list then scrolls to
    // the row saved by saveListIndex.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
        R.layout.audio_list_row_radio92477));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // "listIndex" lives in this activity's own preferences, separate from the shared file that
    // getPrefs returns.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int topItemIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(topItemIndex);
      }
    }

    // Start playing the requested track, if any

    if (playlist != null && audioService != null) {
      int trackToPlay = -1;

      // An auto-play request never interrupts the service. It plays only when the service is
      // stopped, or paused on a different playlist. For example, with autoPlayTrack 2 and the
      // service paused on this same list, nothing plays and the request is dropped.
      if (autoPlayTrack >= 0) {
        boolean isNewList = !playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && isNewList)) {
          trackToPlay = autoPlayTrack;
        }

        // The request is consumed whether or not it played, so a later refresh does not start it.
        autoPlayTrack = -1;
      }
      else if (autoPlayFirst) {
        // Row 0 follows the same stopped-or-paused-elsewhere rule.
        boolean isNewList = !playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped()
          || (audioService.isPaused() && isNewList)) {
          trackToPlay = 0;
        }
      }
      else {
        // With nothing requested the method returns early, and autoPlayFirst is left as it was.
        return;
      }

      if (trackToPlay >= 0) {
        playTrack(trackToPlay);
      }

      // Reached only with both playlist and service present; without them autoPlayFirst stays set
      // for onServiceConnected to use.
      autoPlayFirst = false;
    }
  }

  //---------------------------------------------------------------------------------------------
  // Playlist preferences helpers

  private SharedPreferences getPrefs() {
    // A named preferences file that holds the shuffle and repeat modes, separate from the
    // per-activity file used for the list position.
    return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved preference wins. Without one, the playlist's mode is used, then the service's, and
   * SEQUENTIAL when neither exists.
   */
  @SuppressWarnings("deprecation")
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    // A stored name must match a ShuffleMode constant, or valueOf throws.
    String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (savedMode != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
    }

    // The early returns pass on the playlist's or the service's own mode, which may itself be
    // null.
    if (shuffleMode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Saves the first fully visible row, so a restore does not land on a half-hidden one.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      // Always save the first *fully* visible item
      int firstFullyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1) comes back when no row is fully visible, for example a single row taller
      // than the screen, and 0 is stored then.
      if (firstFullyVisibleItem == RecyclerView.NO_POSITION) {
        firstFullyVisibleItem = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstFullyVisibleItem);

          // The player state name and the current index are stored with the scroll position, and
          // commit writes all three together.
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  // ItemClickListener implementation

  @Override
  public final void onItemClick(int rowIndex) {
    // Negative row indices are ignored.
    if (rowIndex < 0) return;

    playTrack(rowIndex);

    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * True only when both the service and the playlist exist and the service's playlist isSameAs
   * this one. Most broadcast and button handling depends on this test.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null
      && playlist != null
      && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API 23 the write-settings right is granted at install, so only M and later ask
   * Settings.System.canWrite.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * A missing telephony service counts as a phone; only PHONE_TYPE_NONE marks a device without
   * telephony.
   */
  private boolean isPhoneDevice() {
    TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  //---------------------------------------------------------------------------------------------
  // Progress indicator handling

  private void startRefresh() {
    // Without the menu item the request is only remembered; onCreateOptionsMenu calls this again
    // once refreshItem exists.
    refreshPending = true;

    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
  }

  /**
   * The pending flag is cleared even without a menu item, so a later menu build does not restart
   * the indicator.
   */
  private void stopRefresh() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }

    refreshPending = false;
  }

  //---------------------------------------------------------------------------------------------

  // Sync up the view with the current audioService state. Called from onServiceConnected
  // and in response to certain playlist events.
  private void refreshDisplay() {
    // Don't do anything unless we're playing this playlist.

    if (audioService == null || !isPlayingThisPlaylist()) {
      // Another screen's playback is left alone: nothing on this screen changes.
      return;
    }

    // Without a current track only the time resets, and the buttons below still follow isPlaying.
    if (audioService.hasTrack()) {
      // The title is set only while trackTitleView is uncached, so titles from NOW_PLAYING
      // broadcasts are not overwritten; playTrack and onStop clear the cache to allow an update.
      if (trackTitleView == null) {
        String nowPlaying = audioService.getNowPlayingText();
        setTrackTitle(nowPlaying);
      }

      int position = audioService.getPosition();

      if (position != -1) {
        setTimeText(TimeFormat.format(position));
      }
      else {
        setTimeText("0:00");
      }

      // Starts the once-a-second ticker when playing; it stops on its own after playback stops.
      if (audioService.isPlaying() && timeCurrentView != null) {
        timeCurrentView.postDelayed(progressTicker, 1000L);
      }
    }
    else {
      setTimeText("0:00");
    }

    // Call this only after audioService was checked above; the buttons reflect playback of this
    // playlist only.
    updatePlayPauseButtons(audioService.isPlaying());
  }

  // Carry the service's current track index and player state over to a newly
  // loaded playlist and hand it to the service
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands a newly loaded playlist to the service while keeping its place. If the service's list
    // neither matches the old playlist nor isSameAs the new one, the method returns and the
    // service keeps its own list.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();

      if (currentPlaylist != null) {
        Playlist.prepare();
        // When the service's list matches the current one, the index search is skipped and only
        // the player state is copied over.
        if (!currentPlaylist.matches(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // The service's index is trusted only if the item at that index is the item actually
          // playing; otherwise the playing item is searched for in the new list.
          int newCurrentIndex = currentPlaylist.getCurrentIndex();

          if (newCurrentIndex == -1
            || !AudioItem.areSame(currentPlaylist.getItem(newCurrentIndex), audioService.getCurrentItem())) {
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
              // Lookup by item comes first and lookup by uri second. For example, a track at index
              // 4 that moved to 2 in the reloaded list is found at 2.
              newCurrentIndex = newPlaylist.indexOf(serviceItem);
              if (newCurrentIndex == -1) {
                newCurrentIndex = newPlaylist.indexOf(serviceItem.uri);
              }
            }
            else {
              newCurrentIndex = -1;
            }
          }

          // A search that found nothing leaves the new playlist's own index unchanged.
          if (newPlaylist.isValidIndex(newCurrentIndex)) {
            newPlaylist.setCurrentIndex(newCurrentIndex);
          }
        }

        // The player state is copied even when the index step was skipped, so the rows show the
        // service's real state.
        newPlaylist.playerState = audioService.getState();
      }

      // With no service playlist at all, the new list is handed over directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  //---------------------------------------------------------------------------------------------
  // Playlist loading and saving

  private void savePlaylist() {
    // The manager reads the list from its static slot, so setCurrentPlaylist must run before
    // startService. Its PLAYLIST_SAVED reply is ignored.
    Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.action.SAVE",
      null, this, Radio92477_PlaylistManager.class);

    intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92477_playlist.json");

    Radio92477_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  //---------------------------------------------------------------------------------------------

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
    // Each item's group id names the action and its item id carries the row, and
    // onContextItemSelected reads both back. Invalid rows get no menu items.
    if (playlist != null) {
      if (playlist.isValidIndex(rowIndex)) {
        AudioItem item = playlist.getItem(rowIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);

          // Group 6 is track info. It is added only for a real item, while the sound and share
          // entries below depend only on a valid row.
          menu.add(6,
            rowIndex, 0,
            R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on phone devices, matching the check in setSound.
        if (ringtoneEnabled && isPhoneDevice()) {
          menu.add(1,
            rowIndex, 0,
            R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
          menu.add(2,
            rowIndex, 0,
            R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
          menu.add(3,
            rowIndex, 0,
            R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
          menu.add(4,
            rowIndex, 0,
            R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 comes back from the write-settings page. If access was granted, the saved request
    // runs again and goes on to the storage permission check; otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingIndex != -1) {
          setSoundWithPermission(pendingRequestCode, pendingIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingIndex = -1;
      }
    }

    // The base class sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();

      // Play sends the activity's playlist and current index, so playing here switches the service
      // over to this screen's list.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());

          // Attach the current playlist index
          int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", currentIndex);
          intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

          startService(intent);

          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        // Previous and Next go through the service only when it plays this list; otherwise they
        // move the local index and redraw the rows, without playing anything.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          // With no playlist at all, the button shows the no-playlist toast instead.
          playlist.previous();

          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceMode.MANUAL);

          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // The toggle reads currentShuffleMode, which prefers the saved preference, so it follows
        // the last persisted choice.
        if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
            getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
            getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode;
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist it counts as
        // OFF, so the first tap turns on single-track repeat.
        switch (repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id carries the row index set in onCreateItemContextMenu; -1 marks an item that does
    // not belong to a row, which goes to the base class.
    int rowIndex = menuItem.getItemId();

    if (rowIndex == -1) {
      return super.onContextItemSelected(menuItem);
    }

    // Groups 11 to 19 are handled here as well as the five that onCreateItemContextMenu adds.
    switch (menuItem.getGroupId()) {
      case 1:
        // The feature flags are checked again, so a group-1 to group-3 item does nothing when its
        // feature is off, though the event is still consumed.
        if (ringtoneEnabled) {
          // Without write-settings access the settings page comes first, and onActivityResult
          // resumes the request afterwards.
          if (canWriteSettings()) {
            setSoundWithPermission(1, rowIndex);
          }
          else {
            requestWriteSettings(1, rowIndex);
          }
        }
        return true;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(2, rowIndex);
          }
          else {
            requestWriteSettings(2, rowIndex);
          }
        }
        return true;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setSoundWithPermission(3, rowIndex);
          }
          else {
            requestWriteSettings(3, rowIndex);
          }
        }
        return true;

      // Shares formatNowPlaying's text for the chosen row through a plain-text send intent.
      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(rowIndex);

            if (audioItem != null) {
              String nowPlaying = formatNowPlaying(audioItem);

              // Fall back to sharing the name of the app
              if (nowPlaying.length() == 0) {
                int stringRes = R.string.listening_to;
                String appName = AppInfo.getName(this, accentColor);
                nowPlaying = getString(stringRes, appName);
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
          }

          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;

      // Downloads the track and plays it when the download finishes. The play intent is wrapped in
      // a PendingIntent for the cache service to fire later.
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(rowIndex);

          if (item != null
            && item.isDownloadable()
            && !item.source.isLiveStream()) {

            // Separate request codes from RequestCodes.next keep the play and load PendingIntents
            // distinct, since PendingIntent matching ignores extras.
            int downloadRequest = RequestCodes.next();

            Playlist servicePlaylist = playlist;

            String nowPlaying = item.title;

            // The play intent repeats what playTrack sends: the row, player type 3, the playlist
            // id and the manager prefix. The title is added when there is one.
            Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null,
              this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", rowIndex);
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

            if (servicePlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", servicePlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
              Radio92477_PlaylistManager.getActionPrefix());

            if (nowPlaying != null && !nowPlaying.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", nowPlaying);
            }

            // A PendingIntent for the saved playlist file travels with the play intent.
            Intent loadIntent = Radio92477_PlaylistManager.buildLoadIntent(this, "Radio92477_playlist.json");

            playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            // Wrap the play intent in a pending one, to give to the cache service

            PendingIntent pendingIntent =
              PendingIntent.getService(this, downloadRequest, playIntent, 0);

            // With no PendingIntent, an error toast is shown instead.
            if (pendingIntent != null) {
              // A bound cache service gets the call directly; otherwise a DOWNLOAD intent with
              // AUTOPLAY true carries the same PendingIntent.
              if (audioCacheService != null) {
                // Download and set the track to be auto-played after it's downloaded
                audioCacheService.download(
                  item.uri, false, true, pendingIntent);
              }
              else {
                Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);

                intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);

                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);

                intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);

                startService(intent);
              }

              eventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this,
                R.string.error_unable_to_start_audio_service,
                Toast.LENGTH_LONG).show();
            }
          }
        }
        return true;

      // Queues the download without auto play, either directly or through a DOWNLOAD intent with
      // AUTOPLAY false.
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(rowIndex);

          if (item != null
            && item.isDownloadable()
            && !item.source.isLiveStream()) {

            if (audioCacheService != null) {
              audioCacheService.enqueueDownload(item.uri);
            }
            else {
              Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
                getApplicationContext(), AudioCacheService.class);

              intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);

              intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);

              startService(intent);
            }
          }
        }
        return true;

      // Cancelling works only through a bound cache service; no intent fallback exists.
      case 13:
        if (playlist != null && audioCacheService != null) {
          AudioItem item = playlist.getItem(rowIndex);

          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        return true;

      // Both groups simply play the row.
      case 14:
      case 15:
        playTrack(rowIndex);

        eventName();
        getActivityTitleForAnalytics();
        return true;

      // Pause and stop act only when the row is the current track of the service's playlist; other
      // rows do nothing.
      case 16:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(rowIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;

      case 17:
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
          && playlist.isCurrentIndex(rowIndex)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        return true;

      // Resets a track's progress. On the current track of the service's playlist the service is
      // reset too, and the cached progress goes to 0 when the cache service is bound. The rows are
      // redrawn only if something changed.
      case 18:
        if (audioService != null && playlist != null) {
          boolean progressReset = false;

          // The else branch only zeroes the stored progress, which needs the cache service.
          if (playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(rowIndex)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.reset();

            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
            }
            progressReset = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getUri(rowIndex), 0);
            progressReset = true;
          }

          if (progressReset) {
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        return true;

      // Deletes the cached copy directly, or through a DELETE intent to the cache service when it
      // is not bound.
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(rowIndex);

          if (item != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(item.uri);
            }
            else {
              Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);

              intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item.uri);

              startService(intent);
            }
          }
        }
        return true;

      // Starts a track-info lookup: pendingItem is set before showDialog(3), because
      // onPrepareDialog(3) reads it to choose the lookup.
      case 6:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowIndex);
          if (audioItem != null) {
            audioItem.source.isLiveStream();
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        return true;

      default:
        return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Sets up views and restores saved state, then either starts a background load or builds the
   * playlist at once. Services and receivers wait until onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get an instance of the LocalBroadcastManager
    localBroadcast = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio92477_activity_title);

    // Inflate root view of ViewStub with our actual layout. Set ID to -1 so the new
    // root view doesn't have the ID of the stub view.

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);

      View mediaControlsView = musicControls.inflate();
      // A failed inflate hides the stub.
      if (mediaControlsView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Wire up the media controls

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }


    // Wire up the recycler view

    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Improves performance when layout width and height don't change with
    // changing adapter contents.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The accent color is resolved only while still -1.
    if (accentColor == -1) {
      accentColor = AppInfo.getThemeColor(this);
    }

    // wasRotated becomes true when a track-info lookup was under way at save time, and it then
    // changes the load age below.
    boolean wasRotated = false;
    if (savedInstanceState != null) {
      // Keys must match those written in onSaveInstanceState.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      wasRotated = pendingItem != null;

      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // The saved title is shown again right away, before any service broadcast arrives.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent startingIntent = this.getIntent();
    // Only a fresh launch reads "AutoPlayTrack", so recreation does not start the track again.
    if (startingIntent != null && savedInstanceState == null) {
      autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);

      startingIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // When the manager is idle, an expandable playlist is loaded from the saved file in the
    // background, while a fixed one is built here at once.
    if (!Radio92477_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio92477_track_types,
        R.array.Radio92477_track_files);

      if (playlistExpandable) {
        needsRefresh = true;
        // A fresh start allows a saved list up to 86400000 ms old (one day). A restore with the
        // info dialog or a lookup under way passes 0 instead.
        boolean tooOld = !showingTrackInfo && !wasRotated;
        long maxAgeMillisec = tooOld ? 86400000L : 0L;
        loadPlaylist(maxAgeMillisec);
      }
      else {
        // The fixed playlist comes straight from the four resource arrays and is shown at once
        // through refreshList.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio92477/radio_playlist_459998_260045_92477";

        Playlist.PlaylistExpander resourceBuilder = builder
          .fromResources(this,
            R.array.Radio92477_track_files,
            R.array.Radio92477_track_titles,
            R.array.Radio92477_track_descriptions,
            R.array.Radio92477_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = currentShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = getClass().getName();

        playlist = resourceBuilder.build();

        refreshList();
      }
    }
    else {
      // While the manager is busy, no second job starts; its result arrives later through
      // PlaylistManagerReceiver. Only a fresh launch recomputes the expandable flag.
      if (savedInstanceState == null) {
        needsRefresh = playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio92477_track_types,
          R.array.Radio92477_track_files);
      }

      // An expansion already running shows the progress indicator again.
      if (Radio92477_PlaylistManager.isExpanding(this)) {
        startRefresh();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // applyIconColor(-1) then takes the colors from the toolbar theme.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    applyIconColor(-1);

  } // End onCreate

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // A color of -1 leaves the controls background as it is, while textColor is passed on, where
    // -1 means resolve the theme.
    if (color != -1) {
      toolbarColor = color;

      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyIconColor(textColor);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Dialog 3 is the indeterminate progress dialog. Cancelling it stops the lookup and removes
      // the dialog.
      case 3: {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // The cleanup runs only while a lookup is recorded.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;

              removeDialog(3);
            }
          }
        });

        return dialog;
      }
      // Dialog 2 is created once with infoView; onPrepareDialog refills it each time it shows.
      case 2: {
        LayoutInflater inflater = LayoutInflater.from(this);

        infoView = inflater.inflate(R.layout.audio_track_info, null);

        final DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // OK and cancel both clear the flag, so a later recreation does not show the dialog
              // again.
              showingTrackInfo = false;
            }
          };

        // Build the dialog
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(infoView)
          .setPositiveButton(android.R.string.ok, listener)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is forced into the toolbar when enabled, and removed from the menu otherwise.
    if (shareMenuEnabled) {
      MenuItem shareMenu = menu.findItem(R.id.share);
      if (shareMenu != null) {
        shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareMenu != null) {
          shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenu.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only for expandable playlists, and a start that was requested before
    // the menu existed is replayed.
    if (needsRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        startRefresh();
      }
    }
    else {
      // Clearing refreshItem turns later startRefresh calls into a remembered flag only.
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onDestroy() {
    // A lookup still running is cancelled, and the pending item cleared, so no result arrives
    // after the activity is gone.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;

    // The service reference is dropped before super.onDestroy.
    this.audioService = null;

    super.onDestroy();
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;

    int id = menuItem.getItemId();
    switch (id) {
      // This item only shows the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // The repeat items count as handled only when a playlist exists; otherwise the base class
      // gets them.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.share:
        String nowPlaying = "";

        // Attempt to read the status string from the audioService
        if (audioService != null && audioService.hasTrack()) {
          // The service's now-playing text is used unless it is empty or equals the no_track
          // string.
          String statusString = audioService.getNowPlayingText();
          if (statusString != null && statusString.length() > 0) {
            if (!statusString.equals(getString(R.string.no_track))) {
              nowPlaying = getString(R.string.listening_to, statusString);
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            // Remote items also get their uri appended after a space.
            if (audioItem.isRemote()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += audioItem.uri;
            }
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current item is formatted instead.
          AudioItem audioItem = playlist.getCurrentItem();
          nowPlaying = formatNowPlaying(audioItem);
        }

        // The app name is the last fallback, so the shared text is never empty.
        if (nowPlaying.length() == 0) {
          int stringRes = R.string.listening_to;
          String appName = AppInfo.getName(this, accentColor);

          nowPlaying = getString(stringRes, appName);
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        startActivity(shareIntent);

        handled = true;
        break;

      // Both shuffle items leave handled false, so the base class also receives them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      // The list position is saved before expansion, so refreshList scrolls back to it afterwards.
      case R.id.refresh:
        saveListIndex();
        expandPlaylist();

        eventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;

      // Stop is sent to the service, if bound, and counted as handled either way.
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());

          startService(intent);
        }

        handled = true;
        break;

      default:
        break;
    }

    // If we've already handled the command, return
    if (handled) {
      return true;
    }

    // Not implemented here
    return super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Save position to preferences
    saveListIndex();

    // A later onRetainCustomNonConfigurationInstance sets the flag to true again.
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the info fields. Each section, made of its heading, separator line
    // and text, is shown only when its string is non-empty.
    if (id == 2) {
      if (showingTrackInfo) {
        if (infoView != null) {
          TextView t;

          t = (TextView)infoView.findViewById(R.id.title_text);
          if (t != null) {
            // A missing or empty title shows the no-title string.
            t.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
          }

          final View artistHeading = infoView.findViewById(R.id.artist_heading);
          final View artistLine = infoView.findViewById(R.id.artist_line);

          t = (TextView)infoView.findViewById(R.id.artist_text);
          // The artist, album, year, stream status and description sections repeat this pattern
          // with their own views.
          if (infoArtist != null && infoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(infoArtist);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          final View albumHeading = infoView.findViewById(R.id.album_heading);
          final View albumLine = infoView.findViewById(R.id.album_line);

          t = (TextView)infoView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(infoAlbum);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          final View yearHeading = infoView.findViewById(R.id.year_heading);
          final View yearLine = infoView.findViewById(R.id.year_line);

          t = (TextView)infoView.findViewById(R.id.year_text);
          if (infoYear != null && infoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(infoYear);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          final View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);

          t = (TextView)infoView.findViewById(R.id.shoutcast_text);
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(infoShoutcast);
              t.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          final View descriptionHeading = infoView.findViewById(R.id.description_heading);
          final View descriptionLine = infoView.findViewById(R.id.description_line);

          t = (TextView)infoView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(infoDescription);
              t.setVisibility(View.VISIBLE);

              // Restore saved scroll position when the view tree is ready.
              final ScrollView scrollView
                = (ScrollView)infoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll waits for a post, because before layout the ScrollView has no height
                // to scroll within.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the lookup for pendingItem. Live streams use a metadata fetch, assets use
      // a file descriptor, and other items use their URL. Each task reports to a listener bound to
      // this activity.
      final AudioItem item = pendingItem;

      if (item != null) {
        // For a stream, the metadata lookup is skipped when the uri equals lastBadHtml, and the
        // dialog opens straight away with the title only.
        if (item.source.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;

            // The listener holds this activity and the item, and reports back through the static
            // helpers above showTrackInfo.
            MetadataFetchTask.LookupListener listener = new Radio92477LookupListener(this, item);

            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
            infoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
          }
          else {
            // Same page that gave no metadata last time, so don't look it up again
            showTrackInfo(item, LookupResult.empty());
          }
          return;
        }

        // Set again so that a recreation during the lookup can restart it.
        pendingItem = item;

        TrackInfoListener listener = new Radio92477TrackInfoListener(this, item);

        // Asset paths are opened relative to the playlist folder when one is set, for example
        // folder "music" and uri "a.mp3" give "music/a.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          infoTask = assetTask;

          try {
            String path = item.uri;
            String folder = playlist != null ? playlist.folder : null;

            // Assets inside a playlist folder are opened relative to it
            if (folder != null && !"".equals(folder)) {
              path = folder + "/" + path;
            }

            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
          }
          catch (IOException e) {
            e.printStackTrace();

            // An asset that will not open clears the lookup state and posts a fallback that works
            // without tags.
            infoTask = null;
            pendingItem = null;

            if (handler != null) {
              handler.post(new Radio92477FallbackTrackInfo(this, item));
            }
          }
        }
        else {
          // Items that are not assets are fetched by their uri.
          UrlInfoTask urlTask = new UrlInfoTask(listener);
          infoTask = urlTask;
          urlTask.execute(new String[]{item.uri});
        }
      }
      else if (handler != null) {
        // With no pending item there is nothing to look up, so the progress dialog is removed
        // again and the failure toast is shown.
        handler.post(new Radio92477ErrorToast(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 come from setSoundWithPermission. The row comes from pendingIndex, because the
    // permission callback carries only the code.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      // Other codes go to the base class.
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // The pending request is cleared after any answer, granted or not.
    pendingRequestCode = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // After a restart an expandable list is brought back according to the manager's saved status:
    // EXPANDED starts a new expansion, and SAVED loads the file with a one-day age limit.
    if (playlistExpandable) {
      AdHelper.reset();

      PlaylistStatus status = Radio92477_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAgeMillisec = 86400000L;
        loadPlaylist(maxAgeMillisec);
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
    // onPause sets the flag back to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // If we're in the middle of getting track info, save it so we can
    // restore it after rotating the screen.

    if (pendingItem != null) {
      // "GettingTrackInfo" is written only during a lookup, and onCreate sets wasRotated from its
      // presence.
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll is read from the live view only while the dialog shows; otherwise the last known
    // infoScrollY is not saved.
    if (showingTrackInfo && infoView != null) {
      // Save the current scroll position
      final View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", infoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);

    // The refresh flags and the expandable flag are saved so onCreate can restore the menu and the
    // playlist path without asking the manager again.
    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
    outState.putBoolean("NeedRefreshAction", needsRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerMode(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      // Binding starts with a START intent carrying player type 3, and serviceBinding blocks a
      // second bind until onStop clears it.
      serviceBinding = true;

      Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null,
        this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound whenever it is not already bound; its callback starts the cache
    // sync.
    if (!cacheBound)
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so every start gets exactly one of each.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");

      // CATEGORY_DEFAULT matches broadcasts sent with the default category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();

      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, filter);
      }
    }

    // Wait for set-ringtone broadcasts

    if (ringtoneReceiver == null) {
      // Both ringtone results go to SetRingtoneReceiver.
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Listen for broadcasts from the playlist manager

    if (playlistReceiver == null) {
      // The playlist manager's load, save, expand and error replies all go to
      // PlaylistManagerReceiver.
      IntentFilter filter = new IntentFilter(
        "net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    // Before the service connects this returns at once, and onServiceConnected refreshes again.
    refreshDisplay();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save an expandable playlist unless the manager is already saving or expanding it

    if (playlistExpandable
      && !Radio92477_PlaylistManager.isSavingOrExpanding(this)) {
      // An expandable list is saved on each stop unless the manager is already saving or expanding
      // it.
      savePlaylist();
    }

    // Stop updating the cache state

    if (cacheSyncTask != null) {
      // Cancelling stops the sync loop at its next isCancelled check, and onPostExecute then skips
      // its redraw.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // serviceBinding is cleared too, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    // cacheBound is set only in the cache connection callback, so an unbind happens only after a
    // connect.
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    // Receivers are unregistered and nulled, so onStart registers fresh ones.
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

    // Forget the title view and seek bar so they're looked up again

    trackTitleView = null;
    // Cached views are forgotten, so the next lookups find the current layout.
    seekBar = null;

    // The blink timer is started again by onServiceConnected when the player is still paused.
    if (blinkTimer != null) {
      blinkTimer.stop();
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(View.VISIBLE);
      }
    }

    // The progress indicator is collapsed; a later expansion shows it again through startRefresh.
    stopRefresh();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  //---------------------------------------------------------------------------------------------

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  } // class AudioCacheServiceReceiver

  /**
   * Updates the controls from the service's local broadcasts, but only while the service plays
   * this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore these broadcasts unless we're playing our playlist
      if (!isPlayingThisPlaylist()) {
        // Broadcasts about another screen's playlist are ignored entirely.
        return;
      }

      if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

        // The state extra is an AudioService.PlayerState name.
        switch (AudioService.PlayerState.valueOf(state)) {
          // Preparing shows the new title and the Pause button, and resets the time to "0:00" with
          // the seek bar at 0.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            break;

          // Playing refreshes the display, which restarts the ticker, and stops the blinking.
          case Playing:
            refreshDisplay();

            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }
            break;

          // Paused shows Play and starts the blinking of the time view.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          // Stopped resets position and buttons. The title is blanked unless it already reads
          // no_track, which stays visible.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");
            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (statusText != null) {
              if (!statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
            }
            break;

          default:
            break;
        }

        // Every state change redraws the rows, so the playing row shows its new state.
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position extra defaults to 0 when missing.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormat.format(seekPosition));
        }
        else {
          int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormat.format(seekPosition));
        }
      }
      else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the no_track string. A non-empty text sent while stopped is
        // blanked unless the current title is no_track. For example, a late "Song" after stop
        // clears the title.
        String newText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");

        if (newText == null || newText.length() == 0) {
          newText = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlayerState.Stopped) {
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  newText = "";
                }
              }
            }
          }
        }

        setTrackTitle(newText);
      }
      else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }
      else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a missing message leaves it as it was.
        String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  } // class AudioServiceReceiver

  // This receiver doesn't do anything; setting the ringtone is handled by the service.
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  //---------------------------------------------------------------------------------------------
  // Receives the results of loading, saving and expanding the playlist

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Applies the playlist manager's load and expand results. The new list is read from the
     * manager's static slot, not from the intent.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // useLoadedPlaylist is computed before playlist is replaced, so it compares the service's
        // list with the old one.
        boolean useLoadedPlaylist =
          audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist asyncLoadedPlaylist = Radio92477_PlaylistManager.getCurrentPlaylist();
        if (asyncLoadedPlaylist != null) {
          playlist = asyncLoadedPlaylist;
          // Repeat is forced to OFF, and shuffle comes from currentShuffleMode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist keeps the service's place in the new list before the rows are
          // rebuilt.
          syncServicePlaylist(playlist);

          refreshList();
          // The loaded list is saved again straight away.
          savePlaylist();

          // The service also gets the list when it had none, or had the old one.
          if (useLoadedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // The display and the blinking are restored for a service paused on this list.
          refreshDisplay();

          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      }
      else if ("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
        // With no saved list to load, the playlist is rebuilt from the resources.
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
        // Same handling as a load, but without a save, since the manager saves after expanding,
        // and the progress indicator stops.
        boolean useLoadedPlaylist =
          audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

        Playlist asyncLoadedPlaylist = Radio92477_PlaylistManager.getCurrentPlaylist();
        if (asyncLoadedPlaylist != null) {
          playlist = asyncLoadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshList();

          if (useLoadedPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefresh();
      }
      else if ("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.PLAYLIST_SAVED"
        .equals(action)) {
        // Nothing to do
      }
      else if ("net.mivorio.dev260045.app459998.Radio92477.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra is a PlaylistStatus name, and only ERROR_EXPANDING changes the screen,
        // by stopping the progress indicator.
        String playlistStatus = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");

        if (playlistStatus != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

          switch (status) {
            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefresh();
              break;

            case ERROR_LOADING:
              break;

            default:
              break;
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------------------
  // Run the cache-state updater task in the background

  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Runs on a worker thread and reads the activity's fields directly. It reconciles each track's
     * cache record with the files and the player, and returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean playlistChanged = false;

      // Without a bound cache service, no records are touched and the result is false.
      if (playlist != null && audioCacheService != null) {
        // keepCached is the cache-enabled preference. dropQueued is the auto-download preference,
        // and when it is set, queued items are enqueued again.
        boolean keepCached = CachePrefs.isCacheEnabled();
        boolean dropQueued = CachePrefs.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is compared instead of its
          // current item.
          AudioItem currentItem = (playingThisPlaylist) ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          // Each track is checked for cancellation first, so onStop can end the loop early.
          for (int trackIndex = 0; trackIndex < count; trackIndex++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              String url = audioItem.uri;
              boolean isCurrentTrack = audioItem.isSameAs(currentItem);

              if (audioCacheService.isCached(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);

                // A saved entry stays saved only while caching is on and its file still exists;
                // otherwise it is unsaved.
                if (cacheItem.saved) {
                  boolean fileExists = audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                  // For example, a saved file deleted outside the app makes fileExists false and
                  // drops the saved flag.
                  boolean dropCache = !keepCached || !fileExists;

                  if (dropCache) {
                    audioCacheService.setSaved(url, false);
                    playlistChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                  boolean saveCache = keepCached && fileExists;

                  if (saveCache) {
                    audioCacheService.setSaved(url, true);
                  }
                  else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  playlistChanged = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // Queued items are enqueued again only if downloadable and not a live stream.
                if (dropQueued && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  boolean dropTrack = !playingThisPlaylist || !isCurrentTrack;

                  if (dropTrack) {
                    audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                    playlistChanged = true;
                  }
                }
              }

              // If this track is now playing, update its cache state

              if (playingThisPlaylist && isCurrentTrack) {
                // The current track then takes its state from the service: STREAMING or PLAYING
                // while playing, PAUSED when paused.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }

                  playlistChanged = true;
                }
                else if (audioService.isPaused()) {
                  audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);

                  playlistChanged = true;
                }
              } // endif (playingThisPlaylist && isCurrentTrack)
            } // endif (audioItem != null)
          } // endfor
        } // endif (audioService != null)
        else {
          // Without the player service only saved and downloaded entries are checked; play states
          // stay as they are.
          int count = playlist.size();
          for (int trackIndex = 0; trackIndex < count; trackIndex++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
              String url = audioItem.uri;
              if (audioCacheService.isCached(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                boolean dropCache = false;

                if (cacheItem.saved) {
                  boolean fileExists = audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                  if (!keepCached || !fileExists) {
                    audioCacheService.setSaved(url, false);
                    dropCache = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = audioCacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0
                    && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists();

                  if (keepCached && fileExists) {
                    audioCacheService.setSaved(url, true);
                  }
                  else {
                    audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }

                  dropCache = true;
                }

                if (dropCache) {
                  playlistChanged = true;
                }
              }
            }
          }
        } // endif (audioService == null)
      }
      else if (playlist != null) {
        AudioCacheService service = audioCacheService;
      }

      // The change flag goes back to onPostExecute boxed in a Boolean.
      Boolean result = new Boolean(playlistChanged);
      return result;
    } // End doInBackground

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      final Boolean changed = (Boolean)result;

      // A cancelled task skips the redraw, and an unchanged cache leaves the rows as they are.
      if (!isCancelled()) {
        if (changed && recyclerView != null) {
          RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  //---------------------------------------------------------------------------------------------

} // class Radio92477
