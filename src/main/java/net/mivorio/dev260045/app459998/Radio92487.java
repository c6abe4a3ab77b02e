/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with an AudioCacheService that tracks downloaded copies. onCreate either builds the playlist
 * directly from resource arrays or asks Radio92487_PlaylistManager to load or expand it; the
 * result comes back as a local broadcast to PlaylistManagerReceiver, which reconciles it with the
 * service's playlist before showing it. onStart binds both services and registers the receivers,
 * and onStop saves the list, cancels the CacheSyncTask, unbinds and unregisters them. Player
 * broadcasts keep the title, seek bar, time text and play/pause buttons current, while
 * context-menu items set system sounds after permission checks, share tracks, open track-info
 * dialogs or manage cached downloads.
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

public class Radio92487 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean					enabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static MivorioActivity.NavigationHelper	themeHelper = new MivorioActivity.NavigationHelper();

	/**
	 * Holds the palette swatch from onToolbarSwatchReady; it is applied as the background of the
	 * music controls bar and is left unchanged when the swatch is -1.
	 */
	private int toolbarColor;

	// Current track status text
	private String								statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Until the binding completes it is null,
	 * so almost every use below checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver 			audioReceiver;

	/**
	 * cacheBound is true between onServiceConnected and onServiceDisconnected or onStop, and
	 * onStart uses it to avoid binding the cache service a second time.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver 			ringtoneReceiver;
	private PlaylistManagerReceiver		playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A new task starts on every cache-service connection; onStop cancels it and drops the
	 * reference so a stale task cannot redraw the list later.
	 */
	private CacheSyncTask					syncTask;
	/**
	 * Inflated once by onCreateDialog for dialog 2 and filled again by each onPrepareDialog call;
	 * onSaveInstanceState reads its scroll view to keep the scroll offset.
	 */
	private View							trackInfoView;

	/**
	 * The values the track-info dialog shows. They are written to the saved state and read back in
	 * onCreate, so the dialog reopens with the same text and scroll offset after a configuration
	 * change.
	 */
	int										trackInfoScrollY;
	String									trackInfoTitle;
	String									trackInfoAlbum;
	String									trackInfoArtist;
	String									trackInfoYear;
	String									trackInfoShoutcast;
	String									trackInfoDescription;
	/**
	 * pendingTrack is the item whose info is being fetched and pendingTask the lookup running for
	 * it; both are non-null while the progress dialog is up, and every completion, cancel or
	 * failure path sets them back to null.
	 */
	AudioItem								pendingTrack;
	TrackInfoTask							pendingTask;
	/**
	 * hasNewSource compares against this value, and it is saved under the key "LastBad7Html".
	 * Being volatile, a write made on one thread is visible to reads on others.
	 */
	volatile String							lastSourceHtml;

	/**
	 * playlistExpandable says the list is built by Radio92487_PlaylistManager and not inline;
	 * autoPlayPending asks updateList or onServiceConnected to start track 0; retainedInstance is
	 * set while a non-configuration instance is being retained and cleared in onPause.
	 */
	private boolean						playlistExpandable;
	private boolean						autoPlayPending;
	private boolean						retainedInstance;

	/**
	 * The {@link android.support.v7.widget.RecyclerView} used to display the playlist items and control their actions.
	 */
	protected RecyclerView         		recyclerView;

	/**
	 * The {@link android.support.v7.widget.RecyclerView.LayoutManager} being used to display the playlist items in the {@link android.support.v7.widget.RecyclerView}.
	 */
	protected LinearLayoutManager  		layoutManager;

	/**
	 * refreshSpinning records a request to spin the refresh item made before the menu existed, so
	 * onCreateOptionsMenu can replay it. needRefresh decides whether the refresh item stays in the
	 * menu at all.
	 */
	private MenuItem                	refreshMenuItem;
	private boolean     				refreshSpinning;
	private boolean     				needRefresh;
	/**
	 * True while the track-info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * it is saved so the dialog is refilled after a restore.
	 */
	boolean									showingTrackInfo;

	private Playlist						playlist;

	private CacheEvents						bindingTask;
	private SeekBar seekBar;
	private TextView							timeCurrentView;
	private TextView						trackTitleView;

	private ImageButton						playButton;
	private ImageButton						pauseButton;
	private ImageButton						stopButton;

	/**
	 * -1 means not resolved yet; onCreate then fills it from AppInfo, and the share paths use it
	 * to build the default "listening to" text.
	 */
	int										themeColor = -1;

	/**
	 * Remembers a sound action that waits on a permission or settings screen: the type is 1
	 * ringtone, 2 notification or 3 alarm and the index is the list row. -1 in either field means
	 * nothing is pending.
	 */
	private int								pendingType = -1;
	private int								pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode						playerType = PlayerMode.STREAM;

	private Toast				toast = null;

	/**
	 * Default ARGB colour of the controls until applyThemeColor resolves one from the toolbar
	 * theme; tintedColor is derived from controlColor there.
	 */
	private int					controlColor = 0xdfffffff;
	private int					tintedColor = 0xdfffffff;

	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean				ringtoneAllowed = false;
	private boolean				notificationAllowed = false;
	private boolean				alarmAllowed = false;
	private boolean				shareAllowed   = true;
	private boolean				shareMenuShown = true;

	// When the time view is blinking, indicates which phase is in progress
	private boolean				timeBlinkOn = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread after the current callback returns.
	 */
	private final Handler       handler = new Handler();

	/**
	 * displayRotation is read from the default display in onCreate. autoPlayTrack comes from the
	 * "AutoPlayTrack" extra of a fresh launch, with -1 for none, and is used once, either by
	 * onServiceConnected or by updateList.
	 */
	private int displayRotation   = -1;
	private int								autoPlayTrack = -1;

	/**
	 * On connection the service and the activity settle on one playlist instance: if the service
	 * already holds the same list, the activity adopts the service's object; if the service holds
	 * nothing, it receives the activity's list. If the service holds some other non-empty list, it
	 * is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// Grab a reference to the service
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before the playlist reconciliation, so it only updates the UI when the
			// service's list already counts as the same as this activity's list.
			refreshPlaybackUi();

			// Is the current playlist paused now?
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// Does the service have a playlist?
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Is the service playlist the same as the restored list?
					if (playlist.isSameAs(servicePlaylist)) {
						// Yes, use the service playlist
						playlist = servicePlaylist;
						// 3 is the same value this activity sends as the PLAYER_TYPE extra on its
						// play and start intents; auto play is turned off on the service.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// No, give the service the restored playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A requested track wins over a plain auto-play request, and both are cleared. For
				// example, a launch with AutoPlayTrack = 2 plays row 2 here and leaves
				// autoPlayTrack at -1 and autoPlayPending false.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * Once the cache service is connected, it is pointed at the shared "audio_cache.dat" store,
	 * the activity's own "Radio92487_cache.dat" is handed to mergeAndDelete, and a sync pass is
	 * started over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// Grab a reference to the service
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92487_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			syncTask = new CacheSyncTask();
			syncTask.activity = Radio92487.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			// Clears bindingTask together with the flag so a later bind starts clean.
			cacheBound = false;
			bindingTask = null;
		}
	};

	// Toggles the time view on and off while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time view between visible and invisible and toggles timeBlinkOn
			// for the next phase; while the view is not found, ticks change nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	// Used to update the seek bar and time view while playing a track
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// A position of -1 means the service has none. The text then shows "0:00", and
					// the seek bar is given the same -1 value.
					int currentPosition = audioService.getPosition();

					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// Tick again only if still playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// Path taken when the layout has no seek bar: only the time text is updated, and
				// the next tick is posted on the time view.
				int currentPosition = audioService.getPosition();

				if (currentPosition != -1) {
					setTimeText(TimeFormat.format(currentPosition));
				} else {
					setTimeText("0:00");
				}
				// Tick again only if still playing.
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Turns service broadcasts into UI updates, but only while the service is playing this
	 * activity's list, so broadcasts about another list never touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only process broadcasts if the current list is playing.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {

				// New player state received
				String value = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlayerState name, so
				// the service has to send one of its enum names.
				switch (AudioService.PlayerState.valueOf(value)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Preparing shows the pause button, stops any pause blinking and moves the
					// seek bar and time text back to the start.
					updatePlayPauseButtons(true);
					stopBlinking();

					// Reset track position to start
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					// On Stopped the title is cleared unless it is already the "no track" text, so
					// that message stays visible.
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// Paused keeps the play button visible and blinks the time view until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}

				// The represented state may have changed. Tell the adapter to redraw the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Moves the seek bar, if there is one, and the time text to the position carried by
			// the broadcast; a missing extra counts as 0.
			if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
				// New seek position received
				if (seekBar != null) {
					int progress = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormat.format(progress));
					return;
				}
				int progress = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormat.format(progress));
				return;
			}
			// An empty or missing title shows the "no track" text. A non-empty one is replaced by
			// an empty string while the service is stopped, unless the status already shows "no
			// track".
			if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				if (trackTitle != null && trackTitle.length() != 0) {
					// If the service has stopped, clear any status text other than "no track"
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					}
				} else {
					trackTitle = getString(R.string.no_track);
				}
				setTrackTitle(trackTitle);
				return;
			}
			// Only the ERROR action reaches the body; its message, when present, replaces the
			// track title. A TRACK_CHANGED broadcast changes nothing here.
			if (!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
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

	/**
	 * Handles the results of load, expand and save requests sent to Radio92487_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced: the new list goes to the service
				// only if it has no list or holds the one this activity showed until now, so
				// playback of another list is not taken over.
				boolean giveToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Repeat mode starts at OFF on every load, while the shuffle mode comes from the
				// saved preference through getPlaylistMode.
				Playlist.RepeatMode storedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode storedShuffleMode = getPlaylistMode();

				// The manager passes the finished list through a static holder and not inside the
				// broadcast.
				Playlist loadedPlaylist = Radio92487_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;

					// The sync runs before updateList, so the adapter shows the service's current
					// track and state from its first draw.
					syncWithServicePlaylist(playlist);
					updateList();

					// Save the list right away for persistence
					savePlaylist();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Once the service holds the new list, isPlaylistPlaying can become true, so
					// the playback UI and pause blinking are refreshed after the handover and not
					// before it.
					refreshPlaybackUi();

					// Is the current playlist paused now?
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			// A failed load falls back to a full expansion, which also starts the refresh spinner.
			if ("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same steps as PLAYLIST_LOADED, but without a save here, because expandPlaylist
			// already asks the manager to save after expanding; the spinner started by
			// expandPlaylist is stopped at the end.
			if ("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean giveToService = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode storedRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode storedShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio92487_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;

					syncWithServicePlaylist(playlist);
					updateList();
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner may be active; stop it
				stopRefreshAnimation();
				return;
			}
			// Only ERROR reaches the body, and PLAYLIST_SAVED needs no action. Of the statuses,
			// only ERROR_EXPANDING has an effect, stopping the spinner; valueOf throws for a
			// status name PlaylistStatus does not know.
			if (!"net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusDescription = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
				if (statusDescription != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusDescription);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	/*
	 * Toolbar callbacks.
	 */
	@Override
	protected boolean isParentReachable() {
		// Navigating up depends on the shared helper's check for the "material" parent.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent activity class names come from a string-array resource.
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

	/*
	 * Analytics overrides.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92487_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getAnalyticsEvent() {return "Radio".toLowerCase() + "_event";}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int menuItemColor) {
		// -1 means no swatch was found, and the bar keeps its current background. The menu item
		// colour is always passed on, and applyThemeColor treats -1 there as a request to use the
		// toolbar theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(menuItemColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the controls stub is inflated before the buttons are looked up, saved
		// state is restored before the playlist source is chosen, and the theme colour is applied
		// last, once all controls exist.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92487_activity_title);

		// The stub is replaced by the radio_controls layout. View.NO_ID keeps the id declared
		// inside that layout on the inflated root, so later lookups by that id still work.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View replacement = stub.inflate();
			if (replacement == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not set yet, and all three send their clicks to
		// onClick.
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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		// gettingTrackInfo records that an info lookup was under way when the state was saved; it
		// forces a fresh playlist load below.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastSourceHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = pendingTrack != null;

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

			// The spinner request, the refresh item's presence and the expandable flag are
			// restored, so a rotation during an expansion keeps its UI without a new request.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A track index in the starting intent requests that track to be played automatically.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending starts false on every create, so only an explicit AutoPlayTrack extra
		// causes playback on launch.
		autoPlayPending = false;

		// While the manager is still loading or expanding, for example after a rotation, no new
		// request is sent, because the pending result arrives through PlaylistManagerReceiver.
		if (Radio92487_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92487_track_types, R.array.Radio92487_track_files);
			}
			// If the playlist is already expanding, show the refresh animation
			if (Radio92487_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// An expandable list is loaded from "Radio92487_playlist.json" with a maximum age of
			// 86400000 ms (24 × 60 × 60 × 1000, one day), or with 0 while track info was showing
			// or being fetched.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio92487_track_types, R.array.Radio92487_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0L : 86400000L);
			} else {
				// Build a play list and prepare the adapter.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio92487/radio_playlist_459998_260045_92487";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio92487_track_files,
						R.array.Radio92487_track_titles, R.array.Radio92487_track_descriptions,
						R.array.Radio92487_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				updateList();
			}
		}

		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor take the text colour of the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public final void onItemClick(int location) {
		// Ignore a header row click
		if (location < 0) {
			return;
		}

		playTrack(location);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int location) {
		// Create the context menu for the selected row
		if (playlist != null && playlist.isValidIndex(location)) {
			AudioItem item = playlist.getItem(location);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, location, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, location, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, location, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, location, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, location, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the play request falls back to index 0.
				playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// isPlaylistPlaying is true only when audioService is set, so the service calls inside
			// this branch cannot meet a null service.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
			// stored mode, and shows a toast for the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no playlist the
			// current mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (currentRepeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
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

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int button) {
					// Closing the dialog by OK or by cancel clears the flag, so a later restore
					// does not reopen it.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling aborts the lookup and removes dialog 3, so the next showDialog(3)
					// builds a new dialog and onPrepareDialog starts a new lookup.
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
						removeDialog(3);
					}
				}
			});
			return dialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Every optional section (artist, album, year, stream status, description) shows its
			// heading, divider and text only when its value is non-empty; an empty title falls
			// back to the "no title" string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				text = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				text = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				text = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once would be limited by the old content height.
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
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Showing dialog 3 is what starts the lookup, so each showDialog(3) starts one task
			// for pendingTrack.
			final AudioItem pendingItem = pendingTrack;
			if (pendingItem != null) {
				// Live streams use the metadata lookup only when the uri differs from
				// lastSourceHtml; otherwise the dialog shows at once with an empty result.
				if (pendingItem.source.isLiveStream()) {
					if (hasNewSource(pendingItem.uri)) {
						pendingTrack = pendingItem;
						MetadataFetchTask.LookupListener callbacks = new Radio92487LookupListener(this, pendingItem);
						MetadataFetchTask metadataTask = new MetadataFetchTask(callbacks);
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{pendingItem.uri});
						return;
					}
					showTrackInfo(pendingItem, LookupResult.empty());
					return;
				}
				pendingTrack = pendingItem;
				TrackInfoListener callbacks = new Radio92487TrackInfoListener(this, pendingItem);
				// Other items are read from an asset file descriptor when they are assets and from
				// their uri otherwise; both tasks report to the same listener.
				if (pendingItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callbacks);
					pendingTask = assetTask;
					try {
						String fromUri = pendingItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Support files in folders on assets
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fromUri : fromUri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingTrack = null;
						// The fallback is posted instead of run inside onPrepareDialog, so it runs
						// after the dialog has been shown.
						if (handler != null) {
							handler.post(new Radio92487FallbackTrackInfo(this, pendingItem));
						}
						return;
					}
				}
				UrlInfoTask urlTask = new UrlInfoTask(callbacks);
				pendingTask = urlTask;
				urlTask.execute(new String[]{pendingItem.uri});
				return;
			}
			// With no pending track there is nothing to look up, so an error toast is posted.
			if (handler != null) {
				handler.post(new Radio92487ErrorToast(this));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the list position, the group id holds the menu action
		int itemId = item.getItemId();

		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Track info stores the row's item as pendingTrack before showDialog(3), because
		// onPrepareDialog reads it from there.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem track = playlist.getItem(itemId);
				if (track != null) {
					track.source.isLiveStream();
					pendingTrack = track;
					showDialog(3);
				}
			}
			return true;
		}

		menuAction:
		switch (groupId) {
		case 1:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					setRingtoneOrRequest(1, itemId);
					return true;
				}
				requestWriteSettings(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneOrRequest(2, itemId);
					return true;
				}
				requestWriteSettings(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneOrRequest(3, itemId);
					return true;
				}
				requestWriteSettings(3, itemId);
				return true;
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent sharingIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemId);
					if (track != null) {
						String shareMessage = describeTrack(track);
						// When describeTrack gives an empty string, the share text names the app
						// instead.
						String shareText = shareMessage.length() == 0
								? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : shareMessage;
						sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sharingIntent != null) {
					startActivity(sharingIntent);
					return true;
				}
			}
			break;
		default:
			switch (groupId) {
			case 11:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
						// Download-then-play: the cache service gets a PendingIntent that will
						// start AudioService on this row once the file is cached. Each
						// PendingIntent takes a code from RequestCodes.next, since PendingIntents
						// that differ only in their extras count as the same one.
						int index = RequestCodes.next();

						// Playback intent to send once the track is cached
						Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
								Radio92487_PlaylistManager.getActionPrefix());
						String title = item1.title;
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
						}

						// Set up the playlist to be loaded
						Intent loadIntent = Radio92487_PlaylistManager.createLoadIntent(this, "Radio92487_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
											  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, index, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; without one, the same
							// request is sent as a DOWNLOAD intent that starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item1.uri, false, true, pendingIntent);
								break;
							}
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
							downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
							break;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// Labelled breaks leave the outer switch and end at the final return true,
				// skipping the analytics calls that plain breaks reach.
				break menuAction;
			case 12:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null && item1.isDownloadable() && !item1.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item1.uri);
							return true;
						}
						Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
						downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break menuAction;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
						return true;
					}
				}
				break menuAction;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15:
				playTrack(itemId);
				break;
			case 16:
				// Pause and stop apply only when the row is the current track of the list the
				// service is playing; otherwise the request is ignored.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break menuAction;
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break menuAction;
			case 18:
				if (audioService != null && playlist != null) {
					boolean queued = false;
					// Resetting the current track also resets the player before its cached
					// progress is set to 0; for any other row only the cached progress is reset,
					// which needs the cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						}
						queued = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(itemId), 0);
						queued = true;
					}
					// The rows are redrawn so they show the reset state; true is returned only
					// from here when an adapter exists, otherwise the labelled break returns true
					// as well.
					if (queued) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break menuAction;
			case 19:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(itemId);
					if (item1 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(item1.uri);
							return true;
						}

						Intent deleteIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item1.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break menuAction;
			default:
				return super.onContextItemSelected(item);
			}
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			return true;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handledByMe;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handledByMe = true;
			break;
		case R.id.refresh:
			// Save the list position, then re-expand the playlist.
			savePlaybackState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handledByMe = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handledByMe = true;
				break;
			}
			handledByMe = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handledByMe = true;
				break;
			}
			handledByMe = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handledByMe = true;
				break;
			}
			handledByMe = false;
			break;
		case R.id.share: {
			String shareMessage = "";
			// With a track in the service, the message is its now-playing text, unless that is the
			// "no track" string, followed by the uri for remote items. Otherwise the playlist's
			// current item is described, and an empty result falls back to the app name below.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, trackTitle);
				}

				AudioItem source = audioService.getCurrentItem();
				if (source != null && source.isRemote()) {
					if (shareMessage.length() > 0) {
						shareMessage += " ";
					}
					shareMessage += source.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = describeTrack(playlist.getCurrentItem());
			}

			// No currently playing track. Use the default message.
			String shareText = shareMessage.length() == 0
					? getString(R.string.listening_to, AppInfo.getName(this, themeColor)) : shareMessage;

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sharingIntent);
			handledByMe = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handledByMe = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handledByMe = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handledByMe = true;
			break;
		default:
			handledByMe = false;
			break;
		}

		if (!handledByMe) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// If the list is expandable, check whether a prepared version is available
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio92487_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the mark.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastSourceHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Set up to receive audio service status broadcast messages
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver
					!= null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Set up to receive ringtone status broadcast messages
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver
					!= null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Set up to receive playlist load/expand broadcast messages
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver
					!= null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update the display to show current status.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save an expandable list for persistence
		if (playlistExpandable && !Radio92487_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancel concurrent tasks
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// The cached views are dropped so they are looked up again after the restart; a null title
		// view also lets refreshPlaybackUi set the title from the service.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		stopBlinking();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen. If access is now granted, the
		// pending sound action is retried, which goes on to the storage-permission check;
		// otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// If there is a pending action then perform it now.
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneOrRequest(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If the task was deferred because of a runtime permission, try it now.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending action is cleared after every result, granted or not, so a later grant
		// cannot replay an old request.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Clears the pending task and shows the track info dialog for the item.
	 *
	 * @param item Track to show info for.
	 * @param info Stream metadata, or null if there is none.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult info)
	{
		// The lookup state is cleared at once, and the dialog work is posted so it runs on the UI
		// thread.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String crlf = System.getProperty("line.separator");
					// The comparison is by reference with LookupResult.empty(). With a real
					// result, a title like "Jazz FM" and the song "Blue" become "Jazz FM", two
					// line separators, then "Blue", and the stream field lists status, listeners,
					// peak, maximum and bitrate.
					if (info != null && info != LookupResult.empty()) {
						trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + crlf + crlf + info.getSongTitle() : item.title;

						trackInfoShoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
										   + crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
										   + crlf + getString(R.string.metadata_peak_listeners, info.peakListeners)
										   + crlf + getString(R.string.metadata_max_listeners, info.maxListeners)
										   + crlf + getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year do not come from this path and are emptied, so values
					// from an earlier track are not shown.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					hasNewSource(item.uri);
				}
			});
		}
	}

	// The steps of a lookup that the track-info helpers Radio92487LookupListener..$17 take on this activity.
	static void showTrackInfo(Radio92487 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
	static void dismissLoadingState(Radio92487 radio) { radio.pendingTask = null; radio.pendingTrack = null; }
	static void refreshTrackFields(Radio92487 radio) { radio.trackInfoScrollY = 0; }
	/**
	 * Invalidating the options menu makes onCreateOptionsMenu run again.
	 */
	static void resetTrackInfo(Radio92487 radio) { radio.supportInvalidateOptionsMenu(); }

	/**
	 * Adopts the track and player state of the service playlist when the service is playing the same list.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Only a service that holds the same list moves the index: if the service list matches the
		// current field, the index is kept; if it matches neither the current field nor the new
		// list, nothing changes and the service keeps its list. Otherwise the new list takes the
		// state of the service and is handed to it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();

					// If the current track in the service is not the expected track then search for it
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem trackNow = audioService.getCurrentItem();
						if (trackNow != null) {
							// Search by track data
							index = newPlaylist.indexOf(trackNow);
							if (index == -1) {
								// If not found try locating by uri
								index = newPlaylist.indexOf(trackNow.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that is not found, -1, leaves the new list's current index as it
					// was.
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

	private boolean isPlaylistPlaying() {
		// True whenever the service holds the same list, whatever its play state, so broadcasts
		// and buttons act on this screen even while stopped or paused.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isCacheFilePresent(String path) {
		// A cache file counts only with a bound cache service and a non-empty path that exists at
		// the service's local location.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Making the view visible again stops it being left hidden in the off phase; without a
		// time view, the blinker is not stopped.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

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
	 * The manager receives a base playlist through its static holder and the resource ids of the
	 * four track arrays, and it saves the result to the JSON file when done. The spinner runs
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio92487_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio92487/radio_playlist_459998_260045_92487";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio92487_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92487_track_files);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92487_track_titles);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92487_track_descriptions);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92487_track_types);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92487_playlist.json");
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(playlistManagerIntent);

		startRefreshAnimation();
	}

	private boolean hasNewSource(String source) {
		// A null source never counts as new.
		return source != null && !source.equals(lastSourceHtml);
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The max age is passed to the manager, which decides from it whether the saved file may
		// be used.
		Intent playlistManagerIntent = new Intent("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.action.LOAD", null, this,
				Radio92487_PlaylistManager.class);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92487_playlist.json");
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(playlistManagerIntent);
	}

	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("net.mivorio.dev260045.app459998.Radio92487.PlaylistManager.action.SAVE", null, this,
				Radio92487_PlaylistManager.class);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92487_playlist.json");
		// The list is put into the manager's static holder before the service starts, since the
		// SAVE intent names only the file.
		Radio92487_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void updateList() {
		// The adapter is created on the first call and gets the new playlist afterwards; the list
		// then scrolls to the position saved by savePlaybackState.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92487));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				// Because && binds tighter than ||, playback starts when the service is stopped or
				// when it is paused on a different list; a list paused on this screen is not
				// restarted.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int track) {
		// Give the service the list and the track to play, then play it.
		if (playlist != null) {
			playlist.setCurrentIndex(track);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is looked up through the adapter, so nothing is played when there is no adapter
		// or the row has no item.
		AudioItem playItem = adapter != null ? (AudioItem) adapter.getItem(track) : null;
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", track);
			startService(playIntent);
			// Clearing the cached title view makes refreshPlaybackUi take the title from the
			// service again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Show a toast message.
	 *
	 * @param messageString Text to show in the toast.
	 */
	private void showToast(String messageString) {
		// One Toast is reused, so a quick second message replaces the first instead of queueing;
		// empty messages are ignored.
		if (messageString != null && messageString.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageString);
				toast.show();
			}
		}
	}

	private SharedPreferences getSettingsPrefs() {
		// The shuffle and repeat preferences live in this named file.
		return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Set the shuffle mode on the playlist and the service playlist, and save it in shared preferences.
	 *
	 * @param mode               New shuffle mode.
	 * @param toastMessageString Feedback message to show.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessageString) {
		// The mode is set on both the local list and the service's list, since these may be
		// separate objects, and it is committed to preferences.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessageString != null && toastMessageString.length() > 0) {
			showToast(toastMessageString);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The saved preference wins, then the local playlist, then the service, then SEQUENTIAL. A
		// stored name that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode result = null;
		String savedMode = getSettingsPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved, with -1 (no such row) stored as 0, together
			// with the player state and current index when there is a playlist.
			int trackNo = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackNo == -1) {
				trackNo = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackNo);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	private void startRefreshAnimation() {
		// Without a menu item yet, the request is stored in refreshSpinning and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void refreshPlaybackUi() {
		// Does nothing unless the service plays this list. The title is set only when the title
		// view has not been found yet, the time is refreshed, and the progress ticker starts while
		// the service is playing.
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");
				// Tick again only if still playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces the play button only when playback is running on this
		// activity's list; the stop button is not touched.
		boolean playerModeEnabled = playing && isPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playerModeEnabled) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playerModeEnabled) {
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Set the sound for the list item, asking for storage permission first if needed.
	 *
	 * @param type The sound type: 1 ringtone, 2 notification, 3 alarm.
	 * @param rc   The list index for the selected item.
	 */
	private void setRingtoneOrRequest(int type, int rc) {
		// Remember the action so it can be retried after the permission request.
		pendingType = type;
		pendingIndex = rc;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, it is shown first; OK requests the permission, and Cancel
			// or dismissing clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before the system dialog appears
				showRationaleDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int button) {
											switch (button) {
											case DialogInterface.BUTTON_NEGATIVE:
												pendingType = -1;
												pendingIndex = -1;
												return;
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Radio92487.this,
																				  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																				  pendingType);
												return;
											default:
												pendingType = -1;
												pendingIndex = -1;
												return;
											}
										}
									},
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											pendingType = -1;
											pendingIndex = -1;
										}
									}
				);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// With the permission granted, the type maps to the RingtoneManager constant and the
		// pending action is cleared after the attempt.
		switch (type) {
		case 1:
			setAsSound(rc, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsSound(rc, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsSound(rc, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessageString) {
		// The repeat mode goes to the service and the local list and is committed to preferences
		// under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessageString != null && toastMessageString.length() > 0) {
			showToast(toastMessageString);
		}
	}

	private void setTrackTitle(String newText) {
		// statusText is kept even when the view is missing, so it can be saved and shown again
		// after a restore.
		statusText = newText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newText);
		}
	}

	private void applyThemeColor(int color) {
		// -1 takes the text colour of the toolbar theme; if the theme attribute does not resolve,
		// the previous controlColor remains. tintedColor starts from controlColor and is replaced
		// by the theme's tint when one resolves.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		tintedColor = controlColor;
		int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			tintedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
		}

		// Set the music control icons and texts to the control color.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds the "listening to" text for a track: the title with artist, album and year, plus the uri for remote tracks.
	 */
	private String describeTrack(AudioItem source) {
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)"; album and
		// year alone give "Song (Alb, 1999)". Remote items get " " plus the uri; an item with no
		// title uses its uri alone. The result is wrapped in the "listening to" string.
		String description = "";

		if (source != null) {
			String songTitleText = source.title;
			if (songTitleText != null && songTitleText.length() > 0) {
				String artistText = source.artist;
				String albumTitleText = source.album;
				String yearText = source.year;

				boolean haveArtist = artistText != null && artistText.length() > 0;
				boolean haveAlbumTitle = albumTitleText != null && albumTitleText.length() > 0;
				boolean haveYear = yearText != null && yearText.length() > 0;

				if (haveArtist || haveAlbumTitle || haveYear) {
					String embeddedResult = songTitleText + " (";
					if (haveArtist) {
						embeddedResult += artistText;
						if (haveAlbumTitle) {
							embeddedResult += ", " + albumTitleText;
						}
						if (haveYear) {
							embeddedResult += ", " + yearText;
						}
					} else if (haveAlbumTitle) {
						embeddedResult += albumTitleText;
						if (haveYear) {
							embeddedResult += ", " + yearText;
						}
					} else if (haveYear) {
						embeddedResult += yearText;
					}
					songTitleText = embeddedResult + ")";
				}

				description = source.isRemote()
						? (songTitleText.length() > 0 ? songTitleText + " " : songTitleText) + source.uri
						: songTitleText;
			} else {
				String uri = source.uri;
				if (uri != null && uri.length() > 0) {
					description = source.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * Get the display name of a sound type.
	 *
	 * @param ringtoneType {@link RingtoneManager#TYPE_RINGTONE}, {@link RingtoneManager#TYPE_NOTIFICATION} or
	 *                     {@link RingtoneManager#TYPE_ALARM}.
	 */
	private String getSoundTypeName(int ringtoneType) {
		// Any type other than ringtone, notification or alarm throws IllegalArgumentException.
		int rc;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			rc = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			rc = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			rc = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(rc);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Set the selected file as a system sound using {@link SetRingtoneService}.
	 *
	 * @param rc           The list index for the file to set.
	 * @param ringtoneType The kind of sound to set.
	 */
	private void setAsSound(int rc, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid row, not a live
		// stream, and telephony for ringtones. Each failure shows a toast, and only an item that
		// passes all of them is sent to SetRingtoneService with its folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem sound = playlist.isValidIndex(rc) ? playlist.getItem(rc) : null;
				if (sound != null) {
					// A live stream cannot be set as a sound.
					if (sound.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Without telephony a ringtone cannot be set.
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", sound);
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
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	private boolean	canWriteSettings() {
		// Before API 23 (M) this access comes with the install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Ask the user to allow writing system settings before setting a sound.
	 *
	 * @param type The sound type to retry with.
	 * @param rc   The list index for the selected item.
	 */
	private void requestWriteSettings(int type, int rc) {
		// Remember the action so it can be performed when access is granted
		pendingType = type;
		pendingIndex = rc;

		showRationaleDialog(getString(R.string.write_settings_permission_request),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int button) {
									switch (button) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingType = -1;
										pendingIndex = -1;
										return;
									case DialogInterface.BUTTON_POSITIVE: {
										Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
										startActivityForResult(intent, 50);
										return;
									}
									default:
										pendingType = -1;
										pendingIndex = -1;
										return;
									}
								}
							},
							new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									pendingType = -1;
									pendingIndex = -1;
								}
							}
		);
	}

	private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons, and each caller tells them apart by the button
		// constant.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Brings the cache states of the playlist items in line with the cached files and the playing track.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio92487 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is playing another list, an empty item is used in place of
					// the current one.
					AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameAs(currentItem);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (!(cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.source.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; in any other state it is skipped.
							if (playingThisList && isCurrent) {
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
								activity.audioCacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setSaved(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCacheFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
			// The flag tells onPostExecute whether any entry changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
