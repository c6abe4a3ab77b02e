/*
 * A screen that lists a radio playlist in a RecyclerView, drives a bound AudioService through
 * start-service intents for play, pause, stop, previous and next, and keeps its controls in step
 * with the service through local broadcasts. The playlist is either built directly from resource
 * arrays or, when expandable, loaded, expanded and saved by Radio190662_PlaylistManager, whose
 * broadcasts swap the new playlist in and hand it to the service. onStart binds the audio and
 * cache services and registers three local receivers, and onStop unbinds and unregisters them. A
 * long-press menu leads to track-info lookups shown in two managed dialogs, sharing, download
 * actions, and a permission chain that ends in SetRingtoneService.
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

public class Radio190662 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Managed-dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * branch on these two values, and onCreateDialog passes any other id to the superclass.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;

	private static boolean enabled = true;


	/**
	 * Static, so it is shared by every instance; isParentReachable is the only method here that
	 * consults it.
	 */
	private static NavigationHelper themeHelper = new NavigationHelper();
	/**
	 * Last text given to setTrackTitle. It is saved across recreation, and a stop blanks the title
	 * only when this is not the no-track string.
	 */
	private String statusText;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	private LocalBroadcastManager broadcastManager;

	/**
	 * Created when the cache service connects; onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private int toolbarColor;

	/**
	 * View inflated for the track-info dialog. onPrepareDialog fills it from the trackInfo strings
	 * below, and onSaveInstanceState reads its scroll offset while the dialog is showing.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description area; onPrepareDialog scrolls to it, and a new lookup
	 * resets it to 0 so the next description opens at the top.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. If it survives recreation, onCreate treats a lookup as in
	 * progress, and showDialog(DIALOG_PROGRESS) reads it in onPrepareDialog to start the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup. The progress dialog's cancel listener and onDestroy cancel it, and it is
	 * cleared as soon as a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * Saved under LastBad7Html across recreation; isNewHtml compares a live stream's URI against
	 * it to decide whether a fresh metadata fetch runs.
	 */
	volatile String lastHtml;

	/**
	 * True when the playlist comes through Radio190662_PlaylistManager rather than straight from
	 * the resource arrays; onRestart and onStop do their playlist work only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistView or onServiceConnected starts track 0 once both a playlist and
	 * the service are present, and then clears it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action item; it is null before the menu is built, or when refreshNeeded is false and
	 * the item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner should show. showRefreshAction sets it when no menu item
	 * exists yet, so that onCreateOptionsMenu expands the item once it is created.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the menu keeps its refresh action; onCreate sets it only for an expandable playlist.
	 */
	private boolean refreshNeeded;

	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheEvents loadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
/**
 * Starts at white, which serves as a marker: onCreate replaces it with the app theme color only
 * while it is still white.
 */
int themeColor = Color.WHITE;

private PlayerMode playerType = PlayerMode.STREAM;
/**
 * One Toast reused by showToast, so quick successive messages replace the text shown instead of
 * queuing.
 */
private Toast toast = null;
/**
 * Overwritten by applyToolbarColor, which onCreate calls, before any control is painted.
 */
private int controlColor = -536870913;
private int toolbarTextColor = -536870913;
/**
 * serviceBinding stops onStart from issuing a second bindService while the first is still pending;
 * onStop clears both flags after unbinding.
 */
private boolean serviceBound = false;
private boolean serviceBinding = false;
/**
 * Context-menu switches. onCreateItemContextMenu adds, and onContextItemSelected honours, only the
 * enabled options; of the sound and share options, only share starts enabled.
 */
private boolean ringtoneOptionEnabled = false;
private boolean notificationOptionEnabled = false;
private boolean alarmOptionEnabled = false;
private boolean shareOptionEnabled = true;
private boolean shareMenuVisible = true;
/**
 * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
 * gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. An item with no
 * title uses its URI alone, and a null item formats an empty string. The result is always wrapped
 * by the listening_to format.
 */
private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null && item.title != null && item.title.length() > 0) {
        String title = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        if (hasArtist || hasAlbum || hasYear) {
            title += " (";
            if (hasArtist) {
                title += artist;
                if (hasAlbum) {
                    title += ", " + album;
                }
                if (hasYear) {
                    title += ", " + year;
                }
            } else if (hasAlbum) {
                title += album;
                if (hasYear) {
                    title += ", " + year;
                }
            } else if (hasYear) {
                title += year;
            }
            title += ")";
        }
        if (item.isRemote()) {
            if (title.length() > 0) {
                title += " ";
            }
            title += item.uri;
        }
        text = title;
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
        text = item.uri;
    }
    return getString(R.string.listening_to, text);
}
/**
 * Before Android M, WRITE_SETTINGS is not granted at runtime, so this reports true there.
 */
private boolean canWriteSettings() {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		return Settings.System.canWrite(this);
	}
	return true;
}
/**
 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports false,
 * which setSoundFromItem and the context menu use to refuse ringtones.
 */
private boolean hasPhoneService() {
	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
	return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
}

/**
 * Called from onPause and before a refresh. It stores the first fully visible row (0 when none is,
 * since the layout manager then returns -1) and, with a playlist, the player state name and
 * current index in the activity's own preferences. refreshPlaylistView reads listIndex back to
 * restore the scroll position.
 */
private void savePlaybackState() {
	if (layoutManager != null) {
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putInt("listIndex", index);
				if (playlist != null) {
					edit.putString("playerState", playlist.playerState.name());
					edit.putInt("currentTrack", playlist.getCurrentIndex());
				}
				edit.commit();
			}
		}
	}
}
	/**
	 * Pending sound request: type 1 is ringtone, 2 notification and 3 alarm, together with the row
	 * index; -1 in both means none. They carry the request through the settings screen or the
	 * permission prompt and are reset on every exit path.
	 */
	private int pendingRequestType = -1;
private int pendingRequestTrack = -1;
	/**
	 * First step of the sound chain when WRITE_SETTINGS is missing. It records the request and
	 * asks through a dialog. OK opens the system write-settings screen for this package with
	 * request code 50, which onActivityResult recognises. Cancel, back, or any other button drops
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:net.mivorio.dev260045.app459998"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
							break;
						default:
							pendingRequestType = -1;
							pendingRequestTrack = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
			}
		);
	}
/**
 * Looks the view up lazily and caches it; in a layout without time_current this does nothing.
 */
private void setTimeText(String text) {
	if (currentTimeView == null) {
		currentTimeView = (TextView)findViewById(R.id.time_current);
	}
	if (currentTimeView != null) {
		currentTimeView.setText(text);
	}
}
/**
 * -1 means no swatch color. In that case the control color comes from the toolbar theme's text
 * color and is left unchanged if the attribute does not resolve. toolbarTextColor is then tinted
 * from the final control color. The play, pause and stop icons and the title and time text are
 * painted with controlColor.
 */
