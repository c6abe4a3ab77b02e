/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending action intents to a bound AudioService. A bound AudioCacheService keeps a cache state
 * for each item. A background CacheSyncTask reconciles those states with the files on disk and
 * with what the service is playing. The playlist is either built directly from resource arrays or
 * loaded and expanded through Radio92601_PlaylistManager, whose results arrive as local broadcasts
 * and are then handed to the audio service. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it. Context menu choices are routed by group id to playback,
 * download, sharing, a track-info dialog and ringtone setting; the ringtone path crosses a
 * settings screen and a runtime permission prompt, keeping its request in the pendingPermission
 * fields meanwhile.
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
import android.support.v4.view.MenuItemCompat;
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

public class Radio92601 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	// Activity fields
	// ===============

	private static boolean verboseLogging = true;
	/**
	 * Static, so every instance of the activity shares one helper; it is read only by
	 * isParentReachable.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * -1 means the accent colour has not been resolved yet. onCreate fills it from the theme once,
	 * and the share paths pass it to AppInfo.getName.
	 */
	int accentColor = -1;
	private int toolbarColor;
	// Pending permission request: request type and track index
	private int pendingPermissionType = -1;
	/**
	 * Together with pendingPermissionType, this carries one ringtone request (type 1 ringtone, 2
	 * notification, 3 alarm, plus the track index) across the write-settings screen and the
	 * runtime permission prompt. -1 in both fields means nothing is pending. Every deny, cancel or
	 * permission result resets both fields.
	 */
	private int pendingPermissionIndex = -1;
	private LocalBroadcastManager broadcastManager;
	// Audio Views
	protected RecyclerView recyclerView;
	// Music controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Mirrors the last text passed to setTrackTitle. It survives rotation through the instance
	 * state and is compared with R.string.no_track to decide whether a stop clears the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerMode playerMode = PlayerMode.STREAM;
	private Toast toast = null;
	/**
	 * Default tint for the control buttons and texts until applyToolbarColors replaces it with a
	 * theme or swatch colour.
	 */
	private int tintColor = 0xDFFFFFFF;
	private int toolbarTintColor = 0xDFFFFFFF;
	// audio service
	private AudioService audioService;
	private boolean serviceBound = false;	// true while the service is bound to us
	/**
	 * Set as soon as bindService is requested and cleared only in onStop. This stops a second
	 * onStart from binding again while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	// audio caching service
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound = false;
	// broadcast receivers
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	// Playlist and playlist service fields
	private Playlist playlist;
	/**
	 * Computed from the track resource arrays through Playlist.isExpandable. It chooses between
	 * loading through the playlist manager and building the list directly from resources. It also
	 * decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;	// do we need to expand the playlist?
	/**
	 * Taken from the launch intent on first creation, but onCreate clears it again right away, so
	 * only autoPlayTrack can trigger autoplay from the intent.
	 */
	private boolean autoPlayPending;
	/**
	 * Track to start once both the service and the playlist are available. It is consumed by
	 * whichever of onServiceConnected or refreshPlaylistView gets there first, and is then reset
	 * to -1.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * True when refresh progress was asked for before the options menu created refreshMenuItem;
	 * onCreateOptionsMenu replays the request.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the options menu keeps its refresh item; it is saved with the instance
	 * state.
	 */
	private boolean needRefresh;
	protected LinearLayoutManager layoutManager;

	// Track info
	boolean showingTrackInfo;
	/**
	 * Inflated by onCreateDialog(2) and kept so that onPrepareDialog can fill its fields and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	private CacheEvents trackInfoLoader;
	/**
	 * Item whose info is being looked up. It is set before showDialog(3), because onPrepareDialog
	 * for dialog 3 reads it to start the lookup. It is parcelled into the instance state so
	 * onCreate can tell that a lookup was interrupted.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask pendingTrackInfoTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// AsyncTask for syncing AudioCacheService state with AudioService state
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean>
	{
		/**
		 * The creator assigns this activity before calling execute; doInBackground then reads the
		 * activity's playlist and service fields directly from the worker thread.
		 */
		Radio92601 activity;

		/**
		 * Walks every playlist item and corrects its cache entry. With the audio service bound, it
		 * also aligns the current track's entry with the player state and stops entries left over
		 * from other tracks. The result says whether any entry changed, so onPostExecute knows
		 * whether to redraw the list.
		 */
		protected final Boolean doInBackground(Object... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both preferences are read once per run, so a preference changed mid-walk applies
				// only to the next sync.
				boolean cacheForever = CachePrefs.isCacheEnabled();
				boolean resumeQueued = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {	// while service is active
					// When the service holds a different playlist, AudioItem.empty() is used as
					// the service track. The check before the status update below also requires
					// haveThisPlaylist, so no item is treated as current in that case.
					boolean haveThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceTrack = haveThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int nItems = activity.playlist.size();
					for (int i = 0; i < nItems; ++i) {
						// Checked on every item, so the cancel(true) in onStop ends the walk at
						// the next item boundary.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean thisIsCurrentTrack = item.isSameAs(serviceTrack);
							if (activity.audioCacheService.isCached(uri)) {	// if the uri is cached,
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved entry keeps its flag only while permanent caching is on
								// and its named file still exists on disk. Otherwise the flag is
								// cleared and the item counts as changed.
								if (cacheItem.saved) {
									// uri is marked to be kept
									boolean isCached = cacheForever && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									if (!isCached) {
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry that is not yet saved is promoted to
									// saved if its file is present and caching is on; otherwise
									// its status falls back to NONE. Both branches count as a
									// change.
									boolean isStuck = cacheForever && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									if (isStuck) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// Read from the same cacheItem that was fetched above, after any
								// corrections made to it.
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are restarted only when the auto-download
								// preference is on, and never for live streams or items that
								// cannot be downloaded.
								if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
									// Start or restart download queued item
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// An entry still marked PLAYING or STREAMING for a track the
									// service no longer plays is set to STOPPED. For example,
									// track 2 stays marked playing after the service moves to
									// track 3, so track 2 is stopped here.
									if (!haveThisPlaylist || !thisIsCurrentTrack) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused. A stopped service leaves the
							// entry as it is.
							if (haveThisPlaylist && thisIsCurrentTrack) {
								// If the audio service is playing,
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}

							}
						}
					}
				} else {				// service not active:
					//	Check cached items to see if we should evict them
					int nItems = activity.playlist.size();
					// Without a bound audio service, only the saved and downloaded checks run
					// here; playing states and queued downloads are left untouched.
					for (int i = 0; i < nItems; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri)) {	// if the uri is cached,
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved) {	// uri is marked to be kept
									boolean isCached = cacheForever && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									if (!isCached) {
										activity.audioCacheService.setSaved(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isStuck = cacheForever && activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists();
									if (isStuck) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		protected final void onCancelled() {
		}

		protected final void onPostExecute(Boolean changed) {
			// The adapter is redrawn only when a change was made and the task was not cancelled,
			// because onStop may already have torn the activity down.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Service

	// ServiceConnection object for connecting to the service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		/* When the service is connected (it's bound), set these values. */
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes out of the binder's serviceRef, which can yield null; the checks
			// below skip the playlist work in that case.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist checks, so the controls show the service's current state as
			// soon as the bind completes.
			syncPlaybackUi();

			// The blink is restarted here because onStop stops it, and a service that stayed
			// paused while the activity was hidden must blink again.
			if (audioService != null && isServicePlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinkController != null) {
						blinkController.start();    // start blink timer for pause
					}
				}
			}
			// If the service has no playlist, it is given this one with autoplay off. If it
			// already holds the same playlist, the activity adopts the service's instance, so its
			// current index and player state come from the service, and the adapter is pointed at
			// it. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending autoplay is consumed here, once the playlist is known to be attached.
				// A specific track takes priority over the flag, which starts track 0.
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

		/* When the service is disconnected (it's unbound), set these values. */
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference stays as it was until
			// onDestroy.
			serviceBound = false;
		}
	};

	// ServiceConnection object for connecting to the cache service.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		/* When the service is connected (it's bound), set these values. */
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The service is switched to the shared cache file, and then the activity-specific
			// file is merged into it and deleted.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92601_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio92601.this;
			cacheSyncTask.execute();
		}

		/* When the service is disconnected (it's unbound), set these values. */
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The loader is dropped together with the connection.
			trackInfoLoader = null;
		}
	};

	// Handle UI on main thread
	private final Handler handler = new Handler();

	@SuppressWarnings("FieldCanBeLocal")
	private int displayRotation = -1;

	// Blink the current time text while paused
	private boolean titleBlinkState = false;
	/**
	 * Each tick shows or hides the time text and flips titleBlinkState, so consecutive ticks
	 * alternate between visible and invisible. The tick interval is up to BlinkTimer. Stopping the
	 * blink is always followed by forcing the text visible, so it never stays hidden.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
				titleBlinkState = !titleBlinkState;
			}

		}
	});

	// Update the seek bar or current time text
	private Runnable positionUpdater = new Runnable() {
		// Reads the service position and shows it, using 0:00 when the service reports -1. It
		// reposts itself every 1000 ms while the service is playing. Posting goes through
		// whichever view is available: the seek bar if found, otherwise the time text.
		// syncPlaybackUi starts the chain.
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeText(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// If still playing, post again in 1 second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormat.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					// If still playing, post again in 1 second
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	// Activity methods

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored; any other position starts that track through playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Each entry carries the action in its group id and the track index in its item id, and
		// onContextItemSelected decodes both. The track-info entry (group 6) is offered only when
		// the item exists. The ringtone entry also requires isNonGsmDevice to be true, which holds
		// unless the telephony service reports no phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isNonGsmDevice()) {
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
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92601_activity_title);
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
		// The "material" key is passed to the shared navigation helper as is.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used by showWriteSettingsDialog. The result code is ignored,
		// because canWriteSettings is checked again directly. If it now passes, the stored
		// ringtone request continues into the storage-permission step; otherwise the request is
		// dropped.
		if (requestCode == 50) {	// back from write settings permission request
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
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
			// Play gives the service this playlist and sends its play action with the playlist's
			// current index, or 0 with no playlist.
			if (id == R.id.play) {        // Start or resume player
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {        // Pause player
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {        // Stop player
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {        // Previous track
				// Previous and next go through the service only while it plays this playlist.
				// Otherwise the local playlist cursor moves and the list is redrawn, so the next
				// play starts from the new position.
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {        // Next track
				if (isServicePlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {        // Toggle shuffle mode
				// Toggles between SHUFFLE and SEQUENTIAL, starting from the mode getPlaylistOrder
				// reports, and confirms the new mode with a toast.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {        // Toggle repeat mode
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist or no
				// mode set, it counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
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
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index set in onCreateItemContextMenu; -1 marks an item that
		// is passed on to the base class.
		int index = item.getItemId();    // id used to hold track list index
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Each case that ends in break reaches the final return true, so every known group reports
		// the item as handled even when its conditions failed. Only unknown groups reach the base
		// class.
		switch (group) {
			// Deletes the cached copy directly when the cache service is bound; otherwise the
			// DELETE action intent starts the service to do it.
			case 19:    // Delete from cache
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// If the item is the service's current track, the service is reset before the stored
			// resume position is set to 0. For any other item, only the stored position is reset,
			// and only when the cache service is bound.
			case 18:    // Stop if current and reset the cached resume position
				if (audioService != null && playlist != null) {
					boolean keepCached = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
						}
						keepCached = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							keepCached = true;
						}
					}
					// The list is redrawn only when a position was actually reset, so the row can
					// show its new progress.
					if (keepCached) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Stop and pause (16) act only when the chosen row is the current track of the
			// playlist that the service holds.
			case 17:	// Stop item if it is ours and it's playing
				if (audioService != null && playlist != null) {
					boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (canStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			case 16:	// Pause item if it is ours and it's playing
				if (audioService != null && playlist != null) {
					boolean canPause = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (canPause) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null,
								this,
								audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			// 15 falls through to 14, so both start the chosen track.
			case 15:
				//	Long-press also starts playing item.
			case 14:	// Play item
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 12:    // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
								return true;
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
					}
				}
				break;
			// Download-then-play builds a PLAY intent for AudioService carrying the index, player
			// type, playlist id, manager prefix and title. It wraps that intent in a PendingIntent
			// and gives it to the cache service, so playback starts when the download ends. Live
			// streams and items that cannot be downloaded are skipped.
			case 11:    // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()) {
						if (!audioItem.source.isLiveStream()) {
							// Two separate RequestCodes.next() values are drawn: one for this play
							// PendingIntent and one for the playlist-load PendingIntent nested
							// inside it.
							int code = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String trackName = audioItem.title;
							Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY",
									null, this, AudioService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
									Radio92601_PlaylistManager.getActionPrefix());
							if (trackName != null && !trackName.isEmpty()) {
								intent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackName);
							}
							// The nested load intent points the service at the saved playlist
							// file, so it can rebuild the playlist if needed when the autoplay
							// fires.
							Intent load = Radio92601_PlaylistManager.createLoadIntent(
									this, "Radio92601_playlist.json");
							intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(), load, 0));
							// If no PendingIntent can be made, the user gets an error toast and
							// the menu item still counts as handled.
							PendingIntent pendingIntent = PendingIntent.getService(this, code, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
									intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(intent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Only records the item and opens progress dialog 3; the lookup itself starts in
			// onPrepareDialog. The group returns true even when no item was found.
			case 6:	// Get track meta data
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingTrackInfoItem = audioItem;	// for onPrepareDialog()
						showDialog(3);                    // 3 == progress
					}
				}
				return true;
			case 4:	// Share the track
				// The share text comes from describeTrack. If it is empty, the app name fills in.
				// A null item or a null playlist produces a toast and no intent, and the code then
				// falls to the final return true.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String shareString = describeTrack(audioItem);
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			// Groups 3, 2 and 1 share one flow: if the app may already write system settings, go
			// straight to the storage-permission step; otherwise ask first through the
			// write-settings dialog. Each group acts only while its allow flag is set.
			case 3:	// Set selected item as alarm sound
				if (alarmSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, index);
					} else {
						showWriteSettingsDialog(3, index);
					}
					return true;
				}
				break;
			case 2:	// Set selected item as notification sound
				if (notificationSoundAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, index);
					} else {
						showWriteSettingsDialog(2, index);
					}
					return true;
				}
				break;
			case 1:	// Set selected item as ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, index);
					} else {
						showWriteSettingsDialog(1, index);
					}
					return true;
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Local broadcasts from the audio, ringtone and playlist services arrive through this
		// manager; onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio92601_activity_title);
		// The control bar is a ViewStub filled with radio_controls. With the inflated id set to
		// NO_ID, the inflated root keeps the id from its own layout.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		// The fields are still null on creation, so the buttons are always looked up here and
		// wired to onClick.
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
		boolean needTrackInfo = false;
		// Resolved only while still -1, so it is fetched from the theme once per instance.
		if (accentColor == -1) {
			accentColor = AppInfo.getThemeColor(this);
		}
		// Restores the track-info and refresh state written by onSaveInstanceState, key for key. A
		// parcelled pending item shows that a lookup was interrupted, and that forces a fresh
		// playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				needTrackInfo = true;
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Intent extras are read only on first creation, so a recreated activity does not replay
		// the autoplay request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoPlayPending = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three start paths. While the playlist manager is still loading or expanding, the
		// activity only reattaches and waits for its broadcast. An expandable playlist is loaded
		// from the saved file through the manager. Otherwise the playlist is built directly from
		// the resource arrays and shown at once.
		if (Radio92601_PlaylistManager.isLoadingOrExpanding(this)) {
			// We're re-attaching to the playlist manager
			if (savedInstanceState == null) {
				// We are starting for the first time
				playlistExpandable = Playlist.isExpandable(
						this, R.array.Radio92601_track_types, R.array.Radio92601_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio92601_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		} else {
			// Not loading or expanding:
			// We've just started or playlist task is done or cancelled.
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Radio92601_track_types, R.array.Radio92601_track_files);
			if (playlistExpandable) {
				needRefresh = true;                    // show refresh action if we can expand
				boolean forceRefresh = showingTrackInfo || needTrackInfo; // (true if we had a track info dialog)
				// An interrupted track-info dialog passes 0 as the maximum age. Otherwise the age
				// is 86,400,000 ms, which is 24 × 60 × 60 × 1000.
				loadPlaylistFile(forceRefresh ? 0 : 86400000); // 1 day
			} else {
				// Uses the same path, modes and id as expandPlaylist, so both ways of building the
				// list give it the same identity fields.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio92601/radio_playlist_459998_260045_92601";
				Playlist.PlaylistExpander withResources = expander
						.fromResources(this, R.array.Radio92601_track_files,
								R.array.Radio92601_track_titles,
								R.array.Radio92601_track_descriptions,
								R.array.Radio92601_track_types);
				withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withResources.shuffleMode = getPlaylistOrder();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				// The id is this class's name, the same value expandPlaylist uses.
				withResources.id = getClass().getName();
				playlist = withResources.build();
				refreshPlaylistView();
			}
		}
		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 tells applyToolbarColors to take the text colour from the toolbar theme;
		// onToolbarSwatchReady later passes a real colour.
		int defaultToolbarColor = -1;
		applyToolbarColors(defaultToolbarColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog 2 shows the track info and dialog 3 shows lookup progress; other ids go to the
		// base class.
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new
								   DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int id) {
										   // Both the OK button and cancel clear showingTrackInfo,
										   // so the dialog is not restored after a rotation once
										   // the user has closed it.
										   showingTrackInfo = false;
									   }
								   })
						.setOnCancelListener(new
								   DialogInterface.OnCancelListener() {
									   @Override
									   public void onCancel(DialogInterface dialog) {
										   showingTrackInfo = false;
									   }
								   })
						.create();
				break;
			case 3:    // loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and forgets
						// its item. Removing dialog 3 discards the dialog so the next request
						// creates a new one. This happens only while a task is recorded.
						if (pendingTrackInfoTask != null) {
							pendingTrackInfoTask.cancel(true);
							pendingTrackInfoTask = null;
							pendingTrackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is either forced into the toolbar with its icon or removed completely.
		if (shareMenuVisible) {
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
		// The refresh item is kept only when needRefresh is set. Its reference is stored so
		// updateRefreshAction can expand it, and an earlier progress request is replayed now that
		// the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {	// Only if playlist is actively expanding
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflated menu to the base-class overload with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// A running lookup is cancelled so it cannot call back into a destroyed activity.
		// Unbinding is not done here, because onStop already did it.
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handled stays false for the shuffle items, so the base class also sees them after the
		// mode is applied.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh:	// Refresh item list
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_on:	// Shuffle items
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:	// Don't shuffle items
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:	// Don't repeat current song or list
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:	// Repeat current song
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:	// Repeat playlist
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:	// Share currently playing song
			{
				String shareString = "";
				// While the service has a track, its now-playing text forms the share text, unless
				// it is empty or equals the no_track string, and a remote item's uri is appended.
				// For example, "Song A" from a remote stream gives the listening_to text for "Song
				// A", then a space and the stream uri.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (shareString.length() > 0) {
								shareString += " ";
							}
							shareString += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareString = describeTrack(playlist.getCurrentItem());
				}
				// With neither a service track nor a current playlist item, the app name is shared
				// instead.
				if (shareString.length() == 0) {
					shareString = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(shareIntent);
			}
			handled = true;
			break;
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list scroll position and the playlist's player state and current track are written
		// on every pause, so refreshPlaylistView can restore the scroll position later.
		savePlaybackState();
		// Set back to false so that only a configuration change arriving after this pause marks
		// the instance as retained.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Insert track info into dialog.
				TextView tv = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				// The title falls back to the track_has_no_title string when no title was found.
				if (tv != null) {
					String titleText;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText = trackInfoTitle;
					} else {
						titleText = getString(R.string.track_has_no_title);
					}
					tv.setText(titleText);
				}
				// Artist, album, year, shoutcast and description all follow the same rule: the
				// heading, divider and text are shown when the value is non-empty and hidden with
				// GONE otherwise, so empty sections take no space.
				View headerView = this.trackInfoView
						.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView
						.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null
						&& trackInfoArtist.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = this.trackInfoView
						.findViewById(R.id.album_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null
						&& trackInfoAlbum.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = this.trackInfoView
						.findViewById(R.id.year_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null
						&& trackInfoYear.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				headerView = this.trackInfoView
						.findViewById(R.id.description_heading);
				lineView = this.trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (headerView != null) {
						headerView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so that it runs after the dialog has laid out the
						// description; it restores the offset saved before a rotation, or 0 for a
						// fresh lookup.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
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
					if (headerView != null) {
						headerView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) { // get track info
			// Start the task; the track info dialog is shown when it delivers a result.
			final AudioItem audioItem = pendingTrackInfoItem;
			// Chooses the lookup by source. For a live stream whose uri differs from lastBadHtml,
			// MetadataFetchTask runs. For a live stream equal to lastBadHtml, the dialog opens at
			// once with an empty result. For an asset, AssetInfoTask reads the packaged file. For
			// anything else, UrlInfoTask reads the uri.
			if (audioItem != null) {
				if (audioItem.source.isLiveStream()) {
					// hasNewBadHtml is true for any non-null uri other than the stored
					// lastBadHtml.
					if (hasNewBadHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						MetadataFetchTask.LookupListener listener = new SourceSelectListener(this, audioItem);
						MetadataFetchTask task = new MetadataFetchTask(listener);
						pendingTrackInfoTask = task;
						task.execute(new String[]{audioItem.uri});
						return;
					}
					// showTrackInfo clears the pending fields and posts the dialog switch, so
					// returning here leaves no task running.
					showTrackInfo(audioItem, LookupResult.empty());
					return;
				}
				// Try to get Android MetaData or Shoutcast info
				pendingTrackInfoItem = audioItem;
				TrackInfoListener callback = new Radio92601TrackInfoCallback(this, audioItem);
				// The listener is shared by both the asset task and the url task; it reports back
				// to this activity with the item.
				if (audioItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					pendingTrackInfoTask = task;
					try {
						//	Playlist folder is relative to the assets folder, uri too.
						String uri = audioItem.uri;
						String folderPath = playlist != null ? playlist.folder : null;
						// The asset path joins the playlist folder and the uri. For example,
						// folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
						// folder leaves just "a.mp3".
						String path = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTrackInfoTask = null;
						pendingTrackInfoItem = null;
						// The failed asset lookup still opens the dialog, without tags,
						// outside the current dialog callback.
						if (handler != null) {
							// The pending fields are cleared before the fallback is posted, so the
							// progress dialog's cancel listener finds no task to cancel.
							handler.post(new TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}
				UrlInfoTask task = new UrlInfoTask(callback);
				pendingTrackInfoTask = task;
				task.execute(new String[]{audioItem.uri});
				return;
			}
			// With no item there is nothing to look up. The progress dialog is removed, and the
			// failure told, after this prepare call returns.
			if (handler != null) {
				handler.post(new TrackInfoErrorTask(this));
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes 1 to 3 are the ringtone types that setRingtoneWithPermission passed to
		// requestPermissions. Each maps to its RingtoneManager type, and only the first grant
		// result is checked.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneType(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, including ones the base class handled, so a stale
		// request never carries over.
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;

	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart. The manager's stored status decides:
		// EXPANDED expands again, SAVED reloads the file with a one-day maximum age, and any other
		// status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			// The ad state is reset before the playlist is re-read.
			PlaylistStatus status = Radio92601_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000);    // 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		//	Fields were restored in onCreate().
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is keeping this instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when a lookup is in flight, so its absence on restore
		// means no lookup was running.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		//	Save scroll position of track info dialog, if any
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read live from the open dialog. When no dialog is showing, the
			// key is left out, and onCreate restores 0.
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerMode(this);

		// The bind intent carries the START action and player type 3. BIND_AUTO_CREATE creates the
		// service if it is not running yet.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null,
					this,
					AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound separately. Its connection callback starts the cache sync, so
		// each time the activity becomes visible it reconciles the cache again.
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created only while its field is null. onStop unregisters all three and
		// nulls them, so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Uses whatever audioService reference is still held from before, since neither onStop nor
		// a disconnect clears it; onServiceConnected runs the same sync once the new bind
		// completes.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop, unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Radio92601_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelling the sync task first stops its walk at the next item, before the services it
		// reads are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also clears serviceBinding, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// These views are nulled so the next setTrackTitle and updater calls look them up again
		// with findViewById.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (blinkController != null && currentTimeView != null) {
			// The blink is stopped and the time text forced visible, so a hidden phase never
			// lingers while the activity is not shown.
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means the swatch produced no colour; the control bar background keeps its colour, but
		// the text colour is still applied.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout toolbar2 = (LinearLayout) findViewById(R.id.music_controls);
			if (toolbar2 != null) {
				toolbar2.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// required: specify your main content view
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// static methods
	// ==============
	private static String analyticsEventName() {
		// Evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	// Non-activity classes
	// ====================
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone-service broadcasts are received so they are consumed, but neither
			// needs any action.
			String action = intent.getAction();

			// Ringtone results need no handling here.
			if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds a playlist with the same path, modes and id as onCreate and hands it to the manager
	 * through the static setCurrentPlaylist slot before starting the EXPAND action. The manager
	 * gets the resource array ids and the file name, and SAVE_AFTER_EXPANDING asks it to write the
	 * result. The outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio92601_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92601/radio_playlist_459998_260045_92601";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio92601_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92601_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92601_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92601_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92601_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92601_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Refresh progress is shown at once, or recorded until the menu exists; PLAYLIST_EXPANDED
		// or an ERROR_EXPANDING status hides it again.
		updateRefreshAction();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the playlist from resources.
	 */
	private void loadPlaylistFile(long maxAgeMillis) {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.LOAD", null,
				this, Radio92601_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92601_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.action.SAVE", null, this,
				Radio92601_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92601_playlist.json");
		// The playlist travels through the same static slot as in expandPlaylist, and is set
		// before the service starts so the SAVE action finds it.
		Radio92601_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Records the first fully visible row, or 0 when none is fully visible, for example
			// during a partial scroll; refreshPlaylistView scrolls back to it.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			// Uses the activity's own preference file, separate from the shared file that
			// getPlaybackPreferences returns.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						String savedPlayerState = playlist.playerState.name();
						int savedCurrentTrack = playlist.getCurrentIndex();
						editor.putString("playerState", savedPlayerState);
						editor.putInt("currentTrack", savedCurrentTrack);
					}
					// commit writes synchronously, so the values are on disk before the pause
					// finishes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Named file shared by the shuffle and repeat settings that setShuffleMode and setRepeatMode
	 * write.
	 */
	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Stores the request before showing the dialog. OK opens the system write-settings screen with
	 * request code 50, which onActivityResult handles. Cancel, dismissal or any other button
	 * clears the request.
	 */
	private void showWriteSettingsDialog(final int ringtoneType, int trackIndex) {
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Launch app settings and allow changing of ringtones
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri is built from a fixed package name string rather than
						// from the running package.
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; cancelling the
	 * dialog goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message,
											  DialogInterface.OnClickListener clickListener,
											  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void showToast(String message) {

		if (message != null && message.length() > 0) {
			// A single Toast is reused, so a rapid series of mode toggles replaces the text
			// instead of queuing several toasts.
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
	 * Builds the title plus a bracketed detail part, appends the uri for remote items and wraps
	 * the result in the listening_to string. For example, title "Song", album "A", no artist and
	 * year "1999" give "Song (A, 1999)". An item without a title uses its uri alone, and a null
	 * item wraps an empty description.
	 */
	private String describeTrack(AudioItem info) {
		String trackDescription = "";
		if (info != null) {
			String trackTitle = info.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = info.album;
				String trackArtist = info.artist;
				String trackYear = info.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				trackDescription = trackTitle;
				String details = "";
				// The details appear in the order album, artist, year, with commas only between
				// the parts that are present; with none present, no brackets are added.
				if (hasAlbum || hasArtist || hasYear) {
					details += " (";
					if (hasAlbum) {
						details += trackAlbum;
						if (hasArtist) {
							details += ", " + trackArtist;
						}
						if (hasYear) {
							details += ", " + trackYear;
						}
					} else if (hasArtist) {
						details += trackArtist;
						if (hasYear) {
							details += ", " + trackYear;
						}
					} else if (hasYear) {
						details += trackYear;
					}
					details += ")";
				}
				trackDescription += details;
				if (info.isRemote()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += info.uri;
				}
			} else if (info.uri != null && info.uri.length() > 0) {
				trackDescription = info.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Returns true for any non-null uri that differs from lastBadHtml; it does not change
	 * lastBadHtml itself.
	 */
	private boolean hasNewBadHtml(String uri) {
		boolean hasNewHtml = false;
		if (uri != null && !uri.equals(lastBadHtml)) {
			hasNewHtml = true;
		}
		return hasNewHtml;
	}
	/**
	 * Volatile, since lookup callbacks may read it off the main thread. It is restored in onCreate
	 * and written back in onSaveInstanceState.
	 */
	volatile String lastBadHtml;

	// The steps of a lookup that the track-info helpers take on this activity.
	void clearTrackInfoLoading() { pendingTrackInfoTask = null; pendingTrackInfoItem = null; }
	void updateTrackInfoText() { trackInfoScrollY = 0; }
	/**
	 * Invalidating the options menu makes onCreateOptionsMenu run again and rebuild the share and
	 * refresh items.
	 */
	void refreshTrackInfoView() { supportInvalidateOptionsMenu(); }

	/**
	 * May be called from a lookup callback, so all dialog work is posted to the handler. The
	 * handler was created with the activity and therefore runs on the main thread. The pending
	 * fields are cleared immediately, so a late cancel of the progress dialog finds no task.
	 */
	void showTrackInfo(final AudioItem audioItem, final LookupResult metaData) {
		// The result counts as real only when it is non-null and not the shared
		// LookupResult.empty() instance, compared by reference.
		final boolean hasMetaData = metaData != null && metaData != LookupResult.empty();
		pendingTrackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new
								 // Update the dialog on the UI thread
								 Runnable() {
									 public void run() {
										 // The progress dialog is removed before dialog 2 is
										 // shown, so the two never stack.
										 removeDialog(3);
										 if (hasMetaData) {
											 String lineSep = System.getProperty("line.separator");
											 String title = metaData.getSongTitle();
											 // A live song title is appended after a blank line.
											 // For example, item "Station" and song "Song" give
											 // "Station", two line separators, then "Song".
											 if (title.length() > 0) {
												 trackInfoTitle = audioItem.title + lineSep + lineSep + title;
											 } else {
												 trackInfoTitle = audioItem.title;
											 }
											 // A status of 0 shows the offline string and any
											 // other value shows the online one; the listener,
											 // peak, maximum and bitrate lines follow, each on its
											 // own line.
											 String status = getString(metaData.status == 0
													 ? R.string.metadata_status_offline : R.string.metadata_status_online);
											 trackInfoShoutcast = status + lineSep + getString(R.string.metadata_current_listeners,
													 metaData.currentListeners, metaData.uniqueListeners)
													 + lineSep + getString(R.string.metadata_peak_listeners, metaData.peakListeners)
													 + lineSep + getString(R.string.metadata_max_listeners, metaData.maxListeners)
													 + lineSep + getString(R.string.metadata_bitrate, metaData.bitrate);
										 } else {
											 trackInfoTitle = audioItem.title;
											 trackInfoShoutcast = "";
										 }
										 trackInfoArtist = "";
										 trackInfoAlbum = "";
										 trackInfoYear = "";
										 trackInfoDescription = audioItem.description;
										 trackInfoScrollY = 0;
										 showingTrackInfo = true;
										 showDialog(2);    // 2: display track info
										 hasNewBadHtml(audioItem.uri);
									 }
								 }
			);
		}
	}

	// Receivers and UI updaters
	// =========================
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service's playlist is the same as this one, so
			// another screen's player never changes these controls.
			if (!isServicePlayingPlaylist()) {
				return;	// only our playlist
			}
			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws when the extra is missing or names no state, so the service
				// must always send a valid state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					// Preparing shows the now-playing text, switches to the pause button, stops
					// any blink and sets the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Playing resyncs from the service, which also restarts the one-second
					// position updater, and makes sure the time text is visible.
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused swaps the play button back and starts blinking the time text until
					// playback resumes or stops.
					case Paused:
						updatePlayButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					// Stopped zeroes the seek bar and time and stops the blink. It clears the
					// title unless the title already shows the no_track string.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinkController != null) {
							if (currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
				}
				// The list is redrawn after every state change, so the rows reflect the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
				// The new position comes from the SEEK_POSITION extra, defaulting to 0, and
				// updates the seek bar when one exists and the time text in every case.
				int seekPosition = 0;
				if (seekBar != null) {
					seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text shows no_track. If the service has already
				// stopped and the title shows real text, the title is cleared instead.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlayerState playerState = audioService.getState();
						if (playerState == AudioService.PlayerState.Stopped &&
								(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
							trackName = "";
						}
					}
				}
				setTrackTitle(trackName);
			} else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do: STATE_CHANGED covers track changes.
			} else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is set only while trackTitleView
	 * is null, which is the case after onStop or playTrack has nulled it. The time comes from the
	 * service position, 0:00 for -1, and the updater is posted one second later while playing.
	 */
	private void syncPlaybackUi()
	{
		if (audioService != null && isServicePlayingPlaylist()) {
			boolean active = audioService.hasTrack();
			if (active) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
				// Posting again while an earlier updater chain is still queued gives two chains,
				// each reposting every second.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(positionUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The time view is looked up lazily, and a missing view makes the call do nothing.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Collapses the refresh action and forgets any queued request, so a menu rebuilt later does
	 * not show progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * With no menu item yet, progressWhenReady records the request, and onCreateOptionsMenu calls
	 * back here once the item exists.
	 */
	private void updateRefreshAction() {
		// Show progress on the refresh item, or remember to do so once it exists
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * The order comes from this playlist, else from the service, else defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode playlistOrder = null;
		if (playlistOrder == null) {
			if (playlist != null) {
				playlistOrder = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistOrder = audioService.getShuffleMode();
			}
		}
		if (playlistOrder == null) {
			playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return playlistOrder;
	}

	// Shared button listeners and updaters
	// ====================================
	private void updatePlayButtons(boolean play) {
		// The pause button shows only when the caller says playing and the service holds this
		// playlist; in every other case the play button shows.
		boolean isPlaying = play && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isServicePlayingPlaylist() {
		boolean playingMine = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			playingMine = playlist.isSameAs(servicePlaylist);
		}
		return playingMine;
	}

	// utilities
	// =========
	private boolean canWriteSettings() {
		// Before API 23 (M), writing settings needs no runtime grant, so the check passes.
		boolean writeSettingsAllowed;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			writeSettingsAllowed = Settings.System.canWrite(this);
		} else {
			writeSettingsAllowed = true;
		}
		return writeSettingsAllowed;
	}

	// requestType: 1 ringtone, 2 notification sound, 3 alarm sound
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		// The request is stored first, because the dialog and the permission callback continue
		// from these fields rather than from the arguments.
		pendingPermissionType = requestType;
		pendingPermissionIndex = trackIndex;
		// Without storage permission, a rationale dialog is shown when Android asks for one, and
		// the permission is requested right away otherwise. The request code is the ringtone type
		// itself, which onRequestPermissionsResult maps back to a RingtoneManager type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The request code comes from the stored field rather than a local
							// copy; the negative button or a dismissal clears the stored request
							// instead.
							case DialogInterface.BUTTON_POSITIVE:
								// Request permission
								ActivityCompat.requestPermissions(Radio92601.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				};
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						clickListener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// With permission already held, the type maps straight to its RingtoneManager
				// constant and the stored request is cleared.
				case 1:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that there is a playlist, that the index
	 * is valid and that the item is not a live stream, with a toast for each failure. Only then is
	 * the item, its folder and the type handed to SetRingtoneService.
	 */
	private void setAsRingtoneType(int trackIndex, int ringtoneType) {
		String message;
		boolean mounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (mounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.source.isLiveStream()) {
						message = getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(ringtoneType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						// A ringtone is refused when isNonGsmDevice is false, which happens only
						// when the telephony service reports PHONE_TYPE_NONE. Notification and
						// alarm sounds skip this check.
						if (!isNonGsmDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist cursor, then fetches the item through the adapter. Only when the adapter
	 * has an item and a service reference exists is the play intent sent. If the service is not
	 * bound at that moment, the same intent is used to bind it; otherwise the UI is resynced at
	 * once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
		if (playlistAdapter != null) {
			item = (AudioItem) playlistAdapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Nulling the view makes the next syncPlaybackUi set the title from the service.
				trackTitleView = null;	// re-find it
				// Bind to the service if not bound.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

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
	 * Returns true unless the telephony service reports PHONE_TYPE_NONE; it also returns true when
	 * no TelephonyManager is available.
	 */
	private boolean isNonGsmDevice() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}

		}
		return hasPhone;
	}

	/**
	 * Maps the three RingtoneManager types to their display strings for error toasts. Any other
	 * value throws IllegalArgumentException; the callers here pass only the three types.
	 */
	private String ringtoneTypeName(int ringtoneType) {
		int messageRes;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				messageRes = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageRes = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageRes = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageRes);
	}

	private void applyToolbarColors(int textColor) {
		// -1 asks for the toolbar theme's text colour. If the theme attribute does not resolve
		// (0), tintColor keeps its previous value.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				tintColor = textColor;
			}
		} else {
			tintColor = textColor;
		}
		// toolbarTintColor starts from the tint and is then adjusted by the themed context when
		// the toolbar theme resolves.
		toolbarTintColor = tintColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), tintColor);
		}
		// The tint is applied as a SRC_IN colour filter on the play, pause and stop images and as
		// the text colour of the title and time views.
		ImageView btnImage = (ImageView) findViewById(R.id.play);
		if (btnImage != null) {
			btnImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		btnImage = (ImageView) findViewById(R.id.pause);
		if (btnImage != null) {
			btnImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(tintColor);
		}
		TextView trackTime = (TextView) findViewById(R.id.time_current);
		if (trackTime != null) {
			trackTime.setTextColor(tintColor);
		}
		btnImage = (ImageView) findViewById(R.id.stop);
		if (btnImage != null) {
			btnImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Hand a freshly loaded or expanded playlist to the audio service, keeping its current track
	private void attachPlaylistToService(Playlist newPlaylist) {
		// Hands a new playlist to the service without losing its place. If the service already
		// holds a playlist that matches neither the current one nor the new one, the service is
		// left untouched. Otherwise, when the lists differ, the service's current track is located
		// in the new list, and the player state is copied across before the new list is set.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.prepare();
				// When the old list matches the current playlist, no index search is needed, and
				// only the player state is carried over.
				if (!oldPlaylist.matches(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept when it still points at the service's current item.
					// Otherwise the item is searched in the new list, first as an object and then
					// by uri. For example, old index 4 pointing at a different item, with the
					// service item found at 2, sets index 2.
					int newTrack = oldPlaylist.getCurrentIndex();
					if (newTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							newTrack = newPlaylist.indexOf(serviceItem);
							if (newTrack == -1) {
								newTrack = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							newTrack = -1;
						}
					}
					// An index of -1 or one outside the list leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(newTrack)) {
						newPlaylist.setCurrentIndex(newTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();    // set from player
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service with
				// the old list; a service with no playlist also counts.
				boolean havePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the replacement, so the shuffle order carries over from the old
				// playlist or the service, while repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Radio92601_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					// The loaded playlist is written back through the manager right away.
					savePlaylist();
					if (havePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					boolean isPlaying = audioService != null && isServicePlayingPlaylist();
					if (isPlaying) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or stale file falls back to expanding from resources, and that
				// expansion saves the file again.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expansion updates the list like a load but does not save, because expandPlaylist
				// already asked the manager to save after expanding; the refresh progress is
				// hidden either way.
				boolean havePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist newPlaylist = Radio92601_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					if (havePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();		// refreshed
			} else if ("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving.
			} else if ("net.mivorio.dev260045.app459998.Radio92601.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name that matches no PlaylistStatus. Only
					// ERROR_EXPANDING changes the UI, by hiding the refresh progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}
		// The adapter is created on first use with this activity as context, click listener and
		// menu listener; later calls only swap the playlist inside it.
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92601);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the row savePlaybackState stored, or row 0 when none was stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Pending autoplay runs only with a service present. It plays when the service is stopped,
		// or when it is paused on a different playlist; a playing service is never interrupted.
		// The pending values are consumed either way, so they fire at most once.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean shouldPlay = false;
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(svcPlaylist);
				if (audioService.isStopped()) {
					shouldPlay = true;
				} else {
					if (audioService.isPaused()) {
						if (!isSameList) {
							shouldPlay = true;
						}
					}
				}
				if (shouldPlay) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean shouldPlay = false;
					Playlist svcPlaylist = audioService.getPlaylist();
					boolean isSameList = playlist.isSameAs(svcPlaylist);
					if (audioService.isStopped()) {
						shouldPlay = true;
					} else {
						if (audioService.isPaused()) {
							if (!isSameList) {
								shouldPlay = true;
							}
						}
					}
					if (shouldPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	// Shared methods
	// ==============
	private void setShuffleMode(Playlist.ShuffleMode order, String message) {
		// The new order is set on both this playlist and the service's playlist, then stored by
		// name under PLAYLIST_MODE; the toast is skipped for a null or empty message.
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Repeat mode reaches the service through its setter, is copied onto this playlist and is
		// stored by name under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
}
