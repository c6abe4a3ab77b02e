/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService tracking downloads and per-track cache state. onStart binds both
 * services and registers local broadcast receivers. onStop saves an expandable playlist, cancels
 * the cache sync task, unbinds and unregisters. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio92596_PlaylistManager, whose broadcasts replace the
 * playlist field and pass it to the service through syncServicePlaylist. Context-menu actions set
 * a track as ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, share it, show track-info dialogs or manage its cached copy.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

import net.mivorio.dev260045.app459998.AudioService.PlayerState;
import net.mivorio.dev260045.app459998.Playlist.ExpandMode;
import net.mivorio.dev260045.app459998.Playlist.RepeatMode;
import net.mivorio.dev260045.app459998.Playlist.ShuffleMode;

public class Radio92596 extends MivorioActivity  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Static, so one helper serves every instance; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static NavigationHelper navigationHelper = new NavigationHelper();

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it; the receiver compares it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * serviceBound is set only by the connection callback, so bindPending covers the gap between
	 * bindService and onServiceConnected and stops onStart from binding twice; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set in the cache connection callbacks; onStart binds the cache service only while this is
	 * false.
	 */
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * Started each time the cache service connects and cancelled in onStop; its owner field must
	 * be set before execute.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields are what dialog 2 shows; showTrackInfo fills them, onPrepareDialog
	 * reads them, and they travel through the saved-instance Bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched: set before showDialog(3), cleared when the lookup ends or
	 * is cancelled, and saved as GettingTrackInfo so a recreated activity counts the info dialog
	 * as showing.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * When a live stream's URL equals this value, hasNewHtml is false and the lookup is skipped in
	 * favour of an empty result; volatile makes a write on any thread visible to the UI-thread
	 * reads.
	 */
	volatile String lastBadHtml;
	/**
	 * Decides whether onRestart reloads or re-expands through the manager and whether onStop saves
	 * the playlist file.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no autoPlayTrack is set, the service connection or refreshList plays track 0
	 * and then clears it; onCreate sets it false.
	 */
	private boolean playFirstPending;
	/**
	 * Set when a non-configuration instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set only in onCreateOptionsMenu while refreshActionNeeded holds; null means the refresh item
	 * is absent or not yet created.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request that arrived before refreshItem existed, so onCreateOptionsMenu
	 * can apply it; it is also saved in the Bundle.
	 */
	private boolean refreshSpinning = false;
	/**
	 * True for expandable playlists; without it onCreateOptionsMenu removes the refresh item.
	 */
	private boolean refreshActionNeeded = false;
	/**
	 * True while dialog 2 should be up; the dialog's OK and cancel handlers clear it and
	 * onPrepareDialog skips filling the dialog while it is false.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheEvents positionTask;

	// Controls
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * White doubles as an "unresolved" marker; onCreate replaces it with the theme colour when it
	 * is still white.
	 */
	int appAccentColor = Color.WHITE;
	private int toolbarColor;
	/**
	 * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm) and its track position;
	 * -1 means nothing pending, and every denial, cancel or completion path resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read again from PodcastPreferences on every onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme when it gets a non-white text colour or resolves a toolbar
	 * theme.
	 */
	private int primaryColor = -536870913;
	private int toolbarTintColor = -536870913;
	/**
	 * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * onCreateOptionsMenu keeps the share action only while this is true.
	 */
	private boolean shareVisible = true;
	/**
	 * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on its looper; track-info results and
	 * fallbacks are posted here to run outside the current dialog callback.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track to play on start, taken from the launching intent; -1 means none. Whichever of
	 * onServiceConnected or refreshList gets to it first plays it and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callback for AudioService: records the service, refreshes the controls and
	 * reconciles the service's playlist with this activity's playlist.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds a reference whose get() can yield null, which is why the steps
			// below check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				// onStop stopped the blink; restart it if the service is paused on this activity's
				// playlist.
				if (isPlaylistPlaying() && (audioService.getState() == PlayerState.Paused)) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist playerList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, is given this one; if it already
				// holds an equivalent list, the activity adopts the service's object so both share
				// one current index and state.
				if (playerList == null || (playerList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(playerList)) {
					// If the service holds a different, non-empty playlist it is left alone and
					// only the autoplay step below runs.
					playlist = playerList;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerList);
					}
				}
				// An explicit autoplay track wins over the play-first request; both are cleared so
				// refreshList will not start playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService: selects the shared cache file, folds this activity's
	 * own cache file into it, then starts the cache sync.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is switched and merged before the sync task starts, so the task reads
			// states from the merged cache.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92596_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheTask = new CacheSyncTask();
			// doInBackground reads playlist and service fields through owner, so it must be set
			// before execute.
			cacheTask.owner = Radio92596.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Dropping positionTask with the binding leaves no reference to a service that has
			// gone.
			cacheBound = false;
			positionTask = null;
		}
	};

	/**
	 * Each tick makes the elapsed time blink while paused; the Paused broadcast starts it, while
	 * Playing, Stopped, Preparing and onStop stop it and force the view back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed-time text from the service position, with -1 shown as 0:00,
	 * and posts itself again after 1000 ms only while the service reports playing, so the loop
	 * ends by itself on pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String text = TimeFormat.format(pos);
						setTimeText(text);
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The loop is posted on the seek bar when there is one and on the time view
					// otherwise; updatePlaybackUi starts it on the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						String text = TimeFormat.format(pos);
						setTimeText(text);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The string "material" is passed unchanged to the shared navigation helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio92596_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request code 50 is the one requestWriteSettings starts the settings screen with; if writing
	 * is now allowed and a request is pending, the flow continues into the storage-permission
	 * step, and otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestSoundPermissionAndSet(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Negative positions are ignored. The getEventName and getActivityTitleForAnalytics results
	 * below are not used.
	 */
	@Override
	public void onItemClick(int pos) {
		if (pos < 0) return;

		playTrack(pos);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The sound type doubles as the permission request code, so onRequestPermissionsResult can map
	 * codes 1, 2 and 3 back to ringtone, notification and alarm; the pending fields hold the track
	 * across the permission round trip.
	 */
	private void requestSoundPermissionAndSet(int type, int index) {
		pendingRequestType = type;
		pendingTrackIndex = index;
		// With permission missing, a rationale dialog is shown first when the system asks for one;
		// otherwise the request goes straight out and the result arrives in
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						// showConfirmDialog attaches this listener to both buttons, so the button
						// constant decides: positive requests the permission and anything else
						// clears the pending request.
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio92596.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
				// Returning here keeps the pending fields set while the dialog is open, because
				// the dialog listeners need them.
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Permission is already held, so the sound is set now; a type outside 1 to 3 sets
			// nothing, but the pending fields are still cleared.
			switch (type) {
				case 1:
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds share text as the title followed by whichever of album, artist and year are
	 * non-empty, in parentheses and comma-separated; remote items add their URI. For example,
	 * title "Song", no album, artist "A", year "1999" gives "Song (A, 1999)". With no title the
	 * URI alone is used, and a null item gives empty text. The result is wrapped in the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				text = title;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// Each part is checked separately, so only the parts that exist are joined; with
				// all three empty no parentheses are added.
				if (haveAlbum || haveArtist || haveYear) {
					text = text + " (";
					if (haveAlbum) {
						text = text + album;
						if (haveArtist) {
							text += ", " + artist;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveArtist) {
						text += artist;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// An item without a title falls back to its URI; if that is also empty the text
				// stays empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return (getString(R.string.listening_to, text));
	}

	/**
	 * The mode is written to both the activity's playlist and the service's playlist, which may be
	 * different objects, then stored under PLAYLIST_MODE, the key getPlaylistMode reads first. A
	 * null or empty msg keeps it silent, which the options menu relies on.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist playerList = null;
		if (audioService != null) {
			playerList = audioService.getPlaylist();
		}
		if (playerList != null) {
			playerList.shuffleMode = shuffleMode;
		}
		SharedPreferences stats = getPrefs();
		if (stats != null) {
			SharedPreferences.Editor editor = stats.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The repeat mode goes to the service through setRepeatMode and to the activity's playlist
	 * field, then is stored under REPEAT_MODE; the toast is shown only for a non-empty msg.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences stats = getPrefs();
		if (stats != null) {
			SharedPreferences.Editor editor = stats.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The menu item id carries the track position and the group id the action. Groups 1 to 3 set
	 * sounds, 4 shares, 6 opens track info, and 11 to 19 handle downloads, playback and cache
	 * entries in the nested switch. Unknown groups and id -1 go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int pos = item.getItemId();
		if (pos != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case 1:
					// When the flag is false the break leads to the final return true, so the
					// selection is consumed without any action.
					if (ringtoneAllowed) {
						// Writing system settings is checked first; only once that is allowed does
						// the storage-permission step run, and requestWriteSettings continues into
						// it through onActivityResult.
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(1, pos);
						} else {
							requestWriteSettings(1, pos);
						}
						return true;
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(2, pos);
						} else {
							requestWriteSettings(2, pos);
						}
						return true;
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestSoundPermissionAndSet(3, pos);
						} else {
							requestWriteSettings(3, pos);
						}
						return true;
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item_i = playlist.getItem(pos);
							if (item_i != null) {
								String text = describeItem(item_i);

								// Falls back to the app name when the description comes out empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getName(this, appAccentColor));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem item_i = playlist.getItem(pos);
						if (item_i != null) {
							item_i.source.isLiveStream();
							// The item is parked in pendingTrackItem because onPrepareDialog for
							// dialog 3 starts the lookup from that field rather than from a
							// parameter.
							pendingTrackItem = item_i;
							showDialog(3);
						}
					}
					break;
				default:
					switch (groupId) {
						// Download then play: a PLAY intent for AudioService carrying track index,
						// player type 3, playlist id, manager prefix, title and a pending intent
						// that reloads the playlist file is wrapped in a PendingIntent and handed
						// to the cache service to fire once the download finishes. Live streams
						// and non-downloadable items are skipped.
						case 11:
							if (playlist != null) {
								AudioItem item_i = playlist.getItem(pos);
								if (item_i != null && item_i.isDownloadable() && !item_i.source.isLiveStream()) {
									// Each PendingIntent gets a new request code from
									// RequestCodes.next(), because the system tells PendingIntents
									// apart by intent and request code, not by extras, so two
									// downloads would otherwise share one.
									int requestCode = RequestCodes.next();
									Playlist list = playlist;
									String title = item_i.title;
									Intent playIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY",
											null, this, AudioService.class);
									playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", pos);
									playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
									if (list != null) {
										playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID",
												list.id);
									}
									playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
											Radio92596_PlaylistManager.actionPrefix());
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
									}
									Intent loadIntent = Radio92596_PlaylistManager.buildLoadIntent(this,
											"Radio92596_playlist.json");
									playIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (playPendingIntent != null) {
										// When the cache service is bound the download is
										// requested directly; otherwise the service is started
										// with a DOWNLOAD intent carrying the same play intent as
										// AUTOPLAY_INTENT.
										if (audioCacheService != null) {
											audioCacheService.download(item_i.uri, false, true, playPendingIntent);
										} else {
											Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI",
													item_i.uri);
											downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
											downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT",
													playPendingIntent);
											startService(downloadIntent);
										}
										// A successful hand-off breaks to the analytics calls
										// below and returns true; the toast path is reached only
										// when PendingIntent.getService gives null.
										break;
									}
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
							}
							return true;
						// Queues a download without autoplay, directly through the bound cache
						// service or, when it is not bound, by starting it with a DOWNLOAD intent
						// whose AUTOPLAY is false.
						case 12:
							if (playlist != null) {
								AudioItem item_i = playlist.getItem(pos);
								if (item_i != null && item_i.isDownloadable() && !item_i.source.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.enqueueDownload(item_i.uri);
										return true;
									}
									Intent downloadIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item_i.uri);
									downloadIntent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
									startService(downloadIntent);
									return true;
								}
							}
							return true;
						// Cancelling needs the bound cache service; without it the selection is
						// consumed with no effect.
						case 13:
							if (playlist != null && audioCacheService != null) {
								AudioItem item_i = playlist.getItem(pos);
								if (item_i != null) {
									audioCacheService.cancelDownload(item_i.uri);
									return true;
								}
							}
							return true;
						case 14:
						case 15:
							playTrack(pos);
							break;
						// Pause and stop act only when pos is the current track of the very
						// playlist the service holds, so a menu on another row cannot pause the
						// playing track.
						case 16:
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(pauseIntent);
								return true;
							}
							return true;
						case 17:
							if (audioService != null && playlist != null
									&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(stopIntent);
								return true;
							}
							return true;
						// Resets playback progress: for the service's current track the player is
						// reset and the stored progress zeroed; for any other row only the stored
						// progress is zeroed. The adapter is redrawn only when something changed.
						case 18:
							if (audioService != null && playlist != null) {
								boolean updated = false;
								if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
									audioService.playerType = 3;
									audioService.setAutoPlay(false);
									audioService.reset();
									if (audioCacheService != null) {
										audioCacheService.setProgress2(playlist.getUri(pos), 0);
									}
									updated = true;
								} else if (audioCacheService != null) {
									audioCacheService.setProgress2(playlist.getUri(pos), 0);
									updated = true;
								}
								if (updated) {
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
										return true;
									}
								}
							}
							return true;
						// Deletes the cached file through the bound service or, when it is not
						// bound, by starting it with a DELETE intent.
						case 19:
							if (playlist != null) {
								AudioItem item_i = playlist.getItem(pos);
								if (item_i != null) {
									if (audioCacheService != null) {
										audioCacheService.deleteCache(item_i.uri);
										return true;
									}
									Intent deleteIntent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", item_i.uri);
									startService(deleteIntent);
									return true;
								}
							}
							return true;
						// Group ids outside the handled set are left to the superclass.
						default:
							return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Group ids here match the cases in onContextItemSelected and each item id is the row
	 * position. Only valid positions get a menu; a null item still gets sound and share entries
	 * under a generic header but no track-info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos) {
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				AudioItem item = playlist.getItem(pos);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
                // The ringtone entry also needs a telephony-capable device, as judged by
                // isPhoneDevice.
                if (ringtoneAllowed) {
                    if (isPhoneDevice()) {
                        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
			}
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item found, not a live
	 * stream, and no ringtone on a device without telephony. Each failure shows a toast and stops.
	 * On success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setTrackAsSound(int pos, int ringtoneType) {
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
				if (item != null) {
					if (item.source.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										soundTypeName(ringtoneType)), Toast.LENGTH_LONG)
								.show();

						return;
					} else if ((!isPhoneDevice()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)),
					Toast.LENGTH_LONG)
					.show();
		}
		return;
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value; every
	 * caller passes one of those three constants.
	 */
	private String soundTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

	/**
	 * The same click listener serves both buttons and switches on the button constant; the cancel
	 * listener covers back presses and outside touches, which trigger neither button.
	 */
	private void showConfirmDialog(String msg,
								   DialogInterface.OnClickListener okListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Stores the pending request, then, on confirmation, opens the system write-settings screen
	 * for this package with request code 50, which onActivityResult checks on return.
	 */
	private void requestWriteSettings(final int type, final int pos) {
		pendingRequestType = type;
		pendingTrackIndex = pos;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent goToSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						goToSettings.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
						startActivityForResult(goToSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, okListener, cancelListener);
	}

	/**
	 * Below API 23 (M) there is no runtime grant for writing settings, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (android.provider.Settings.System.canWrite(this)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Null or empty messages are dropped; otherwise the single reused toast gets the new text, so
	 * rapid calls replace rather than stack.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Counts the device as a phone unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
	 * missing manager still counts as a phone.
	 */
	private boolean isPhoneDevice() {
		boolean phoneDevice = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			phoneDevice = false;
		}
		return phoneDevice;
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records
	 * refreshSpinning so onCreateOptionsMenu applies it once the menu is built.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the refresh action view and clears the deferred flag; onStop and the expansion
	 * broadcasts call it.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Builds the controls and list, restores state from the Bundle, then obtains the playlist: a
	 * fixed list is built here at once, while an expandable list is requested from the playlist
	 * manager and arrives later by broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92596_activity_title);

		// Create the controls if necessary
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is filled with the radio control layout; NO_ID leaves the inflated root's
            // own id in place.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        // The list must exist before refreshList and playTrack, which read its adapter without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appAccentColor == Color.WHITE) {
            appAccentColor = AppInfo.getThemeColor(this);
        }

        // This local shadows the field; it becomes true also when a lookup was in progress at save
        // time, and together with the field it sets the load age below to 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
            // The refresh flags come back so the recreated options menu knows whether to keep the
            // refresh item and whether to apply a deferred spinner.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

        // When the manager is idle, expandability is worked out from the resource arrays; an
        // expandable list is loaded from its JSON file and a fixed one is built here and shown at
        // once.
        if (!Radio92596_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio92596_track_types, R.array.Radio92596_track_files);

            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Max age is 86400000 ms, one day; it drops to 0 while the track-info dialog is up
                // or was being filled.
                loadPlaylistFile((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
            } else {
                // The playlist field must be set before refreshList, which hands it to the
                // adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio92596/radio_playlist_459998_260045_92596";
                Playlist.PlaylistExpander resources = expander.fromResources(this, R.array.Radio92596_track_files,
                        R.array.Radio92596_track_titles,
                        R.array.Radio92596_track_descriptions,
                        R.array.Radio92596_track_types);
                resources.expandMode = ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistMode();
                resources.repeatMode = RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // While the manager is busy, expandability is recomputed only on a fresh start, since
            // a recreated activity restored it from the Bundle; an expansion in progress gets the
            // spinner.
            if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio92596_track_types, R.array.Radio92596_track_files);
				refreshActionNeeded = playlistExpandable;
			}
            if (Radio92596_PlaylistManager.isExpanding(this)) {
                stopRefreshSpinner();
            }
        }

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // White tells applyToolbarTheme to take the text colour from the toolbar theme.
        applyToolbarTheme(Color.WHITE);
	}

	/**
	 * Request codes 1 to 3 are the sound types sent by requestSoundPermissionAndSet; a grant sets
	 * the pending track, and the pending fields are cleared on every path, including the
	 * superclass one.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// A white swatch leaves the controls background alone, but the text colour is applied
		// either way.
		if (color != Color.WHITE) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Runs each time a managed dialog is shown. Dialog 2 is filled from the trackInfo fields;
	 * dialog 3 is the progress dialog, and preparing it starts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// A restored dialog 2 that should no longer be showing is left unfilled.
				if (!showingTrackInfo) {
					return;
				}
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section hides its heading, divider and text when the value is null or
					// empty and shows all three otherwise.
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The saved scroll offset is applied in a posted runnable, so it
								// runs after this method returns rather than during it.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				return;
			// Chooses the lookup by item type. Live streams get server metadata unless their URL
			// is the one in lastBadHtml; assets are read through a file descriptor; other items
			// are read from their URI. Each task is kept in trackInfoTask so the dialog's cancel
			// listener and onDestroy can cancel it.
			case 3:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						String url = item.uri;
						// A URL equal to lastBadHtml skips the network lookup and shows an empty
						// result straight away.
						if (hasNewHtml(url)) {
							pendingTrackItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new Radio92596LookupListener(this, item));
							trackInfoTask = task;
							task.execute(new String[]{url});
						} else {
							showTrackInfo(item, LookupResult.empty());
						}
					} else {
						pendingTrackItem = item;
						TrackInfoListener callback = new Radio92596TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetInfoTask infoTask = new AssetInfoTask(callback);
							trackInfoTask = infoTask;
							try {
								String filename = item.uri;
								// Asset paths are relative to the playlist folder when it is set;
								// for example, folder "radio" and uri "a.mp3" open "radio/a.mp3".
								if ((playlist != null) && (playlist.folder != null) && (!"".equals(playlist.folder))) {
									filename = playlist.folder + "/" + filename;
								}
								AssetFileDescriptor fd = getAssets().openFd(filename);
								infoTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException ex) {
								ex.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								// The fallback is posted, so it happens after onPrepareDialog
								// returns rather than while the dialog is being shown.
								if (uiHandler != null) {
									uiHandler.post(new Radio92596FallbackTrackInfo(this, item));
								}
							}
						} else {
							UrlInfoTask infoTask = new UrlInfoTask(callback);
							trackInfoTask = infoTask;
							infoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so an error toast is
					// posted instead.
					if (uiHandler != null) {
						uiHandler.post(new Radio92596ErrorToast(this));
					}
				}
				return;
		}
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState to use; dialog 3 is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		DialogInterface.OnCancelListener cancelListener = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							// Both closing paths clear showingTrackInfo so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes dialog 3, so the next
                        // showDialog(3) builds a new one; with no task running, the cancel does
                        // nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(cancelListener);
                return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For expandable playlists the manager's status decides: EXPANDED expands again, SAVED reloads
	 * the file with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio92596_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keeps or removes the share action, keeps the refresh item only when it is needed and
	 * captures it in refreshItem, and applies a spinner request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshActionNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				stopRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running track-info lookup and drops the service reference before the superclass
	 * teardown.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handled items set refresh and return true. The two shuffle items change the mode but do not
	 * set refresh, so they also reach the superclass and its result is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean refresh = false;

		int id = item.getItemId();

		switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                refresh = true;
                break;
			case R.id.share:
				String extra = "";
				// Share text prefers the service's now-playing text, unless it is the no_track
				// placeholder, plus the URI of a remote item; with no service track it describes
				// the activity's current item; failing both it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) && (trackName.length() > 0) && (!trackName.equals(getString(R.string.no_track)))) {
						extra = getString(R.string.listening_to, trackName);
					}
					AudioItem item_i = audioService.getCurrentItem();
					if (item_i != null) {
						if (item_i.isRemote()) {
							if (extra.length() > 0) {
								extra += " ";
							}
							extra += item_i.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						AudioItem item_i = playlist.getCurrentItem();
						extra = describeItem(item_i);
					}
				}

				if (extra.length() == 0) {
					extra = getString(R.string.listening_to,
							AppInfo.getName(this, appAccentColor));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, extra);
				startActivity(shareIntent);

				refresh = true;
				break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    refresh = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    refresh = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    refresh = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
			// The scroll position and player state are saved before expanding, so the list reopens
			// at the same row.
			case R.id.refresh:
				savePlayerState();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
				refresh = true;
				break;
			case R.id.stop:
				if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				refresh = true;
				break;
		}

		if (refresh) {
		} else {
			boolean superResult = super.onOptionsItemSelected(item);
			if (superResult) {
				return(true);
			} else {
				return(false);
			}
		}
		return(true);
	}

	/**
	 * Hands the manager a playlist template with path, modes and id through setCurrentPlaylist,
	 * then starts an EXPAND with the resource arrays and file name; SAVE_AFTER_EXPANDING has the
	 * manager save the result. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio92596_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92596/radio_playlist_459998_260045_92596";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = RepeatMode.OFF;
		expander.id = getClass().getName();

		Radio92596_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", R.array.Radio92596_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio92596_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio92596_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio92596_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92596_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The action view expanded here is collapsed by startRefreshSpinner when PLAYLIST_EXPANDED
		// or ERROR_EXPANDING arrives.
		stopRefreshSpinner();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		super.onPause();

        // Saving on pause keeps the scroll row and current track even if the process is killed
        // before onStop.
        savePlayerState();
		retainingInstance = false;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and the restore falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * Binds AudioService through a START intent with player type 3 and AudioCacheService, then
	 * registers receivers for player, ringtone and playlist-manager broadcasts. Receivers are
	 * created only when null, and onStop nulls them, so each start registers exactly one set.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerMode(this);
		// bindPending stops a second bind while the first is in flight; playTrack sets it too when
		// it binds.
		if (!serviceBound) {
			if (!bindPending) {
				bindPending = true;
				Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service has no pending flag, so a second onStart before the connection arrives
		// binds again.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter =
					new IntentFilter("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Refreshes the controls at once in case the service was already connected.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio92596_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		// The sync task is cancelled before the cache service is unbound, since its loop reads
		// that service.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Nulling trackTitleView makes the next updatePlaybackUi write the title again, since it
		// sets the title only when this view is null.
		trackTitleView = null;
		seekBar = null;

		startRefreshSpinner();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so that is set just
	 * before the SAVE intent is started.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.action.SAVE",
				null, this, Radio92596_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92596_playlist.json");
		Radio92596_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Looks the view up lazily, so it works after onStop or before the controls are cached.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Gives "radio_event"; callers in this class discard the result.
	 */
	private static String getEventName() {
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * White means "take the colour from the toolbar theme"; any other value is used directly. The
	 * result colours the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == Color.WHITE) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		// The tint starts as primaryColor and is refined from the toolbar theme when one resolves.
		toolbarTintColor = primaryColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
		}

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
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Play hands the activity's playlist to the service and asks for its current index, or 0 with
	 * no playlist. Prev and next go through the service only while it holds this playlist, and
	 * otherwise just move the local index and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						int trackIndex = playlist != null ?
								playlist.getCurrentIndex() : 0;
						intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if (isPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
				case R.id.next:
					if (isPlaylistPlaying()) {
						Intent intent = new Intent(audioService.getNextAction(), null,
								this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
					}
					break;
				// Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored mode, and
				// repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
				case R.id.indicator_shuffle:
					ShuffleMode shuffleMode = getPlaylistMode();
					if (shuffleMode == ShuffleMode.SEQUENTIAL) {
						setShuffleMode(ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
							playlist.repeatMode : RepeatMode.OFF;
					switch (repeatMode) {
						case OFF:
							setRepeatMode(RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Order of sources: the PLAYLIST_MODE preference, then the activity playlist, then the
	 * service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences stats = getPrefs();
		if (stats != null) {
			String savedMode = stats.getString("PLAYLIST_MODE", null);
			if (savedMode != null) {
				shuffleMode = ShuffleMode.valueOf(savedMode);
			}
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True when the service holds an equivalent playlist, whether or not audio is playing; the
	 * broadcast receiver and the controls use it as the gate.
	 */
	private boolean isPlaylistPlaying() {
		return (audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Needs the bound cache service and a non-empty path; the path is mapped through getLocalPath
	 * before the file check.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * Play and pause are mutually exclusive; pause shows only when playing and the service holds
	 * this playlist.
	 */
	private void updatePlaybackButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlaylistPlaying();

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
	 * Creates the adapter on first use or swaps in the current playlist, scrolls to the saved
	 * listIndex, then handles pending autoplay if the service is bound.
	 */
	private void refreshList() {
		RecyclerView.Adapter adapter;

		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this,
					this, this, playlist,
					R.layout.audio_list_row_radio92596);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = recyclerView.getAdapter();
			if (adapter != null) {
				((PlaylistAdapter) adapter).setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int pos = 0;
		if (prefs != null) {
			pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// A pending track plays only if the service is stopped or paused on another
					// playlist, so a playing track is never cut off; the request is cleared either
					// way.
					if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (playFirstPending) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if ((audioService.isStopped()) || (audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// With no pending request nothing more happens; when the service is not yet
					// bound the requests stay for onServiceConnected.
					return;
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Sets the current index before reading the item from the adapter; with no item nothing plays.
	 * The PLAY intent starts the service, and if it is not yet bound the same intent is used to
	 * bind it.
	 */
	private void playTrack(int pos) {
		AudioItem item = null;
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(pos);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
					Radio92596.this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", pos);
				startService(intent);
				// Nulling the title view makes updatePlaybackUi write the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only while the service holds this playlist: sets the title when trackTitleView is null,
	 * shows the position with -1 as 0:00, starts the progress loop while playing and updates the
	 * buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlaylistPlaying()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int pos = audioService.getPosition();
					String text = "0:00";
					if (pos != -1) {
						text = TimeFormat.format(pos);
					}
					setTimeText(text);
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							timeCurrentView.postDelayed(progressRunnable, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlaybackButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to load the playlist JSON, accepting it only if it is no older than maxAge
	 * milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
	 * expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent(
				"net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.action.LOAD",
				null, this, Radio92596_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92596_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row, with -1 for none becoming 0, and the playlist's player
	 * state and current track in the activity-private preferences; refreshList reads listIndex
	 * back.
	 */
	private void savePlayerState() {
        int pos = 0;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
	}

	/**
	 * False for null and for the URL recorded in lastBadHtml.
	 */
	private boolean hasNewHtml(String url) {
		return ((url != null) && !url.equals(lastBadHtml));
	}

	/**
	 * Shared preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * activity-private preferences used for listIndex.
	 */
	private SharedPreferences getPrefs() {
		return (getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity",
				Context.MODE_PRIVATE));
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
     * Runs on the UI thread by posting. It closes the progress dialog and then opens the info
     * dialog. Artist, album and year are cleared because the lookup supplies only server
     * statistics.
     */
    // The steps of a lookup that the track-info helpers Radio92596LookupListener..$17 take on this activity.
    static void showTrackInfo(Radio92596 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
    /**
     * Clears the lookup task and pending item on the given activity.
     */
    static void stopRefreshSpinner(Radio92596 radio) { radio.trackInfoTask = null; radio.pendingTrackItem = null; }
    /**
     * Resets the info dialog's saved scroll offset to the top.
     */
    static void refreshTrackInfo(Radio92596 radio) { radio.trackInfoScrollY = 0; }
    /**
     * Invalidates the options menu so onCreateOptionsMenu runs again.
     */
    static void dismissTrackInfoDialog(Radio92596 radio) { radio.supportInvalidateOptionsMenu(); }

    /**
     * The task fields are cleared at once; the dialog work is posted to the UI handler, where
     * dialog 3 is removed, the trackInfo fields are filled and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String description = "";
                    // LookupResult.empty() is compared by identity, so only that exact object
                    // counts as no result.
                    if ((result != null) && (result != LookupResult.empty())) {
                        final String EOL = System.getProperty("line.separator");
                        StringBuilder builder = new StringBuilder();
                        // A song title is added below the item title after a blank line; for
                        // example, "Station" and "Tune" give "Station", an empty line, then
                        // "Tune".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                (item.title + EOL + EOL + result.getSongTitle()) :
                                (item.title);
                        // The server section lists status (online when status is non-zero),
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        builder.append(getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(EOL);
                        builder.append(getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners));
                        builder.append(EOL);
                        builder.append(getString(R.string.metadata_peak_listeners,
                                result.peakListeners));
                        builder.append(EOL);
                        builder.append(getString(R.string.metadata_max_listeners,
                                result.maxListeners));
                        builder.append(EOL);
                        builder.append(getString(R.string.metadata_bitrate,
                                result.bitrate));
                        description = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which turns the fields just set into
                    // visible sections.
                    showDialog(2);
                    boolean foundPage = hasNewHtml(item.uri);
				}
			});
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With the service holding no playlist, the new one is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();

				// Call sites assign playlist before calling, so this compares the service's list
				// with the new one. A list that does not match and is not the same playlist is
				// left in the service; an equivalent one gets its current index carried over.
				if (!audioPlaylist.matches(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only when its item is the one actually
					// playing; otherwise the playing item is looked up in the new list by item and
					// then by URI. For example, service index 4 with the playing item at 2 in the
					// new list gives index 2.
					int pos = audioPlaylist.getCurrentIndex();
					if ((pos == -1) || !AudioItem.areSame(
							audioPlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							pos = newPlaylist.indexOf(currentItem);
							if (pos == -1) {
								pos = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}

				// The player state is copied so the new list reports the service's state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//
	// AudioService utilities
	//
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service holds this playlist, then updates title,
		 * time, buttons and blink for state, position, now-playing and error broadcasts.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) {
				return;
			}
            if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
                int playerType = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                PlayerState state =
						PlayerState.valueOf(extra);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title with the pause button and a zero position
                    // before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlaybackButtons(true);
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
                }
                // Every state change redraws the list so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormat.format(position);
                    setTimeText(text);
                } else {
                    int pos = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
                    String text = TimeFormat.format(pos);
                    setTimeText(text);
                }
            } else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent
                        .getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track text; a real title arriving while stopped is
                // blanked if a real title is already showing.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (PlayerState.Stopped == audioService.getState()) &&
						(statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

	//
	// SetRingtoneService utilities
	//
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	//
	// AudioCacheService utilities
	//
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//
	// PlaylistManager utilities
	//
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles manager results: LOADED and EXPANDED replace the playlist and sync it to the
		 * service, NOT_LOADED starts an expansion, and ERROR_EXPANDING collapses the refresh
		 * action view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist, before the field is replaced, to decide
				// whether the service should be given the new one.
				boolean isSamePlaylist = ((audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();

				Playlist newPlaylist = Radio92596_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// A loaded playlist always gets repeat OFF and the stored shuffle mode,
					// whatever the file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					// The loaded list is saved back to its file after syncing.
					savePlaylistFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == PlayerState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));

                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio92596_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager has no playlist, so the refresh action view is
                // collapsed in every case.
                startRefreshSpinner();
            } else if ("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app459998.Radio92596.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string matches no PlaylistStatus constant.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
						case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            startRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track states with the playlist and player off the UI
     * thread, returning whether anything changed; onPostExecute redraws the list only when
     * something changed and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background thread reads its playlist and
         * service fields directly.
         */
        Radio92596 owner;

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean)obj;
            if (!isCancelled() && bool && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean changed = false;
            if (list != null && owner.audioCacheService != null) {
                boolean keepCached = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // With a different playlist in the service, currentItem is the empty item, so
                    // no row counts as current.
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nItems = owner.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so onStop's cancel ends it early.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A saved entry is unmarked when caching is off or its file is
                                // gone; a downloaded entry is marked saved when kept and present,
                                // and reset to NONE otherwise.
                                if (cacheItem.saved) {
                                    if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable non-live
                                // items are queued again; a PLAYING or STREAMING entry that is not
                                // the current track becomes STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and unchanged when stopped.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the saved and downloaded reconciliation runs;
                    // playback states are left alone.
                    int nItems = owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (owner.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setSaved(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setSaved(url, true);
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(changed);
        }
    }

}