private void applyToolbarColor(int color) {
	if (color == -1) {
		int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			Context themeContext = ThemeUtils.getThemedContext(this, attrId);
			controlColor = ThemeUtils.getTextColor(themeContext);
		}
	} else {
		controlColor = color;
	}
	toolbarTextColor = controlColor;

	int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
	if (attrId != 0) {
		Context themeContext = ThemeUtils.getThemedContext(this, attrId);
		toolbarTextColor = ThemeUtils.getTintColor(themeContext, controlColor);
	}

	ImageView playButton = (ImageView)findViewById(R.id.play);
	if (playButton != null) {
		playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}
	ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	if (pauseButton != null) {
		pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}
	TextView temp = (TextView)findViewById(R.id.track_title);
	if (temp != null) {
		temp.setTextColor(controlColor);
	}
	temp = (TextView)findViewById(R.id.time_current);
	if (temp != null) {
		temp.setTextColor(controlColor);
	}
	ImageView stopButton = (ImageView)findViewById(R.id.stop);
	if (stopButton != null) {
		stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
	}
}
/**
 * Maps the three RingtoneManager types to display names. Any other type throws, so callers pass
 * only these constants.
 */
private String getSoundTypeName(int type) {
	switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
	}
}
/**
 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
 * item is not a live stream and, for ringtones only, that the device has telephony. Each failed
 * check shows a toast and stops. On success the item, the playlist folder and the type go to
 * SetRingtoneService.
 */
private void setSoundFromItem(int sourceType, int index) {
	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasPhoneService() && sourceType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(Radio190662.this, SetRingtoneService.class);
				intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", sourceType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	} else {
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
	}
}
/**
 * statusText is recorded even when the view is absent, so the text is still saved by
 * onSaveInstanceState.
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
 * Storage-permission step of the sound chain. The request is recorded first so that the rationale
 * dialog and onRequestPermissionsResult know which sound and which row to set. The request type
 * doubles as the permission request code, which onRequestPermissionsResult maps back to a sound
 * type. If the permission is already granted, the sound is set immediately.
 */
private void setSoundWithPermission(int requestType, int trackIndex) {
	pendingRequestType = requestType;
	pendingRequestTrack = trackIndex;
	if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Explain why the permission is needed, then request it if the user agrees
			showPermissionDialog(
				getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
									Radio190662.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				});
		} else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestType);
		}
	} else {
		// Permission has already been granted
		switch (requestType) {
			// Types map to RingtoneManager constants; any other value sets nothing but still
			// clears the pending request.
			case 1:
				setSoundFromItem(RingtoneManager.TYPE_RINGTONE, trackIndex);
				break;
			case 2:
				setSoundFromItem(RingtoneManager.TYPE_NOTIFICATION, trackIndex);
				break;
			case 3:
				setSoundFromItem(RingtoneManager.TYPE_ALARM, trackIndex);
				break;
		}
		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}
}
/**
 * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis as the max-age
 * extra. The outcome arrives at PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
 * ERROR.
 */
private void loadPlaylist(long maxAgeMillis) {
	Intent intent = new Intent(
		"net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.LOAD",
		null,
		this,
		Radio190662_PlaylistManager.class);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
		"Radio190662_playlist.json");
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS",
		maxAgeMillis);
	startService(intent);
}
/**
 * Both buttons share one click listener, which tells them apart by its which argument; the cancel
 * listener covers dismissal by back or by touching outside.
 */
private void showPermissionDialog(
		String permissionMessage,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener) {
	new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(permissionMessage)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelListener)
		.create()
		.show();
}
// The steps of a lookup that the track-info helpers Radio190662LookupListener..$17 take on this activity.
static void showTrackInfo(Radio190662 radio, AudioItem item, LookupResult result) { radio.showTrackInfo(item, result); }
/**
 * Clears the lookup bookkeeping, so the progress dialog's cancel listener finds no task to cancel.
 */
static void resetLookupState(Radio190662 radio) { radio.currentTask = null; radio.pendingItem = null; }
/**
 * Resets only the saved description scroll offset.
 */
static void refreshTrackInfoViews(Radio190662 radio) { radio.trackInfoScrollY = 0; }
/**
 * Rebuilds the options menu through the support library, which calls onCreateOptionsMenu again.
 */
static void refreshMenuItems(Radio190662 radio) { radio.supportInvalidateOptionsMenu(); }
/**
 * True when html is non-null and differs from lastHtml; it only compares and does not update
 * lastHtml.
 */
private boolean isNewHtml(String html) {
	return (html != null && !html.equals(lastHtml));
}
/**
 * Clears the lookup state at once, then on the handler's thread removes the progress dialog, fills
 * the dialog fields and shows DIALOG_TRACK_INFO. A real result (neither null nor the shared empty
 * instance) adds the stream's song title under the item title, plus a status block. Otherwise only
 * the item title shows. Artist, album and year are always blanked, so those rows stay hidden after
 * a lookup here.
 */
private void showTrackInfo(final AudioItem item, final LookupResult info) {
	currentTask = null;
	pendingItem = null;
	if (handler != null) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_PROGRESS);
				if (info != null && info != LookupResult.empty()) {
					// Show results in dialog
					String lineSep = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
					} else {
						trackInfoTitle = item.title;
					}
					// A status of 0 reads as offline and any other value as online; each
					// statistics line is joined with the platform line separator.
					trackInfoShoutcast =  getString((info.status == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + lineSep +
						getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
						getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
						getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
						getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewHtml(item.uri);
			}
		});
	}
}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio190662_activity_title);
	}
/**
 * Return from the write-settings screen (request 50). The result code is not consulted;
 * canWriteSettings is checked again instead. With the grant and a complete pending request, the
 * chain continues into the storage-permission step. Without the grant, the request is dropped.
 * Every result still reaches the superclass.
 */
@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (requestCode == 50) {
		if (canWriteSettings()) {
			if (pendingRequestType != -1 && pendingRequestTrack != -1) {
				setSoundWithPermission(pendingRequestType, pendingRequestTrack);
			}
		} else {
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}
	super.onActivityResult(requestCode, resultCode, data);
}
@Override
public void onBackPressed() {
	super.onBackPressed();
}
/**
 * Play hands this playlist to the service and starts it at the playlist's current index (0 without
 * a playlist). Play, pause and stop do nothing until the service is bound. Prev and next go
 * through the service only while it plays this playlist; otherwise they only move the local cursor
 * and redraw the list.
 */
