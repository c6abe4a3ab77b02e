/*
 * Drives a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * turns play, pause, stop and skip into intents for a bound AudioService. onStart binds the audio
 * and cache services and registers three local receivers, and onStop undoes all of it. Once bound,
 * the audio connection decides whether the service takes this screen's playlist or the screen
 * takes the service's matching one. Loading and expanding run in a separate playlist manager
 * service, which passes results back through a static slot and a broadcast that
 * PlaylistManagerReceiver turns into a new playlist and an adapter refresh. Context menu actions
 * cover track info lookups, ringtone setting behind a two-step permission flow, sharing and cache
 * operations, and CacheSyncTask reconciles cache states in the background.
 */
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
 * Acts as the click and context menu listener both for its list rows, through the PlaylistAdapter
 * interfaces, and for the control buttons.
 */
public class Radio92587 extends MivorioActivity

	implements
		View.OnClickListener,

		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener

{

	private static boolean DEBUG = true;

	/**
	 * One static helper shared by every instance; isParentReachable queries it for this activity.
	 */
	private static MivorioActivity.NavigationHelper parentChecker = new MivorioActivity.NavigationHelper();

	/**
	 * -1 means the theme color has not been read yet; onCreate fills it from AppInfo once, and
	 * both share fallbacks pass it to AppInfo.getName.
	 */
	int themeColor = -1;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's matching
	 * instance, and PlaylistManagerReceiver with a loaded one, so code must not keep an older
	 * reference.
	 */
	private Playlist playlist;

	/**
	 * permissionRequestCode and pendingTrackIndex travel together through the permission dialogs,
	 * the system settings screen and onRequestPermissionsResult; every path resets both to -1 when
	 * it finishes or is declined.
	 */
	private int permissionRequestCode = -1; // no pending permission request
	private int pendingTrackIndex = -1; // no pending request
	/**
	 * Overwritten from PodcastPreferences on each onStart.
	 */
	private PlayerMode streamMode = PlayerMode.STREAM;

	private View trackInfoView;
	/**
	 * Track info dialog state. fillTrackInfo writes the strings, onPrepareDialog shows each
	 * non-empty one, and onSaveInstanceState and onCreate carry them across recreation so the
	 * dialog can be filled again.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * One Toast reused by showToast.
	 */
	private Toast toast = null;

	private int toolbarSwatchColor;
	private int accentColor = 0xDFFFFFFF; // translucent white

	/**
	 * Starts equal to the accent and is recomputed by applyToolbarColors.
	 */
	private int tintColor = accentColor;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing; it is saved across
	 * recreation and compared with the no-track string by the receiver.
	 */
	private String statusText;

	private boolean serviceBound = false;
	/**
	 * serviceBinding is set as soon as bindService is called, so another onStart while the bind is
	 * pending does not bind again; onStop clears both flags only after the connection completed.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean showRingtoneItem = false;
	private boolean showNotificationItem = false;
	private boolean showAlarmItem = false;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;

	/**
	 * Flipped on each BlinkTimer tick to alternate the time label's visibility.
	 */
	private boolean blinkToggle = false;

	/**
	 * Cached view lookups, each filled by findViewById on first use.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			// The binder carries a reference to the service; audioService may still end up null,
			// which every later check allows for.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Runs only after audioService is set, since updateNowPlaying reads it.
			updateNowPlaying();
			// Blinking resumes when the service is paused on this list, because onStop stopped it.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlayerState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A non-empty service list that isSameAs this playlist is adopted, so screen and
				// service share one Playlist object and its current index. A service with no list
				// or an empty one is given this screen's list instead. Any other list is left
				// alone.
				if (audioPlaylist != null && audioPlaylist.size() != 0)
				{
					if (playlist.isSameAs(audioPlaylist))
					{
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioPlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An AutoPlayTrack index from the launch intent wins over pendingAutoPlay, and the
				// return skips the start-at-track-0 step. Both values are cleared first, so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
					return;
				}
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private int pendingAutoPlayIndex = -1;
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// The cache is switched and merged before the sync task starts, so the task reads the
			// state these two calls leave behind.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio92587_cache.dat");
			// The list's cache states are reconciled once the service is there; onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.audio = Radio92587.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			serviceStatusTask = null;
		}
	};
	/**
	 * Each tick flips the elapsed-time label between visible and invisible; stopBlinking sets it
	 * visible again, so a stop never leaves it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkToggle)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkToggle = !blinkToggle;
			}
		}
	});
	private ServiceStatusTask serviceStatusTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Updates the seek bar and elapsed time, then posts itself again 1000 ms later only while the
	 * service reports playing, so it ends by itself on pause or stop. A position of -1 shows 0:00.
	 * It posts through the seek bar when one exists, otherwise through the time label.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	TrackInfoTask metadataTask;
	AudioItem pendingTrack;
	volatile String lastBadHtml;
	protected RecyclerView recyclerView;
	private boolean playlistExpandable;
	protected LinearLayoutManager layoutManager;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private final Handler handler = new Handler();

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) return;
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Builds share text for one item: the title, then album, artist and year in brackets joined by
	 * commas, then the uri for remote items. For title Song, empty album, artist Band and year
	 * 1999 the name is Song (Band, 1999), followed by a space and the uri when remote. Without a
	 * title the uri is used, and a null item gives an empty name, before the name goes into the
	 * listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String name = "";
		if (item != null)
		{
			name = item.title;
			if (name != null && name.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear)
				{
					name += " (";
					if (hasAlbum)
					{
						name += album;
						if (hasArtist)
							name += ", " + artist;
						if (hasYear)
							name += ", " + year;
					}
					else
					{
						if (hasArtist)
						{
							name += artist;
							if (hasYear)
								name += ", " + year;
						}
						else if (hasYear)
						{
							name += year;
						}
					}
					name += ")";
				}

				if (item.isRemote())
				{
					if (name.length() > 0) name += " ";
					name += item.uri;
				}
			}
			else
			{
				name = item.uri;
				if (name != null && name.length() > 0)
				{
					name = item.uri;
				}
				else
				{
					name = "";
				}
			}
		}

		return getString(R.string.listening_to, name);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio92587_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * under the MAX_AGE_MILLISECS extra. onCreate passes 0 when a track info dialog is being
	 * restored. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.LOAD", null, this,
			Radio92587_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92587_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * One click listener serves both buttons and tells them apart by its which argument; a back
	 * press or an outside tap goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Ends a lookup. The task and pending track are cleared at once, and the dialog work is posted
	 * to the handler, which was created on the thread that built the activity. So removeDialog,
	 * showDialog and the field writes run there even when a lookup listener calls from another
	 * thread. The progress dialog (id 3) is removed before the info dialog (id 2) is shown.
	 */
	private void showTrackInfo(final AudioItem item, final LookupResult result)
	{
		metadataTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(item, result);
					// New content always opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	// The steps of a lookup that the track-info helpers Radio92587LookupListener..$17 take on this activity.
	static void showTrackInfo(Radio92587 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
	static void resetLookupState(Radio92587 radio) { radio.metadataTask = null; radio.pendingTrack = null; }
	static void refreshTrackInfoViews(Radio92587 radio) { radio.trackInfoScrollY = 0; }
	static void refreshMenuItems(Radio92587 radio) { radio.supportInvalidateOptionsMenu(); }

	/**
	 * Writes the mode to both the screen's list and the service's list, since they may be
	 * different objects, then stores the enum name under PLAYLIST_MODE, which getPlaylistMode
	 * reads first. commit() writes synchronously. A null or empty message skips the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * The service is told through its own setter, the screen's list directly, and the name is
	 * stored under REPEAT_MODE in the same preferences file as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Turns a lookup result into the dialog strings. With a real result the title becomes the item
	 * title, a blank line and the reported song title, or just the item title when the song title
	 * is empty. The statistics text then gets five lines: online or offline (any status other than
	 * 0 is online), current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are cleared every time, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, LookupResult result)
	{
		String shoutcastInfo;
		if (result != null && result != LookupResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
			shoutcastInfo = new StringBuilder()
				.append(getString(result.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(result.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(result.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(result.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only when playing is true and the
	 * service plays this screen's list, so a service busy with another list leaves play visible
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null uri counts as not different, so onPrepareDialog skips the network lookup for it and
	 * opens the dialog with an empty result.
	 */
	private boolean isDifferentFromLastBad(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * False without a bound cache service or a file name; otherwise checks that the local cache
	 * path exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	/**
	 * Second step of setting a sound, after WRITE_SETTINGS is known to be granted. requestCode is
	 * both the permission request code and the sound kind: 1 ringtone, 2 notification, 3 alarm,
	 * the same values as the context menu groups. Without storage permission it asks the system,
	 * first explaining when shouldShowRequestPermissionRationale says so, and
	 * onRequestPermissionsResult finishes using pendingTrackIndex. With it, the sound is set at
	 * once and the pending pair is cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Any result other than 0 (PERMISSION_GRANTED) means the permission is missing.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								case DialogInterface.BUTTON_POSITIVE:
									// The stored code is passed, so onRequestPermissionsResult
									// receives the same 1, 2 or 3.
									ActivityCompat.requestPermissions(Radio92587.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
									return;
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				// Returns without clearing the pending pair; the dialog buttons or the permission
				// result clear it later.
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}
		switch (requestCode)
		{
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First step when the app may not write system settings. It explains why, then on OK opens the
	 * system's manage-write-settings screen for this package with request code 50.
	 * onActivityResult continues from there with the stored pair, while Cancel or dismissing the
	 * dialog drops it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
							startActivityForResult(intent, 50);
							return;
						}
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Null or empty messages are ignored; otherwise the one cached Toast gets the new text and is
	 * shown.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list already matches (at the receiver's call sites playlist
				// is the loaded list itself), no index remapping is done. When it does not match,
				// a service list for a different playlist makes the method return without handing
				// anything over.
				if (!servicePlaylist.matches((Object) playlist))
				{
					if (!servicePlaylist.isSameAs(loadedPlaylist))
						return;
					// Carries the service's current track over. Its stored index is kept while it
					// still points at the item the service is playing; otherwise that item is
					// searched in the loaded list, first as an item and then by uri. Example:
					// service index -1 and its current item at index 5 of the loaded list, so the
					// loaded list's index becomes 5.
					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1
						|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentTrack = loadedPlaylist.indexOf(currentItem);
							if (currentTrack == -1)
								currentTrack = loadedPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							currentTrack = -1;
						}
					}
					// An index the loaded list cannot hold, including -1, leaves its current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(currentTrack))
						loadedPlaylist.setCurrentIndex(currentTrack);
				}
				// The loaded list takes the service's player state before it replaces the
				// service's list.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A color of -1 means no swatch color. The toolbar theme's text color is then used when the
	 * theme attribute resolves; otherwise accentColor keeps its previous value, initially
	 * translucent white. The accent tints the play, pause and stop icons and colors the title and
	 * time text. tintColor is derived from it separately.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
				accentColor = color;
			}
		}
		else
		{
			accentColor = color;
		}
		tintColor = accentColor;
		int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(accentColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order, and each failure shows its own long toast: external storage mounted, a
	 * playlist, a valid index with an item, not a live stream, and, for ringtones only, phone
	 * service. On success the item, the playlist folder and the RingtoneManager type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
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
		Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or
	 * alarm throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * Rebuilds the list from the bundled resource arrays in the playlist manager service. A
	 * playlist built from the expander settings is put in the manager's static slot before the
	 * intent is sent. Those settings are the path, the shuffle mode from preferences, repeat OFF
	 * and this class name as id. The array resource ids go as extras, SAVE_AFTER_EXPANDING is set,
	 * and the file name matches the one loadPlaylist and savePlaylistService use. The refresh
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio92587_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.path = "Radio92587/radio_playlist_459998_260045_92587";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getPlaylistMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.id = getClass().getName();
		Radio92587_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio92587_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio92587_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio92587_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio92587_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92587_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the row that savePlaylistService stored under listIndex. Autoplay runs only when
	 * isStopped() || (isPaused() && !samePlaylist) holds, so a service that is playing anything,
	 * or paused on this list, is not interrupted. autoPlayTrack is cleared in either case.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio92587));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is a file private to this activity class, separate from the named file
		// returned by getPrefs.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
					return;
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order of preference: the stored PLAYLIST_MODE, then the playlist's own mode, then the
	 * service's, then SEQUENTIAL. A stored string that names no ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		if (shuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible and the layout manager
	 * returns -1 (an empty list, for example), so refreshAdapter can scroll back to it. Player
	 * state and current index are stored with it. Nothing is saved before layoutManager exists.
	 */
	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and its list isSameAs this screen's list; most UI updates
	 * from the service depend on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before API 23 the permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
	 * with no phone radio, counts as none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists. Otherwise it sets
	 * startProgressWhenReady, and onCreateOptionsMenu starts the spinner once the item exists. The
	 * flag is also saved across recreation.
	 */
	private void showRefreshAction()
	{
		boolean waitForMenu;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			waitForMenu = false;
		}
		else
		{
			waitForMenu = true;
		}
		startProgressWhenReady = waitForMenu;
	}

	/**
	 * Looks up the seek bar first, since onStop drops the cached view, then zeroes it and the time
	 * label.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Also clears the deferred start, so a menu created later does not show the spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id is the row position, which onContextItemSelected reads back. Nothing
	 * is added for an invalid position, and the ringtone entry also needs phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneItem && hasPhoneService())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationItem)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmItem)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareItem)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Request 50 returns from the write-settings screen, and the permission is checked again here.
	 * If it is granted and a request is pending, the flow moves on to the storage permission step;
	 * otherwise the pending pair is dropped. The superclass gets every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
			}
			else
			{
				permissionRequestCode = -1; // we are done with request
				pendingTrackIndex = -1; // we are done with request
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) return;

		int id = v.getId();
		switch (id)
		{
			case R.id.play:
				// Play gives this screen's list to the service and starts it at the list's current
				// index, or 0 when there is no list.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playIndex);
					audioIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
					startService(audioIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent audioIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
				break;

			case R.id.prev:
				// When the service plays this list, the service skips; otherwise only the local
				// cursor moves, and the rows are rebound against the new current index.
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					Intent audioIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(audioIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
			{
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.indicator_repeat:
			{
				// Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist
				// counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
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
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set by onCreateItemContextMenu and the group id selects
		// the action. Handled groups return true, and any other group goes to the superclass.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
				case 6: // track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							// pendingTrack carries the item to onPrepareDialog(3), which starts
							// the lookup when the progress dialog appears.
							pendingTrack = audioItem;
							showDialog(3);
						}
					}
					break;

				case 1: // ringtone
					if (!showRingtoneItem)
						break;

					// Setting a sound runs in two steps, write settings first and storage
					// permission second; the group id is passed as the request code to both.
					if (canWriteSettings())
						setRingtoneWithPermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
					break;

				case 2: // notification
					if (!showNotificationItem)
						break;

					if (canWriteSettings())
						setRingtoneWithPermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
					break;

				case 3: // alarm
					if (!showAlarmItem)
						break;

					if (canWriteSettings())
						setRingtoneWithPermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
					break;

				case 4: // share
				{
					if (!showShareItem)
						break;

					if (playlist == null)
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						break;
					}

					AudioItem clickItem = playlist.getItem(position);
					if (clickItem == null)
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
						break;
					}

					// Same share text as the options menu builds for a list item, with the app
					// name as fallback.
					String itemDesc = describeItem(clickItem);

					if (itemDesc.length() == 0)
					{
						String appName = AppInfo.getName(this, themeColor);
						itemDesc = getString(R.string.listening_to, appName);
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, itemDesc);

					startActivity(intent);
				}
				return true;

				case 11: // download
				{
					if (playlist == null)
						break;
					AudioItem downloadItem = playlist.getItem(position);
					if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.source.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// With flags 0, getService returns an existing PendingIntent with the same
						// action, component and request code, keeping its old extras, so fresh
						// codes keep these intents separate.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String itemTitle = downloadItem.title;
						// The play intent carries the position, playlist id, the manager's action
						// prefix, the title when present, and a PendingIntent that reloads the
						// playlist file; it is handed to the cache download as the autoplay
						// callback.
						Intent startServiceIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null,
							this, AudioService.class);
						startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
						startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						if (p != null)
							startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", p.id);
						startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX",
							Radio92587_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
							startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", itemTitle);
						Intent loadPlaylistIntent = Radio92587_PlaylistManager.createLoadIntent(this, "Radio92587_playlist.json");
						startServiceIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
								RequestCodes.next(), loadPlaylistIntent, 0));
						PendingIntent pendingStartServiceIntent =
							PendingIntent.getService(this, requestCode, startServiceIntent, 0);
						if (pendingStartServiceIntent != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent with AUTOPLAY true, which also starts
							// the service.
							if (audioCacheService != null)
							{
								audioCacheService.download(downloadItem.uri, false, true, pendingStartServiceIntent);
							}
							else
							{
								Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", pendingStartServiceIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
								.show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

				case 12: // pre-cache
				{
					if (playlist == null)
						break;
					AudioItem cacheItem = playlist.getItem(position);
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.source.isLiveStream())
					{
						// Pre-caching queues the download without autoplay, using the bound
						// service or a DOWNLOAD intent.
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(cacheItem.uri);
						}
						else
						{
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

				case 13: // remove from cache
				{
					// Removing from the cache needs a bound cache service; otherwise nothing
					// happens.
					if (playlist == null || audioCacheService == null)
						break;

					AudioItem removeItem = playlist.getItem(position);
					if (removeItem != null)
						audioCacheService.cancelDownload(removeItem.uri);
				}
				break;

				case 14: // play
				case 15:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

				case 16: // pause
				{
					// Pause acts only when the service plays this list and position is its current
					// track, so it never touches other playback.
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;

				case 17: // stop
				{
					// Stop uses the same guard as pause.
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent audioIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(audioIntent);
					}
				}
				break;

				case 18: // reset progress
				{
					// For the current track of this list the player is reset as well; for any
					// other track only the cache's stored progress for its uri is zeroed, which
					// needs a bound cache service. The list is redrawn only when something was
					// reset.
					boolean didReset = false;
					if (audioService != null && playlist != null)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.reset();
							if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUri(position), 0);
							}
							didReset = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							didReset = true;
						}

						if (didReset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				case 19: // delete
				{
					if (playlist == null)
						break;

					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem == null)
						break;

					if (audioCacheService != null)
					{
						audioCacheService.deleteCache(deleteItem.uri);
					}
					else
					{
						Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", deleteItem.uri);
						startService(intent);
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio92587_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// setInflatedId(View.NO_ID) leaves the inflated root with the id declared in
			// radio_controls.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null)
				controlsStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		// Used without a null check here and in other methods, so audio_main has to contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// ShowingTrackInfo means the info dialog was open, and a saved GettingTrackInfo item
			// means a lookup was running. Either one makes the load below use a maximum age of 0
			// instead of one day.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start
			// the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// While the manager is already loading, for example after recreation mid-load, no second
		// load request is sent here.
		if (!Radio92587_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio92587_track_types,
				R.array.Radio92587_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000 : 0);
			}
			else
			{
				// A list that cannot expand is built synchronously from the resource arrays, with
				// no manager round trip and no refresh action.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Radio92587/radio_playlist_459998_260045_92587";
				Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
					R.array.Radio92587_track_files, R.array.Radio92587_track_titles,
					R.array.Radio92587_track_descriptions, R.array.Radio92587_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// After recreation these flags come from the bundle instead.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio92587_track_types,
					R.array.Radio92587_track_files);
			}

			if (Radio92587_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			pendingAutoPlayIndex = display.getRotation();

		applyToolbarColors(-1);
	}

	/**
	 * Managed dialogs: the Activity creates each id once and calls onPrepareDialog before every
	 * show, so the content is filled in there. Id 2 is the track info dialog and id 3 is the
	 * indeterminate progress dialog shown during a lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				return builder.create();
			}

			case 3: // progress bar
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the lookup, and removeDialog(3)
						// discards the dialog so the next showDialog(3) builds a new one.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareMenu)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable lists. Keeping its reference lets
		// showRefreshAction expand it, and a spinner requested before the menu existed starts
		// here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup and drops the pending track and service reference; unbinding
		// already happened in onStop.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			case R.id.refresh:
				// Saving the scroll position first lets refreshAdapter restore it once the
				// expanded list arrives.
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
			}
			break;

			case R.id.share:
			{
				// Share text prefers the service's now-playing text, skipping the no-track
				// placeholder and adding the uri for remote items. Without a service track it
				// describes the list's current item, and an empty result falls back to the app
				// name.
				String desc = "";
				if (audioService != null && audioService.hasTrack())
				{
					String npText = audioService.getNowPlayingText();
					if (npText != null && npText.length() > 0
						&& !npText.equals(getString(R.string.no_track)))
					{
						desc = getString(R.string.listening_to, npText);
					}

					AudioItem clickItem = audioService.getCurrentItem();
					if (clickItem != null && clickItem.isRemote())
					{
						if (desc.length() > 0)
							desc += " ";
						desc += clickItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					desc = describeItem(playlist.getCurrentItem());
				}

				if (desc.length() == 0)
				{
					String appName = AppInfo.getName(this, themeColor);
					desc = getString(R.string.listening_to, appName);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, desc);

				startActivity(intent);

				handled = true;
			}
			break;

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false, so the superclass also receives both shuffle items.
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
			}
			break;

			default:
				handled = false;
				break;
		}

		boolean result = true;
		if (!handled)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Runs on every pause so the scroll position and player state survive the screen being
		// left.
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section (artist, album, year, statistics, description) shows its heading, rule
			// and text only when its string is non-empty; an empty title shows a placeholder
			// instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
						title = getString(R.string.track_has_no_title);
					titleTextView.setText(title);
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistUnderline = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.VISIBLE);
					if (artistUnderline != null)
						artistUnderline.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null)
						artistHeader.setVisibility(View.GONE);
					if (artistUnderline != null)
						artistUnderline.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumUnderline = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.VISIBLE);
					if (albumUnderline != null)
						albumUnderline.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null)
						albumHeader.setVisibility(View.GONE);
					if (albumUnderline != null)
						albumUnderline.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearUnderline = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.VISIBLE);
					if (yearUnderline != null)
						yearUnderline.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null)
						yearHeader.setVisibility(View.GONE);
					if (yearUnderline != null)
						yearUnderline.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastUnderline != null)
						shoutcastUnderline.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null)
						shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastUnderline != null)
						shoutcastUnderline.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionUnderline = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionUnderline != null)
						descriptionUnderline.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll happens after the dialog has laid out its
							// content; trackInfoScrollY restores the offset saved before
							// recreation.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null)
						descriptionHeader.setVisibility(View.GONE);
					if (descriptionUnderline != null)
						descriptionUnderline.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Picks the lookup for pendingTrack. Live streams fetch stream metadata unless their
			// uri equals lastBadHtml, in which case the dialog opens at once with an empty result.
			// Assets are read through an AssetFileDescriptor, and anything else goes through
			// UrlInfoTask. Each task is kept in metadataTask so that cancelling the progress
			// dialog can stop it.
			final AudioItem clicked = pendingTrack;
			if (clicked != null)
			{
				if (clicked.source.isLiveStream())
				{
					if (isDifferentFromLastBad(clicked.uri))
					{
						pendingTrack = clicked;
						MetadataFetchTask.LookupListener infoListener = new Radio92587LookupListener(this, clicked);
						MetadataFetchTask fetchTask = new MetadataFetchTask(infoListener);
						metadataTask = fetchTask;
						fetchTask.execute(new String[]{clicked.uri});
						return;
					}
					showTrackInfo(clicked, LookupResult.empty());
					return;
				}

				pendingTrack = clicked;

				TrackInfoListener infoListener = new Radio92587TrackInfoListener(this, clicked);
				if (clicked.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(infoListener);
					metadataTask = assetTask;
					try
					{
						String file = clicked.uri;
						String dir = playlist != null ? playlist.folder : null;
						// Example: folder tracks and uri a.mp3 give tracks/a.mp3; a null or empty
						// folder leaves a.mp3.
						String path = dir != null && !"".equals(dir) ? dir + "/" + file : file;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the lookup state is cleared and
						// Radio92587FallbackTrackInfo is posted for the item instead.
						e.printStackTrace();
						metadataTask = null;
						pendingTrack = null;
						if (handler != null)
						{
							handler.post(new Radio92587FallbackTrackInfo(this, clicked));
						}
						return;
					}
				}

				UrlInfoTask urlTask = new UrlInfoTask(infoListener);
				metadataTask = urlTask;
				urlTask.execute(new String[]{clicked.uri});
				return;
			}

			// With no pending track, an error runnable is posted instead of starting a lookup.
			if (handler != null)
			{
				handler.post(new Radio92587ErrorToast(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ones setRingtoneWithPermission requests with. A grant
		// (grantResults[0] == 0) sets the sound for pendingTrackIndex; a denial, or an empty
		// result array from an interrupted request, does nothing. The pending pair is cleared for
		// every code, including those passed to the superclass.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1; // no pending request (not cancelled, simply finished)
		pendingTrackIndex = -1; // no pending request (not cancelled, simply finished)
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable list, an EXPANDED manager status runs the expansion again and
		// a SAVED status reloads the file with a one-day maximum age; any other status keeps the
		// current list.
		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus playlistStatus = Radio92587_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// These keys must match the ones onCreate reads, including the spelling LastBad7Html.
		if (pendingTrack != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the key
		// is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View infoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (infoScrollView != null)
			{
				trackInfoScrollY = infoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamMode = PodcastPreferences.getPlayerMode(this);
		// The START action and PLAYER_TYPE extra travel in the bind intent; serviceBinding blocks
		// another bind while this one is pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start unless it already is, and its connection
		// starts the cache sync.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// LocalBroadcastManager delivers only broadcasts sent inside this process.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// On a first start the service is usually not connected yet, so this does nothing until
		// onServiceConnected calls it again.
		updateNowPlaying();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the list through the manager unless a save is already running.
		if (playlistExpandable && !Radio92587_PlaylistManager.isSaving(this))
		{
			savePlaylistService();
		}

		// The sync task reads the activity and its cache service, so it is cancelled before
		// unbinding; its loops check isCancelled between items.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views forces new lookups, and a null trackTitleView makes the next
		// updateNowPlaying rewrite the title.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		stopBlinking();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int accent)
	{
		// An rgb of -1 means no swatch color, and the controls keep their background; accent goes
		// to applyToolbarColors, where -1 selects the theme color.
		if (rgb != -1)
		{
			toolbarSwatchColor = rgb;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatchColor);
		}

		applyToolbarColors(accent);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Does nothing unless the service plays this list. The title is rewritten only while
	 * trackTitleView is unset, which holds on first use and after playTrack or onStop clear it;
	 * setTrackTitle then caches the view. While playing, progressRunnable is scheduled one second
	 * ahead and keeps itself going from there.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void setTrackTitle(String message)
	{
		// statusText is stored even when the view cannot be found, so it still gets saved across
		// recreation.
		statusText = message;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(message);
	}

	private void setCurrentTimeText(String message)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(message);
	}

	/**
	 * Sets the list's current index even when nothing can play. The item comes from the adapter,
	 * so with no adapter, no item or no service no intent is sent. The PLAY intent carries the
	 * index; if the service is not bound at that moment, the same intent is used to bind and
	 * onServiceConnected refreshes the screen.
	 */
	private void playTrack(int playIndex)
	{
		if (playlist != null) playlist.setCurrentIndex(playIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selected = adapter != null ? (AudioItem) adapter.getItem(playIndex) : null;
		if (selected != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			playIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playIndex);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and services through audio,
	 * which must be set before execute. It reconciles each cached uri's saved flag and state with
	 * whether caching is enabled and the file exists, and returns whether anything changed.
	 * onPostExecute then redraws the list on the UI thread unless the task was cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio92587 audio;

		@Override
		protected final Object doInBackground(Object[] o)
		{
			Playlist currentList = audio.playlist;
			boolean trackChanged = false;
			if (currentList != null && audio.audioCacheService != null)
			{
				boolean cacheEnabled = CachePrefs.isCacheEnabled();
				boolean preCacheEnabled = CachePrefs.isAutoDownloadEnabled();

				if (audio.audioService != null)
				{
					boolean currentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// so no row counts as the current track.
					AudioItem currentItem = currentPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							boolean thisTrack = audioItem.isSameAs(currentItem);

							// A saved entry loses the flag when caching is off or its file is
							// gone. A DOWNLOADED entry becomes saved when caching is on and the
							// file exists, and NONE otherwise. Example: caching on, file present,
							// state DOWNLOADED, not saved, so setSaved(uri, true) is called and
							// the list is marked changed.
							if (audio.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (!(cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName)))
									{
										audio.audioCacheService.setSaved(uri, false);
										trackChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))
									{
										audio.audioCacheService.setSaved(uri, true);
									}
									else
									{
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									trackChanged = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, QUEUED entries that are downloadable and
								// not live are queued again; otherwise a PLAYING or STREAMING
								// entry that is not the service's current track becomes STOPPED.
								if (preCacheEnabled && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream())
									{
										audio.audioCacheService.enqueueDownload(audioItem.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!currentPlaylist || !thisTrack))
								{
									audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									trackChanged = true;
								}
							}

							// The current track's state follows the player: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and left as it is when the
							// player is neither.
							if (currentPlaylist && thisTrack)
							{
								CacheItem.CacheState cacheState;
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
										cacheState = CacheItem.CacheState.STREAMING;
									else
										cacheState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!audio.audioService.isPaused())
										continue;
									cacheState = CacheItem.CacheState.PAUSED;
								}

								audio.audioCacheService.setStatus(uri, cacheState);
								trackChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service only saved and DOWNLOADED entries are reconciled, and
					// playback states are left as they are.
					int count = audio.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = audio.playlist.getItem(i);
						if (audioItem != null)
						{
							String uri = audioItem.uri;
							if (audio.audioCacheService.isCached(uri))
							{
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								if (cacheItem.saved)
								{
									if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))
										continue;
									audio.audioCacheService.setSaved(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && audio.isCachedFileAvailable(cacheItem.fileName))
									{
										audio.audioCacheService.setSaved(uri, true);
									}
									else
									{
										audio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								trackChanged = true;
							}
						}
					}
				}
			}
			else if (audio.playlist != null)
			{
				AudioCacheService cacheService = audio.audioCacheService;
			}

			return new Boolean(trackChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean trackChanged = (Boolean) result;
			if (!isCancelled() && trackChanged && audio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Puts the current list in the manager's static slot before sending SAVE with the shared file
	 * name; PLAYLIST_LOADED also calls this right after a load.
	 */
	private void savePlaylistService()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.action.SAVE", null, this,
			Radio92587_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92587_playlist.json");
		Radio92587_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this screen's list.
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action))
			{
				String extra = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
				// The STATE extra must be a PlayerState name: valueOf throws
				// IllegalArgumentException for an unknown name and NullPointerException when the
				// extra is missing.
				switch (AudioService.PlayerState.valueOf(extra))
				{
					// Preparing shows the pause button and zeroes the time at once, before
					// playback starts.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// Stopped blanks the title unless it already shows the no-track text.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Rows are redrawn after every state change so they reflect the new player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. While the player is stopped and the
				// title shows anything other than that string, the new text is replaced by an
				// empty one. Example: state Stopped, statusText Song A, incoming Song B, so the
				// title becomes empty.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if (!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean retainPlayer = false;

			if ("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// retainPlayer is decided before playlist is replaced, so it compares the service
				// with the old list: true when the service has no list or the same one.
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					retainPlayer = true;
				}
				// Loading always resets repeat to OFF, while shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio92587_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					// The loaded list is sent straight back to the manager to be saved.
					savePlaylistService();

					if (retainPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updateNowPlaying();

					// Blinking resumes when the service is paused on the newly loaded list.
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlayerState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// When no list could be loaded, the list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as after loading, but without saving here; the spinner stops even
				// when no list arrives.
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
				{
					retainPlayer = true;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio92587_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshAdapter();

					if (retainPlayer)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();
			}
			else if (!"net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app459998.Radio92587.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING needs action, stopping the spinner. A missing status is
				// ignored, and valueOf throws for a name that is not a PlaylistStatus constant.
				String status = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus reason = PlaylistStatus.valueOf(status);
					switch (reason)
					{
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
}
