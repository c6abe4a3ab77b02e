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

public class Radio92577 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Theme colour passed to AppInfo.getName when share text falls back to the app name; -1 means
	 * it has not been read yet, and onCreate fills it from AppInfo.getThemeColor.
	 */
	int appAccentColor = -1;
	/**
	 * Last text given to setTrackTitle. It is saved under "StatusText", and the Stopped and
	 * NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track string to decide whether to
	 * blank the title.
	 */
	private String statusText;

	//region Action Bar Items
	private MenuItem menuRefreshItem;
	/**
	 * refreshSpinning records a refresh-animation request made while no menu item existed, so
	 * onCreateOptionsMenu can start it later; refreshAvailable decides whether the refresh item
	 * stays in the options menu at all.
	 */
	private boolean refreshSpinning, refreshAvailable;
	//endregion

	//region Dialog Variables
	/* Track Info Dialog */
	boolean showingTrackInfo;
	/**
	 * Vertical offset of the track info scroll view. onSaveInstanceState captures it while dialog
	 * 2 is showing, onPrepareDialog reapplies it through a posted scrollTo, and each new lookup
	 * resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These six strings are the text of dialog 2. onPrepareDialog hides the heading, divider and
	 * text of any section whose string is null or empty, and all six are saved and restored
	 * through the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared by isNewBadHtml: a live stream whose uri equals this value skips the metadata fetch
	 * and shows an empty result instead. It is saved and restored under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated once in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState find
	 * child views inside it, so it stays null until that dialog has first been created.
	 */
	private View trackInfoView;

	/**
	 * Track whose info is being looked up. It is non-null while dialog 3 is pending, and it is
	 * saved as a parcelable so that a recreated activity treats track info as requested and loads
	 * the playlist with a maximum age of 0.
	 */
	AudioItem pendingTrack;
	/**
	 * Running lookup task. Cancelling dialog 3 and onDestroy cancel it; showTrackInfo and
	 * resetLookupState clear it when a result arrives.
	 */
	TrackInfoTask pendingTask;
	//endregion

	private Playlist playlist;

	/**
	 * True when the resource arrays describe a playlist that must be expanded by the manager
	 * service. It chooses between loading or expanding and building straight from resources, and
	 * it gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, whichever of onServiceConnected and setupAdapter first runs with the service and
	 * the playlist present plays track 0, unless autoPlayTrack names a track, and then clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Request code (1 ringtone, 2 notification sound, 3 alarm) and playlist index carried across
	 * the write-settings screen and the runtime permission dialog. -1 in both means no request is
	 * pending, and every outcome path resets both to -1.
	 */
	private int permissionRequestCode = -1, permissionTrackIndex = -1;

	/**
	 * Each receiver reference is null while it is unregistered. onStart creates and registers a
	 * receiver only when its reference is null, and onStop unregisters it and nulls it, so each is
	 * registered at most once per start.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Player mode read from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;

	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the shown one
	 * instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Several methods cast this view's adapter to PlaylistAdapter, so the adapter must always be
	 * the one setupAdapter installs.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private ServiceStatusTask pendingLoader;
	/**
	 * Sync task started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Control views are found lazily. trackTitleView and seekBar are nulled in onStop, and
	 * trackTitleView also in playTrack, so the next setter looks them up again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeText;
	private TextView trackTitleView;

	/**
	 * Colours for the controls. applyToolbarColors recomputes accentColor and toolbarTextColor,
	 * and onToolbarSwatchReady sets toolbarColor for the controls' background.
	 */
	private int accentColor = -536870913, toolbarColor, toolbarTextColor = -536870913;

	/**
	 * serviceBinding keeps onStart from sending a second bind while the first is still pending;
	 * serviceBound is set by the connection callback. cacheBound plays the same role for the cache
	 * service.
	 */
	private boolean serviceBound = false, serviceBinding = false, cacheBound;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Switches for the per-track context menu and the options menu. With these starting values
	 * only track info and share appear in the context menu, and share is shown as an
	 * always-visible action.
	 */
	private boolean ringtoneAllowed = false, notificationSoundAllowed = false, alarmSoundAllowed = false, shareAllowed = true, shareInMenu = true;

	/**
	 * Taken from the binder's serviceRef when the playback connection is made. Code that uses it
	 * checks for null first, because the service may not be connected yet.
	 */
	private AudioService audioService;

	private AudioCacheService audioCacheService;
	/**
	 * Visibility that the next blink tick applies to the time text; each tick flips it.
	 */
	private boolean timeBlinkState = false;

	/**
	 * Obtained in onCreate and used to register the receivers in onStart and unregister them in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity. Dialog work is posted to it so that it runs after the current callback
	 * returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read only on a
	 * fresh start and cleared by whichever of onServiceConnected and setupAdapter acts on it.
	 */
	private int autoPlayTrack = -1;

	/*******************************************************************************************
	 * Static member variables
	 */
	private static boolean enabled = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable queries it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	/*******************************************************************************************
	 * Instance member variables
	 */
	//region Service Connections
	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Runs once the bind from onStart or playTrack completes. It takes the service from the
		// binder, refreshes the controls, restarts the paused blink, reconciles the activity's
		// playlist with the service's, and then performs any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() can yield null; the checks below allow for that and skip
			// reconciliation in that case.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();

			serviceBound = true;

			// The controls are refreshed before reconciliation, so they reflect whatever the
			// service is already playing.
			updatePlaybackUi();

			// onStop stops the blink, so this restarts it after every bind while the service is
			// paused on this playlist.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (refreshToggle != null) {
					refreshToggle.start();
				}
			}

			// Reconcile our playlist vs. that in the service
			if (playlist != null && audioService != null) {
				// A null or empty playlist from the service means it holds nothing, so the
				// activity's playlist is handed to it instead.
				Playlist deserialized = audioService.getPlaylist();

				if (deserialized != null && deserialized.size() != 0) {
					// When both describe the same playlist, the activity adopts the service's
					// instance, so the current index and state come from the service, and the
					// adapter is switched to that instance.
					if (playlist.isSameAs(deserialized)) {
						playlist = deserialized;

						// Player type 3 is the same value onStart puts in the bind intent.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(deserialized);
					}
				}
				else {
					// The service did NOT have a playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// If we have a track to auto-play, start it now that the service is connected
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// No specific track to auto-play, so play the first track in the list
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only serviceBound is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Runs on every bind of the cache service. It switches to the shared cache file, merges
		// this activity's cache file into it, and then starts a new CacheSyncTask, in that order.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92577_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheTask = new CacheSyncTask();
			// radio must be set before execute, because doInBackground dereferences it
			// immediately.
			cacheTask.radio = Radio92577.this;
			cacheTask.execute();
		}

		// Clears cacheBound, so the next onStart binds the cache service again.
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};
	//endregion

	//region Refresh Toggle Timer
	private BlinkTimer refreshToggle = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text's visibility, so a stopped blink can leave it hidden;
			// that is why every place that stops the blink also sets the time text back to
			// VISIBLE.
			if (timeText != null) {
				timeText.setVisibility(timeBlinkState ? View.VISIBLE : View.INVISIBLE);
				timeBlinkState = !timeBlinkState;
			}
		}
	});
	//endregion

	//region Progress Updater
		private Runnable progressRunnable = new Runnable() {
			@Override
			public final void run() {
				// Returning without reposting ends the one-second update chain.
				if (audioService == null) {
					return;
				}

				if (seekBar != null) {
					// A position of -1 means the service has no position, and the time text shows
					// "0:00" for it.
					int position = audioService.getPosition();

					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					// The runnable reposts itself every 1000 ms only while the service reports
					// playing; once playback stops, the chain ends until updatePlaybackUi posts it
					// again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else {
					// Without a seek bar, only the time text is updated, and the reposting goes
					// through timeText instead.
					int position = audioService.getPosition();

					if (position != -1) {
						setTimeText(TimeFormat.format(position));
					}
					else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeText.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		};
	//endregion

	//region Lifecycle Overrides
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92577_activity_title);

		//  Inflate custom view
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		// The stub is replaced by radio_controls. With NO_ID the inflated root keeps its own id
		// instead of taking the stub's, and if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if it is not already held, and this activity is its click
		// listener; onClick tells them apart by view id.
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

		// Initialise Recycler View
		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Use a linear layout manager
		recyclerView.setHasFixedSize(true);
		// Fixed size is set because item changes do not alter the list's bounds; a plain vertical
		// LinearLayoutManager is kept in a field so savePlaybackState and setupAdapter can read
		// and set its scroll position.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The theme colour is read only once, while the field still holds -1.
		if (appAccentColor == -1) {
			appAccentColor = AppInfo.getThemeColor(this);
		}

		boolean trackInfoRequested;

		if (null != savedInstanceState) {
			// Restore path. A pending lookup saved under "GettingTrackInfo" counts as a track-info
			// request even when the dialog itself was not showing.
			trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoRequested;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingTrack != null) {
				trackInfoRequested = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when no scroll position was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Putting back the saved status text also writes it into the title view.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// The refresh flags and the expandability flag come back from the bundle, so a
			// recreation while the manager is busy can skip recomputing them.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoRequested = false;
		}

		Intent intent = getIntent();

		// The auto-play extra is read only on a fresh start, so a recreated activity keeps -1 and
		// does not replay the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Three cases: when the manager is idle and the playlist is expandable, a load is
		// requested; when it is not expandable, the playlist is built here from resources; while
		// the manager is loading or expanding, the result is left to arrive by broadcast.
		if (!Radio92577_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable
					(this, R.array.Radio92577_track_types, R.array.Radio92577_track_files);

			if (playlistExpandable) {
				// The playlist can be expanded => we might want to refresh
				refreshAvailable = true;
				// The maximum age is 86400000 ms (24 hours) normally, and 0 when track info is
				// showing or was requested.
				loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
			}
			else {
				// Create a non-expandable playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The expander is configured the same way as in expandPlaylist: automatic
				// expansion, the current shuffle mode, repeat off, and the class name as id.
				expander.path = "Radio92577/radio_playlist_459998_260045_92577";

				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
						R.array.Radio92577_track_files, R.array.Radio92577_track_titles,
						R.array.Radio92577_track_descriptions, R.array.Radio92577_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();

				// The playlist is built synchronously, and setupAdapter attaches it and scrolls to
				// the saved list position.
				this.playlist = resourceExpander.build();
				setupAdapter();
			}
		}
		else {
			// Playlist expansion in progress
			if (savedInstanceState == null)
				refreshAvailable = playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio92577_track_types, R.array.Radio92577_track_files);

			// The options menu does not exist yet at this point, so startRefreshAnimation only
			// sets refreshSpinning, and onCreateOptionsMenu starts the animation later.
			if (Radio92577_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, (LinearLayout)contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to take its colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog ids 2 (track info) and 3 (lookup progress) are handled here; any other id goes to
		// super.
		switch(id) {
			case 2: // track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in a field, because onPrepareDialog fills it on every
				// showDialog(2).
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								// Both the OK button and cancelling clear showingTrackInfo, so a
								// closed dialog is not brought back from the saved state.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();

			case 3: // pending track info dialog
				// The progress dialog only shows the indeterminate wait; the lookup itself starts
				// in onPrepareDialog(3).
				ProgressDialog pendingDialog = new ProgressDialog(this);

				pendingDialog.setMessage(getString(R.string.getting_track_info));
				pendingDialog.setIndeterminate(true);
				pendingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling stops the task, clears the pending track and removes dialog
						// 3, so the next showDialog(3) creates a fresh dialog and runs the prepare
						// step again. Nothing is done if no task is pending.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				return pendingDialog;

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is saved only when it exists, so onCreate can tell an interrupted
		// lookup from none.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Save the scroll position so that the onPrepareDialog updates the scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				// The stored field is updated as well as the bundle.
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

		// These three flags go under keys different from the field names; onCreate reads back the
		// same keys.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Empty override; super is not called.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reports false to the base activity for custom window colour handling.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		View contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, (LinearLayout) contentAdLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Every pause writes the list's scroll position and the current track to the activity's
		// preferences.
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are rechecked on restart. EXPANDED status starts a fresh
		// expansion and returns, SAVED reloads with the 24-hour maximum age, and any other status
		// changes nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio92577_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance is being retained; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The mode is read again on every start, so a changed preference applies after returning
		// to the activity.
		playerType = PodcastPreferences.getPlayerMode(this);

		// A bind is sent only when neither bound nor binding. The bind intent carries the START
		// action and player type 3, and BIND_AUTO_CREATE creates the service if it is not running.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent i = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
			i.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

			bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start that finds it unbound; its connection callback
		// starts the sync task.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Registers for the service's five broadcast actions. AudioServiceReceiver ignores all of
		// them unless the service holds this playlist.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Receiver for the two broadcasts of the ringtone service, one for success and one for
		// error.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");

			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
		// broadcasts.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Takes effect only when the service is already connected; otherwise onServiceConnected
		// refreshes the controls.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved only when it is expandable and the manager is neither saving nor
		// expanding at that moment.
		if (playlistExpandable && !Radio92577_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelling stops the sync loop at its next check and suppresses the adapter refresh in
		// onPostExecute.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both playback flags are cleared, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Nulling these views makes the next setTrackTitle and updatePlaybackUi look them up
		// again.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh action view if present and clears any deferred spin request.
		stopRefreshAnimation();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (refreshToggle != null && timeText != null) {
			refreshToggle.stop();
			timeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled so that its listener does not act on a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrack = null;

		// Free up memory
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission passes with the write-settings
		// screen. If writing is now allowed and a request is stored, the flow moves on to the
		// storage-permission step; otherwise the stored request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same mapping the granted
		// branch of requestRingtonePermission uses. An empty result array, as when the request is
		// interrupted, does nothing.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The stored request is cleared after any result, including codes passed on to super.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background colour of -1 leaves the controls' background unchanged; the text colour is
		// always passed on, where -1 makes applyToolbarColors fall back to the theme.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	//endregion

	//region Activity Info
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92577_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		// The answer comes from the shared static helper for the key "material".
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	//endregion

	//region Action Bar Creation
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Activity menu
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Hide or show the share option as required
		if (shareInMenu) {
			// Show share action in the action bar
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			// When shown, share is forced into the action bar with its own icon.
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. The item is stored so
		// that startRefreshAnimation can reach it, and a spin requested before the menu existed is
		// started now.
		if (refreshAvailable) {
			menuRefreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			menuRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	//endregion

	//region Action Bar Options Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// changed marks the item as consumed. The two shuffle cases leave it false, so super also
		// sees those items.
		boolean changed = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_all:
				// Repeat items are consumed only when a playlist exists; otherwise they fall
				// through to super.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					changed = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					changed = true;
				}
				break;

			case R.id.refresh:
				// The list position is saved before the expansion replaces the playlist.
				savePlaybackState();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				changed = true;
				break;

			case R.id.share:
				// Share text, in order of preference: the service's now-playing text plus the uri
				// of a remote item, then the playlist's current item, then the app name. For
				// example, with title "X" on a remote item the text is listening_to("X") followed
				// by a space and the uri.
				String nowPlaying = "";

				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();

					// A title equal to the no_track string is treated as no title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying = nowPlaying + " ";
						}

						nowPlaying = nowPlaying + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appAccentColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(shareIntent);

				changed = true;
				break;

			case R.id.goto_current_track:
				// Always shows the no-current-track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				changed = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					// Stopping goes through startService with the service's stop action, and is
					// skipped when no service is connected.
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				changed = true;
				break;
		}

		if (changed) {
			return true;
		}
		else if (super.onOptionsItemSelected(item)) {
			return true;
		}

		return false;
	}
	//endregion

	//region ItemClickListener
	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	//endregion

	//region View.OnClickListener

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

				int playIndex = 0;
				if (playlist != null)
					playIndex = playlist.getCurrentIndex();

				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playIndex);
				intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
		else if (id == R.id.prev) {
			// While the service holds this playlist, the request goes to the service; otherwise
			// only the local index moves and the list is redrawn, and without a playlist an error
			// toast is shown.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			// Next mirrors previous, advancing the local playlist with MANUAL mode when the
			// service is not playing it.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle and shows a toast naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or repeat
			// mode counts as OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
	//endregion

	//region ContextMenuListener
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem info;

		// No menu is built for an invalid position. Each item's id is the position, which
		// onContextItemSelected reads back, and the group id selects the action.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		info = playlist.getItem(position);

		if (info != null) {
			menu.setHeaderTitle(info.title);
			// Group 6: track info
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Groups 1-4: ringtone, notification sound, alarm sound, share
		if (ringtoneAllowed && isNonPhoneDevice()) {
			// The ringtone entry also requires isNonPhoneDevice, which is true when there is no
			// TelephonyManager or its phone type is not PHONE_TYPE_NONE.
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationSoundAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmSoundAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;

		// The item id carries the playlist position set in onCreateItemContextMenu; -1 goes to
		// super.
		int index = item.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioItem.source.isLiveStream();

						// The track is stored before showDialog(3), because onPrepareDialog reads
						// pendingTrack to start the lookup.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				return true;

			case 1: // ringtone
				if (ringtoneAllowed) {
					// When settings can be written, the flow goes straight to the
					// storage-permission step; otherwise the write-settings screen comes first,
					// and onActivityResult resumes with the same code and index.
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;

			case 2: // notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
				}
				return true;

			case 3: // alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
				}
				return true;

			case 4: // share
				if (shareAllowed) {
					// The share text comes from buildNowPlayingText for the chosen item, with the
					// app name as fallback; a missing item or playlist shows an error toast
					// instead.
					Intent chooser = null;

					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							String nowPlaying = buildNowPlayingText(audioItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, appAccentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

							chooser = intent;
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
								show();
					}

					if (chooser != null) {
						startActivity(chooser);
					}
				}
				return true;

			case 11: // download to cache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					// Only downloadable items that are not live streams are fetched.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Separate codes from RequestCodes.next keep the play and load
						// PendingIntents distinct, since getService returns an existing
						// PendingIntent for an equal intent with the same request code.
						int requestCode = RequestCodes.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);

						if (playlist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
						}

						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
								Radio92577_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
						}

						// The load intent travels inside the play intent as a PendingIntent.
						Intent loadIntent = Radio92577_PlaylistManager.buildLoadIntent(this, "Radio92577_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent carrying the uri, the autoplay flag and the play
							// PendingIntent is sent with startService.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						// Reached only when getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
								show();
						return true;
					}
				}
				return true;

			case 12: // enqueue for cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// A bound cache service queues the download directly; otherwise a DOWNLOAD
						// intent with autoplay false is sent.
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(audioItem.uri);
							return true;
						}

						intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);

						startService(intent);
						return true;
					}
				}
				return true;

			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;

			case 14:
			case 15:
				// Groups 14 and 15 both play the chosen position.
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // pause
				// The pause takes effect only when the service holds this playlist and the
				// position is its current track.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;

					// Prevent auto-start if not already playing
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
					return true;
				}
				return true;

			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;

					// Prevent auto-start if not already playing
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
					return true;
				}
				return true;

			case 18: // clear
				if (audioService != null && playlist != null) {
					boolean playListChanged = false;

					// For the current track of the service's playlist, the service is reset and
					// the saved progress cleared; for any other track only the progress is
					// cleared, and that needs the cache service. The list is redrawn when either
					// happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;

						// Prevent auto-start if not already playing
						audioService.setAutoPlay(false);

						audioService.reset();

						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}

						playListChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUri(index), 0);
						playListChanged = true;
					}

					if (playListChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case 19: // delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null) {
						// Uses the bound cache service if present, else sends a DELETE intent with
						// the uri.
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
							return true;
						}

						intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}
	//endregion

	//region Dialogs
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For each of artist, album, year, shoutcast and description, the heading, divider and
		// text are shown when the string is non-empty and hidden otherwise; an empty title shows
		// track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingTextView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineTextView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.VISIBLE);
					}

					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingTextView != null) {
						artistHeadingTextView.setVisibility(View.GONE);
					}

					if (artistLineTextView != null) {
						artistLineTextView.setVisibility(View.GONE);
					}

					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingTextView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineTextView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.VISIBLE);
					}

					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingTextView != null) {
						albumHeadingTextView.setVisibility(View.GONE);
					}

					if (albumLineTextView != null) {
						albumLineTextView.setVisibility(View.GONE);
					}

					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingTextView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineTextView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.VISIBLE);
					}

					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingTextView != null) {
						yearHeadingTextView.setVisibility(View.GONE);
					}

					if (yearLineTextView != null) {
						yearLineTextView.setVisibility(View.GONE);
					}

					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineTextView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.VISIBLE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingTextView != null) {
						shoutcastHeadingTextView.setVisibility(View.GONE);
					}

					if (shoutcastLineTextView != null) {
						shoutcastLineTextView.setVisibility(View.GONE);
					}

					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingTextView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineTextView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.VISIBLE);
					}

					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.VISIBLE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the dialog has been laid out
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null) {
							// The scroll is posted so that it runs after layout, and it is
							// restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingTextView != null) {
						descriptionHeadingTextView.setVisibility(View.GONE);
					}

					if (descriptionLineTextView != null) {
						descriptionLineTextView.setVisibility(View.GONE);
					}

					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			// The lookup is chosen by track kind: a live stream gets MetadataFetchTask unless its
			// uri equals lastBadHtml, an asset gets AssetInfoTask on its file descriptor, and
			// anything else gets UrlInfoTask on the uri.
			final AudioItem track = pendingTrack;

			if (track != null) {
				if (track.source.isLiveStream()) {
					if (isNewBadHtml(track.uri)) {
						pendingTrack = track;

						MetadataFetchTask.LookupListener metadataCallback = new Radio92577LookupListener(this, track);

						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
						pendingTask = fetchTask;
						fetchTask.execute(track.uri);
					}
					else {
						// A repeated uri skips the fetch and shows the dialog with an empty
						// result.
						showTrackInfo(track, LookupResult.empty());
					}
				}
				else {
					pendingTrack = track;

					TrackInfoListener metadataCallback = new Radio92577TrackInfoListener(this, track);

					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(metadataCallback);
						pendingTask = assetTask;

						try {
							String uri = track.uri;
							String folder = playlist != null ? playlist.folder : null;

							// A non-empty playlist folder is prefixed, so folder "music" and uri
							// "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}

							assetTask.execute(getAssets().openFd(uri));
						}
						catch (IOException e) {
							e.printStackTrace();

							// If the asset cannot be opened, the pending state is cleared before
							// the posted fallback runs.
							pendingTask = null;
							pendingTrack = null;

							// The fallback is posted rather than run directly, so the dialog is
							// removed after the current prepare pass has finished.
							if (handler != null) {
								handler.post(new Radio92577FallbackTrackInfo(this, track));
							}
						}
					}
					else {
						UrlInfoTask urlTask = new UrlInfoTask(metadataCallback);
						pendingTask = urlTask;
						urlTask.execute(track.uri);
					}
				}
			}
			else {
				if (handler != null) {
					// With no pending track, an error toast is posted instead.
					handler.post(new Radio92577ErrorToast(this));
				}
			}
		}
	}

	// The steps of a lookup that the track-info helpers Radio92577LookupListener..$17 take on this activity.
	static void showTrackInfo(Radio92577 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
	/**
	 * Clears both pending lookup fields.
	 */
	static void resetLookupState(Radio92577 radio) { radio.pendingTask = null; radio.pendingTrack = null; }
	/**
	 * Resets the scroll offset to 0.
	 */
	static void refreshTrackInfoViews(Radio92577 radio) { radio.trackInfoScrollY = 0; }
	/**
	 * Recreates the options menu.
	 */
	static void refreshMenuItems(Radio92577 radio) { radio.supportInvalidateOptionsMenu(); }

	/**
	 * Shows the track info dialog for the given item and lookup result.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult info) {
		// Success means a result that is neither null nor the empty sentinel, compared by
		// reference.
		final boolean success = info != null && info != LookupResult.empty();

		// The pending state is cleared at once, before the posted work runs.
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is removed before dialog 2 is shown, so the progress dialog never
					// stays behind the info.
					removeDialog(3);

					String shoutcastInfo;

					if (success) {
						String line_separator = System.getProperty("line.separator");

						// With a song title the dialog title stacks both, for example "Station", a
						// blank line and "Song"; without one it is the item title alone.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
							(item.title + line_separator + line_separator + info.getSongTitle()) :
							item.title;

						// Five lines joined by the line separator: online or offline (online when
						// status is not 0), current and unique listeners, peak listeners, maximum
						// listeners, and bitrate.
						shoutcastInfo = getString(info.status != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline) +
							line_separator +
							getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + line_separator +
							getString(R.string.metadata_peak_listeners, info.peakListeners) +
							line_separator + getString(R.string.metadata_max_listeners,
							info.maxListeners) + line_separator +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;

					// Artist, album and year are set empty, so their sections are hidden.
					trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog(2) runs onPrepareDialog, which fills the view from the fields
					// just set.
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Checks whether the given page differs from the last bad one.
	 *
	 * @param html the html
	 * @return true, if it is not the last bad page
	 */
	private boolean isNewBadHtml(String html) {
		// Null gives false, and so does a uri equal to the stored one; for example, with nothing
		// stored, any non-null uri gives true.
		return html != null && !html.equals(lastBadHtml);
	}

	//endregion

	//region Utility
	private SharedPreferences getPrefs() { return getSharedPreferences(
		"net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE); }

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is stored, with -1 (no such row) stored as 0;
			// setupAdapter reads "listIndex" back from the same activity preferences.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstIndex == -1) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", firstIndex);

					if (playlist != null) {
						// The player state is stored by enum name together with the current index.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;

		// Precedence: the activity's playlist, then the service, then SEQUENTIAL.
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

	private void setupAdapter() {
		// Without the recycler view nothing is done, including auto-play.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92577));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

		if (prefs != null) {
			// Scrolls to the saved list position, 0 by default.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play needs both the playlist and the service; when either is missing, the pending
		// flags stay for onServiceConnected.
		if (playlist != null && audioService != null) {
			// If we have a track to auto-play, start it now that the adapter is set up
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				// Plays only when the service is stopped, or paused on a different playlist, so
				// ongoing playback of this list is left alone; autoPlayTrack is cleared either
				// way.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else {
				// With nothing pending, the method returns here.
				if (!autoPlayPending) {
					return;
				}

				boolean sameList = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the service holds the same playlist, whether or not it is playing.
		return (audioService != null &&
			playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		// The mode is set on both the local and the service playlist and stored under
		// "PLAYLIST_MODE"; a null or empty message shows no toast.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist service_playlist = null;

		if (audioService != null) {
			service_playlist = audioService.getPlaylist();
		}

		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			// The service receives the mode through setRepeatMode, and the local playlist through
			// its field; the mode is stored under "REPEAT_MODE".
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private boolean canWriteSettings() {
		// On API 23 and later this asks Settings.System.canWrite; below that, writing is always
		// allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		// Code and index are stored first, because onActivityResult resumes from them after the
		// settings screen.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		String message = getString(R.string.write_settings_permission_request);

		DialogInterface.OnClickListener positiveListener =
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// showConfirmDialog gives both buttons this listener, so the switch tells them
					// apart; only OK opens the write-settings screen for this package with request
					// code 50, and every other path drops the request.
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent
									(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showConfirmDialog(message, positiveListener, cancelListener);
	}

	private void requestRingtonePermission(int requestCode, int index) {
		// The fields are set first, because the rationale dialog reuses permissionRequestCode and
		// onRequestPermissionsResult reads permissionTrackIndex.
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		// Three paths: permission already held sets the sound now, a rationale case shows the
		// explanation before requesting, and otherwise the permission is requested directly with
		// requestCode.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// The file save permission has not yet been granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need the permission.

				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener positiveListener =
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The stored request code becomes the permission request code,
									// which onRequestPermissionsResult maps to a ringtone type.
									ActivityCompat.requestPermissions(Radio92577.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionTrackIndex = -1;
									break;
							}
						}
					};

				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					};

				showConfirmDialog(message, positiveListener, cancelListener);
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else {
			// The file permission has been granted
			switch (requestCode) {
				// Code 3 maps to type 4, so an alarm request calls setAsRingtone(index, 4).
				case 1:
					setAsRingtone(index, 1);
					break;

				case 2:
					setAsRingtone(index, 2);
					break;

				case 3:
					setAsRingtone(index, 4);
					break;

				default:
					break;
			}

			// The stored request is cleared only on the immediate path; the other paths clear it
			// when the answer arrives.
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void setAsRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		// Requires mounted external storage; otherwise a toast names the sound type.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					// Live streams are refused with a toast naming the type.
					if (audioItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();

						return;
					}

					// Type 1 (ringtone) is refused when isNonPhoneDevice returns false.
					if (!isNonPhoneDevice() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

						return;
					}

					// The item, the playlist folder and the type go to SetRingtoneService, whose
					// outcome broadcasts reach SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		int nameId;

		// 1 maps to ringtone, 2 to notification_sound and 4 to alarm_sound; any other value, such
		// as 3, throws IllegalArgumentException.
		if (type != 4) {
			switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;

				case 2:
					nameId = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else {
			nameId = R.string.alarm_sound;
		}

		return getString(nameId);
	}

	private boolean isNonPhoneDevice() {
		TelephonyManager manager = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);

		// For example, a device whose phone type is GSM returns true, and one reporting
		// PHONE_TYPE_NONE returns false.
		return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves OK and Cancel, and the cancel listener covers back or outside
		// dismissal.
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, listener).
				setNegativeButton(android.R.string.cancel, listener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The toast is created once with empty text and then re-texted on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void updatePlaybackUi() {
		// Acts only while the service holds this playlist, and ends by setting the play and pause
		// buttons.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				// The title is taken from the service only when the view reference was cleared, as
				// after onStop or playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();

				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

				// While playing, the one-second progress chain is started through the time text.
				if (audioService.isPlaying()) {
					if (timeText != null) {
						timeText.postDelayed(progressRunnable, 1000L);
					}
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}
	//endregion

	private void setTimeText(String text) {
		// The time view is looked up on first use.
		if (timeText == null) {
			timeText = (TextView)findViewById(R.id.time_current);
		}

		if (timeText != null) {
			timeText.setText(text);
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.action.SAVE", null, this,
				Radio92577_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92577_playlist.json");

		// The playlist is handed to the manager's static slot before the SAVE service starts, so
		// the service finds it there.
		Radio92577_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// The expansion uses the application context, builds a fresh playlist with the same
		// settings as onCreate, passes the resource array ids and asks the manager to save after
		// expanding.
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio92577_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92577/radio_playlist_459998_260045_92577";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio92577_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio92577_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio92577_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio92577_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio92577_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92577_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The result arrives as PLAYLIST_EXPANDED, which stops the animation, or as ERROR with
		// ERROR_EXPANDING.
		startRefreshAnimation();
	}

	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.action.LOAD", null, this,
				Radio92577_PlaylistManager.class);

		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92577_playlist.json");
		// The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
		// expansion.
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the current track
	 * and player state of the playlist the service already holds.
	 */
	private void reconcileServicePlaylist(Playlist newPlaylist) {
		// With no service playlist, the new playlist is handed over as it is. If the service's
		// playlist does not match the activity's and is not the same as the new one, nothing is
		// handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist deserialized = audioService.getPlaylist();

			if (deserialized != null) {
				Playlist.prepare();

				if (!deserialized.matches(playlist)) {
					if (!deserialized.isSameAs(newPlaylist)) {
						return;
					}

					// The service's index is kept when the item there is the one playing;
					// otherwise the playing item is searched in the new list by item and then by
					// uri. For example, a service at index 2 whose playing track now sits at 5
					// gives 5.
					int currentIndex = deserialized.getCurrentIndex();

					if (currentIndex == -1 ||
						!AudioItem.areSame(deserialized.getItem(currentIndex),
							audioService.getCurrentItem())) {
						// Find the current track in the new playlist
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);

							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(item.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index of -1, or one outside the new list, leaves its current index
					// unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Propagate the service's player state into the playlist
				newPlaylist.playerState = audioService.getState();
			}

			// The service's player state is copied before the handover.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void applyToolbarColors(int color) {
		// -1 takes the toolbar theme's text colour, or keeps the previous accent colour if the
		// theme does not resolve; any other value is used directly.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (themeId != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			accentColor = color;
		}

		// toolbarTextColor is a tint derived from the accent colour when the toolbar theme
		// resolves, and the accent colour itself otherwise.
		toolbarTextColor = accentColor;

		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);

		if (playImage != null) {
			// SRC_IN replaces each icon's colour with the accent colour, keeping only its shape.
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);

		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackText = (TextView)findViewById(R.id.track_title);

		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null) {
			currentTimeText.setTextColor(accentColor);
		}

		ImageView stopImage = (ImageView)findViewById(R.id.stop);

		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only while playing this playlist.
		boolean show = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility(show ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	private void startRefreshAnimation() {
		// With the menu item present the action view expands; otherwise the request is deferred
		// through refreshSpinning.
		if (menuRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(menuRefreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (menuRefreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(menuRefreshItem);
		}

		refreshSpinning = false;
	}

	private String buildNowPlayingText(AudioItem item) {
		// For example: title "T", artist "A" and year "Y" give "T (A, Y)"; only album "B" gives "T
		// (B)"; no extra fields give "T"; a remote item appends a space and its uri; no title
		// gives the uri alone.
		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";

					if (hasArtist) {
						nowPlaying += artist;

						if (hasAlbum) {
							nowPlaying += ", " + album;
						}

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;

						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				nowPlaying = item.uri;
			}
		}

		// Even an empty result is wrapped in the listening_to format.
		nowPlaying = getString(R.string.listening_to, nowPlaying);

		return nowPlaying;
	}

	//region Setters
	private void setTrackTitle(String text) {
		// The text is stored even when the view is missing, so it can be saved and restored.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	//endregion

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the adapter lookup, so a missing item still leaves the local
			// index moved.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter at that position; null stops here, and so does a missing
		// service.
		AudioItem playingItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;

		if (playingItem == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			i.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);

			startService(i);

			// Clearing the view reference makes updatePlaybackUi copy the service's now-playing
			// text again.
			trackTitleView = null;

			// When not bound, the play intent is reused for the bind, and the connection callback
			// refreshes the controls later.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				// service is active => refresh UI
				updatePlaybackUi();
			}
		}
	}

	/**
	 * onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is dropped unless the service holds this playlist.
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a state, and
				// NullPointerException when the extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

				// Playing refreshes the controls and stops the blink, Preparing shows the title
				// and resets the time, Paused starts the blink, and Stopped resets the controls;
				// the list is redrawn after any state.
				switch (state) {
					case Playing:
						updatePlaybackUi();

						updatePlayButtons(true);

						// Stop the refresh toggle and turn the timer back on
						if (refreshToggle != null && timeText != null) {
							// Stopping the blink can leave the text hidden, so it is shown again.
							refreshToggle.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayButtons(true);

						// Stop the refresh toggle and turn the timer back on
						if (refreshToggle != null && timeText != null) {
							refreshToggle.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Paused:
						updatePlayButtons(false);

						if (refreshToggle != null) {
							// Blink the timer to indicate the paused state
							refreshToggle.start();
						}

						break;

					case Stopped:
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");

						updatePlayButtons(false);

						// Stop the refresh toggle and turn the timer back on
						if (refreshToggle != null && timeText != null) {
							refreshToggle.stop();
							timeText.setVisibility(View.VISIBLE);
						}

						// Clear the track title unless it is the "no track" message
						if (statusText == null || (statusText.equals(getString(R.string.no_track)))) {
							// A null title, or the no_track message, is left as it is; any other
							// title is blanked.
							break;
						}

						setTrackTitle("");
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position defaults to 0 when missing and is also written to the time
				// text.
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
				String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");

				// An empty text becomes no_track; while stopped, a real title already shown is
				// replaced with an empty string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");

				// A missing error message leaves the title unchanged.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Both actions are matched, and neither branch acts.
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Both values are computed before the playlist field is replaced, so samePlaylist
				// compares against the old list and the shuffle mode comes from it.
				boolean samePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio92577_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					// The loaded playlist is adopted with repeat forced OFF, then reconciled,
					// shown, saved back, and given to the service when the service held the old
					// list or none.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile our playlist vs. that in the service
					reconcileServicePlaylist(playlist);

					// setupAdapter can also start a pending auto-play.
					setupAdapter();

					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						if (refreshToggle != null) {
							// Blink the timer to indicate the paused state
							refreshToggle.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a full expansion.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving, since the expansion was requested with
				// save-after-expanding. The animation stops even when no playlist was produced.
				boolean samePlaylist = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio92577_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Reconcile our playlist vs. that in the service
					reconcileServicePlaylist(playlist);

					setupAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("net.mivorio.dev260045.app459998.Radio92577.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");

				if (statusValue != null) {
					// The status string is converted to its enum; only ERROR_EXPANDING has an
					// effect, which is to stop the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);

					switch (status) {
						case ERROR_SAVING:
							break;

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

	/**
	 * Synchronises the cache states of the playlist items with the audio cache service.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute.
		 */
		Radio92577 radio;

		/**
		 * Runs on a background thread and reads the activity's fields directly. Returns a Boolean
		 * that is true when any cache state changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean playlistChanged = false;

			// With no playlist or cache service, the result is false.
			if (playlist == null || radio.audioCacheService == null) {
				return new Boolean(playlistChanged);
			}

			AudioCacheService audioCacheService = radio.audioCacheService;

			// sync decides whether a saved or downloaded file can be kept; downloadEnqueued lets
			// queued items be enqueued again.
			boolean sync = CachePrefs.isCacheEnabled();
			boolean downloadEnqueued = CachePrefs.isAutoDownloadEnabled();

			if (radio.audioService != null) {
				// When the service holds another list, an empty item stands in for the current
				// one, so no track counts as current.
				boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
				AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

				int count = radio.playlist.size();

				// The loop checks for cancellation before each item.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);

					if (item != null) {
						String uri = item.uri;

						boolean isCurrentItem = item.isSameAs(currentItem);

						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);

							// Reset playlist items with a saved item that is deleted
							if (cacheItem.saved) {
								// A saved entry is kept only when sync is on and its file exists
								// at the local path; otherwise it is marked unsaved.
								boolean keep = (sync && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists());

								if (!keep) {
									audioCacheService.setSaved(uri, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = (sync && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists());

								// A DOWNLOADED entry becomes saved when its file is kept and is
								// reset to NONE otherwise; both count as a change.
								if (keep) {
									audioCacheService.setSaved(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								playlistChanged = true;
							}

							CacheItem.CacheState state = cacheItem.state;

							// Download queued items; stop playing/streaming states of other tracks
							if (downloadEnqueued && state == CacheItem.CacheState.QUEUED) {
								// Queued items are enqueued again only if downloadable and not
								// live; PLAYING or STREAMING on any other track is set to STOPPED.
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !isCurrentItem) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}

						// Set the state of the current track from the audio service
						if (samePlaylist && isCurrentItem) {
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (radio.audioService.isPlaying()) {
								audioCacheService.setStatus(uri,
									radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
									CacheItem.CacheState.PLAYING);

								playlistChanged = true;
							}
							else if (radio.audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);

								playlistChanged = true;
							}
						}
					}
				}
			}
			else {
				// The service is not running => only check saved and downloaded items
				int count = radio.playlist.size();

				// Without a service only saved and downloaded entries are checked, with the same
				// keep rules.
				for (int i = 0; i < count && !isCancelled(); i++) {
					AudioItem item = radio.playlist.getItem(i);

					if (item != null) {
						String uri = item.uri;

						if (audioCacheService.isCached(uri)) {
							CacheItem cacheItem = audioCacheService.getCacheItem(uri);

							if (cacheItem.saved) {
								boolean keep = (sync && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists());

								if (!keep) {
									audioCacheService.setSaved(uri, false);
									playlistChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = (sync && audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audioCacheService.getLocalPath(cacheItem.fileName)).exists());

								if (keep) {
									audioCacheService.setSaved(uri, true);
								}
								else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}

								playlistChanged = true;
							}
						}
					}
				}
			}

			// The result is handed to onPostExecute.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread and redraws the list only when not cancelled and something
			// changed.
			Boolean playlistChanged = (Boolean) result;

			if (!isCancelled() && playlistChanged) {
				if (radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.
						recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