@Override
public void onClick(View v) {
	if (v != null) {
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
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
			// isPlayingPlaylist is true only with a non-null audioService, so the service calls in
			// this branch are reached only when the service exists.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between its two modes, and each tap shows a toast naming the new
			// mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the
			// cycle starts from OFF, so the first tap selects ONE_TRACK.
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
public void onCreate(Bundle savedInstanceState)
{
	// Call super class onCreate to complete the creation of the activity like
	// the view hierarchy
	super.onCreate(savedInstanceState);

	broadcastManager = LocalBroadcastManager.getInstance(this);

	setToolbarTitle(R.string.Radio190662_activity_title);
	// Swaps the shared controls stub for the radio layout. With NO_ID the inflated root keeps the
	// id declared in radio_controls, and the stub is hidden if nothing was inflated.
	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
	if (stub != null) {
		stub.setLayoutResource(R.layout.radio_controls);
		stub.setInflatedId(ViewStub.NO_ID);
		View radioControls = stub.inflate();
		if (radioControls == null) {
			stub.setVisibility(View.GONE);
		}
	}
	// Buttons are looked up once and cached in fields that updatePlayButtons also uses.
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

	// recyclerView is used without a null check here and in other methods, so audio_main must
	// provide the recycler id.
	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	recyclerView.setHasFixedSize(true);
	layoutManager = new LinearLayoutManager(this);
	recyclerView.setLayoutManager(layoutManager);
	if (themeColor == Color.WHITE) {
		themeColor = AppInfo.getThemeColor(this);
	}
	boolean gettingInfoAtConfigChange = false;
	// Restores dialog and lookup state. An open info dialog or a surviving pendingItem counts as a
	// lookup in progress, and that choice later sets the max age of the playlist load.
	if (savedInstanceState != null) {
		// Restore state
		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		gettingInfoAtConfigChange = showingTrackInfo;
		lastHtml = savedInstanceState.getString("LastBad7Html");
		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
		if (pendingItem != null) {
			gettingInfoAtConfigChange = true;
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
		refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

	}

	// Get intent values
	Intent i = getIntent();
	// Intent extras are read only on a fresh start; after recreation autoPlayTrack keeps its
	// default of -1.
	if (i != null && savedInstanceState == null)
	{
		autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
		i.getBooleanExtra("fromNotification", false);
	}

	autoPlayPending = false;
	// If the manager is not already loading: an expandable playlist is loaded asynchronously and
	// the refresh action is offered, while a fixed playlist is built synchronously from the
	// resource arrays and shown at once. If the manager is loading, its broadcast will deliver the
	// playlist. In that case only the flags are recomputed on a fresh start, and the spinner shows
	// if an expansion is running.
	if (!Radio190662_PlaylistManager.isLoading(this)) {

		playlistExpandable = Playlist.isExpandable(this, R.array.Radio190662_track_types, R.array.Radio190662_track_files);
		if (playlistExpandable) {
			refreshNeeded = true;


			// Max age 0 when a track-info dialog or lookup survived recreation. Otherwise it is
			// one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
			loadPlaylist((showingTrackInfo || gettingInfoAtConfigChange) ? 0 :  (1000 * 60 * 60 * 24));
		} else {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.path = "Radio190662/radio_playlist_459998_260045_190662";


			expander = expander.fromResources(
				this,
				R.array.Radio190662_track_files,
				R.array.Radio190662_track_titles,
				R.array.Radio190662_track_descriptions,
				R.array.Radio190662_track_types);
			// The same expand, shuffle, repeat and id settings as expandPlaylist, with the class
			// name as the playlist id.
			expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
			expander.shuffleMode = getPlaylistMode();
			expander.repeatMode = Playlist.RepeatMode.OFF;
			expander.id = getClass().getName();
			playlist = expander.build();
			refreshPlaylistView();
		}
	} else {
		if (savedInstanceState == null) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio190662_track_types, R.array.Radio190662_track_files);
			refreshNeeded = playlistExpandable;
		}
		if (Radio190662_PlaylistManager.isExpanding(this)) {

			showRefreshAction();
		}
	}

	// Hardware volume keys adjust the music stream while this screen is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);


	AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	if (display != null) {
		lastRotation = display.getRotation();
	}
	// -1 asks applyToolbarColor for the theme's colors until onToolbarSwatchReady supplies a
	// swatch.
	applyToolbarColor(-1);
}
/**
 * Each managed dialog is created once and kept until removeDialog. The info view is stored in
 * trackInfoView so that onPrepareDialog can refill it on every show. Closing the info dialog with
 * OK or by cancelling clears showingTrackInfo, so it is not reopened after recreation.
 */
@Override
protected Dialog onCreateDialog(int id) {
	switch (id) {
	case DIALOG_TRACK_INFO:
		{
			LayoutInflater factory = LayoutInflater.from(this);
			final View view = factory.inflate(R.layout.audio_track_info, null);
			trackInfoView = view;
			return new android.support.v7.app.AlertDialog.Builder(this)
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
				})
				.create();
		}

	// showTrackInfo removes this dialog after each lookup. onPrepareDialog runs on every
	// showDialog and is what starts the lookup.
	case DIALOG_PROGRESS:
		{
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling with back stops the running task and clears the bookkeeping; when
					// no task is set, the listener leaves everything as it is.
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(DIALOG_PROGRESS);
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
protected boolean getHandleCustomWindowColor() {
	return false;
}
/**
 * Scroll position and player state are saved on every pause, so that refreshPlaylistView can later
 * restore the row. retainingInstance is set again by onRetainCustomNonConfigurationInstance.
 */
@Override
protected void onPause() {
	// Make sure to call super class's method
	super.onPause();

	savePlaybackState();

	retainingInstance = false;
}
@Override
public void onDelayedAdLoad() {
	super.onDelayedAdLoad();
	AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
}
/**
 * Cancels an unfinished lookup and drops the service reference; the service bindings were already
 * released in onStop.
 */
@Override
protected void onDestroy() {

	if (currentTask != null) {
		currentTask.cancel(true);
		currentTask = null;
	}
	pendingItem = null;
	audioService = null;
	// Call super class's destroy method after freeing resources
	super.onDestroy();
}
/**
 * Share is pinned to the toolbar when shareMenuVisible is set, and removed otherwise. The refresh
 * item is kept only while refreshNeeded; if a spinner was requested before the menu existed, it is
 * expanded now. The three-argument superclass overload finishes the menu.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu)
{
	// Set up menu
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
		refreshItem = menu.findItem(R.id.refresh);
		if (refreshSpinning) {
			showRefreshAction();
		}
	} else {
		refreshItem = null;
		menu.removeItem(R.id.refresh);
	}

	// Call super-class menu and return boolean result
	return super.onCreateOptionsMenu(inflater, menu, false);
}
/**
 * result marks items handled here. Anything not handled, including repeat items when there is no
 * playlist, goes to the superclass.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	boolean result = false;
	// Handle item selection
	switch (item.getItemId())
	{
		case R.id.stop:
			result = true;
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;

		// The share text prefers the service's now-playing text (skipped when it is the no-track
		// string), followed by the URI of a remote current item. Without a loaded track it
		// describes the playlist's current item. Empty text falls back to the listening_to format
		// with the app name.
		case R.id.share:
			result = true;
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0) {
					if (!nowPlaying.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlaying);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildListeningText(playlist.getCurrentItem());
			}
			if (text.length() == 0) {
				text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(shareIntent);
			break;

		// result stays false for both shuffle items, so after the mode changes the item also
		// reaches the superclass.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				result = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;

		case R.id.goto_current_track:
			result = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// Saves the scroll position first, then asks the manager to rebuild the playlist. The
		// spinner stays until PLAYLIST_EXPANDED or an expansion error hides it.
		case R.id.refresh:
			result = true;
			savePlaybackState();

			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

	}
	if (!result) {
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
	}
	return result;
}
@Override
public boolean onPrepareOptionsMenu(Menu menu) {
	return super.onPrepareOptionsMenu(menu);
}
/**
 * For the info dialog, each optional section (heading, divider and text) is shown only when its
 * string is non-empty and hidden otherwise, so a reused dialog never keeps an earlier track's
 * fields. The title is always shown, falling back to the no-title string.
 */
@Override
protected void onPrepareDialog(int id, Dialog dialog) {
	super.onPrepareDialog(id, dialog);

	if (id == DIALOG_TRACK_INFO) {
		if (showingTrackInfo && trackInfoView != null) {
			TextView tv = null;
			View ruler = null;
			View label = null;
			tv = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (tv != null) {
				tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			ruler = trackInfoView.findViewById(R.id.artist_heading);
			label = trackInfoView.findViewById(R.id.artist_line);
			tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (ruler != null) {
					ruler.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoArtist);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ruler != null) {
					ruler.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ruler = trackInfoView.findViewById(R.id.album_heading);
			label = trackInfoView.findViewById(R.id.album_line);
			tv = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (ruler != null) {
					ruler.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoAlbum);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ruler != null) {
					ruler.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ruler = trackInfoView.findViewById(R.id.year_heading);
			label = trackInfoView.findViewById(R.id.year_line);
			tv = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (ruler != null) {
					ruler.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoYear);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ruler != null) {
					ruler.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ruler = trackInfoView.findViewById(R.id.shoutcast_heading);
			label = trackInfoView.findViewById(R.id.shoutcast_line);
			tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (ruler != null) {
					ruler.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoShoutcast);
					tv.setVisibility(View.VISIBLE);
				}
			} else {
				if (ruler != null) {
					ruler.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}
			ruler = trackInfoView.findViewById(R.id.description_heading);
			label = trackInfoView.findViewById(R.id.description_line);
			tv = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (ruler != null) {
					ruler.setVisibility(View.VISIBLE);
				}
				if (label != null) {
					label.setVisibility(View.VISIBLE);
				}
				if (tv != null) {
					tv.setText(trackInfoDescription);
					tv.setVisibility(View.VISIBLE);
					// The scroll is posted so that it runs after layout, when the offset can take
					// effect. trackInfoScrollY comes from onSaveInstanceState, or is 0 after a new
					// lookup.
					final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollview != null) {
						scrollview.post(new Runnable() {
							@Override
							public void run() {
								scrollview.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (ruler != null) {
					ruler.setVisibility(View.GONE);
				}
				if (label != null) {
					label.setVisibility(View.GONE);
				}
				if (tv != null) {
					tv.setVisibility(View.GONE);
				}
			}

		}
	} else if (id == DIALOG_PROGRESS) {
		// Starts the lookup for pendingItem. A live stream uses MetadataFetchTask, but only when
		// its URI differs from lastHtml; otherwise the info dialog opens at once with the empty
		// result. currentTask is assigned before execute so that the cancel listener can reach the
		// task.
		final AudioItem item = pendingItem;
		if (item != null) {
			if (item.source.isLiveStream()) {
				if (isNewHtml(item.uri)) {
					pendingItem = item;
					MetadataFetchTask.LookupListener infoHandler = new Radio190662LookupListener(this, item);
					MetadataFetchTask task = new MetadataFetchTask(infoHandler);
					currentTask = task;
					task.execute(new String[]{item.uri});
				} else {
					showTrackInfo(item, LookupResult.empty());
				}
				return;
			}
			pendingItem = item;
			// Called when the asset or URL task finishes. currentTask and pendingItem are cleared
			// first, so the progress dialog's cancel listener no longer acts on a finished task.
			// When the task yields null, the playlist's own item supplies the fields.
			TrackInfoListener infoHandler = new Radio190662TrackInfoListener(this, item);

			// Assets open through the asset manager, under the playlist folder when one is set:
			// folder "radio" and uri "a.mp3" open "radio/a.mp3". Non-asset items go to UrlInfoTask
			// with their URI.
			if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(infoHandler);
				currentTask = task;
				try {
					String filename = item.uri;
					String folder = (playlist != null) ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						filename = folder + "/" + filename;
					}
					// openFd throws an IOException when the asset cannot be opened. The
					// bookkeeping is then cleared and a fallback runnable is posted to the
					// handler.
					task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
				} catch (IOException e) {
					e.printStackTrace();
					currentTask = null;
					pendingItem = null;
					if (handler != null) {
						handler.post(new Radio190662FallbackTrackInfo(this, item));
					}
				}
			} else {
				UrlInfoTask task = new UrlInfoTask(infoHandler);
				currentTask = task;
				task.execute(new String[]{item.uri});
			}
		} else {
			// With no pending item, an error toast helper is posted and no task is started.
			if (handler != null) {
				handler.post(new Radio190662ErrorToast(this));
			}
		}
	}
}
/**
 * Request codes 1 to 3 are the sound types from setSoundWithPermission; a grant sets that sound
 * for the remembered row. Every outcome clears the pending request, including a denial or an
 * unknown code passed to the superclass.
 */
@Override
public void onRequestPermissionsResult(
	int requestCode,
	String permissions[], int[] grantResults) {

	switch (requestCode) {

		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setSoundFromItem(RingtoneManager.TYPE_RINGTONE, pendingRequestTrack);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setSoundFromItem(RingtoneManager.TYPE_NOTIFICATION, pendingRequestTrack);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// permission was granted
				setSoundFromItem(RingtoneManager.TYPE_ALARM, pendingRequestTrack);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	pendingRequestType = -1;
	pendingRequestTrack = -1;
}
/**
 * When coming back to an expandable playlist, the manager's status picks the path: EXPANDED runs
 * expansion again, SAVED reloads with a one-day max age, and any other status does nothing.
 */
@Override
protected void onRestart() {
	super.onRestart();

	if (playlistExpandable) {
		AdHelper.reset();

		PlaylistStatus status = Radio190662_PlaylistManager.getStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			loadPlaylist(1000 * 60 * 60 * 24);
		}
	}
}
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
	// Always call the superclass so it can restore the view hierarchy
	super.onRestoreInstanceState(savedInstanceState);
}
@Override
protected void onResume() {

	super.onResume();
}
@Override
public Object onRetainCustomNonConfigurationInstance() {
	// Set retain flag to true
	retainingInstance = true;

	// Make sure to call super class's method
	return super.onRetainCustomNonConfigurationInstance();
}
/**
 * Mirrors the keys that onCreate restores. The scroll offset is read from the live dialog only
 * while it shows; otherwise the key is absent and onCreate restores 0.
 */
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
	// Call base class
	super.onSaveInstanceState(savedInstanceState);

	// Save state
	if (pendingItem != null) {
		savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
	}
	savedInstanceState.putString("LastBad7Html", lastHtml);
	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	if (showingTrackInfo && trackInfoView != null) {
		View view = trackInfoView.findViewById(R.id.scrollview);
		if (view != null) {
			trackInfoScrollY = view.getScrollY();
			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
	}
	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
	savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	savedInstanceState.putString("StatusText", statusText);
}
/**
 * Reads the player mode, binds the audio service once (serviceBinding blocks a duplicate bind
 * while one is pending) and the cache service, and registers any receiver that is missing.
 * refreshPlaybackUi needs audioService, so on a first start the controls wait for
 * onServiceConnected.
 */
@Override
protected void onStart() {
	super.onStart();

	playerType = PodcastPreferences.getPlayerMode(this);

	if (!serviceBound && !serviceBinding) {
		// Bind to AudioService
		serviceBinding = true;
		// The bind intent carries player type 3, the same value this activity writes to
		// audioService.playerType wherever it hands over a playlist.
		Intent intent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
		intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
		bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
	}
	if (!cacheBound) {
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
	}
	if (audioReceiver == null) {
		// AudioServiceReceiver ignores TRACK_CHANGED even though it is subscribed here.
		IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
		filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
		filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
		filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		audioReceiver = new AudioServiceReceiver();
		if (audioReceiver != null) {
			broadcastManager.registerReceiver(audioReceiver, filter);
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
		// All five manager outcomes are routed to PlaylistManagerReceiver, which acts on LOADED,
		// NOT_LOADED, EXPANDED and ERROR.
		IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_SAVED");
		filter.addAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		if (playlistReceiver != null) {
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
	}
	refreshPlaybackUi();
}
/**
 * Saves an expandable playlist unless a save is already running, cancels the cache sync, unbinds
 * both services and unregisters the receivers. It also drops the cached title and seek-bar views
 * so the next start looks them up again. audioService itself is kept.
 */
@Override
protected void onStop()
{
	super.onStop();

	if (playlistExpandable) {
		if (!Radio190662_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
	}


	if (cacheSyncTask != null) {
		cacheSyncTask.cancel(true);
		cacheSyncTask = null;
	}



	if (serviceBound) {
		unbindService(audioServiceConnection);
		serviceBound = false;
		serviceBinding = false;
	}
	if (cacheBound) {
		unbindService(cacheServiceConnection);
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
	trackTitleView = null;
	seekBar = null;
	hideRefreshAction();

	// onServiceConnected starts it again after the next bind if the player is still paused.
	if (blinker != null && currentTimeView != null) {
		blinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}
}
/**
 * -1 means no swatch: the controls' background is left unchanged, and applyToolbarColor falls back
 * to the theme's colors.
 */
@Override
protected void onToolbarSwatchReady(int color, int textColor) {
	if (color != -1) {
		toolbarColor = color;
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
		if (linearLayout != null) {
			linearLayout.setBackgroundColor(toolbarColor);
		}
	}
	applyToolbarColor(textColor);
}
@Override
protected void onUserLeaveHint() {
}
@Override
protected void setContentView() {
	// Inflate the main layout
	setContentView(R.layout.audio_main);
}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Delegates to the shared themeHelper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
public class AudioCacheServiceReceiver extends BroadcastReceiver
{

	public AudioCacheServiceReceiver()
	{
		super();
	}
	@Override
	public void onReceive(Context context, Intent intent) {

	}
}
/**
 * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED updates
 * the seek bar, time, buttons, blinker and title according to the state, then redraws the list.
 * POSITION_CHANGED moves the seek bar and the time text. NOW_PLAYING_TEXT_CHANGED updates the
 * title, and ERROR shows its message as the title.
 */
public class AudioServiceReceiver extends BroadcastReceiver
{

  @Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (!isPlayingPlaylist()) {
			return;
		}
		if ("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action)) {
			String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
			intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
			switch (AudioService.PlayerState.valueOf(state))
			{
				// Stopping resets progress to 0:00 and clears the title, unless the title already
				// shows the no-track string.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					updatePlayButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlaybackUi();

					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;

				// A paused player makes the time text blink; Stopped, Playing and Preparing stop
				// the blinker and leave the text visible.
				case Paused:

					updatePlayButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;

				// Shows the service's now-playing text and the pause button at once, and resets
				// progress to 0:00 for the new track.
				case Preparing:

					if (audioService != null) {

						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
			}
			// The list is redrawn after every state change so the rows' indicators follow the
			// player.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else if ("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action)) {

			if (seekBar != null) {
				// The seek bar is used only if an earlier lookup cached it; the time text is
				// updated either way.
				int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
				seekBar.setProgress(seekPosition);
				setTimeText(TimeFormat.format(seekPosition));
			} else {
				int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);

				setTimeText(TimeFormat.format(seekPosition));
			}
		} else if ("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String text = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
			// Empty text becomes the no-track string. While the service is stopped, a title other
			// than that placeholder is blanked instead of showing the new text.
			if (text == null || text.length() == 0) {
				text = getString(R.string.no_track);
			} else {
				if (audioService != null) {
					if (audioService.getState() == AudioService.PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
			}
			setTrackTitle(text);
		} else if (!"net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action)
				&& "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action)) {
			String error = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
			if (error != null) {

				setTrackTitle(error);
			}
		}
	}
}
/**
 * LOADED and EXPANDED both take the manager's current playlist, reset repeat to OFF and shuffle to
 * the saved mode, pass it to the service through syncServicePlaylist and rebind the adapter.
 * samePlaylist is computed before the swap, against the old playlist. LOADED also saves again and
 * refreshes the playback UI. EXPANDED hides the spinner. NOT_LOADED falls back to an expansion.
 */
public class PlaylistManagerReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			boolean samePlaylist = false;
			if (audioService != null) {
				Playlist current = audioService.getPlaylist();
				samePlaylist = (current == null || current.isSameAs(playlist));
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist p = Radio190662_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				savePlaylist();
				if (samePlaylist) {
					// samePlaylist can be true only when audioService was non-null above; a
					// service with no playlist also counts as the same.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
				refreshPlaybackUi();
				// A paused player of this playlist resumes blinking after the swap, as it does
				// after onServiceConnected.
				if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
		} else if ("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			expandPlaylist();
		} else if ("net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean samePlaylist = false;
			if (audioService != null) {
				Playlist current = audioService.getPlaylist();
				samePlaylist = (current == null || current.isSameAs(playlist));
			}
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			Playlist p = Radio190662_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshPlaylistView();
				if (samePlaylist) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}
			}
			hideRefreshAction();
		} else if (!"net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.broadcast.ERROR".equals(action)) {
			String statusString = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
			if (statusString != null) {
				PlaylistStatus status = PlaylistStatus.valueOf(statusString);
				switch (status) {
				case ERROR_LOADING:
				case ERROR_SAVING:
					break;
				case ERROR_EXPANDING:
					hideRefreshAction();
					break;
				}
			}
		}
	}
}
/**
 * Hands newPlaylist to the audio service while keeping the service on the track it already has. If
 * the service holds a different playlist by isSameAs, the method returns without touching
 * the service. Otherwise the service's current index is carried over, and the service's player
 * state is copied in.
 */
private void syncServicePlaylist(Playlist newPlaylist) {
	if (audioService != null && newPlaylist != null) {
		Playlist other = audioService.getPlaylist();
		if (other != null) {
			Playlist.prepare();
			// When the service's playlist is the activity's playlist object, index matching is
			// skipped and only the player state is copied below.
			if (!other.matches((Object) playlist)) {
				if (!other.isSameAs(newPlaylist)) {
					return;
				}
				// The service's own index is kept when it still points at the service's current
				// item. Otherwise the current item is searched for in newPlaylist, first as an
				// item and then by URI. An index that is still invalid leaves newPlaylist's cursor
				// where it was.
				int index = other.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem())) {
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
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The player state is copied even when no index matched.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}
}
/**
 * Set in onServiceConnected and cleared only in onDestroy, so it keeps its last value after onStop
 * unbinds.
 */
private AudioService audioService;
/**
 * On connect the service is taken from the binder. The controls are refreshed, and a paused player
 * of this playlist resumes blinking. A service holding a non-empty playlist that isSameAs this one
 * has its instance adopted, so both share one cursor and state. A service with no playlist, or an
 * empty one, receives this one. A different non-empty playlist is left in place. Then any
 * requested auto-play starts: the intent's track first, otherwise track 0 when pending.
 */
private ServiceConnection audioServiceConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
		serviceBound = true;
		refreshPlaybackUi();
		if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
			if (blinker != null) {
				blinker.start();
			}
		}
		if (playlist != null && audioService != null) {
			Playlist other = audioService.getPlaylist();
			if (other != null && other.size() != 0) {
				if (playlist.isSameAs(other)) {
					playlist = other;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(other);
					}
				}
			} else {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
			}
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
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		// Only the flag is cleared; audioService keeps its last reference.
		serviceBound = false;
	}
};

private AudioCacheService cacheService;
private boolean cacheBound;
/**
 * cacheBound is set only here and is cleared in onStop or on disconnect; onStart binds again
 * whenever it is false. The two cache-file calls run before the sync task is started.
 */
private ServiceConnection cacheServiceConnection = new ServiceConnection()
{
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service)
	{
		cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
		cacheBound = true;
		cacheService.switchCache("audio_cache.dat");
		cacheService.mergeAndDelete("Radio190662_cache.dat");
		// The list's cache states are reconciled once the service is there; onStop cancels it.
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = Radio190662.this;
		cacheSyncTask.execute();
	}
	@Override
	public final void onServiceDisconnected(ComponentName name)
	{
		cacheBound = false;
		loadTask = null;
	}
};

/**
 * Each tick flips the time text between visible and invisible, at the pace BlinkTimer sets. Paused
 * states start it, and other states stop it and force the text visible.
 */
private BlinkTimer blinker = new BlinkTimer(
	new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	}
);
/**
 * Created with the activity on the main thread, so the runnables posted to it can touch views.
 */
