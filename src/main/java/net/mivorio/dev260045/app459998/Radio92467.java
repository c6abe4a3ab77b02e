/*
 * Runs a screen that lists radio tracks and plays them through a bound AudioService. It keeps each
 * track's cache state in step with a bound AudioCacheService and leaves loading, expanding and
 * saving of the list to Radio92467_PlaylistManager. onStart binds both services and registers
 * three local broadcast receivers; onStop saves the list, cancels the cache sync task, unbinds and
 * unregisters. The service fields are therefore only set between those calls. The playlist field
 * is read by the UI, the service connection, the playlist-manager receiver and the background
 * CacheSyncTask, and it is replaced as a whole when a loaded or expanded list arrives.
 */
package net.mivorio.dev260045.app459998;

import android.Manifest;
import android.annotation.TargetApi;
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

public class Radio92467 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static MivorioActivity.NavigationHelper appChecker = new MivorioActivity.NavigationHelper();

	private LocalBroadcastManager localBroadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheMonitor;
	private Playlist playlist;
	private CacheSyncTask cacheTask;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the theme color, and the share
	 * fallbacks pass it to AppInfo.getName.
	 */
	int accentColor = -1;
	/**
	 * With pendingTrackIndex, holds a ringtone request (1 ringtone, 2 notification, 3 alarm) while
	 * the write-settings screen and the storage-permission prompt are open. -1 in either means
	 * nothing is pending, and both are reset after each outcome.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * One Toast is reused so that a new mode message replaces the previous one instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is requested, so onStart does not bind a second time while a connection is
	 * still pending; onStop clears it with serviceBound after unbinding.
	 */
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private int toolbarColor;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Only set when the menu is built while refreshNeeded is true; otherwise null, and a refresh
	 * spinner request is held in progressPending instead.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
	 * shows it and clears the flag.
	 */
	private boolean progressPending;
	/**
	 * Decides whether the options menu keeps the refresh item; saved and restored with the
	 * instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * True when the list comes from the playlist manager (load, expand, save) rather than being
	 * built straight from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshList starts track 0 once both a list and a
	 * service exist; it is cleared after use.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the framework asks for a retained non-configuration instance and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Flipped on each blink tick, so it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean titleVisible = false;
	private String statusText;
	/**
	 * Default text and tint colors, used until applyThemeColors resolves the toolbar theme's text
	 * color.
	 */
	private int textColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	/**
	 * Bound to the looper of the thread that creates the activity; used to run track-info results,
	 * fallbacks and error toasts from that thread's queue.
	 */
	private final Handler handler = new Handler();
	/**
	 * True while the track-info dialog (id 2) is up; its OK and cancel handlers clear it, and it
	 * is saved so the dialog can be refilled after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView, captured on save and reapplied when the
	 * dialog is prepared.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info strings from here to trackInfoDescription are filled by fillTrackInfo, shown
	 * by onPrepareDialog, and saved across recreation; an empty or null value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; it is parcelled on save, so onCreate treats a non-null
	 * value as a lookup to resume.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; the progress dialog's cancel handler and onDestroy cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewBadHtml; a live stream whose URL equals it skips the metadata fetch and
	 * shows empty info. Saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private int lastRotation = -1;		/* Last known rotation state */
	/**
	 * -1 means none. It is read from the launching intent only on first creation, and
	 * onServiceConnected or refreshList, whichever first sees both list and service, consumes it.
	 */
	private int autoPlayTrack = -1;		/* Track number to autoplay, if any */

	/**
	 * On connect, takes the service from the binder, brings the controls up to date, reconciles
	 * the screen's list with the service's list, and only then runs any pending autoplay, so
	 * playback starts on the agreed list.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceRef; the null checks that follow allow
			// for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			// A paused player on this list makes the elapsed time blink, matching the Paused
			// branch of the state broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service list that is the same list as ours is adopted, so index and
				// player state come from the service. A missing or empty service list is replaced
				// by ours, and a different non-empty list is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launching intent wins over autoPlayPending and clears
				// both, so it plays only once.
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
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at its cache file, folds this screen's own cache file
	 * into it, and starts the task that reconciles each track's cache state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// The switch comes before the merge, so "Radio92467_cache.dat" is merged and deleted
			// only after "audio_cache.dat" has been selected; both run on every connect.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92467_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheTask = new CacheSyncTask();
			// The task reads the list and both services through this reference from its background
			// thread.
			cacheTask.activity = Radio92467.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioCacheService keeps its last reference, so code that
			// tests it for null still sees the old service.
			cacheBound = false;
			cacheMonitor = null;
		}
	};

	/* Blinks the current time while paused */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				if (titleVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second while it plays, updating the seek bar when one is
	 * held and always the elapsed time; it stops rescheduling itself as soon as isPlaying returns
	 * false.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means no position is known. The seek bar still receives it, but the text
					// shows "0:00" rather than a formatted -1.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000L);
					}
					// Returning here stops the branch below, which has no seek bar, from running
					// and posting a second repeat for the same tick.
					return;
				}
				// The same update without a seek bar, with the repeat posted through the time view
				// instead.
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormat.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(positionUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Get the activity title as used for analytics reporting.
	 *
	 * @return the string to use for analytics
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		// Analytics title comes from the same string resource used for the toolbar title in
		// onCreate.
		return getString(R.string.Radio92467_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
		return appChecker.isReachable(this, "material");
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
	protected boolean isDetailActivity() {
		return false;
	}

	private static String getEventPrefix() {
		// Lower-casing the literal gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text: the title plus a bracketed, comma-separated list of whichever of
	 * album, artist and year are non-empty, in that order, then the URI for remote items. An
	 * untitled item uses its URI alone. Example: title "Song", no album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)". The result is always wrapped in R.string.listening_to,
	 * even when it stays empty.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String additionalInfo = "";

		if (audioItem != null) {
			String trackTitle = audioItem.title;

			if (trackTitle != null && trackTitle.length() > 0) {
				/* Append album, artist and year if any is present */
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean append = false;
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				additionalInfo = trackTitle;
				hasAlbum = (album != null && album.length() > 0) ? true : false;
				hasArtist = (artist != null && artist.length() > 0) ? true : false;
				hasYear = (year != null && year.length() > 0) ? true : false;
				// The opening bracket is only added when at least one part will follow, so a bare
				// title never ends in "()".
				if (hasAlbum || hasArtist || hasYear) {
					additionalInfo = trackTitle + " (";
					append = true;
				}

				if (append) {
					if (hasAlbum) {
						additionalInfo += album;
						if (hasArtist) {
							additionalInfo += ", " + artist;
						}
						if (hasYear) {
							additionalInfo += ", " + year;
						}
					} else {
						if (hasArtist) {
							additionalInfo += artist;
							if (hasYear) {
								additionalInfo += ", " + year;
							}
						} else if (hasYear) {
							additionalInfo += year;
						}
					}
					additionalInfo += ")";
				}

				/* URL? */
				if (audioItem.isRemote()) {
					String url = audioItem.uri;

					if (additionalInfo.length() > 0) {
						additionalInfo += " ";
					}
					additionalInfo += url;
				}

			} else {
				// An untitled item shows only its URI, and the remote-URI suffix above is not
				// added in this branch, so the URI never appears twice.
				String uri = audioItem.uri;

				if (uri != null && uri.length() > 0) {
					additionalInfo = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, additionalInfo);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean hasTelephony() {
		// A missing TelephonyManager is treated as having telephony, so only a reported
		// PHONE_TYPE_NONE turns the ringtone option off.
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions from the adapter are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the flag and a phone radio; setAsRingtone checks
			// telephony again before it starts the service.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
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
			int vid = view.getId();

			if (vid == R.id.play) {
				if (audioService != null) {
					// The service gets this screen's list before the play action, so the track
					// index in the intent refers to it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts from the list's current index, or from track 0 when there is no list.
					intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
				}
			} else if (vid == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (vid == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent =  new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent =  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null) {
							a.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (vid == R.id.indicator_shuffle) {
				/* Just toggle the state for now */
				Playlist.ShuffleMode mode = getShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (vid == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a list with no mode
				// counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

				if (playlist != null && playlist.repeatMode != null) {
					mode = playlist.repeatMode;
				}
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();

		if (index != -1) {
			int category = item.getGroupId();

			switch(category) {
				case 1:
					// Ringtone, notification and alarm share one path: with write-settings access
					// go straight to the storage-permission step, otherwise ask for that access
					// first. The number passed is the ringtone kind that later picks the
					// RingtoneManager type.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsAndSet(1, index);
						}
						return true;
					}
					break;

				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsAndSet(2, index);
						}
						return true;
					}
					break;

				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsAndSet(3, index);
						}
						return true;
					}
					break;

				case 4:
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								String trackText = buildNowPlayingText(audioItem);

								// Falls back to a message naming the app when the built text comes
								// out empty.
								if (trackText.length() == 0) {
									trackText = getString(R.string.listening_to,
											AppInfo.getName(this, accentColor));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT,
										trackText);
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

				case 6:	/* Track info */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							audioItem.source.isLiveStream();
							// The item is stashed for the progress dialog; preparing dialog 3
							// starts the actual lookup.
							trackInfoItem = audioItem;
							showDialog(3/*TRACK_INFO_PROGRESS*/);
						}
					}
					break;

				case 11:	/* Play (download) cached audio */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// Only downloadable, non-live items are handled. The download is given a
						// PendingIntent that plays this row through AudioService and carries a
						// second PendingIntent for loading the saved list file.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							// Each PendingIntent gets its own request code; extras do not
							// distinguish PendingIntents, so play intents for different rows would
							// otherwise resolve to the same one.
							int requestCode = RequestCodes.next();
							Playlist audioPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent playIntent = null;

							playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY",
									null, Radio92467.this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
							if (audioPlaylist != null) {
								playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", audioPlaylist.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
									Radio92467_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Radio92467_PlaylistManager.createLoadIntent(this, "Radio92467_playlist.json");
							playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
									RequestCodes.next(),
									loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound, the download is requested
								// directly; otherwise it is started through an intent carrying the
								// same URI and autoplay PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
									downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							return true;
						}
					}
					break;

				case 12:	/* Download audio */
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						// Queues a plain download with autoplay off, either through the bound
						// service or through a DOWNLOAD intent when it is not bound.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
							return true;
						}
					}
					break;

				case 13:
					if (playlist != null) {
						// Cancelling needs the bound cache service; without it the case breaks out
						// and the event is still consumed.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
					}
					break;

				case 14:	/* Play the track */
				case 15:	/* Play/pause the track */
					// Both ids play the row through playTrack, which sends the service its play
					// action with this index.
					playTrack(index);
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;

				case 16:	/* Pause the currently playing track */
					// Acts only when the service holds this list and the chosen row is its current
					// track.
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent =  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

							startService(intent);
							return true;
						}
					}
					break;

				case 17:	/* Stop the currently playing track */
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());

							startService(intent);
							return true;
						}
					}
					break;

				case 18:
					// Resets the stored progress to 0. For the current track of this list the
					// player is reset as well; for any other row only the cache progress is
					// cleared. The rows are redrawn only when something was changed.
					if (audioService != null && playlist != null) {
						boolean serviceUpdated = false;

						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							/* Stop the track and reset the player */
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUri(index), 0);
							}
							serviceUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(index), 0);
							serviceUpdated = true;
						}

						if (serviceUpdated) {
							RecyclerView.Adapter a = recyclerView.getAdapter();
							if (a != null) {
								a.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;

				case 19:	/* Delete downloaded audio */
					// Deletes the cached copy, either through the bound service or through a
					// DELETE intent carrying the URI.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
							return true;
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/* Set up the toolbar title */
		setToolbarTitle(R.string.Radio92467_activity_title);

		View controlsView = null;
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id, so later lookups of the controls and of
			// R.id.music_controls still resolve.
			stub.setInflatedId(View.NO_ID);
			controlsView = stub.inflate();
			if (controlsView == null) {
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

		final RecyclerView r = (RecyclerView)findViewById(R.id.recycler);
		recyclerView = r;
		// Row changes do not resize the RecyclerView itself, which lets it skip a layout pass on
		// updates.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		((RecyclerView)r).setLayoutManager(layoutManager);
		boolean handledState = false;

		if (accentColor == -1) {
			accentColor = AppInfo.getThemeColor(this);
		}

		if (savedInstanceState != null) {
			// handledState is true when a track-info dialog or lookup is being resumed; it makes
			// the load below pass an age of 0 instead of 24 hours.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			handledState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				handledState = true;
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
				// Puts the last title back on screen before the service reconnects.
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null && savedInstanceState == null) {
			// Read only on first creation, so recreation after a rotation does not start the track
			// again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is neither loading nor expanding, the track-type and file arrays decide
		// whether the list is expandable. Expandable lists load in the background and arrive
		// through PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; fixed ones are built here and shown at
		// once.
		if (!Radio92467_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio92467_track_types, R.array.Radio92467_track_files);
			if (playlistExpandable) {
				/* Load the playlist if it's been at least a day */
				refreshNeeded = true;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before it is widened
				// to long for loadPlaylist.
				final long MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;	/* 24 hours */
				loadPlaylist(!showingTrackInfo && !handledState ? MAX_AGE_MILLISECONDS : 0);
			} else {
				Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);
				template.path = "Radio92467/radio_playlist_459998_260045_92467";
				template = template.fromResources(this,
						R.array.Radio92467_track_files,
						R.array.Radio92467_track_titles, R.array.Radio92467_track_descriptions,
						R.array.Radio92467_track_types);
				template.expandMode = Playlist.ExpandMode.AUTOMATIC;
				template.shuffleMode = getShuffleMode();
				template.repeatMode = Playlist.RepeatMode.OFF;
				// The same id that expandPlaylist sets, so a list built here and one expanded
				// later carry the same id.
				template.id = getClass().getName();
				playlist = template.build();
				refreshList();
			}
		} else {
			// A load or expand is already running, so only restore the refresh flag on first
			// creation and show the spinner while expanding; the result comes in through the
			// playlist-manager receiver.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio92467_track_types, R.array.Radio92467_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio92467_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();

		if (display != null) {
			// The current rotation is recorded once, at creation.
			lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors resolve the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
			case 2/*TRACK_INFO*/:
				LayoutInflater factory = LayoutInflater.from(this);
				View view = factory.inflate(R.layout.audio_track_info, null);

				// Kept so onPrepareDialog and onSaveInstanceState can reach the views inside the
				// dialog.
				trackInfoView = view;
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(view)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
					});
				dialog = builder.create();
				break;

			case 3/*TRACK_INFO_PROGRESS*/:
				ProgressDialog progress = new ProgressDialog(this);

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling aborts the lookup and removes the dialog, so the next request
					// builds and prepares a new one; nothing happens if no lookup is running.
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3/*TRACK_INFO_PROGRESS*/);
						}
					}
				});
				dialog = progress;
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
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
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
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.goto_current_track:
				// Only shows the no-current-track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Saves the scroll position first, then asks the manager to rebuild the list; the
				// result arrives as PLAYLIST_EXPANDED.
				savePlaylistPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				// Prefers the service's now-playing text, skipping the no_track placeholder, and
				// adds the URI for remote items. Without a service track it uses the list's
				// current item; with nothing at all it names the app.
				String messageText = "";

				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();

					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						messageText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null) {
						if (audioItem.isRemote()) {
							if (messageText.length() > 0) {
								messageText += " ";
							}
							messageText += audioItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();

						messageText = buildNowPlayingText(audioItem);
					}
				}

				if (messageText.length() == 0) {
					messageText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
				}

				final Intent intent = new Intent(android.content.Intent.ACTION_SEND);

				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, messageText);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null) {
					Intent intent =  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			default:
				break;
		}

		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View headingView;
		View lineView;

		if (id == 2/*TRACK_INFO*/) {
			if (showingTrackInfo && trackInfoView != null) {
				final ScrollView scrollView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String trackTitle = trackInfoTitle;

					// An empty or missing title shows the no-title text rather than a blank
					// heading.
					if (trackTitle == null || trackTitle.length() == 0) {
						trackTitle = getString(R.string.track_has_no_title);
					}
					textView.setText(trackTitle);
				}

				headingView = (View) trackInfoView.findViewById(R.id.artist_heading);
				lineView = (View) trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.album_heading);
				lineView = (View) trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.year_heading);
				lineView = (View) trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View) trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = (View) trackInfoView.findViewById(R.id.description_heading);
				lineView = (View) trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting the scroll defers it until the new text has been laid out, so
						// the saved offset can be reached.
						scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3/*TRACK_INFO_PROGRESS*/) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams: a URL other than lastBadHtml gets a metadata fetch, and the
				// remembered one goes straight to an empty result.
				if (audioItem.source.isLiveStream()) {
					boolean newBadHtml;

					newBadHtml = isNewBadHtml(audioItem.uri);

					if (newBadHtml) {
						/* URL */
						trackInfoItem = audioItem;
						MetadataFetchTask.LookupListener listener = new Radio92467LookupListener(this, audioItem);
						MetadataFetchTask urlTask = new MetadataFetchTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, LookupResult.empty());
					}
				} else {
					/* File resource */
					trackInfoItem = audioItem;
					TrackInfoListener listener = new Radio92467TrackInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String audioPath = audioItem.uri;
							// Asset paths are relative to the list's folder when it has one;
							// folder "radio" with uri "a.mp3" opens "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;

							if (folder != null && !"".equals(folder)) {
								audioPath = folder + "/" + audioPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(audioPath);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio92467FallbackTrackInfo(this, audioItem));
							}
						}
					} else {
						UrlInfoTask fileTask = new UrlInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With nothing to look up, the progress dialog is removed later through handler
				// rather than during its own prepare call, and the failure toast is shown.
				if (handler != null) {
					handler.post(new Radio92467ErrorToast(this));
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
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio92467_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;	/* 24 hours */
				loadPlaylist(MAX_AGE_MILLISECONDS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle instance) {
		super.onRestoreInstanceState(instance);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView;

			scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START",
					null, Radio92467.this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound only turns true in onServiceConnected, so a bind that has not connected yet
		// does not stop another bind here.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter playIntentFilter = new IntentFilter(
					"net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");

			playIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			playIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			playIntentFilter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			playIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, playIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter = new IntentFilter(
					"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");

			ringtoneIntentFilter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_LOADED");

			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
			}
		}

		// Draws the current service state; if the service is not bound yet this does nothing, and
		// onServiceConnected repeats it.
		updatePlaybackUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio92467_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// Cancelled before the cache service is unbound, since the task reads that service in the
		// background.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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
		hideRefreshProgress();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textSwatch) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout mediaControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textSwatch);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyThemeColors(int textSwatch) {
		// textSwatch -1 asks for the toolbar theme's text color; if the theme attribute resolves
		// to 0, textColor keeps its earlier value. The tint color is worked out from the text
		// color, but only the text color is applied to the play, pause and stop icons and the two
		// text views.
		if (textSwatch == -1) {
			int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

			if (resid != 0) {
				textSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
				textColor = textSwatch;
			}
		} else {
			textColor = textSwatch;
		}
		tintColor = textColor;
		int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

		if (resid != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, resid), textColor);
		}

		ImageView playButton = (ImageView) this.findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(textColor);
		}

		TextView timeText = (TextView) this.findViewById(R.id.time_current);
		if (timeText != null) {
			timeText.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		// WRITE_SETTINGS needs a special grant from API 23 on; earlier releases grant it at
		// install time, so true is returned there.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(Radio92467.this);
		} else {
			return true;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void showToast(String message) {
		// Empty or null messages are dropped; otherwise the single reused Toast gets the new text.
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

	private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) {
		/* Stash track info for when the permission is granted */
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
		/* Stash track info for when the permission is granted */
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio92467.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			/* Permission is already granted - set the ringtone. */
			switch (ringtoneType) {
				// 1, 2 and 3 map to ringtone, notification and alarm, the same mapping
				// onRequestPermissionsResult uses.
				case 1:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Checks each condition in turn and shows a toast for the first one that fails: storage
		// mounted, list present, valid index, not a live stream, and a phone radio for the
		// ringtone type. SetRingtoneService then does the work and reports through RINGTONE_SET or
		// ERROR.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;

		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.source.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String getRingtoneTypeName(int ringtoneType) {
		// Only the three RingtoneManager types used by setAsRingtone have names; any other value
		// throws IllegalArgumentException.
		int resId;

		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private boolean isPlayingThisPlaylist() {
		// False without a service or a list; otherwise whether the service's list is the same list
		// as this screen's.
		if (audioService != null && (playlist != null)) {
			return playlist.isSameAs(audioService.getPlaylist());
		}
		return false;
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this screen's list. The title is taken from the service
		// only while the title view has not been looked up yet, which playTrack forces by clearing
		// it. Then it sets the elapsed time, starts the once-a-second poll while playing, and
		// switches play and pause.
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				boolean hasTrack = audioService.hasTrack();

				if (hasTrack) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getPosition();
					setTimeText(currentPosition != -1 ?
							TimeFormat.format(currentPosition) :
							"0:00");

					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(positionUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}

	}

	private void startBlinking() {
		// Starts toggling the elapsed time's visibility through the blink timer.
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	private void stopBlinking() {
		// Forces the time visible again, so ending the blink during a hidden phase does not leave
		// it blank; it does nothing until the time view has been looked up.
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Looks up the seek bar if needed, then zeroes it and the time text.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void savePlaylist() {
		// The list is placed in the manager's static slot before the SAVE intent is started, so
		// the service has a list to write when it handles the intent.
		Intent whatsNew = new Intent("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.SAVE",
				null, this, Radio92467_PlaylistManager.class);

		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92467_playlist.json");
		Radio92467_PlaylistManager.setCurrentPlaylist(playlist);
		startService(whatsNew);
	}

	private void setTrackTitle(String title) {
		// statusText is what onSaveInstanceState stores, so the title shown here comes back after
		// recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) this.findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Prefers the list's mode, then the service's, and falls back to SEQUENTIAL only when
		// neither exists; a list whose mode is null returns null.
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
		}

		return shuffleMode;
	}

	private void playTrack(int index)  {
		// Marks the index as current, then asks the service to play it. The adapter must return a
		// non-null item at that index, and nothing happens without a service reference.
		// trackTitleView is cleared so that updatePlaybackUi takes the service's now-playing text.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (a != null) {
			audioItem = (AudioItem) a.getItem(index);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// If the connection has dropped but the service reference remains, the same play
				// intent is used to bind again, and the UI update waits for onServiceConnected.
				if (!serviceBound) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void savePlaylistPosition() {
		// -1 means no row is completely visible, for example with an empty list or a row taller
		// than the screen, and then 0 is saved. refreshList scrolls back to listIndex.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void expandPlaylist() {
		// Puts a list built only from path, modes and id into the manager's static slot, then
		// passes the resource-array ids and file name. SAVE_AFTER_EXPANDING is set, and the result
		// is broadcast as PLAYLIST_EXPANDED.
		Intent whatsNew = new Intent("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio92467_PlaylistManager.class);
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(this);

		template.path = "Radio92467/radio_playlist_459998_260045_92467";
		template.expandMode = Playlist.ExpandMode.AUTOMATIC;
		template.shuffleMode = getShuffleMode();
		template.repeatMode = Playlist.RepeatMode.OFF;
		template.id = getClass().getName();
		Radio92467_PlaylistManager.setCurrentPlaylist(template.build());
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92467_track_files);
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92467_track_titles);
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92467_track_descriptions);
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92467_track_types);
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92467_playlist.json");
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(whatsNew);
		// The spinner shows at once if the menu item exists, or as soon as the menu is built.
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		// Expanding the refresh item's action view shows the progress indicator; without the item,
		// the request is kept for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			/* Show it once the menu item exists */
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		// Always clears the pending flag, so a spinner asked for earlier is not shown once the
		// work has ended.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	private void loadPlaylist(long maxAgeMilliseconds) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the list instead.
		Intent whatsNew = new Intent("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.action.LOAD",
				null, this, Radio92467_PlaylistManager.class);

		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92467_playlist.json");
		whatsNew.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(whatsNew);
	}

	private void refreshList() {
		// Creates the adapter on first use and afterwards swaps the list into it, then restores
		// the row saved by savePlaylistPosition. Pending autoplay runs only when the service is
		// stopped or paused on a different list; autoPlayTrack is cleared either way.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this,
						this, playlist, R.layout.audio_list_row_radio92467));
			} else {
				PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
				if (a != null) {
					a.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if (playlist != null && audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean playingThisPlaylist = false;

					playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playingThisPlaylist)) {
						/* Either nothing is playing or paused and playing something else */
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean playingThisPlaylist = false;

					playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing) {

		// Playing only counts for this list, so playback started elsewhere still shows the play
		// button here.
		playing = playing && isPlayingThisPlaylist();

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

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Applies the mode to the service and the list, stores it under REPEAT_MODE with a
		// synchronous commit, and shows a toast only when a message is given; menu calls pass null
		// to stay silent.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSettings();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Sets the mode on the screen's list and separately on the service's list object, then
		// stores it under PLAYLIST_MODE and shows a toast when a message is given.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = null;

		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getSettings();

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private SharedPreferences getSettings() {
		// One named preferences file holds the repeat and shuffle modes, apart from the activity
		// preferences that hold the scroll row.
		SharedPreferences sharedPrefs = null;

		sharedPrefs = getSharedPreferences(
				"net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
		return sharedPrefs;
	}

	/* True unless the URL is the last one remembered as bad */
	private boolean isNewBadHtml(String url) {
		// A null URL counts as not new.
		return (url != null && !url.equals(lastBadHtml));
	}

	private boolean cacheFileExists(String fileName) {
		// False without the cache service or a file name; otherwise checks whether a file exists
		// at the service's local path.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	// The steps of a lookup that the track-info helpers Radio92467LookupListener..$17 take on this activity.
	static void showTrackInfo(Radio92467 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
	/**
	 * Clears the lookup, so a new one can start and a save no longer records one to resume.
	 */
	static void resetLookupState(Radio92467 radio) { radio.trackInfoTask = null; radio.trackInfoItem = null; }
	static void refreshTrackInfoViews(Radio92467 radio) { radio.trackInfoScrollY = 0; }
	static void refreshMenuItems(Radio92467 radio) { radio.supportInvalidateOptionsMenu(); }

	private void showTrackInfo(final AudioItem audioItem, final LookupResult info) {
		// The dialog work is posted to the handler rather than run in the caller: close the
		// progress dialog, fill the fields, reset the scroll and show dialog 2.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3/*TRACK_INFO_PROGRESS*/);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2/*TRACK_INFO*/);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem audioItem, LookupResult info) {
		// With stream metadata, the title gets the stream's song title after a blank line, and the
		// details list status, current and unique listeners, peak, maximum and bitrate, one per
		// line. Without it only title and description remain. Artist, album and year are always
		// emptied, so their sections hide.
		String details;

		// Compared by identity with the shared empty result that the bad-URL path passes in.
		if (info != null && info != LookupResult.empty()) {
			String newline = System.getProperty("line.separator");

			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + newline + newline + info.getSongTitle() : audioItem.title;
			details = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + newline
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + newline
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + newline
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = audioItem.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/* Hands the new playlist to the audio service, keeping its current track */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's list does not match the screen's list, it must be the same list as
		// newPlaylist or nothing changes. Its current index is kept if it still points at the
		// service's current item; otherwise that item is looked up in newPlaylist by item and then
		// by URI. The new list then takes the service's player state and is set on the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();

					// The index is searched again when it is -1 or no longer holds the item the
					// service is playing.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An item that cannot be found leaves the new list's current index unchanged.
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

	/**
	 * Reconciles each row's cache entry with the cache settings, the files on disk and the player.
	 * Saved entries whose file is gone, or with caching off, are unsaved; downloaded ones become
	 * saved or go back to NONE; queued ones are queued again when auto download is on; the row
	 * being played mirrors the service. It redraws the list afterwards if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio92467 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist activityPlaylist = activity.playlist;
			boolean changedCache = false;

			if (activityPlaylist != null
					&& activity.audioCacheService != null) {
				final boolean autoCache = CachePrefs.isCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean currentIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = currentIsPlaying
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int cacheCount = activity.playlist.size();
					int index = 0;

					// isCancelled is checked on each row, so the cancel in onStop ends the loop
					// early.
					while (index < cacheCount && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.saved) {
									// A saved entry stays saved only while caching is on and its
									// file is still on disk.
									if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
										/* Delete it from the cache list */
										activity.audioCacheService.setSaved(uri, false);
										changedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}
								CacheItem.CacheState currentState = cacheItem.state;

								if (autoDownload && currentState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.enqueueDownload(audioItem.uri);
									}
								} else if ((currentState == CacheItem.CacheState.PLAYING
										|| currentState == CacheItem.CacheState.STREAMING)
										&& (!currentIsPlaying || !isCurrentItem)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changedCache = true;
								}
							}

							/* Update the audio cache state based on the audio service state */
							if (currentIsPlaying && isCurrentItem) {
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
									activity.audioCacheService.setStatus(uri, newState);
									changedCache = true;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
									activity.audioCacheService.setStatus(uri, newState);
									changedCache = true;
								}
							}
						}
						index += 1;
					}
				} else {
					// Without the audio service only the saved and downloaded reconciliation runs,
					// with no player states.
					int cacheCount = activity.playlist.size();
					int index = 0;

					while (index < cacheCount && !isCancelled()) {
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null) {
							String uri = audioItem.uri;

							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								if (cacheItem.saved) {
									if (!(autoCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setSaved(uri, false);
										changedCache = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (autoCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setSaved(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changedCache = true;
								}
							}
						}
						index += 1;
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changedCache);
		}

		@Override
		protected void onPostExecute(Object result) {
			// Runs on the main thread, so the adapter can be notified directly.
			Boolean changedCache = (Boolean)result;
			if (!isCancelled()) {
				if (changedCache && activity.recyclerView != null) {
					RecyclerView.Adapter a = activity.recyclerView.getAdapter();
					if (a != null) {
						a.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/* Handlers for audio service actions */

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this screen's list, so other
			// playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the state extra is null or not one of the constants.
				switch (AudioService.PlayerState.valueOf(stateString)) {
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Preparing: /* Player is preparing to play */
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
						// On stop, the title is blanked unless it already reads the no-track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so that their indicators follow the
				// player.
				RecyclerView.Adapter a = recyclerView.getAdapter();

				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing, which shows as the start of
					// the track.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				String trackTitle;

				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					trackTitle = getString(R.string.no_track);
				} else {
					// A non-empty text that arrives while stopped is blanked, unless the title
					// already reads no_track, matching the Stopped handling.
					if (audioService != null &&
							audioService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						trackTitle = "";
					} else {
						trackTitle = nowPlayingText;
					}
				}
				setTrackTitle(trackTitle);
			} else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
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
			} else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes in the manager's results: a loaded or expanded list replaces the screen's list and is
	 * shown; a missing saved list triggers an expand; and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateAudioService = false;

				// Decided before the list is replaced: the service follows the new list only if it
				// had none or was playing the old one.
				if (audioService != null) {
					updateAudioService = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
				}

				/* Copy the playlist information from the file */
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Radio92467_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					// Repeat is reset to OFF, while shuffle keeps the mode in effect before the
					// swap.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					/* Set track names */
					refreshList();
					// The loaded list is saved again straight away through the manager.
					savePlaylist();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();

					// Restarts the blinking if the service is paused on this list, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/* Expand this playlist */
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateAudioService = false;

				if (audioService != null) {
					updateAudioService = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().isSameAs(playlist));
				}

				/* Copy the playlist information from the service */
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist tempPlaylist = Radio92467_PlaylistManager.getCurrentPlaylist();

				if (tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					/* Set track names */
					refreshList();

					if (updateAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no list came back.
				hideRefreshProgress();
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* NOP */
			} else if ("net.mivorio.dev260045.app459998.Radio92467.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// The status string must name a PlaylistStatus constant, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

}
