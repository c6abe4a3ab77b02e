/*
 * Shows a radio playlist in a RecyclerView and drives playback by handing that playlist to
 * AudioService through bound calls and start intents, while AudioCacheService keeps per-track
 * cache states. When the track arrays hold expandable entries, the list comes from
 * Radio223629_PlaylistManager: LOAD, EXPAND and SAVE intents go out, and results return as local
 * broadcasts to PlaylistManagerReceiver. Otherwise the list is built from the arrays in onCreate.
 * onStart binds both services and registers three receivers, and onStop undoes each of these. On
 * connect, playerConnection reconciles this activity's list with the service's and plays any
 * pending autoplay index. Context-menu actions cover playback, cache jobs, sharing,
 * ringtone/notification/alarm setting behind permission round trips, and a track-info lookup whose
 * dialog state lives in fields and the saved-instance bundle.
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
import android.text.format.DateUtils;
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

public class Radio223629 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Read in onCreate only on a fresh launch. The index waits in autoPlayTrack until
	 * playerConnection or refreshList plays it.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static boolean ready = true;

	protected RecyclerView recyclerView;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set true when a non-config instance is retained and reset to false in onPause.
	 */
	private boolean retained;
	/**
	 * serviceBound is true only between onServiceConnected and the unbind in onStop. bindRequested
	 * keeps onStart and playTrack from issuing a second bindService while one is outstanding.
	 * onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;
	private SeekBar seekBar;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means nothing to autoplay. Whichever of playerConnection or refreshList handles it first
	 * resets it to -1, so the same index is never started twice.
	 */
	private int autoPlayTrack = -1;
	private CacheEvents cacheEvents;
	private LocalBroadcastManager broadcastManager;
	/**
	 * A new task is created on every cache-service connect. onStop cancels it so it stops touching
	 * the cache after the service is unbound.
	 */
	private Radio223629.CacheSyncTask cacheSyncTask;
	/**
	 * Package-private so the static helpers near showTrackInfo and the lookup listeners can clear
	 * or replace them. A non-null trackInfoTask means a lookup is running.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved to the bundle, so a lookup in progress is
	 * noticed again after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Being volatile, a read from any thread sees the latest write. It is persisted under
	 * SAVED_HTML.
	 */
	volatile String lastHtml;
	/**
	 * Bundle keys: the string values, not the constant names, are what onSaveInstanceState writes
	 * and onCreate reads, so both sides must use the same constant.
	 */
	private static final String SAVED_ITEM = "GettingTrackInfo";
	private static final String SAVED_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String REFRESH_PROGRESS_WANTED = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * True from just before TRACK_INFO_DIALOG is shown until OK or cancel. onPrepareDialog fills
	 * the dialog only while it is set, and onCreate uses it to choose a zero max age when
	 * reloading.
	 */
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info description. It is captured from the live view in
	 * onSaveInstanceState and reapplied by a post in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * When true and no autoPlayTrack is pending, index 0 plays once the service connects or the
	 * list refreshes.
	 */
	private boolean playFirstOnConnect;
	/**
	 * -1 means not yet resolved. onCreate fills it from the theme, and the share fallback passes
	 * it to AppInfo.getName.
	 */
	int accentColor = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index kept across the permission
	 * and write-settings round trips. -1 in either means nothing is pending.
	 */
	private int pendingRequest = -1;
	private int pendingTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Defaults until applyThemeColors runs. applyThemeColors overwrites tintColor with the toolbar
	 * text colour or the swatch text colour, and altTintColor is then derived from it.
	 */
	private int tintColor = -536870913;
	private int altTintColor = -536870913;
	/**
	 * Gates for the context-menu entries. Each action is checked again in onContextItemSelected,
	 * so clearing a flag disables both the entry and its handler.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Held only while refreshEnabled is true. startRefreshProgress and stopRefreshProgress expand
	 * or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was wanted before the menu existed, so onCreateOptionsMenu
	 * can start it late. It is also saved across recreation.
	 */
	private boolean showRefreshProgress;
	/**
	 * True when the track list is expandable. onCreateOptionsMenu removes the refresh item when it
	 * is false.
	 */
	private boolean refreshEnabled;
	private boolean showShareAction = true;
	private int swatchColor;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the thread that built it. Dialog work
	 * after a lookup is posted here.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog, plus
	 * the request code for the write-settings screen.
	 */
	private static final int PROGRESS_DIALOG = 3;
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Receives AudioService. After connecting it refreshes the controls, adopts or supplies a
	 * playlist, and then plays any pending index.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder binder) {
			// The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
			// serviceRef.get() can still yield null, which every later step guards against.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			//  Update status and track name
			updateNowPlaying();

			//  If this playlist is paused, start flashing the current position
			if (audioService != null && isCurrentPlaylist()) {
				// A paused player for this list makes the elapsed time blink. onStop stops the
				// timer, so it restarts here after each rebind.
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Sync runs only when both sides exist. With no local playlist yet,
			// PlaylistManagerReceiver does this later through syncServicePlaylist.
			if (playlist != null && audioService != null) {

				//  Sync the playlist with the service
				Playlist servicePlaylist = audioService.getPlaylist();
				// A null service playlist means the service has nothing loaded, and that case
				// joins the empty-list branch below.
				boolean playing = (servicePlaylist != null);

				// A non-empty service list that differs in content is left alone, so playback of
				// another list is never replaced here.
				if (playing && servicePlaylist.size() != 0) {

					//  If the service's playlist is for the same content as the built-in one,
					//  replace the built-in one with it.
					if (playlist.isSameAs(servicePlaylist)) {
						// Same content, so the service's object is adopted. The adapter then shows
						// the service's current index and state instead of a stale copy.
						playlist = servicePlaylist;
						// The same value 3 is written here, wherever this activity hands a
						// playlist to the service, and as the PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds nothing playable, so it receives this activity's list with
					// autoplay off. Play commands later refer to indexes in this list.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				//  If a track needs to be played now, do that

				if (autoPlayTrack >= 0) {
					// autoPlayTrack wins over playFirstOnConnect, and both are cleared so a later
					// reconnect does not start playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
					return;
				}

				if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
					return;
				}

			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName,
									   final IBinder binder) {
			// Same ServiceBinder contract as the player connection. Unlike the player path, a null
			// result here would throw on the next line.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Both calls run before CacheSyncTask is created, so the task only starts querying the
			// service after they return.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Radio223629_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			// The task reads playlist, audioService and cacheService through this reference from
			// its background thread.
			cacheSyncTask.radio = Radio223629.this;
			cacheSyncTask.execute();

		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			// cacheService itself is not cleared. Callers test cacheService, not cacheBound,
			// before choosing between a direct call and a start intent.
			cacheEvents = null;
		}
	};

	/**
	 * The runnable runs on each BlinkTimer tick. With blinkVisible false the view is hidden and
	 * the flag becomes true, so the next tick shows it again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds the "listening to" text for sharing one item. Every path returns the formatted
	 * listening_to string, even when the inner text is empty, as for a null item.
	 */
	private String describeItem(AudioItem item) {
		String result = "";

		if (item != null) {

			String title = item.title;
			// Without a title the uri alone is used, and album, artist and year are ignored even
			// when present.
			if (title == null || title.length() <= 0) {
				String stream = item.uri;
				if (stream != null && stream.length() > 0) {
					result = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parenthetical lists whichever parts exist, separated by ", ". Title "Blue",
				// album "Live", artist "Ann", no year gives "Blue (Live, Ann)". Year alone gives
				// "Blue (1999)".
				if (haveAlbum || haveArtist || haveYear) {

					title += " (";

					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", ";
							title += artist;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					} else if (haveYear) {
						title += year;
					}

					title += ")";
				}

				// A remote item gets its uri appended after a space, so the shared text points at
				// the stream.
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				result = title;

			}
		}

		return getString(R.string.listening_to, result);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio223629_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Records the request first, so that every later path (rationale dialog, system prompt, result
	 * callback) can recover the type and track from pendingRequest and pendingTrack.
	 */
	private void setSoundWithPermission(int type, int track) {
		pendingRequest = type;
		pendingTrack = track;
		// Without storage permission nothing is set now. The sound is applied later in
		// onRequestPermissionsResult, or dropped if the user declines.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog comes first. OK then makes
			// the system request, while Cancel or dismissing clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialogInterface, int i) {
										  switch (i) {
											  case DialogInterface.BUTTON_POSITIVE:
												  // pendingRequest doubles as the request code, so
												  // onRequestPermissionsResult maps codes 1, 2 and 3
												  // back to ringtone, notification and alarm.
												  ActivityCompat.requestPermissions(Radio223629.this,
																					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																					pendingRequest);
												  break;
											  case DialogInterface.BUTTON_NEGATIVE:
											  default:
												  pendingRequest = -1;
												  pendingTrack = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener() {
									  @Override
									  public void onCancel(DialogInterface dialogInterface) {
										  pendingRequest = -1;
										  pendingTrack = -1;
									  }
								  });
			} else {
				// The type is the request code for the same reason, and the track stays in
				// pendingTrack for the result callback.
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Permission already held: the local codes 1, 2 and 3 are translated to
			// RingtoneManager types and applied at once. Any other code does nothing but still
			// clears the pending pair.
			switch (type) {
				case 1:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequest = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED
	 * triggers an expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.action.LOAD", null, this, Radio223629_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223629_playlist.json");
		// onCreate passes 0 while a track-info dialog or lookup is being restored and one day
		// otherwise. onRestart always passes one day.
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Returns from the system write-settings screen. The result code is ignored and
	 * canWriteSettings is checked directly. A retry then goes through the storage-permission check
	 * in setSoundWithPermission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The retry happens only when a type and a track are both still pending. If the permission
		// is still missing, the pending pair is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequest != -1 && pendingTrack != -1) {
					setSoundWithPermission(pendingRequest, pendingTrack);
				}
			} else {
				pendingRequest = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Updates title, elapsed time and play/pause buttons, but only while the service plays this
	 * activity's playlist. For any other list the controls are left unchanged.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isCurrentPlaylist()) {

			//  If there is a track, show its title, elapsed time,
			//  and show/hide the play/pause buttons
			if (audioService.hasTrack()) {

				// The now-playing text is fetched only while trackTitleView is null. setTrackTitle
				// looks the view up, so later calls skip it until playTrack or onStop clears the
				// view again.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int playPosition = audioService.getPosition();
				// -1 is the service's "no position" value and is shown as 0:00.
				if (playPosition != -1) {
					setTimeText(TimeFormat.format(playPosition));
				} else {
					setTimeText("0:00");
				}

				boolean playing = audioService.isPlaying();

				if (playing) {
					//  If we're playing, start the seek position monitoring (the runnable
					//  stops the updates when the track stops)
					if (currentTimeView != null) {
						// Starts the one-second polling chain. progressRunnable reposts itself
						// only while the service reports playing, so the chain ends by itself when
						// playback stops.
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}

			} else {
				setTimeText("0:00");
			}

			// Playing is queried again here so the buttons are also updated when the service has
			// no track.
			boolean playing = audioService.isPlaying();
			updateControls(playing);

		}
	}

	/**
	 * False whenever either side is missing. Otherwise the answer comes from isSameAs on the two
	 * playlists, which decides whether service broadcasts and controls apply to this screen.
	 */
	private boolean isCurrentPlaylist() {
		if (this.audioService == null || this.playlist == null) {
			return false;
		}

		return this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Each tick moves the seek bar when one is known, or else only the time text. It reposts
	 * itself one second later until the service stops playing.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {

				// seekBar is looked up only in the Stopped branch of AudioServiceReceiver and is
				// nulled in onStop, so the text-only branch below is the usual path.
				if (seekBar != null) {

					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					// Reposting on the seek bar or the time view uses the same main-thread queue.
					// Only the view that exists is used.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormat.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// navigationHelper is static, so all instances of this activity share it.
		return navigationHelper.isReachable(this, "material");
	}

	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from a string-array resource, not from code.
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	/**
	 * Looks the view up lazily, so the method is safe to call before the controls stub is
	 * inflated. Text is simply dropped when no view exists.
	 */
	private void setTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored before the view check, so the latest title survives in the bundle
		// even when no view exists to show it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Cached title view. Clearing it to null is the signal for updateNowPlaying to fetch fresh
	 * now-playing text.
	 */
	private TextView trackTitleView;

	/**
	 * Handles the player buttons and the shuffle and repeat indicators. Transport actions go to
	 * the service as start intents built from its own action strings.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			switch (v.getId()) {

				// Player buttons
				case R.id.play:

					// Play hands over this playlist and starts the service at the list's current
					// index. With no playlist, index 0 is sent.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						final Intent startBound1 = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						final int index = playlist != null ? playlist.getCurrentIndex() : 0;
						startBound1.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
						startBound1.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						startService(startBound1);

						eventName();
						getActivityTitleForAnalytics();
					}

					break;
				case R.id.pause:
					// Pause and stop do nothing until the service is bound. The service acts on
					// whatever it is playing, even another list.
					if (audioService != null) {

						final Intent startBound1 = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(startBound1);
					}


					break;
				case R.id.stop:

					if (audioService != null) {

						final Intent startBound1 = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(startBound1);
					}

					break;
				case R.id.prev:

					// When the service plays this list it moves the track itself. Otherwise only
					// the local cursor moves and the rows redraw, without starting playback.
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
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

					break;
				case R.id.next:

					// Next follows the same rule as previous, with the local cursor moving under
					// the MANUAL advance mode.
					if (isCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					break;
				case R.id.indicator_shuffle:

					// Shuffle toggles between SEQUENTIAL and SHUFFLE. The current mode comes from
					// getShuffleMode, so it falls back to the service or preferences when no
					// playlist exists.
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}

					break;
				case R.id.indicator_repeat:

					// A null playlist or null repeat mode counts as OFF. The cycle is OFF to
					// ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {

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
	 * Writes the mode into both the local and the service playlist. It then persists it under
	 * PLAYLIST_MODE, which getShuffleMode reads only when neither playlist nor service is
	 * available.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		final Playlist.ShuffleMode fMode = mode;
		if (this.playlist != null) {
			this.playlist.shuffleMode = fMode;
		}
		// The service's list may be a different object from this activity's, so it is updated
		// separately.
		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = fMode;
		}

		// commit writes synchronously, so the mode is stored before the toast appears.
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", fMode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}

	}

	/**
	 * The service is updated through setRepeatMode rather than a field write. The mode is
	 * persisted under REPEAT_MODE, while loads in PlaylistManagerReceiver reset the repeat mode to
	 * OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Play and pause are shown as exclusive alternatives. A caller's "playing" counts only when
	 * the service plays this list, so another list playing still shows Play here.
	 */
	private void updateControls(boolean playing) {

		playing = playing && isCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Starts the given index through the service. Nothing starts when the adapter has no item at
	 * that index or the service is not bound yet, although the local index has already moved.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			// The index is set before the service gets the playlist, so the service and the
			// adapter agree on the current track.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist, so playback needs an adapter set by
		// refreshList.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		//  Start playing
		if (item != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The intent is both sent as a start command and, when unbound, reused for bindService
			// below.
			final Intent startBound = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());

			startBound.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
			startService(startBound);

			// Forces updateNowPlaying to fetch the new track's text instead of keeping the old
			// title.
			trackTitleView = null;  //  make sure it's up to date
			// If not bound, binding is requested and onServiceConnected refreshes the display
			// later. A bound service gets an immediate refresh.
			if (!serviceBound) {
				bindRequested = true;
				bindService(startBound, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}

	}

	/**
	 * Rebuilds the unexpanded playlist from the resource arrays and sends EXPAND with
	 * SAVE_AFTER_EXPANDING. The result comes back as PLAYLIST_EXPANDED, where stopRefreshProgress
	 * ends the spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio223629_PlaylistManager.class);
		// Built with the same path, modes and id as the direct build in onCreate, so isSameAs
		// comparisons with a service playlist match both ways.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		String url = "Radio223629/radio_playlist_459998_260045_223629";
		expander.path = url;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		// The playlist is handed to the manager before the intent is sent.
		Radio223629_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio223629_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio223629_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio223629_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio223629_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223629_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// If the menu is not created yet, the request is remembered and onCreateOptionsMenu starts
		// the spinner later.
		startRefreshProgress();
	}

	/**
	 * A fixed-name preferences file shared under this name, separate from getPreferences, which
	 * holds the scroll position and player state.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Priority: the local playlist, then the service, then the stored PLAYLIST_MODE, then
	 * SEQUENTIAL. The result can be null if the chosen playlist carries a null mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode ret = null;
		if (ret == null) {
			if (this.playlist != null) {
				ret = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				ret = this.audioService.getShuffleMode();
			} else {
				SharedPreferences prefs = getSettings();
				// valueOf throws IllegalArgumentException if the stored string is not a
				// ShuffleMode name.
				ret = prefs != null
					  ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
					  : Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return ret;
	}

	/**
	 * Binds the current playlist to the list, restores the saved scroll position and then handles
	 * a pending autoplay. Returns at once before the RecyclerView exists.
	 */
	private void refreshList() {

		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and reused. Later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
														this,
														this,
														this.playlist,
														R.layout.audio_list_row_radio223629));
		} else {
			// The list scrolls to listIndex as written by savePosition, or to 0 when nothing was
			// saved.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		//  Restore scroll position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

		//  If a track to activate was provided, do it now.
		if (playlist != null && audioService != null) {
			// A pending index plays only if the service is stopped, or paused on a different list.
			// Example: index 3 with the service playing anything is not played, but autoPlayTrack
			// is still cleared.
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {

					playTrack(autoPlayTrack);

				}
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				// The same stopped-or-paused-elsewhere rule decides whether index 0 starts.
				boolean playing = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped()
						|| (audioService.isPaused() && !playing)) {

					playTrack(0);
				}
			} else {
				// With nothing pending, the method returns before playFirstOnConnect is reset.
				return;
			}
			// Reached after either branch ran, so a pending first-track play is consumed even when
			// it did not start.
			playFirstOnConnect = false;
		}

	}

	/**
	 * Saves the scroll anchor plus the playlist's player state and current index into the
	 * activity's private preferences. Nothing is saved before the layout manager exists.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION occurs when no row is fully visible, for example with an empty list, and
			// is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", position);
					if (playlist != null) {
						// playerState.name() needs a non-null player state.
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * Builds the controls, list and theme colours, restores saved state, records any autoplay
	 * index and then starts the playlist: either loading or expanding it through the manager, or
	 * building it directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// LocalBroadcastManager is needed before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio223629_activity_title);

		ViewStub stub;
		// The radio controls are inflated into the stub before the buttons are looked up. A failed
		// inflate hides the stub.
		if ((stub = (ViewStub)findViewById(R.id.music_controls)) != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (null == stub.inflate()) {
				stub.setVisibility(View.GONE);
			}
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only once. The value -1 marks it as unset.
		if (accentColor == -1) {
			accentColor = AppInfo.getThemeColor(this);
		}

		//  Set state from previous session, if there was one
		boolean loadingTrackInfo = false;
		// Restores the track-info fields, the HTML marker, the refresh flags and the status title
		// from the bundle.
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);

			lastHtml = savedInstanceState.getString(SAVED_HTML);

			pendingItem = savedInstanceState.getParcelable(SAVED_ITEM);
			// A saved pendingItem means a lookup was running. It makes the reload below use max
			// age 0.
			loadingTrackInfo = pendingItem != null;

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The title is shown again at once, before the service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// These flags also gate the refresh menu item, so they must be restored before
			// onCreateOptionsMenu runs.
			showRefreshProgress = savedInstanceState.getBoolean(REFRESH_PROGRESS_WANTED);
			refreshEnabled = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);

		}

		//  If we have an intent identifying a track to start playing, save this for use
		//  when the service connects.
		Intent intent = getIntent();
		// Read only on a fresh start, so a rotation does not replay the launch intent's track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		//  Don't play the first track on connect
		playFirstOnConnect = false;

		// If the manager is not busy, this decides how the playlist is obtained. If it is busy,
		// its broadcast will deliver the list.
		if (!Radio223629_PlaylistManager.isLoading(this)) {

			//  If we have a manifest with expandable tracks,
			//  we need to expand tracks (and probably load the expanded playlist).
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio223629_track_types, R.array.Radio223629_track_files);
			// With expandable tracks the list comes from the manager, and refresh becomes
			// available.
			if (playlistExpandable) {

				refreshEnabled = true;
				// The load result is handled by PlaylistManagerReceiver once onStart has
				// registered it.
				loadPlaylist(showingTrackInfo || loadingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);

			} else {

				//  No expandable tracks, so just go ahead and use the playlist

				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Plain tracks are built synchronously from the four parallel resource arrays and
				// shown at once through refreshList.
				String url = "Radio223629/radio_playlist_459998_260045_223629";
				builder.path = url;
				builder = builder.fromResources(this, R.array.Radio223629_track_files,
									R.array.Radio223629_track_titles, R.array.Radio223629_track_descriptions,
									R.array.Radio223629_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				// The path and id match expandPlaylist's builder, so a service playlist built
				// either way is recognised by isSameAs.
				playlist = builder.build();

				refreshList();
			}

		} else {
			// On a fresh launch during a running load, the expandable state is recomputed because
			// there is no bundle to restore it from.
			if (savedInstanceState == null) {
				refreshEnabled = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio223629_track_types, R.array.Radio223629_track_files);
			}
			// Shows the spinner while an expansion is still running.
			if (Radio223629_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation is read from the default display when available.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks for colours derived from the toolbar theme. onToolbarSwatchReady later calls
		// again with a real text colour.
		applyThemeColors(-1);
	}

	/**
	 * Tints the play, pause and stop icons and the title and time text. -1 means the colour is
	 * taken from the toolbar theme's text colour.
	 */
	private void applyThemeColors(int color) {

		// If the theme attribute is missing, tintColor keeps its previous value.
		if (color == -1) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme );
			if (theme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		// altTintColor starts as tintColor and is replaced only when the toolbar theme resolves.
		altTintColor = tintColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme );
		if (theme != 0) {
			altTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), tintColor);
		}

		// Each view is tinted only if present, so this is safe before or after the controls exist.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(tintColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}

		image = (ImageView)findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The argument is a RingtoneManager type, as setRingtone passes it. TYPE_RINGTONE and
	 * TYPE_NOTIFICATION equal 1 and 2, so the literal cases match them.
	 */
	private String typeName(int type) {
		String result;
		switch (type) {
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			// Any other type throws, which would escape from setRingtone's error toasts.
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Taps play the tapped row directly. A negative position, such as a row no longer in the
	 * adapter, is ignored.
	 */
	@Override
	public void onItemClick(int position) {

		if (position < 0) {
			return;
		}

		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Always yields "radio_event".
	 */
	private static String eventName() {
		return ("Radio".toLowerCase()) + "_event";
	}

	/**
	 * Group ids carry the action code and item ids carry the row position, which
	 * onContextItemSelected decodes. The header falls back to a generic title when the row has no
	 * item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info (group 6) is offered only when the item exists.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony hardware, as hasPhone reports it.
			if (ringtoneEnabled && hasPhone()) {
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

	/**
	 * The item id is the row position and the group id selects the action. -1, or any unknown
	 * group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {

			switch (item.getGroupId()) {
				case 1: {
					if (ringtoneEnabled) {
						// Write-settings access is obtained first. setSoundWithPermission then
						// also checks storage permission before anything is set.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					result = true;
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					result = true;
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					result = true;
					break;
				}
				case 4: {
					if (shareEnabled) {
						// Shares one row's description through an ACTION_SEND chooser. Toasts
						// report a missing playlist or item instead.
						Intent sendIntent = null;

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(position);
							if (audioItem != null) {
								String itemText = describeItem(audioItem);
								String share = itemText;
								// Falls back to the app name when the description comes back
								// empty.
								if (share.length() == 0) {

									//  Assume something is playing but has been stripped of all metadata

									String appName = AppInfo.getName(this, accentColor);
									share = getString(R.string.listening_to, appName);
								}
								sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, share);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					result = true;
					break;
				}
				case 6: {
					if (this.playlist != null) {
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null) {
							item1.source.isLiveStream();
							// The lookup itself starts in onPrepareDialog, which reads
							// pendingItem, so it must be set before showDialog.
							pendingItem = item1;

							showDialog(PROGRESS_DIALOG);
						}
					}
					result = true;
					break;
				}
				// Forces a download of a non-live downloadable track and plays it afterwards. The
				// PLAY PendingIntent is handed to the cache service, which fires it when the
				// download completes.
				case 11: {  //  play from cache
					if (this.playlist != null) {

						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable()) {
							boolean itemAllowsDownload = !trackItem.source.isLiveStream();
							if (itemAllowsDownload) {

								//  Force download, and autoplay if that succeeds

								final int requestCode = RequestCodes.next();
								// The extras tell the service which list and index to play and how
								// to reload the playlist through the manager.
								final Playlist playlist1 = this.playlist;
								final String title = trackItem.title;
								final Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
								if (playlist1 != null) {
									intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist1.id);
								}
								intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
										Radio223629_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
								}

								// The reload intent gets its own request code from
								// RequestCodes.next(), so its PendingIntent stays distinct from
								// the PLAY one.
								Intent refreshIntent = Radio223629_PlaylistManager.loadIntent(this,
																					 "Radio223629_playlist.json");
								intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(),
												refreshIntent,
												0));

								// Flags 0: a PendingIntent matching an existing one with the same
								// request code is reused rather than replaced.
								final PendingIntent pi = PendingIntent.getService(this, requestCode,
										intent, 0);
								if (pi != null) {
									// A bound cache service takes the job directly. Otherwise a
									// DOWNLOAD start intent carries the uri, the autoplay flag and
									// the PendingIntent.
									if (cacheService != null) {
										cacheService.download(trackItem.uri,
												false, true, pi);
									} else {
										// The service is not running, so start one and tell it to
										// auto-play the media when it's ready
										final Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", trackItem.uri);
										cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
										cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pi);
										startService(cacheIntent);
									}
									eventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}

					}
					result = true;
					break;
				}
				case 12: {  //  download
					if (this.playlist != null) {

						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null && trackItem.isDownloadable()) {
							boolean itemAllowsDownload = !trackItem.source.isLiveStream();
							if (itemAllowsDownload) {
								// Queues a download without autoplay, either directly or through a
								// DOWNLOAD start intent with AUTOPLAY false.
								if (cacheService != null) {
									cacheService.enqueueDownload(trackItem.uri);
								} else {
									// We don't have a cache service, so start the service and ask it
									// to do it, but don't autoplay.
									final Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", trackItem.uri);
									cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}

					}
					result = true;
					break;
				}
				case 13: {  //  cancel download
					// Cancelling needs a bound cache service. Without one the choice is silently
					// ignored.
					if (this.playlist != null && cacheService != null) {
						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							cacheService.cancelDownload(trackItem.uri);
						}
					}
					result = true;
					break;
				}
				// Both groups start the track the same way as a tap on the row.
				case 14:
				case 15: {

					//  Start the service with a start command, followed by a bind request
					playTrack(position);
					eventName();
					getActivityTitleForAnalytics();
					result = true;
					break;

				}
				case 16: {  // pause
					if (audioService != null && this.playlist != null) {
						// Pause applies only to the row the service is currently playing from this
						// list. Any other row is ignored.
						boolean play = this.playlist.isSameAs(audioService.getPlaylist())
									   && this.playlist.isCurrentIndex(position);
						if (play) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							//  If the player isn't active, this will do nothing
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				}
				case 17: {  // stop
					if (audioService != null && this.playlist != null) {
						boolean stop = this.playlist.isSameAs(audioService.getPlaylist())
									   && this.playlist.isCurrentIndex(position);
						if (stop) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);

							//  If the player isn't active, this will do nothing
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					result = true;
					break;
				}
				case 18: {  // reset
					if (audioService != null && this.playlist != null) {
						boolean remove = false;
						// The row is current in the service: the player is reset, and its cached
						// progress is zeroed when the cache service is bound.
						if (this.playlist.isSameAs(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) {
							remove = true;
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getUri(position), 0);
							}
						} else if (cacheService != null) {
							remove = true;
							cacheService.setProgress2(playlist.getUri(position), 0);
						}
						// Rows redraw only when something was reset, so the progress display
						// updates.
						if (remove) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					result = true;
					break;
				}
				// Deletes the cached file directly, or through a DELETE start intent when the
				// cache service is not bound.
				case 19: {  //  delete from cache
					if (this.playlist != null) {

						AudioItem trackItem = this.playlist.getItem(position);
						if (trackItem != null) {
							if (cacheService != null) {
								cacheService.deleteCache(trackItem.uri);
							} else {
								// The service is not running, so start one and tell it to
								// delete the cached file
								final Intent cacheIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", trackItem.uri);
								startService(cacheIntent);
							}
						}

					}
					result = true;
					break;
				}
				// Groups not handled here are left to the base class.
				default: {
					result = super.onContextItemSelected(item);
				}
			}

		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Stores the pending type and track, then offers the system write-settings screen. The result
	 * returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int type, int track) {
		pendingRequest = type;
		pendingTrack = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The settings screen is opened for this package's own name.
								intent.setData(
										Uri.parse("package:net.mivorio.dev260045.app459998"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequest = -1;
								pendingTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequest = -1;
						pendingTrack = -1;
					}
				});

	}

	/**
	 * One listener handles both buttons and tells them apart by the button code. The cancel
	 * listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message,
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

	/**
	 * lastHtml holds the uri of the last stream whose metadata fetch failed (Radio223629LookupListener sets
	 * it). A null uri never counts as new.
	 */
	private boolean isNewHtml(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	// The steps of a lookup that the track-info helpers Radio223629LookupListener..$17 take on this activity.
	static void showTrackInfo(Radio223629 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
	/**
	 * Clearing both fields lets the next PROGRESS_DIALOG prepare start a fresh lookup.
	 */
	static void resetLookupState(Radio223629 radio) { radio.trackInfoTask = null; radio.pendingItem = null; }
	/**
	 * Resets the description scroll so a new track's info opens at the top.
	 */
	static void refreshTrackInfoViews(Radio223629 radio) { radio.trackInfoScrollY = 0; }
	/**
	 * Rebuilds the options menu through the support library's invalidate.
	 */
	static void refreshMenuItems(Radio223629 radio) { radio.supportInvalidateOptionsMenu(); }

	/**
	 * Finishes a lookup: it clears the lookup fields at once, then on the handler's thread closes
	 * the progress dialog, fills the track-info fields and shows the info dialog.
	 */
	private void showTrackInfo(AudioItem item, LookupResult result)
	{
		// Cleared before posting, so a cancel racing with the post finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null) {
			final AudioItem fItem = item;
			final LookupResult fResult = result;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);

					// LookupResult.empty() is compared by reference, so only that exact instance
					// counts as no result.
					if (fResult != null && fResult != LookupResult.empty()) {

						// The song title is placed two line separators below the item title. Item
						// "Jazz" with song "Tune" gives "Jazz", a blank line, then "Tune".
						final String sep = System.getProperty("line.separator");

						trackTitle = fResult.getSongTitle().length() > 0
									 ? (fItem.title + sep + sep + fResult.getSongTitle()) : fItem.title;

						final LookupResult res = fResult;
						final int listeners = res.currentListeners;
						final int listeners1 = res.uniqueListeners;
						final int peak = res.peakListeners;
						final int max = res.maxListeners;
						final int bitrate = res.bitrate;

						// A non-zero status reads as online. Each statistic goes on its own line
						// through the formatted string resources.
						trackShoutcast = getString(res.status != 0
												   ? R.string.metadata_status_online : R.string.metadata_status_offline)
										 + sep
										 + getString(R.string.metadata_current_listeners, listeners, listeners1)
										 + sep
										 + getString(R.string.metadata_peak_listeners, peak)
										 + sep
										 + getString(R.string.metadata_max_listeners, max)
										 + sep
										 + getString(R.string.metadata_bitrate, bitrate);

					} else {
						// Without a result, only the item title remains and the statistics section
						// is hidden.
						trackTitle = fItem.title;
						trackShoutcast = "";
					}

					// Artist, album and year are always cleared, so the dialog hides those rows
					// for both streams and files.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = fItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showingTrackInfo must already be true, because onPrepareDialog fills the
					// dialog only when it is set.
					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(fItem.uri);
				}
			});
		}

	}

	/**
	 * A running lookup is cancelled so its listener does not post into a destroyed activity.
	 */
	@Override
	protected void onDestroy() {

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The scroll position and player state are saved on every pause, before the activity may
		// be stopped or killed.
		savePosition();

		retained = false;

	}

	/**
	 * For PROGRESS_DIALOG it starts the lookup for pendingItem. For TRACK_INFO_DIALOG it copies
	 * the track-info fields into the dialog's views.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {

			case PROGRESS_DIALOG:  //  getting track info
			{

				// pendingItem comes from the context menu or from the restored bundle, which is
				// how a lookup resumes after recreation.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {

					boolean isStream = audioItem.source.isLiveStream();

					// For a live stream whose uri is the last one whose lookup failed, no new fetch
					// starts. An empty result is shown, so the stream statistics stay blank.
					if (isStream) {

						//  Fast exit if we already have this info
						final boolean isNewHtml = isNewHtml(audioItem.uri);

						// showTrackInfo posts its work, so the progress dialog shown now is
						// removed again right afterwards.
						if (!isNewHtml) {

							//  Already have it, so use what we have
							showTrackInfo(audioItem, LookupResult.empty());

						} else {

							pendingItem = audioItem;

							// The listener reports back through the static helpers, which end the
							// lookup and show the result.
							MetadataFetchTask.LookupListener listener = new Radio223629LookupListener(this, audioItem);

							// trackInfoTask is set before execute, so a cancel from the progress
							// dialog can reach it.
							final MetadataFetchTask streamTask = new MetadataFetchTask(listener);
							trackInfoTask = streamTask;
							streamTask.execute(audioItem.uri);
						}

					} else {  //  !isStream

						pendingItem = audioItem;

						final TrackInfoListener listener = new Radio223629TrackInfoListener(this, audioItem);

						// Asset files are opened through the AssetManager. Other non-stream items
						// are fetched by their uri.
						if (audioItem.isAsset()) {

							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;

							try {
								String filename = audioItem.uri;
								// The playlist folder prefixes the asset name: folder "radio" with
								// uri "a.mp3" opens "radio/a.mp3".
								String path = playlist != null ? playlist.folder : null;
								if (path != null && !"".equals(path)) {
									filename = path + "/" + filename;
								}
								final AssetFileDescriptor afd = getAssets().openFd(filename);
								assetTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								// A missing asset ends the lookup at once. The fallback runnable
								// is posted instead of running inline, because the dialog is still
								// being prepared.
								trackInfoTask = null;
								pendingItem = null;

								if (handler != null) {
									handler.post(new Radio223629FallbackTrackInfo(this, audioItem));
								}
							}

						} else {

							// Remote files go to UrlInfoTask with the uri as its only argument.
							final UrlInfoTask urlTask = new UrlInfoTask(listener);
							trackInfoTask = urlTask;

							urlTask.execute(audioItem.uri);
						}

					}

				} else {
					// Without an item no lookup can start, so an error toast is posted instead.
					if (handler != null) {
						handler.post(new Radio223629ErrorToast(this));
					}
				}
				break;

			}

			case TRACK_INFO_DIALOG:  //  track info
			{
				// Filled only while showingTrackInfo is true and the view inflated in
				// onCreateDialog exists.
				if (showingTrackInfo && trackInfoView != null) {

					final TextView titleText = (TextView) trackInfoView.findViewById(
							R.id.title_text);
					if (titleText != null) {
						// An empty title shows the track_has_no_title text instead of a blank
						// line.
						String text = (trackTitle != null && trackTitle.length() > 0)
								? trackTitle
								: getString(R.string.track_has_no_title);
						titleText.setText(text);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(
							R.id.artist_text);
					// Each section (artist, album, year, statistics, description) shows its
					// heading, divider line and text only when its field is non-empty, and hides
					// all three otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackArtist);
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

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(
							R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackAlbum);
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

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackYear);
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

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackShoutcast);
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

					final View descriptionHeading = trackInfoView.findViewById(
							R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(
							R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
									R.id.scrollview);
							// The scroll is posted so it runs after layout. Scrolling before the
							// text is measured would have no effect.
							if (scrollView != null) {
								//  Restore the saved scroll position
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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

				}
				break;
			}

		} //  switch
	}

	/**
	 * Managed dialogs are created once per id and reused. removeDialog(PROGRESS_DIALOG) after each
	 * lookup forces a fresh progress dialog the next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

			case TRACK_INFO_DIALOG:  //  track info
			{

				// Inflate the layout for this dialog
				LayoutInflater inflater = LayoutInflater.from(this);
				// trackInfoView is kept in a field so onPrepareDialog and onSaveInstanceState can
				// reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Both OK and cancel clear showingTrackInfo, so the dialog is not reopened or
				// refilled after recreation.
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

				// Add action buttons
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
								// User clicked OK
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
						// User cancelled the dialog
					}
				});
				dialog = builder.create();

				break;
			}

			case PROGRESS_DIALOG:  //  getting track info
			{

				// Indeterminate spinner shown while a lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling acts only while a task is running. It then cancels with
						// interruption and discards the dialog.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});

				dialog = progressDialog;

				break;

			}

			// Other ids go to the base class.
			default: {
				dialog = super.onCreateDialog(id);
			}

		}

		return dialog;
	}

	/**
	 * Pins the share action, removes refresh unless the list is expandable, and starts the spinner
	 * here if it was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item may be missing from the inflated menu, so it is looked up and checked
		// first.
		if (showShareAction) {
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

		// refreshItem is captured here because startRefreshProgress and stopRefreshProgress need
		// it.
		if (refreshEnabled) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner request remembered in showRefreshProgress is honoured now that the item
			// exists.
			if (showRefreshProgress) {
				startRefreshProgress();
			}
		} else {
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

	/**
	 * With a refresh item present, its action view expands and the flag clears. Without one the
	 * flag stays true, so onCreateOptionsMenu can expand it later.
	 */
	private void startRefreshProgress() {

		boolean more = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			more = false;
		}

		showRefreshProgress = more;
	}

	/**
	 * Collapses the spinner if present and always clears the deferred request.
	 */
	private void stopRefreshProgress() {

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		showRefreshProgress = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that set handled to false, and unknown ids, go to the base implementation, whose
	 * answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.refresh: {

				// The scroll position is saved before the list is rebuilt by expansion.
				savePosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				break;
			}

			case R.id.share: {

				String share = "";

				// Service text is preferred. The no_track placeholder is not shared, and a remote
				// current item appends its uri after a space, outside the formatted string.
				if (audioService != null && audioService.hasTrack()) {
					String itemText = audioService.getNowPlayingText();

					if (itemText != null && itemText.length() > 0
							&& !itemText.equals(getString(R.string.no_track))) {
						share = getString(R.string.listening_to, itemText);
					}

					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null && curItem.isRemote()) {
						if (share.length() > 0) {
							share += " ";
						}
						share += curItem.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {

					// Without a service track, the playlist's current item is described instead.
					AudioItem currentItem = playlist.getCurrentItem();
					share = describeItem(currentItem);
				}

				// Empty text falls back to "listening to" plus the app name, so the chooser always
				// gets some text.
				if (share.length() == 0) {

					//  Assume something is playing but has been stripped of all metadata

					String appName = AppInfo.getName(this, accentColor);
					share = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, share);
				startActivity(sendIntent);

				break;
			}

			case R.id.stop: {

				if (audioService != null) {
					final Intent startBound1 = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(startBound1);
				}

				break;
			}

			case R.id.goto_current_track: {

				// Only a toast is shown. The list does not scroll.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				break;
			}

			case R.id.shuffle_mode_off: {

				// The mode is applied without a toast. The base class then also handles the same
				// item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				//  Also let the base implementation see the selection
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {

				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				//  Also let the base implementation see the selection
				handled = false;
				break;
			}

			case R.id.repeat_mode_all: {

				// Repeat menu items act only with a playlist. Otherwise the base class gets the
				// item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_single: {

				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}

			case R.id.repeat_mode_off: {

				if (playlist != null)  {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

					setRepeatMode(mode, null);
				} else {
					handled = false;
				}
				break;
			}

			default: {
				handled = false;
				break;
			}

		}

		boolean result = false;
		if (!handled) {
			//  See if base implementation can process it
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * One Toast is reused, so rapid toggles replace the text instead of queueing separate toasts.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records the retention and then defers to the base implementation for the object itself.
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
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
	 * On return from the background, the manager's stored status decides whether the expandable
	 * list needs an expand or a reload.
	 */
	@Override
	protected void onRestart() {

		super.onRestart();

		if (playlistExpandable) {

			// The ad helper is reset only for expandable lists, alongside the status check.
			AdHelper.reset();

			//  Check the status of the expanded playlist, and expand tracks if needed.
			PlaylistStatus status = Radio223629_PlaylistManager.readStatus(this);

			// EXPANDED leads to a fresh expand. SAVED leads to a load with a one-day max age. Any
			// other status changes nothing.
			if (status == PlaylistStatus.EXPANDED) {
				//  Expand the tracks
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				//  Load the playlist
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}

		}

	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission. The track comes from
	 * pendingTrack, and a denial or an empty result array sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending pair is cleared for every request code, including those passed to the base
		// class.
		pendingRequest = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Persists the lookup item, the HTML marker, the track-info fields and scroll, the refresh
	 * flags and the status title, for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a running lookup stores an item. Its presence is what makes onCreate treat a lookup
		// as in progress.
		if (pendingItem != null) {
			outState.putParcelable(SAVED_ITEM, pendingItem);
		}
		outState.putString(SAVED_HTML, lastHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing. Otherwise the
		// previously stored value is not written.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(REFRESH_PROGRESS_WANTED, showRefreshProgress);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshEnabled);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);

	}

	/**
	 * Binds both services and registers the receivers for player, ringtone and playlist
	 * broadcasts, then refreshes the display from whatever service reference is held.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Player mode preferences are re-read each time the activity becomes visible.
		this.playerType = PodcastPreferences.getPlayerMode(this);

		//  Bind to the service if we haven't already, and deliver an intent
		//  to start the player.
		if (!serviceBound
				&& !bindRequested) {

			// Set before binding so a playTrack before the connection arrives does not bind a
			// second time.
			bindRequested = true;

			// This intent is used only to bind. BIND_AUTO_CREATE creates the service if needed
			// without sending a start command.
			final Intent startBound1 = new Intent("net.mivorio.dev260045.app459998.audio.action.START",
					null, this, AudioService.class);
			startBound1.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
			bindService(startBound1, playerConnection, Context.BIND_AUTO_CREATE);

		}
		// The cache connection is bound on every start where it is not already held, and each
		// connect runs a new CacheSyncTask.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Before the bind completes this uses the reference from an earlier connection, if any,
		// and isCurrentPlaylist guards the null case.
		updateNowPlaying();

	}

	/**
	 * Saves an expandable list, cancels the sync task, unbinds both services, unregisters all
	 * receivers, forgets cached views and stops the spinner and blinking.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Radio223629_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when bound. Both flags reset, so onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped views are looked up again, and updateNowPlaying refreshes the title on the next
		// start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (blinkTimer != null && currentTimeView != null) {
			// Blinking stops and the time is left visible, so it is not frozen in its hidden
			// phase.
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A valid swatch colour becomes the controls' background. The text colour then re-tints the
	 * icons and text.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch, and the background is left as it was.
		if (color != -1) {
			swatchColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * The shared audio_main layout provides the recycler, the controls stub and the ad container
	 * used in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Hands the current playlist to the manager and asks it to write the JSON file. The manager
	 * answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.action.SAVE",
				null, this, Radio223629_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio223629_playlist.json");
		// The playlist is registered before the SAVE intent is sent.
		Radio223629_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	//  Hands the new playlist to the service, keeping the current track if the
	//  service is playing the same content
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both the service and the new playlist are needed. Otherwise the service is not touched.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The activity field is compared here. PlaylistManagerReceiver has already
				// assigned the loaded list to it, so this compares the service list with the new
				// one.
				if (!servicePlaylist.matches(playlist)) {

					// A service busy with other content is left alone and keeps its own list.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when it still points at the service's current
					// item. Otherwise that item is searched in the new list, first by item and
					// then by uri.
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(pos),
							audioService.getCurrentItem())) {
						AudioItem item =
								audioService.getCurrentItem();
						if (item != null) {
							// Example: the service plays item Y while its stored index 2 points
							// elsewhere, and Y sits at index 5 of the new list, so 5 becomes the
							// new current index.
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOf(item.uri);
							}
						} else {
							pos = -1;
						}
					}
					// The new list's index changes only when isValidIndex accepts pos, so a track
					// that was not found leaves it as loaded.
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// The new list takes over the player state, so rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			//  Update the service's playlist with the new one
			audioService.setPlaylist(newPlaylist);
			// The service receives the new list in every case where a service playlist exists and
			// matches.
			audioService.playerType = 3;
		}
	}

	/**
	 * Handles playlist manager results: it installs loaded or expanded lists, turns a failed load
	 * into an expand, and ends the spinner after an expansion or an expansion error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the action strings registered in onStart arrive here.
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// useService is decided against the old playlist, before the field is replaced
				// below.
				boolean useService = audioService != null
									 && (audioService.getPlaylist() == null
										 || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The loaded list is read from the manager's shared slot, not from the broadcast
				// extras.
				Playlist loadedPlaylist = Radio223629_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					// Repeat is forced to OFF on every load, while shuffle keeps the current mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing comes before refreshList, so the adapter sees the current index
					// carried over from the service.
					syncServicePlaylist(playlist);

					// refreshList also handles any autoplay index that was waiting for the list.
					refreshList();

					//  Save the playlist so tracks don't need to be re-expanded
					savePlaylist();

					//  The service might be playing the old playlist, so update it
					if (useService) {
						// If the service had no list or the old one, it also receives the new
						// list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// After a load the controls and blinking are refreshed, as on a service
					// connect.
					updateNowPlaying();

					//  If this playlist is paused, start flashing the current position
					if (audioService != null && isCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}

			} else if ("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// No saved list is available, so one is expanded from resources, which also starts
				// the spinner.
				expandPlaylist();

			} else if ("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// An expansion installs the list like a load, but does not save it here, because
				// SAVE_AFTER_EXPANDING was requested.
				boolean useService = audioService != null
									 && (audioService.getPlaylist() == null
										 || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Radio223629_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {

					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					//  The service might be playing the old playlist, so update it
					if (useService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

				}

				// The spinner stops even when no list was delivered.
				stopRefreshProgress();

			} else if ("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("net.mivorio.dev260045.app459998.Radio223629.PlaylistManager.broadcast.ERROR".equals(action)) {

				// The status extra must name a PlaylistStatus constant, otherwise valueOf throws.
				String error = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
				if (error != null) {
					// Only ERROR_EXPANDING changes the UI, by stopping the spinner. Save and load
					// errors are ignored.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status) {
						case ERROR_EXPANDING: {

							stopRefreshProgress();

							break;

						}
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						default:
							break;
					}
				}

			}
		}
	}

	/**
	 * Its onReceive ignores every intent.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//  Listener for service updates
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Applies service broadcasts for state, position, title and errors to this screen's
		 * controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			//  Ignore any intent if the service isn't playing this playlist
			if (!isCurrentPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {

				String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name. The PLAYER_TYPE extra is read, but
				// nothing here depends on it.
				AudioService.PlayerState fState = AudioService.PlayerState.valueOf(state);

				switch (fState) {
					// Preparing shows Pause straight away, stops blinking and zeroes the seek bar
					// and time, before any position arrives.
					case Preparing: {

						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updateControls(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						break;
					}
					// Stopped resets progress and time, shows Play, stops blinking and clears a
					// real title, leaving the no_track placeholder in place.
					case Stopped: {

						//  Depending on activity lifecycle, the seekbar may not exist yet
						if (seekBar == null) {
							// The seek bar is looked up here because it may not have existed when
							// the activity started.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");

						updateControls(false);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					// Playing refreshes everything through updateNowPlaying, which also starts
					// progress polling, and stops blinking.
					case Playing: {
						updateNowPlaying();

						updateControls(true);

						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// Paused shows Play and starts blinking the elapsed time.
					case Paused: {

						updateControls(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					}
					default: {
					}
				}

				// Rows redraw after every state change, so per-row play indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {

				// The seek position is taken from the broadcast instead of the service, and 0 is
				// used if the extra is missing.
				if (seekBar != null) {

					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormat.format(seekPos));

				} else {

					int seekPos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPos));
				}

			} else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String title = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");

				// An empty title shows the no_track text. A real title is blanked while the
				// service is stopped and a real title is already shown, so stale stream text stays
				// hidden.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {

					//  If we haven't started playing yet, ignore any status text
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}

				}

				setTrackTitle(title);

			} else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {

				// Error messages replace the title line. An error without a message leaves the
				// title unchanged.
				String message = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}

			}
		}
	}

	/**
	 * Registered for the ringtone service's results. Both branches are empty, so results change
	 * nothing on screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so true is returned
	 * without asking.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, item found, not a live
	 * stream, and a phone for ringtones. Only then does it start SetRingtoneService with the item,
	 * folder and type.
	 */
	private void setRingtone(int position, int type) {

		// Without mounted external storage the toast names the sound type through typeName.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Radio223629.this,
					getString(R.string.unable_to_set_no_external_storage, typeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {

				// Live streams cannot be saved as a sound, so they are refused with a
				// type-specific toast.
				boolean itemAllowsWrite = !(item.source.isLiveStream());
				if (!itemAllowsWrite) {

					Toast.makeText(Radio223629.this,
							getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					return;

				} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {

					// Only the ringtone needs a phone. Notification and alarm sounds are still
					// allowed on devices without one.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;

				}

				// The folder is sent along so the service can find the item's file next to the
				// playlist.
				Intent requestIntent = new Intent(Radio223629.this,
						SetRingtoneService.class);
				requestIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
				requestIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				requestIntent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);
				startService(requestIntent);

			} else {

				Toast.makeText(Radio223629.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio223629.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhone() {

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Off the main thread, checks each playlist track against the cache service and corrects its
	 * saved, downloaded and playing states. It returns whether anything changed, so the list is
	 * redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Set by cacheConnection before execute. All reads go through it from the background
		 * thread.
		 */
		Radio223629 radio;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;

			// Without a playlist or cache service the task returns false and the list is not
			// redrawn.
			if (radio.playlist != null && radio.cacheService != null) {

				Playlist playlist = radio.playlist;

				// With caching off, verified stays false: saved items lose their saved flag and
				// downloaded items go back to NONE.
				boolean keepToResume = CachePrefs.isCacheEnabled();
				// With auto-download on, items found QUEUED are enqueued again instead of having
				// their status checked.
				boolean runQueue = CachePrefs.isAutoDownloadEnabled();

				if (radio.audioService != null) {

					// The item currently playing in the service counts only when the service plays
					// this same list.
					boolean playlistPlaying = playlist.isSameAs(radio.audioService.getPlaylist());
					// AudioItem.empty() stands in when another list plays, giving the comparison
					// below a non-null argument.
					AudioItem playItem =
							playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					// Cancellation is checked at the top of each pass, so onStop ends the loop
					// between tracks.
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {

							String uri = trackItem.uri;

							//  if the cached file exists, check its status
							boolean itemIsCurrent = trackItem.isSameAs(playItem);
							// Only tracks that have a cache entry are examined.
							if (radio.cacheService.isCached(uri)) {

								// getCacheItem is assumed to return an entry for a uri that
								// isCached reported.
								CacheItem item = radio.cacheService.getCacheItem(uri);
								// A saved entry whose file is gone is demoted to a plain cache
								// entry.
								if (item.saved) {

									//  For saved items, verify/delete
									boolean verified = false;
									// A file counts as present only with a non-empty file name
									// that exists under the service's local path.
									if (keepToResume) {

										verified = radio.cacheService != null
												   && item.fileName != null && item.fileName.length() > 0
												   && new File(radio.cacheService.getLocalPath(
												item.fileName)).exists();

									}

									if (!verified) {
										// If the saved file is not found, just set the mode to cache
										radio.cacheService.setSaved(uri, false);

										result = true;
									}

								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {

									// If the cached file is found, set status to saved,
									// else set status to NONE

									boolean verified = false;
									// A downloaded entry with its file present is promoted to
									// saved. Otherwise it is reset to NONE.
									if (keepToResume) {

										verified = radio.cacheService != null
												   && item.fileName != null && item.fileName.length() > 0
												   && new File(radio.cacheService.getLocalPath(
												item.fileName)).exists();

									}

									if (verified) {
										radio.cacheService.setSaved(uri, true);
									} else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;

								}

								// The status is read from the entry fetched before the updates
								// above, so it reflects the state at the start of this pass.
								CacheItem.CacheState status = item.state;
								// PLAYING or STREAMING left on a track the service is not playing
								// from this list is reset to STOPPED.
								if (!runQueue || status != CacheItem.CacheState.QUEUED) {

									//  STREAMING or PLAYING for a track that isn't the current one
									if ((status == CacheItem.CacheState.PLAYING
											|| status == CacheItem.CacheState.STREAMING)
											&& (!playlistPlaying || !itemIsCurrent)) {

										//  Reset the status
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}

								} else {

									// Only downloadable, non-live tracks are queued again.
									if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
										radio.cacheService.enqueueDownload(trackItem.uri);
									}

								}
							}

							//  Catch anything that's playing/streaming.
							if (playlistPlaying && itemIsCurrent) {

								// The current track's status is taken from the live player:
								// STREAMING or PLAYING while it plays, PAUSED while paused.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (radio.audioService.isPaused()) {
									radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}

							}

						}

					}

				} else {  //  no audio service

					// Without the audio service only the file checks run. Playing states are
					// neither reset nor set.
					int count = playlist.size();
					// Here cancellation is part of the loop condition, with the same effect as the
					// check above.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {

							String uri = trackItem.uri;

							//  if the cached file exists, check its status
							if (radio.cacheService.isCached(uri)) {

								CacheItem item = radio.cacheService.getCacheItem(uri);
								if (item.saved) {  //  Saved

									boolean verified = false;
									if (keepToResume) {

										verified = radio.cacheService != null
												   && item.fileName != null && item.fileName.length() > 0
												   && new File(radio.cacheService.getLocalPath(
												item.fileName)).exists();

									}

									if (!verified) {
										// If the saved file is not found, just set the mode to cached
										radio.cacheService.setSaved(uri, false);

										result = true;
									}

								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {  //  Cached

									boolean verified = false;
									if (keepToResume) {

										verified = radio.cacheService != null
												   && item.fileName != null && item.fileName.length() > 0
												   && new File(radio.cacheService.getLocalPath(
												item.fileName)).exists();

									}

									if (verified) {
										radio.cacheService.setSaved(uri, true);
									} else {
										radio.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}

									result = true;

								}
							}

						}

					}
				}

			}

			// The Boolean result tells onPostExecute whether any status changed.
			return new Boolean(result);
		}

		/**
		 * The empty override leaves a cancelled task with no UI effect.
		 */
		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			// This runs on the main thread. A cancelled task or a pass with no change leaves the
			// rows as they are.
			boolean requery = ((Boolean)result).booleanValue();
			if (!isCancelled() && requery && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