private final Handler handler = new Handler();
private int lastRotation = -1;
/**
 * Track requested by the launching intent's AutoPlayTrack extra; -1 means none. The first of
 * refreshPlaylistView or onServiceConnected that has both a playlist and the service consumes it.
 */
private int autoPlayTrack = -1;
private boolean timeBlinkVisible = false;



/**
 * Polls the service position once a second while it plays. It posts itself again only while
 * isPlaying is true, so a pause or stop ends the loop. A position of -1 shows as 0:00. It reposts
 * through the seek bar when one is cached, and otherwise through the time view.
 */
private Runnable progressRunnable = new Runnable()
{
	@Override
	public final void run()
	{
		if (audioService != null) {
			if (seekBar != null) {
				int progress = audioService.getPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					setTimeText(TimeFormat.format(progress));
				} else {
					seekBar.setProgress(progress);
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			} else {
				int progress = audioService.getPosition();
				if (progress != -1) {
					setTimeText(TimeFormat.format(progress));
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
/**
 * False without the cache service or with a null or empty name; otherwise it checks for the file
 * at the service's local path for that name.
 */
private boolean cachedFileExists(String path) {
	return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getLocalPath(path)).exists();
}
/**
 * Reconciles each playlist item's cache record on a background thread. A saved flag is dropped
 * when keeping is off or the file is gone. A DOWNLOADED record becomes saved if it is kept and
 * present, and is reset to NONE otherwise. With the audio service present, it also requeues QUEUED
 * downloads when auto-download is on, stops PLAYING or STREAMING records that are not the
 * service's current item, and marks the current item STREAMING, PLAYING or PAUSED.
 */
final class CacheSyncTask extends AsyncTask
{

	/**
	 * Assigned before execute; the background work reads the activity's playlist and services
	 * through it.
	 */
	Radio190662 owner;
  @Override
	protected final Object doInBackground(Object ... args)
	{
		boolean updateNeeded = false;
		if (owner.playlist != null && owner.cacheService != null) {
			boolean keepCached = CachePrefs.isCacheEnabled();
			boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
			if (owner.audioService != null) {
				boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
				// When the playlists differ, the empty item is used, so no row matches as current.
				AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
				int count = owner.playlist.size();
				for (int i = 0; i < count; i++) {
					// Checked on every pass so that the cancel in onStop ends the loop early.
					if (isCancelled()) {
						break;
					}
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						boolean currentItemIsInPlaylist = item.isSameAs(currentItem);
						if (owner.cacheService.isCached(key)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(key);
							if (cacheItem.saved) {
								if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
									owner.cacheService.setSaved(key, false);
									updateNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setSaved(key, true);
								} else {
									owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								updateNeeded = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Auto-download requeues only downloadable items that are not live
							// streams, the same rule the download menu actions apply.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.source.isLiveStream()) {
									owner.cacheService.enqueueDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItemIsInPlaylist)) {
								owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								updateNeeded = true;
							}
						}
						if (samePlaylist) {
							if (currentItemIsInPlaylist) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}
									updateNeeded = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				}
			} else {
				int count = owner.playlist.size();
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = owner.playlist.getItem(i);
					if (item != null) {
						String key = item.uri;
						if (owner.cacheService.isCached(key)) {
							CacheItem cacheItem = owner.cacheService.getCacheItem(key);
							if (cacheItem.saved) {
								if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
									owner.cacheService.setSaved(key, false);
									updateNeeded = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
									owner.cacheService.setSaved(key, true);
								} else {
									owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
								}
								updateNeeded = true;
							}
						}
					}
				}
			}
		} else if (owner.playlist != null) {
			AudioCacheService service = owner.cacheService;
		}
		return new Boolean(updateNeeded);
	}
  @Override
	protected final void onCancelled()
	{
	}
  @Override
	protected final void onPostExecute(Object result)
	{
		// The list is redrawn only if some record changed and the task was not cancelled.
		boolean updateNeeded = ((Boolean)result).booleanValue();
		if (!isCancelled() && updateNeeded) {
			if (owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}

/**
 * Moves the playlist cursor, then starts the service on that row if the adapter has an item there.
 * trackTitleView is dropped so that refreshPlaylistView and refreshPlaybackUi set the title from
 * the service again. If the service is not bound, the play intent is reused to bind it; otherwise
 * the controls refresh at once. Without audioService nothing plays.
 */
private void playTrack(int position) {
	if (playlist != null)
	{
		playlist.setCurrentIndex(position);
	}
	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(position) : null;
	if (item != null) {
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
}
/**
 * Lower-cases the activity type and appends "_event", giving "radio_event".
 */
private static String getEventName()
{
	return "Radio".toLowerCase() + "_event";
}
/**
 * Applies the mode to both the activity's playlist and the service's playlist (which may be the
 * same object) and stores it under PLAYLIST_MODE, where getPlaylistMode and later playlist builds
 * read it. A null or empty message skips the toast.
 */
private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
	if (playlist != null) {
		playlist.shuffleMode = mode;
	}
	Playlist servicePlaylist = null;
	if (audioService != null) {
		servicePlaylist = audioService.getPlaylist();
	}
	if (servicePlaylist != null) {
		servicePlaylist.shuffleMode = mode;
	}
	SharedPreferences settings = getSettings();
	if (settings != null) {
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString("PLAYLIST_MODE", mode.name());
			editor.commit();
		}
	}
	if (showToast != null && showToast.length() > 0) {
		showToast(showToast);
	}
}
/**
 * The service, the local playlist and the REPEAT_MODE preference all receive the mode, although
 * playlists delivered by the manager start again at OFF.
 */
private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
	if (audioService != null) {
		audioService.setRepeatMode(mode);
	}
	if (playlist != null) {
		playlist.repeatMode = mode;
	}
	SharedPreferences settings = getSettings();
	if (settings != null) {
		SharedPreferences.Editor editor = settings.edit();
		if (editor != null) {
			editor.putString("REPEAT_MODE", mode.name());
			editor.commit();
		}
	}
	if (showToast != null && showToast.length() > 0) {
		showToast(showToast);
	}
}
/**
 * Creates the shared Toast on first use with empty text, then replaces its text for each message.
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
/**
 * A named preferences file, separate from the getPreferences(0) store that holds scroll position
 * and player state.
 */
private SharedPreferences getSettings() {
	return getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", Context.MODE_PRIVATE);
}
/**
 * Order of sources: the saved PLAYLIST_MODE (ignored when it is not a valid enum name), then the
 * local playlist's mode, then the service's, and finally SEQUENTIAL.
 */
private Playlist.ShuffleMode getPlaylistMode() {
	Playlist.ShuffleMode result = null;
	SharedPreferences settings = getSettings();
	String saved = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
	if (saved != null) {
		try {
			result = Playlist.ShuffleMode.valueOf(saved);
		} catch (IllegalArgumentException e) {
			result = null;
		}
	}
	if (result == null) {
		if (playlist != null) {
			result = playlist.shuffleMode;
		} else if (audioService != null) {
			result = audioService.getShuffleMode();
		} else {
			result = Playlist.ShuffleMode.SEQUENTIAL;
		}
	}
	return result;
}
/**
 * True only when the service holds a playlist that isSameAs this screen's; the receivers, the
 * controls and refreshPlaybackUi are gated on it.
 */
private boolean isPlayingPlaylist() {
	return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
}
/**
 * Without a menu item, refreshSpinning is set so that onCreateOptionsMenu expands the item later.
 * With an item, it expands now and clears the flag.
 */
private void showRefreshAction() {
	boolean pending;
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		pending = false;
	} else {
		pending = true;
	}
	refreshSpinning = pending;
}
private void hideRefreshAction() {
	if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	}
	refreshSpinning = false;
}
/**
 * Runs only for this screen's playlist. It sets the title when the view is not cached yet, shows
 * the position, starts the one-second progress loop while playing, and sets the play and pause
 * buttons.
 */
private void refreshPlaybackUi() {
	if (audioService != null && isPlayingPlaylist()) {
		if (audioService.hasTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
			if (audioService.isPlaying() && currentTimeView != null) {
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}
}
/**
 * Builds a playlist with the same settings as onCreate but without the resource arrays and
 * publishes it as the manager's current playlist. It then sends the array ids in the EXPAND intent
 * and asks the manager to save after expanding. The result returns as PLAYLIST_EXPANDED, and the
 * spinner shows meanwhile.
 */
private void expandPlaylist() {


	Intent intent = new Intent(
		"net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.EXPAND",
		null,
		this.getApplicationContext(),
		Radio190662_PlaylistManager.class);

	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	expander.path = "Radio190662/radio_playlist_459998_260045_190662";


	expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	expander.shuffleMode = getPlaylistMode();
	expander.repeatMode = Playlist.RepeatMode.OFF;
	expander.id = getClass().getName();

	Radio190662_PlaylistManager.setCurrentPlaylist(expander.build());

	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID",
		R.array.Radio190662_track_files);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID",
		R.array.Radio190662_track_titles);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		R.array.Radio190662_track_descriptions);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		R.array.Radio190662_track_types);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
		"Radio190662_playlist.json");
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		true);
	startService(intent);
	showRefreshAction();
}
/**
 * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
 * listIndex. Auto-play follows: an explicit track plays only when the service is stopped, or
 * paused on another playlist, and the same rule applies to track 0 when autoPlayPending. Example:
 * AutoPlayTrack 2 with a stopped service plays row 2, and autoPlayTrack returns to -1 whether or
 * not it played.
 */
private void refreshPlaylistView() {
	if (recyclerView == null) {
		return;
	}
	if (recyclerView.getAdapter() == null) {



		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio190662));

	} else {
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setPlaylist(playlist);
		}
	}


	SharedPreferences prefs = getPreferences(0);
	if (prefs != null) {
		int startAt = prefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(startAt);
		}
	}


	if (playlist != null && audioService != null) {
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!autoPlayPending) {
				return;
			}

			boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		autoPlayPending = false;
	}
}
/**
 * The playlist itself is handed over through setCurrentPlaylist; only the file name travels in the
 * SAVE intent.
 */
private void savePlaylist() {
	Intent intent = new Intent(
		"net.mivorio.dev260045.app459998.Radio190662.PlaylistManager.action.SAVE",
		null,
		this,
		Radio190662_PlaylistManager.class);
	intent.putExtra(
		"net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME",
		"Radio190662_playlist.json");
	Radio190662_PlaylistManager.setCurrentPlaylist(playlist);
	startService(intent);
}
/**
 * Exactly one of play and pause is visible whenever both buttons exist.
 */
private void updatePlayButtons(boolean playing) {
	// The pause button is shown only while this playlist is the one playing
	boolean showPause = playing && isPlayingPlaylist();
	if (playButton == null) {
		playButton = (ImageButton)findViewById(R.id.play);
	}
	if (playButton != null) {
		if (showPause) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
	}
	if (pauseButton == null) {
		pauseButton = (ImageButton)findViewById(R.id.pause);
	}
	if (pauseButton != null) {
		if (showPause) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}
}
/**
 * Negative positions, such as a row no longer in the adapter, are ignored.
 */
@Override
public final void onItemClick(int position) {
	if (position < 0) {
		return;
	}
	playTrack(position);
	getEventName();
	getActivityTitleForAnalytics();
}
/**
 * The group id encodes the action and the item id carries the row, and onContextItemSelected reads
 * both back. Track info is offered for any present item, and the ringtone option also needs
 * telephony.
 */
@Override
public final void onCreateItemContextMenu(ContextMenu menu, int position) {
	if (playlist != null && playlist.isValidIndex(position)) {

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneOptionEnabled) {
			if (hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationOptionEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmOptionEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareOptionEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}

	}
}
/**
 * The row comes from the item id and the action from the group id. Groups 1 to 3 start the sound
 * chain: with WRITE_SETTINGS already granted they go straight to the storage step, otherwise they
 * ask for it first. An unknown group, or an item id of -1, goes to the superclass.
 */
@Override
public boolean onContextItemSelected(MenuItem item) {
	int trackIndex = item.getItemId();
	if (trackIndex != -1) {
		boolean menuHandled = true;
		switch (item.getGroupId()) {
			case 1:
				// Set ringtone
				if (ringtoneOptionEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				// Set notification
				if (notificationOptionEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				// Set alarm
				if (alarmOptionEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Share item to another application
				if (shareOptionEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Sets the item to look up and shows the progress dialog, whose onPrepareDialog starts
			// the task.
			case 6:
				// Show track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_PROGRESS);
					}
				}
				break;
			// Builds a PLAY intent for the service wrapped in a PendingIntent, with a nested
			// PendingIntent that reloads the saved playlist, and hands it to the cache download
			// for playback after downloading. Each PendingIntent gets its own request code from
			// RequestCodes.next, so the two are not merged into one.
			case 11:
				// Play and also save
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						int id = RequestCodes.next();
						Playlist saveList = playlist;
						String saveTitle = audioItem.title;
						Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", trackIndex);
						autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						if (saveList != null) {
							autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", saveList.id);
						}
						autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio190662_PlaylistManager.getActionPrefix());
						if (saveTitle != null && !saveTitle.isEmpty()) {
							autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", saveTitle);
						}
						Intent i = Radio190662_PlaylistManager.createLoadIntent(this, "Radio190662_playlist.json");
						autoPlayIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
								this,
								RequestCodes.next(),
								i,
								0));
						PendingIntent payload = PendingIntent.getService(this, id, autoPlayIntent, 0);
						if (payload != null) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, payload);
							} else {
								Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", payload);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Download-only also skips live streams and items that are not downloadable;
					// without the cache service it falls back to a DOWNLOAD intent with autoplay
					// off.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (cacheService != null) {
							cacheService.enqueueDownload(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Stop download
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track of this
			// playlist.
			case 16:
				// Pause play
				if (audioService != null && playlist != null) {
					boolean isThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop play
				if (audioService != null && playlist != null) {
					boolean isThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current track the player is reset as well. In both branches, stored progress
			// for the row's URI is set to 0 when the cache service exists, and the list is
			// redrawn.
			case 18:
				// Reset download progress
				if (audioService != null && playlist != null) {
					boolean update = false;
					boolean isThisTrack = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
					if (isThisTrack) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUri(trackIndex), 0);
						update = true;
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's cached copy directly when the cache service is bound, otherwise
			// through a DELETE intent to the service.
			case 19:
				// Delete copy of this track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				menuHandled = false;
				break;
		}
		if (menuHandled) {
			return true;
		}
	}
	return super.onContextItemSelected(item);
}
public class SetRingtoneReceiver extends BroadcastReceiver {

	public SetRingtoneReceiver() {
		super();
	}

	@Override
  public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (!"net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action);
		}
	}
}
}
