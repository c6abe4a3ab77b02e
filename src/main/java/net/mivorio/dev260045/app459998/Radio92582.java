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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

/**
 * Serves as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, which is why refreshList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Radio92582 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Found in onCreate. playTrack, onClick, the receivers and onContextItemSelected call
	 * getAdapter on it without a null check, so onCreate must have set it before any of them runs.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Looked up lazily only in the Stopped branch of AudioServiceReceiver and cleared in onStop;
	 * while it is null, position updates go to the time text alone and progressRunnable
	 * reschedules itself on the time view instead.
	 */
	private SeekBar seekBar;
	/**
	 * Found lazily by setCurrentTimeText; the blink runnable toggles its visibility and every stop
	 * of the blinker forces it back to visible.
	 */
	private TextView currentTimeView;
	/**
	 * Found lazily by setTrackTitle. playTrack and onStop set it back to null, and syncPlaybackUi
	 * writes the service's now-playing text only while it is null, so clearing it is what makes
	 * the next sync refresh the title.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * The list shown in the adapter. It is replaced by the manager's playlist on load or expand,
	 * or by the service's own instance in onServiceConnected when both describe the same list, so
	 * the activity and service then share one object.
	 */
	private Playlist playlist;
	private CacheEvents loader;
	/**
	 * Request code waiting on a permission dialog, the settings screen or a permission result; -1
	 * means nothing is pending. It is reset on every cancel, refusal and completion path.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name it holds the track index passed to handleRingtoneRequest or
	 * requestWriteSettingsPermission, and onRequestPermissionsResult feeds it back to
	 * setRingtoneFromTrack as that index; -1 means none.
	 */
	private int pendingRingtoneType = -1;
	private PlayerMode streamType = PlayerMode.STREAM;
	/**
	 * Set when the refresh progress had to start before the options menu existed;
	 * onCreateOptionsMenu replays it, and it is saved in the instance state so the replay survives
	 * recreation.
	 */
	private boolean progressWhenReady;
	private Toast toast = null;
	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent named "material" can
	 * be reached from here.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeColor, and the share paths
	 * pass it to AppInfo.getName for the fallback text.
	 */
	int accentColor = -1;
	/**
	 * Starting value only; applyToolbarTheme replaces it with the toolbar theme's text color or
	 * the swatch color and tints the controls with it.
	 */
	private int themeColor = 0xdfffffff;
	/**
	 * Derived from themeColor in applyToolbarTheme through ThemeUtils.getTintColor when a toolbar
	 * theme attribute resolves, otherwise equal to themeColor.
	 */
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * True only between onServiceConnected and onServiceDisconnected or onStop's unbind; it
	 * decides whether onStop unbinds and whether playTrack has to bind.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is issued so onStart does not issue a second bind while the first
	 * connection is still pending; onStop clears it together with serviceBound.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * These three flags gate both the context-menu entries added in onCreateItemContextMenu and
	 * the handling of those entries in onContextItemSelected; the ringtone entry additionally
	 * needs isPhone.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
	 * from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Computed from the track type and file arrays in onCreate, or restored from the bundle; it
	 * chooses between loading through the manager and building the list from resources, and gates
	 * the onRestart refresh and the onStop save.
	 */
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; saved and restored with the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * Cleared in onCreate, and consumed together with autoPlayTrack by refreshList and
	 * onServiceConnected, which then play track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored; the receiver compares it with the no_track string to decide whether to blank the
	 * title.
	 */
	private String statusText;
	/**
	 * The refresh menu item, or null once removed; its action view is expanded while a refresh
	 * runs and collapsed by stopRefreshProgress.
	 */
	private MenuItem refreshMenuItem;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Read before being flipped in the blink runnable, so successive runs alternate the time view
	 * between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor while the activity is created, so it is tied to the
	 * main thread's looper; task callbacks post dialog and toast work through it.
	 */
	private final Handler handler = new Handler();
	private boolean retainingInstance;
	private int rotation = -1;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop's
	 * unbind it still points to the last service object.
	 */
	private AudioService audioService;
	/**
	 * True while the track-info dialog is meant to be visible; the OK and cancel listeners clear
	 * it, it is saved across recreation, and onPrepareDialog only fills the dialog when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated once in onCreateDialog for the track-info dialog; onPrepareDialog fills its fields
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Started when this list's player is paused and stopped on Stopped, Preparing, Playing and
	 * onStop, with the time view forced visible after each stop so it never stays hidden.
	 */
	private BlinkTimer blinkerRunner = new BlinkTimer(new Runnable()
		{
			@Override
			public final void run()
			{
				if( currentTimeView != null )
				{
					if( blinkVisible )
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Reconciles the cache record of every playlist item with the files on disk and, when the
	 * audio service is bound, with the track the service is playing. It runs in the background,
	 * returns a Boolean saying whether any record changed, and onPostExecute then redraws the
	 * rows; owner must be set before execute.
	 */
	final class MetadataLoadTask extends AsyncTask
	{
		Radio92582 owner;

		@Override
		protected final Object doInBackground(final Object[] args)
		{
			boolean changed = false;
			// Without a bound cache service nothing is checked and the task reports no change.
			if( owner.playlist != null && owner.audioCacheService != null )
			{
				// Both preferences are read once per run; with caching off, every saved or
				// downloaded item fails the file test below and loses its saved mark.
				final boolean keepCache = CachePrefs.isCacheEnabled();
				final boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if( owner.audioService != null )
				{
					// When the service is playing another list, currentItem is the empty item, so
					// no row counts as the current track and only the file checks and the stop
					// reset apply.
					final boolean playingThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem currentItem;
					if( playingThisList )
						currentItem = owner.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					final int count = owner.playlist.size();
					// isCancelled is checked per item so onStop's cancel ends a long scan early.
					for( int i = 0; i < count && !isCancelled(); ++i )
					{
						final AudioItem item = owner.playlist.getItem(i);
						if( item == null )
							continue;
						final String path = item.uri;
						final boolean currentTrack = item.isSameAs(currentItem);
						if( owner.audioCacheService.isCached(path) )
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
							final String filename = cacheItem.fileName;
							if( cacheItem.saved )
							{
								// The file counts as present only with caching on, a non-empty
								// file name and an existing file at the service's local path;
								// otherwise the saved mark is dropped.
								boolean exists = keepCache && owner.audioCacheService != null && filename != null && filename.length() > 0 && new File(owner.audioCacheService.getLocalPath(filename)).exists();
								if( !exists )
								{
									owner.audioCacheService.setSaved(path, false);
									changed = true;
								}
							}
							else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								// A finished download that is not yet marked saved becomes saved
								// when its file is present and falls back to NONE when it is not;
								// either outcome counts as a change.
								boolean exists = keepCache && owner.audioCacheService != null && filename != null && filename.length() > 0 && new File(owner.audioCacheService.getLocalPath(filename)).exists();
								if( exists )
									owner.audioCacheService.setSaved(path, true);
								else
									owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
								changed = true;
							}
							// Taken from the cacheItem fetched before the updates above.
							final CacheItem.CacheState state = cacheItem.state;
							// Queued items are handed back to the download queue only when
							// automatic download is on and the item is downloadable and not a live
							// stream.
							if( autoDownload && state == CacheItem.CacheState.QUEUED )
							{
								if( item.isDownloadable() && !item.source.isLiveStream() )
									owner.audioCacheService.enqueueDownload(item.uri);
							}
							else if( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !currentTrack) )
							{
								// A row still marked PLAYING or STREAMING that the service is not
								// playing from this list is set to STOPPED, so only one row shows
								// an active state.
								owner.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Everything below applies only to the track the service is playing from
						// this list.
						if( !playingThisList || !currentTrack )
							continue;
						CacheItem.CacheState state;
						// Maps the service state onto the row: playing and streaming gives
						// STREAMING, playing from a file gives PLAYING, paused gives PAUSED, and
						// any other state leaves the row as it is without counting a change.
						if( owner.audioService.isPlaying() )
						{
							if( owner.audioService.isStreaming() )
								state = CacheItem.CacheState.STREAMING;
							else
								state = CacheItem.CacheState.PLAYING;
						}
						else if( owner.audioService.isPaused() )
						{
							state = CacheItem.CacheState.PAUSED;
						}
						else
						{
							continue;
						}
						owner.audioCacheService.setStatus(path, state);
						changed = true;
					}
				}
				else
				{
					// Without the audio service only the file checks run; playback states are left
					// untouched.
					final int count = owner.playlist.size();
					for( int i = 0; i < count && !isCancelled(); ++i )
					{
						final AudioItem item = owner.playlist.getItem(i);
						if( item == null )
							continue;
						final String path = item.uri;
						if( owner.audioCacheService.isCached(path) )
						{
							final CacheItem cacheItem = owner.audioCacheService.getCacheItem(path);
							final String filename = cacheItem.fileName;
							if( cacheItem.saved )
							{
								boolean exists = keepCache && owner.audioCacheService != null && filename != null && filename.length() > 0 && new File(owner.audioCacheService.getLocalPath(filename)).exists();
								// A saved item whose file is still there needs no change, so the
								// loop moves on without setting the change flag.
								if( exists )
									continue;
								owner.audioCacheService.setSaved(path, false);
							}
							else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								boolean exists = keepCache && owner.audioCacheService != null && filename != null && filename.length() > 0 && new File(owner.audioCacheService.getLocalPath(filename)).exists();
								if( exists )
									owner.audioCacheService.setSaved(path, true);
								else
									owner.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
							}
							else
							{
								// Items that are neither saved nor downloaded are skipped and do
								// not count as a change.
								continue;
							}
							changed = true;
						}
					}
				}
			}
			else if( owner.playlist != null )
			{
				final AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Object object)
		{
			final boolean changed = (Boolean)object;
			if( isCancelled() )
				return;

			// notifyDataSetChanged makes every row rebind and pick up the new cache states.
			if( changed )
			{
				if( owner.recyclerView != null )
				{
					final RecyclerView.Adapter uncheckedAdapter = owner.recyclerView.getAdapter();
					if( uncheckedAdapter != null )
						uncheckedAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The texts shown by the track-info dialog; they are filled by loadTrackInfo, saved and
	 * restored with the instance state, and read by onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Obtained in onCreate; onStart registers the three receivers with it and onStop unregisters
	 * them, so they only get broadcasts sent inside this process.
	 */
	private LocalBroadcastManager broadcastManager;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service)
			{
				// The service instance is read from the binder's serviceRef field.
				audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
				serviceBound = true;
				// Synchronises the title, time and buttons at once, because playback may already
				// be running when the activity binds.
				syncPlaybackUi();
				if( audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused )
				{
					if( blinkerRunner != null )
						blinkerRunner.start();
				}
				if( playlist != null && audioService != null )
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					// A service without a list adopts this one, with autoplay off, so play, next
					// and previous have a list to work on.
					if( servicePlaylist == null || servicePlaylist.size() == 0 )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
					}
					else if( playlist.isSameAs(servicePlaylist) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( playlistAdapter != null )
							playlistAdapter.setPlaylist(servicePlaylist);
					}
					
					// A track index from the launching intent wins over the pending flag and is
					// consumed once. For example AutoPlayTrack 2 plays index 2 here and resets the
					// field to -1, so a later bind does not replay it.
					if( autoPlayTrack >= 0 )
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if( autoPlayPending )
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name)
			{
				// Only the flag is cleared; audioService keeps its last value.
				serviceBound = false;
			}
		};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if( "net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app459998.SetRingtoneService.ERROR".equals(action) )
			{
			}
		}
	}

	/**
	 * Binds the cache service that MetadataLoadTask and the download menu entries use; onStop
	 * unbinds it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(final ComponentName name, final IBinder service)
			{
				audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
				cacheServiceBound = true;
				// switchCache runs before mergeAndDelete and before the task starts, so the task
				// reads the cache selected here.
				audioCacheService.switchCache("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio92582_cache.dat");
				// The list's cache states are reconciled once the service is there; onStop cancels it.
				metadataTask = new MetadataLoadTask();
				metadataTask.owner = Radio92582.this;
				metadataTask.execute();
			}

			@Override
			public final void onServiceDisconnected(final ComponentName name)
			{
				cacheServiceBound = false;
				loader = null;
			}
		};
	/**
	 * The lookup currently running for the info dialog, or null; the progress dialog's cancel
	 * listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and a restored value
	 * makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem pendingTrack;

	/**
	 * Builds the share text for an item. With a title, artist, album and year follow in brackets
	 * joined by commas, for example title Song, artist A, no album, year 1999 gives "Song (A,
	 * 1999)". A remote item appends a space and its URI. Without a title the URI alone is used,
	 * and a null item yields an empty label; the result is placed into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if( item != null )
		{
			String itemTitle = item.title;
			if( itemTitle != null && itemTitle.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if( hasArtist || hasAlbum || hasYear )
				{
					trackLabel = itemTitle + " (";
					if( hasArtist )
					{
						trackLabel += artist;
						if( hasAlbum )
							trackLabel += (", " + album);
						if( hasYear )
							trackLabel += (", " + year);
					}
					else if( hasAlbum )
					{
						trackLabel += album;
						if( hasYear )
							trackLabel += (", " + year);
					}
					else if( hasYear )
						trackLabel += year;
					trackLabel += ")";
				}
				else
					trackLabel = itemTitle;
				// The URI is appended only in the titled branch; the untitled branch already uses
				// the URI as its whole label.
				if( item.isRemote() )
				{
					if( trackLabel.length() > 0 )
						trackLabel += " ";
					trackLabel += item.uri;
				}
			}
			else
			{
				String itemPath = item.uri;
				if( itemPath != null && itemPath.length() > 0 )
					trackLabel = item.uri;
			}
		}
		return getString(net.mivorio.dev260045.app459998.R.string.listening_to, trackLabel);
	}

	/**
	 * Remembers the request, then needs WRITE_EXTERNAL_STORAGE. If it is granted the request runs
	 * at once and the pending values are cleared; otherwise a rationale dialog or a direct
	 * permission request follows, and onRequestPermissionsResult resumes the work with the same
	 * request code.
	 */
	private void handleRingtoneRequest(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if( permissionState == PackageManager.PERMISSION_GRANTED )
		{
			switch( requestCode )
			{
				case REQUEST_SET_RINGTONE:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
		else
		{
			boolean needRationale;
			needRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if( needRationale )
			{
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The pending request code is reused as the permission request
									// code, so onRequestPermissionsResult can tell ringtone,
									// notification and alarm apart.
									ActivityCompat.requestPermissions(Radio92582.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					};
				// The same listener serves both buttons, so any button other than positive clears
				// the pending request just as a cancel does.
				showConfirmDialog(getString(net.mivorio.dev260045.app459998.R.string.file_save_permission_request), positiveListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing maxAge in milliseconds;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void refreshPlaylist(final long maxAge)
	{
		final Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.action.LOAD", null, this, Radio92582_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92582_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * One listener is set on both buttons, so each listener passed here must switch on the button
	 * it receives.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The task and pending track are cleared first, so a later cancel or saved state no longer
	 * refers to the finished lookup. The dialog work is posted to the main-thread handler.
	 */
	// The steps of a lookup that the track-info helpers Radio92582TrackInfoListener and $17 take on this activity.
	void clearTrackInfoState() { trackInfoTask = null; pendingTrack = null; }
	/**
	 * Resets the description scroll so the next info dialog opens at the top.
	 */
	void updateTrackInfoViews() { trackInfoScrollY = 0; }
	/**
	 * Makes the framework rebuild the options menu through onCreateOptionsMenu.
	 */
	void resetTrackInfoDisplay() { supportInvalidateOptionsMenu(); }

	/**
	 * Fills the info-dialog fields from a finished lookup, or from the item alone when result is
	 * null or the empty result.
	 */
	void loadTrackInfo(final AudioItem pendingTrack, final LookupResult result)
	{
		trackInfoTask = null;
		this.pendingTrack = null;
		if( handler != null )
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						Radio92582.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						String currentListeners = "";
						if( result != null && result != LookupResult.empty() )
						{
							final String lineSeparator = System.getProperty("line.separator");
							// Example: item title Station and song title X give "Station", two
							// line separators, then "X"; an empty song title leaves just the item
							// title.
							if( result.getSongTitle().length() > 0 )
								trackInfoTitle = pendingTrack.title + lineSeparator + lineSeparator + result.getSongTitle();
							else
								trackInfoTitle = pendingTrack.title;
							// Builds the stream block one line per value: online or offline from
							// status, current and unique listeners, peak, maximum and bitrate.
							currentListeners = getString(result.status != 0 ? net.mivorio.dev260045.app459998.R.string.metadata_status_online : net.mivorio.dev260045.app459998.R.string.metadata_status_offline) + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineSeparator + getString(net.mivorio.dev260045.app459998.R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						}
						else
							trackInfoTitle = pendingTrack.title;
						trackInfoShoutcast = currentListeners;
						// This path has no artist, album or year, so they are blanked and
						// onPrepareDialog hides those sections.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = pendingTrack.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						// The progress dialog was removed above, so the next info request
						// recreates it; showDialog here makes onPrepareDialog fill the info dialog
						// from the fields just set.
						showDialog(DIALOG_SHOW_TRACK_INFO);
						isNewBadHtml(pendingTrack.uri);
					}
				}
			);
		}
	}

	/**
	 * Applies the shuffle mode to the local list and to the service's list, which may be a
	 * different object, then stores the mode's name under PLAYLIST_MODE so getPlaylistMode finds
	 * it later; commit writes synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastText)
	{
		if( playlist != null )
			playlist.shuffleMode = mode;
		Playlist tmp = null;
		if( audioService != null )
			tmp = audioService.getPlaylist();
		if( tmp != null )
			tmp.shuffleMode = mode;
		SharedPreferences prefs = getPreferences7();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
			showToast(toastText);
	}

	/**
	 * Sets the repeat mode on the service and on the local list and stores its name under
	 * REPEAT_MODE; the toast is skipped for a null or empty text, as the menu paths pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
	{
		if( audioService != null )
			audioService.setRepeatMode(mode);
		if( playlist != null )
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPreferences7();
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if( toastText != null && toastText.length() > 0 )
			showToast(toastText);
	}

	/**
	 * True for any non-null path that differs from lastBadHtml; onPrepareDialog uses it to choose
	 * between starting a live-stream lookup and showing the item with an empty result.
	 */
	private boolean isNewBadHtml(final String path)
	{
		if( path == null )
			return false;

		return !path.equals(lastBadHtml);
	}

	/**
	 * Shows exactly one of play and pause. Only playback of this list counts: when the service is
	 * playing another list, isPlaying is true but the play button stays visible.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean scopePlaying = isPlaying && isPlayingThisPlaylist();
		if( playButton == null )
			playButton = (ImageButton)findViewById(net.mivorio.dev260045.app459998.R.id.play);
		if( playButton != null )
		{
			if( scopePlaying )
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if( pauseButton == null )
			pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app459998.R.id.pause);
		if( pauseButton != null )
		{
			if( scopePlaying )
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * One Toast instance is created on first use and reused, with its text replaced before each
	 * show.
	 */
	private void showToast(final String message)
	{
		if( message == null || message.length() <= 0 )
			return;

		if( toast == null )
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if( toast != null )
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Explains the need, then opens the system screen that lets the user grant write-settings
	 * access to this package; its result comes back to onActivityResult under
	 * REQUEST_WRITE_SETTINGS, which resumes the pending request.
	 */
	private void requestWriteSettingsPermission(int action, int trackIndex)
	{
		this.pendingRequestCode = action;
		pendingRingtoneType = trackIndex;
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch(which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:net.mivorio.dev260045.app459998");
							requestIntent.setData(uri);
							startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
					}
				}
			};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			};
		showConfirmDialog(getString(net.mivorio.dev260045.app459998.R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	private void setCurrentTimeText(final String text)
	{
		if( currentTimeView == null )
			currentTimeView = (TextView)findViewById(net.mivorio.dev260045.app459998.R.id.time_current);
		if( currentTimeView != null )
			currentTimeView.setText(text);
	}

	/**
	 * A fallback of -1 means the text color comes from the toolbar theme attribute; if that
	 * attribute does not resolve, themeColor keeps its previous value. The play, pause and stop
	 * icons and the title and time texts are all tinted with themeColor, not with
	 * toolbarTextColor.
	 */
	private void applyToolbarTheme(final int fallbackColor)
	{
		if( fallbackColor == -1 )
		{
			final int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
			if( theme != 0 )
			{
				final Context context = ThemeUtils.getThemedContext(this, theme);
				themeColor = ThemeUtils.getTextColor(context);
			}
		}
		else
			themeColor = fallbackColor;
		toolbarTextColor = themeColor;
		int theme = ThemeUtils.resolveAttr(this, net.mivorio.dev260045.app459998.R.attr.toolbar_theme);
		if( theme != 0 )
		{
			final Context context = ThemeUtils.getThemedContext(this, theme);
			toolbarTextColor = ThemeUtils.getTintColor(context, themeColor);
		}
		
		final ImageView playIcon = (ImageView)findViewById(net.mivorio.dev260045.app459998.R.id.play);
		if( playIcon != null )
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseIcon = (ImageView)findViewById(net.mivorio.dev260045.app459998.R.id.pause);
		if( pauseIcon != null )
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView)findViewById(net.mivorio.dev260045.app459998.R.id.track_title);
		if( titleView != null )
			titleView.setTextColor(themeColor);
		final TextView timeTextView = (TextView)findViewById(net.mivorio.dev260045.app459998.R.id.time_current);
		if( timeTextView != null )
			timeTextView.setTextColor(themeColor);
		final ImageView stopIcon = (ImageView)findViewById(net.mivorio.dev260045.app459998.R.id.stop);
		if( stopIcon != null )
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
	 * for ringtones, a phone, showing a long toast for the first check that fails. Only when all
	 * pass is SetRingtoneService started with the item, the list's folder and the ringtone type.
	 */
	private void setRingtoneFromTrack(final int trackIndex, final int ringtoneType)
	{
		final String state = Environment.getExternalStorageState();
		if( !Environment.MEDIA_MOUNTED.equals(state) )
			Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		else if( playlist != null )
		{
			AudioItem item = null;
			if( playlist.isValidIndex(trackIndex) )
				item = playlist.getItem(trackIndex);
			if( item != null )
			{
				if( item.source.isLiveStream() )
					Toast.makeText(this, getString(net.mivorio.dev260045.app459998.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				else if( !isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
					Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else
				{
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Track to play once both the playlist and the service are ready; read from the launching
	 * intent only on a fresh start, and -1 means none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * statusText is recorded before the view lookup so it can be saved even while the title view
	 * is missing.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if( titleView == null )
			titleView = (TextView)findViewById(net.mivorio.dev260045.app459998.R.id.track_title);
		if( titleView != null )
			titleView.setText(text);
	}

	/**
	 * Sets the list's current index, then hands the whole list to the service and starts it with a
	 * play action and the index. Nothing is sent when the adapter has no item at that index or the
	 * service is not bound yet; the local index is still moved.
	 */
	private void playTrack(final int index)
	{
		if( playlist != null )
			playlist.setCurrentIndex(index);
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem selected = null;
		if( adapter != null )
			selected = (AudioItem)adapter.getItem(index);
		if( selected != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the following syncPlaybackUi rewrite the title with
			// the new track's text.
			titleView = null;
			// The play intent doubles as the bind intent, and syncPlaybackUi then runs from
			// onServiceConnected instead of here.
			if( !serviceBound )
			{
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
				syncPlaybackUi();
		}
	}

	/**
	 * Resolves the display name of a ringtone type; any other type throws. Its only caller,
	 * setRingtoneFromTrack, receives one of the three RingtoneManager types from
	 * handleRingtoneRequest or onRequestPermissionsResult.
	 */
	private String ringtoneTypeName(final int ringtoneType)
	{
		int resId;
		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = net.mivorio.dev260045.app459998.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = net.mivorio.dev260045.app459998.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = net.mivorio.dev260045.app459998.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getEventName()
	{
		final String componentName = "Radio";
		return componentName.toLowerCase() + "_event";
	}

	/**
	 * Rebuilds the playlist from the resource arrays instead of loading the saved file. The
	 * expander's result is placed with setCurrentPlaylist before the EXPAND intent is sent, so the
	 * manager finds it when the intent arrives; the answer is a PLAYLIST_EXPANDED or error
	 * broadcast, and the refresh progress started here is stopped by either.
	 */
	private void expandPlaylist()
	{
		final Context context = getApplicationContext();
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.action.EXPAND", null, context, Radio92582_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio92582/radio_playlist_459998_260045_92582";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio92582_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92582_track_files);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92582_track_titles);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92582_track_descriptions);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app459998.R.array.Radio92582_track_types);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92582_playlist.json");
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the list into it, then scrolls to the
	 * row stored by savePosition. With a list and a bound service it also consumes any pending
	 * autoplay, playing only when the service is stopped or paused on another list; for example a
	 * stopped service with autoPlayTrack 1 plays index 1 and the field returns to -1.
	 */
	private void refreshList()
	{
		if( recyclerView == null )
			return;
		final RecyclerView.Adapter uncheckedAdapter = recyclerView.getAdapter();
		if( uncheckedAdapter == null )
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, net.mivorio.dev260045.app459998.R.layout.audio_list_row_radio92582));
		}
		else if( uncheckedAdapter != null )
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)uncheckedAdapter;
			adapter.setPlaylist(playlist);
		}
		// Uses the activity's own preferences, not the named file from getPreferences7, so
		// listIndex stays separate from the shuffle and repeat settings.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null )
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if( layoutManager != null )
				layoutManager.scrollToPosition(listIndex);
		}
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(serviceList);
				if( audioService.isStopped() || (audioService.isPaused() && !isSameList) )
					playTrack(autoPlayTrack);
				// The index is consumed even when playback was not started, so a track already
				// playing from this list is not restarted.
				autoPlayTrack = -1;
			}
			else if( autoPlayPending )
			{
				Playlist serviceList = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(serviceList);
				if( audioService.isStopped() || (audioService.isPaused() && !isSameList) )
					playTrack(0);
			}
			else
				return;

			autoPlayPending = false;
		}
	}


	/**
	 * A stored name wins and goes through valueOf, which throws for a name that no longer matches
	 * a constant. Without one, the mode comes from the local list, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		final SharedPreferences prefs = getPreferences7();
		final String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if( storedMode != null )
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		if( mode == null )
		{
			if( playlist != null )
				mode = playlist.shuffleMode;
			else if( audioService != null )
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Opens the shared preferences file for the fixed name given here rather than a per-activity
	 * file.
	 */
	private SharedPreferences getPreferences7()
	{
		final String myName = "net.mivorio.dev260045.app459998.AudioActivity";
		SharedPreferences prefs = getSharedPreferences(myName, MODE_PRIVATE);
		return prefs;
	}


	/**
	 * Stores the first fully visible row (0 when none is fully visible) and, with a list, its
	 * player state name and current index; called from onPause and before a refresh.
	 */
	private void savePosition()
	{
		if( layoutManager != null )
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == RecyclerView.NO_POSITION )
				listIndex = 0;
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs == null )
				return;

			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putInt("listIndex", listIndex);
				if( playlist != null )
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Both the service and a local list are needed; otherwise this counts as not playing this
	 * list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if( audioService == null || playlist == null )
			return false;
		Playlist servicePlaylist = audioService.getPlaylist();
		return playlist.isSameAs(servicePlaylist);
	}

	/**
	 * Below API level 23 no separate grant exists, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean authorized = true;
		if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			authorized = Settings.System.canWrite(this);
		}
		return authorized;
	}

	/**
	 * A missing telephony service counts as a phone; only a device reporting PHONE_TYPE_NONE is
	 * treated as not one.
	 */
	private boolean isPhone()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		boolean itIsAPhone;
		if( manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE )
			itIsAPhone = true;
		else
			itIsAPhone = false;
		return itIsAPhone;
	}

	/**
	 * With the refresh item present its action view is expanded at once; otherwise the flag asks
	 * onCreateOptionsMenu to do it once the item exists.
	 */
	private void updateRefreshProgress()
	{
		boolean setPending = false;
		if( refreshMenuItem != null )
			MenuItemCompat.expandActionView(refreshMenuItem);
		else
			setPending = true;
		progressWhenReady = setPending;
	}

	private void stopRefreshProgress()
	{
		if( refreshMenuItem != null )
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is playing this list. It sets the title when none is cached,
	 * shows the position or "0:00" when the position is -1, and while playing posts
	 * progressRunnable one second ahead.
	 */
	private void syncPlaybackUi()
	{
		if( audioService == null )
			return;
		if( !isPlayingThisPlaylist() )
			return;
		if( audioService.hasTrack() )
		{
			if( titleView == null )
				setTrackTitle(audioService.getNowPlayingText());
			int currentPosition = audioService.getPosition();
			if( currentPosition != -1 )
				setCurrentTimeText(TimeFormat.format(currentPosition));
			else
				setCurrentTimeText("0:00");
			boolean playing = audioService.isPlaying();
			if( playing && currentTimeView != null )
			{
				currentTimeView.postDelayed(progressRunnable, 1000L);
			}
		}
		else
			setCurrentTimeText("0:00");
		boolean playing = audioService.isPlaying();
		updatePlayPauseButtons(playing);
	}

	/**
	 * The list is handed over through setCurrentPlaylist before the SAVE intent, so the manager
	 * saves this object.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.action.SAVE", null, this, Radio92582_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.FILENAME", "Radio92582_playlist.json");
		Radio92582_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the audio service, carrying over the current track and state of the service's own list.
	private void attachPlaylistToService(final Playlist newPlaylist)
	{
		if( audioService == null || newPlaylist == null )
			return;
		final Playlist serviceList = audioService.getPlaylist();
		if( serviceList != null )
		{
			// When the service's list matches the local list nothing is carried over except the
			// player state; otherwise the new list must describe the same list as the service's,
			// or the service keeps its own.
			Playlist.prepare();
			if( !serviceList.matches(playlist) )
			{
				if( !serviceList.isSameAs(newPlaylist) )
					return;
				int index = serviceList.getCurrentIndex();
				// The service's index is kept when it still points at the item being played.
				// Otherwise the item is searched in the new list, first as an item and then by
				// URI; for example index 4 holding another item leads to a lookup that may find
				// the track at 2, and an index of -1 from both searches leaves the new list's own
				// index.
				if( index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()) )
				{
					final AudioItem item = audioService.getCurrentItem();
					if( item != null )
					{
						index = newPlaylist.indexOf(item);
						if( index == -1 )
							index = newPlaylist.indexOf(item.uri);
					}
					else
						index = -1;
				}
				if( newPlaylist.isValidIndex(index) )
					newPlaylist.setCurrentIndex(index);
			}
			// The new list takes the service's player state even when no index was carried over.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if( position >= 0 )
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry carries the row position as its item id and the action as its group id, which is
	 * how onContextItemSelected recovers both.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
	{
		if( playlist != null && playlist.isValidIndex(position) )
		{
			AudioItem item = playlist.getItem(position);
			if( item != null )
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(TRACK_GROUP, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_track_info);
			}
			else
				contextMenu.setHeaderTitle(net.mivorio.dev260045.app459998.R.string.audio_context_menu_title);
			if( ringtoneAllowed && isPhone() )
				contextMenu.add(RINGTONE_GROUP, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_ringtone);
			if( notificationAllowed )
				contextMenu.add(NOTIFICATION_SOUND_GROUP, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_notification_sound);
			if( alarmAllowed )
				contextMenu.add(ALARM_SOUND_GROUP, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_alarm_sound);
			if( shareAllowed )
				contextMenu.add(SHARE_GROUP, position, 0, net.mivorio.dev260045.app459998.R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(net.mivorio.dev260045.app459998.R.string.Radio92582_activity_title);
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
	 * The parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		String[] classNames = resources.getStringArray(net.mivorio.dev260045.app459998.R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		String positionName = "material";
		boolean itIsReachable = navigationHelper.isReachable(this, positionName);
		return itIsReachable;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	/**
	 * Only REQUEST_WRITE_SETTINGS is handled here. The result code is not consulted; access is
	 * re-checked with canWriteSettings, and on success the pending request continues into the
	 * storage permission step of handleRingtoneRequest.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch( requestCode )
		{
			case REQUEST_WRITE_SETTINGS:
				boolean permissionGranted = false;
				permissionGranted = canWriteSettings();
				if( permissionGranted )
				{
					if( pendingRequestCode != -1 && pendingRingtoneType != -1 )
					{
						handleRingtoneRequest(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
		}
		// The base class receives every result, including the one handled above.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if( view == null )
			return;
		int id = view.getId();
		if( id == net.mivorio.dev260045.app459998.R.id.play )
		{
			// Play re-sends the local list and the list's current index, or 0 without a list,
			// together with the player type to the service.
			if( audioService != null )
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentIndex;
				if( playlist != null )
					currentIndex = playlist.getCurrentIndex();
				else
					currentIndex = 0;
				intent.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", currentIndex);
				intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.pause )
		{
			if( audioService != null )
			{
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.stop )
		{
			if( audioService != null )
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.prev )
		{
			// Previous and next go to the service only while it plays this list; otherwise they
			// move the list's own index and redraw the rows without starting playback.
			if( isPlayingThisPlaylist() )
			{
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if( playlist != null )
			{
				playlist.previous();
				RecyclerView.Adapter uncheckedAdapter = recyclerView.getAdapter();
				if( uncheckedAdapter != null )
				{
					uncheckedAdapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.next )
		{
			if( isPlayingThisPlaylist() )
			{
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if( playlist != null )
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter uncheckedAdapter = recyclerView.getAdapter();
				if( uncheckedAdapter != null )
				{
					uncheckedAdapter.notifyDataSetChanged();
				}
			}
			else
				Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.indicator_shuffle )
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
			// on the list's field.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if( mode == Playlist.ShuffleMode.SEQUENTIAL )
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app459998.R.string.audio_shuffle_is_off));
			
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.indicator_repeat )
		{
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or null
			// mode counts as OFF.
			Playlist.RepeatMode mode = ( playlist != null && playlist.repeatMode != null )
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch( mode )
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app459998.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app459998.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app459998.R.string.repeat_is_off));
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// Entries created with NO_POSITION as item id are left to the base class.
		if( position == RecyclerView.NO_POSITION )
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		AudioItem selected = null;
		switch( groupId )
		{
			case TRACK_GROUP:
				if( playlist != null )
				{
					selected = playlist.getItem(position);
					if( selected != null )
					{
						// Setting pendingTrack before showDialog is required: onPrepareDialog
						// reads it to start the lookup, and a null value there only posts the
						// error toast.
						selected.source.isLiveStream();
						pendingTrack = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case RINGTONE_GROUP:
				if( ringtoneAllowed )
				{
					// On API 23 and above the write-settings grant comes first, then the storage
					// permission inside handleRingtoneRequest; the notification and alarm entries
					// below follow the same two steps.
					if( canWriteSettings() )
						handleRingtoneRequest(REQUEST_SET_RINGTONE, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
				}
				break;
			case NOTIFICATION_SOUND_GROUP:
				if( notificationAllowed )
				{
					if( canWriteSettings() )
						handleRingtoneRequest(REQUEST_SET_NOTIFICATION_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
				}
				break;
			case ALARM_SOUND_GROUP:
				if( alarmAllowed )
				{
					if( canWriteSettings() )
						handleRingtoneRequest(REQUEST_SET_ALARM_SOUND, position);
					else
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
				}
				break;
			case SHARE_GROUP:
				if( shareAllowed )
				{
					Intent intent = null;
					if( playlist != null )
					{
						AudioItem item2 = playlist.getItem(position);
						if( item2 != null )
						{
							String trackString = buildTrackLabel(item2);
							// The fallback names the app instead of the track.
							if( trackString.length() == 0 )
								trackString = getString(net.mivorio.dev260045.app459998.R.string.listening_to, AppInfo.getName(this, accentColor));
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackString);
						}
						else
							Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if( intent != null )
						startActivity(intent);
				}
				break;
			case BUFFER_TRACK_GROUP:
				if( playlist != null )
				{
					selected = playlist.getItem(position);
					if( selected != null && selected.isDownloadable() && !selected.source.isLiveStream() )
					{
						// Each PendingIntent gets its own request code from RequestCodes.next().
						// Intents that differ only in extras count as equal for PendingIntent, so
						// with a shared code and no flags getService would return an earlier
						// PendingIntent with another track's extras.
						final int startCode = RequestCodes.next();
						final Playlist playlist = this.playlist;
						final String title = selected.title;
						// The service class is named directly because audioService may still be
						// null here.
						final Intent autoplay = new Intent("net.mivorio.dev260045.app459998.audio.action.PLAY", null, this, AudioService.class);
						autoplay.putExtra("net.mivorio.dev260045.app459998.extra.TRACK_INDEX", position);
						autoplay.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 3);
						if( playlist != null )
							autoplay.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_ID", playlist.id);
						autoplay.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_MANAGER_PREFIX", Radio92582_PlaylistManager.getActionPrefix());
						if( title != null && !title.isEmpty() )
							autoplay.putExtra("net.mivorio.dev260045.app459998.extra.TITLE", title);
		
						final Intent loadPlaylist = Radio92582_PlaylistManager.createLoadIntent(this, "Radio92582_playlist.json");
						final PendingIntent loadPatterns = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
						// The load PendingIntent travels inside the play intent's extras,
						// alongside the list's id and the manager's action prefix.
						autoplay.putExtra("net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT", loadPatterns);
						final PendingIntent playPending = PendingIntent.getService(this, startCode, autoplay, 0);
						if( playPending == null )
						{
							Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
						else
						{
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with autoplay and the play PendingIntent
							// starts the service.
							if( audioCacheService != null )
								audioCacheService.download(selected.uri, false, true, playPending);
							else
							{
								final Context context = getApplicationContext();
								Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", selected.uri);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", true);
								intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY_INTENT", playPending);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case QUEUE_TRACK_GROUP:
				if( playlist != null )
				{
					selected = playlist.getItem(position);
					if( selected != null && selected.isDownloadable() && !selected.source.isLiveStream() )
					{
						// Queuing is the same download without autoplay.
						if( audioCacheService != null )
							audioCacheService.enqueueDownload(selected.uri);
						else
						{
							final Context context = getApplicationContext();
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", selected.uri);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_GROUP:
				// Cancelling needs the bound cache service; without it nothing happens.
				if( playlist != null && audioCacheService != null )
				{
					selected = playlist.getItem(position);
					if( selected != null )
						audioCacheService.cancelDownload(selected.uri);
				}
				break;
			case DELETE_CACHE_GROUP:
				if( playlist != null )
				{
					selected = playlist.getItem(position);
					if( selected != null )
					{
						if( audioCacheService != null )
							audioCacheService.deleteCache(selected.uri);
						else
						{
							final Context context = getApplicationContext();
							Intent intent = new Intent("net.mivorio.dev260045.app459998.AudioCache.action.DELETE", null, context, AudioCacheService.class);
							intent.putExtra("net.mivorio.dev260045.app459998.extra.FROM_URI", selected.uri);
							startService(intent);
						}
					}
				}
				break;
			case PLAY_TRACK_GROUP:
			case PLAY_SINGLE_TRACK_GROUP:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case PAUSE_TRACK_GROUP:
				if( audioService != null && playlist != null )
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean isThisList = playlist.isSameAs(servicePlaylist);
					// Pause and stop apply only when the service is playing this list and the
					// chosen row is the list's current one; other rows are ignored.
					if( isThisList && playlist.isCurrentIndex(position) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case STOP_TRACK_GROUP:
				if( audioService != null && playlist != null )
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean isThisList = playlist.isSameAs(servicePlaylist);
					if( isThisList && playlist.isCurrentIndex(position) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case RESET_TRACK_GROUP:
				if( audioService != null && playlist != null )
				{
					final Playlist servicePlaylist = audioService.getPlaylist();
					boolean isThisList = playlist.isSameAs(servicePlaylist);
					boolean changed = false;
					// For the current row the player is reset and the saved progress zeroed; for
					// any other row only the progress is zeroed, which needs the cache service.
					// The rows are redrawn whenever something was reset.
					if( isThisList && playlist.isCurrentIndex(position) )
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.reset();
						if( audioCacheService != null )
						{
							final String path = playlist.getUri(position);
							audioCacheService.setProgress2(path, 0);
						}
						changed = true;
					}
					else if( audioCacheService != null )
					{
						final String path = playlist.getUri(position);
						audioCacheService.setProgress2(path, 0);
						changed = true;
					}
					if( changed )
					{
						final RecyclerView.Adapter uncheckedAdapter = recyclerView.getAdapter();
						if( uncheckedAdapter != null )
							uncheckedAdapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(net.mivorio.dev260045.app459998.R.string.Radio92582_activity_title);


		// The controls layout is inflated into the stub; if inflation returns nothing, the stub is
		// hidden.
		ViewStub controlsHolder = (ViewStub)findViewById(net.mivorio.dev260045.app459998.R.id.music_controls);
		if( controlsHolder != null )
		{
			controlsHolder.setLayoutResource(net.mivorio.dev260045.app459998.R.layout.radio_controls);
			// With View.NO_ID the inflated view keeps the id given in its own layout.
			controlsHolder.setInflatedId(View.NO_ID);
			View myView = controlsHolder.inflate();
			if( myView == null )
				controlsHolder.setVisibility(View.GONE);
		}

		playButton = (ImageButton)findViewById(net.mivorio.dev260045.app459998.R.id.play);
		if( playButton != null )
			playButton.setOnClickListener(this);

		pauseButton = (ImageButton)findViewById(net.mivorio.dev260045.app459998.R.id.pause);
		if( pauseButton != null )
			pauseButton.setOnClickListener(this);

		stopButton = (ImageButton)findViewById(net.mivorio.dev260045.app459998.R.id.stop);
		if( stopButton != null )
			stopButton.setOnClickListener(this);


		recyclerView = (RecyclerView)findViewById(net.mivorio.dev260045.app459998.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if( accentColor == -1 )
			accentColor = AppInfo.getThemeColor(this);

		boolean recreated = false;
		boolean needStatus = false;
		// Restores the info dialog, a pending lookup and the refresh flags; a restored pending
		// track sets needStatus, which makes the playlist load below ask for a max age of 0.
		if( savedInstanceState != null )
		{
			recreated = true;
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if( pendingTrack != null )
				needStatus = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null )
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent tmpIntent = getIntent();
		// Autoplay is read from the intent only on a fresh start, so recreation does not replay
		// it.
		if( tmpIntent != null && savedInstanceState == null )
		{
			autoPlayTrack = tmpIntent.getIntExtra("AutoPlayTrack", -1);
			tmpIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the manager is not already loading, an expandable list is loaded from its saved
		// file and a plain one is built directly from the resource arrays and shown at once.
		if( !Radio92582_PlaylistManager.isLoading(this) )
		{
			playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app459998.R.array.Radio92582_track_types, net.mivorio.dev260045.app459998.R.array.Radio92582_track_files);
			if( playlistExpandable )
			{
				needRefreshAction = true;
				long maxAge = 0L;
				if( !showingTrackInfo && !needStatus )
					maxAge = 86400000L;
				refreshPlaylist(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio92582/radio_playlist_459998_260045_92582";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, net.mivorio.dev260045.app459998.R.array.Radio92582_track_files, net.mivorio.dev260045.app459998.R.array.Radio92582_track_titles, net.mivorio.dev260045.app459998.R.array.Radio92582_track_descriptions, net.mivorio.dev260045.app459998.R.array.Radio92582_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getPlaylistMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}
		else
		{
			// A load already in progress keeps the restored flags; only a fresh start recomputes
			// them, and a running expansion gets its progress indicator back.
			if( !recreated )
			{
				playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app459998.R.array.Radio92582_track_types, net.mivorio.dev260045.app459998.R.array.Radio92582_track_files);
				needRefreshAction = playlistExpandable;
			}
			if( Radio92582_PlaylistManager.isExpanding(this) )
				updateRefreshProgress();
		}

		// The hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadBanner(this, (LinearLayout) findViewById(net.mivorio.dev260045.app459998.R.id.contentAdLayout));

		WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		if( display != null )
			rotation = display.getRotation();

		applyToolbarTheme(-1);
	}

	/**
	 * Managed dialogs: this runs once per id until removeDialog discards the dialog, while
	 * onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch( id )
		{
			case DIALOG_SHOW_TRACK_INFO:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(net.mivorio.dev260045.app459998.R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(net.mivorio.dev260045.app459998.R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							showingTrackInfo = false;
						}
					};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					};
				builder.setPositiveButton(android.R.string.ok, okListener);
				builder.setOnCancelListener(cancelListener);
				dialog = builder.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(net.mivorio.dev260045.app459998.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener cancelListener1 = new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							// Cancelling the progress dialog also removes it, so the next request
							// builds a fresh one and starts a new lookup.
							if( trackInfoTask != null )
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					};
				progressDialog.setOnCancelListener(cancelListener1);
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(net.mivorio.dev260045.app459998.R.menu.radio_list_options_menu, menu);
		if( showShareAction )
		{
			MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app459998.R.id.share);
			if( shareItem != null )
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if( shareItem != null )
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(net.mivorio.dev260045.app459998.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(net.mivorio.dev260045.app459998.R.id.share);
		// The refresh item is kept only when the list can be refreshed, and a progress request
		// that came before the menu existed is replayed now.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(net.mivorio.dev260045.app459998.R.id.refresh);
			if( progressWhenReady )
				updateRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(net.mivorio.dev260045.app459998.R.id.refresh);
		}
		boolean handled = super.onCreateOptionsMenu(inflater, menu, false);
		return handled;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(net.mivorio.dev260045.app459998.R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running lookup so its listener has nothing left to post for this activity.
		if( trackInfoTask != null )
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		if( id == net.mivorio.dev260045.app459998.R.id.goto_current_track )
		{
			Toast.makeText(this, net.mivorio.dev260045.app459998.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.refresh )
		{
			// The scroll position is saved before the expansion, so refreshList can scroll back to
			// it once the new list arrives.
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.share )
		{
			String trackString = "";
			// Shares the service's now-playing text unless it is empty or the no_track string,
			// plus the URI of a remote item; with no service track it falls back to the list's
			// current item, and finally to the app name.
			if( audioService != null && audioService.hasTrack() )
			{
				String currentTitle = audioService.getNowPlayingText();
				if( currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)) )
					trackString = getString(net.mivorio.dev260045.app459998.R.string.listening_to, currentTitle);
				AudioItem currentAudioItem = audioService.getCurrentItem();
				if( currentAudioItem != null && currentAudioItem.isRemote() )
				{
					if( trackString.length() > 0 )
						trackString += " ";
					trackString += currentAudioItem.uri;
				}
			}
			else if( playlist != null && playlist.getCurrentIndex() != -1 )
				trackString = buildTrackLabel(playlist.getCurrentItem());
			if( trackString.length() == 0 )
				trackString = getString(net.mivorio.dev260045.app459998.R.string.listening_to, AppInfo.getName(this, accentColor));
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackString);
			startActivity(intent);
			handled = true;
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.shuffle_mode_off )
		{
			// The shuffle items set the mode but leave handled false, so the base class also sees
			// them.
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.shuffle_mode_on )
		{
			handled = false;
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.repeat_mode_off )
		{
			// Repeat items need a local list; without one they go to the base class.
			handled = false;
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.repeat_mode_single )
		{
			handled = false;
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.repeat_mode_all )
		{
			handled = false;
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if( id == net.mivorio.dev260045.app459998.R.id.stop )
		{
			if( audioService != null )
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
		}
		if( !handled )
		{
			boolean superHandled = super.onOptionsItemSelected(item);
			if( superHandled )
				handled = true;
			else
				handled = false;
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingInstance = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown: the info dialog from the trackInfo
	 * fields, the progress dialog by starting the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View separatorView;
		switch( id )
		{
			case DIALOG_SHOW_TRACK_INFO:
				// Skips filling when the dialog is not meant to be shown or the view was not
				// inflated.
				if( !showingTrackInfo || trackInfoView == null )
					break;

				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.title_text);
				if( textView != null )
				{
					final String text;
					if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
						text = trackInfoTitle;
					else
						text = getString(net.mivorio.dev260045.app459998.R.string.track_has_no_title);
					textView.setText(text);
				}
				View headingView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_heading);
				separatorView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.artist_text);
				// Each section's heading, separator line and text are shown only when its value is
				// non-empty and hidden together otherwise; the album, year, stream and description
				// sections follow the same pattern.
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if( separatorView != null )
						separatorView.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( headingView != null )
						headingView.setVisibility(View.GONE);
					if( separatorView != null )
						separatorView.setVisibility(View.GONE);
					if( textView != null )
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_heading);
				separatorView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.album_text);
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if( separatorView != null )
						separatorView.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( headingView != null )
						headingView.setVisibility(View.GONE);
					if( separatorView != null )
						separatorView.setVisibility(View.GONE);
					if( textView != null )
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_heading);
				separatorView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.year_text);
				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if( separatorView != null )
						separatorView.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( headingView != null )
						headingView.setVisibility(View.GONE);
					if( separatorView != null )
						separatorView.setVisibility(View.GONE);
					if( textView != null )
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_heading);
				separatorView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.shoutcast_text);
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if( separatorView != null )
						separatorView.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( headingView != null )
						headingView.setVisibility(View.GONE);
					if( separatorView != null )
						separatorView.setVisibility(View.GONE);
					if( textView != null )
						textView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_heading);
				separatorView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.description_text);
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( headingView != null )
						headingView.setVisibility(View.VISIBLE);
					if( separatorView != null )
						separatorView.setVisibility(View.VISIBLE);
					if( textView != null )
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
						if( scrollView != null )
						{
							// The scroll is posted so it runs after the dialog's layout, when the
							// scroll view has its content height.
							Runnable task = new Runnable()
								{
									@Override
									public final void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								};
							scrollView.post(task);
						}
					}
				}
				else
				{
					if( headingView != null )
						headingView.setVisibility(View.GONE);
					if( separatorView != null )
						separatorView.setVisibility(View.GONE);
					if( textView != null )
						textView.setVisibility(View.GONE);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final AudioItem track = pendingTrack;
				// A missing pending track, for example after a cancel, only posts
				// Radio92582ErrorToast through the handler.
				if( track == null )
				{
					if( handler != null )
					{
						Runnable task = new Radio92582ErrorToast(this);
						handler.post(task);
					}
					break;
				}

				// Live streams get a MetadataFetchTask only for a new URL; otherwise the info
				// dialog opens straight away with the empty result.
				if( track.source.isLiveStream() )
				{
					if( isNewBadHtml(track.uri) )
					{
						String trackUrl = track.uri;
						this.pendingTrack = track;
						MetadataFetchTask.LookupListener callback = new Radio92582LookupListener(this, track);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						trackInfoTask = task;
						task.execute(trackUrl);
					}
					else
						loadTrackInfo(track, LookupResult.empty());
				}
				else
				{
					String fromUri = track.uri;
					pendingTrack = track;
					TrackInfoListener callback = new Radio92582TrackInfoListener(this, track);
					if( track.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try
						{
							// Asset paths are prefixed with the list's folder when it has one:
							// folder f and URI a.mp3 give f/a.mp3.
							final String folder = playlist != null ? playlist.folder : null;
							final String fromPath;
							if( folder != null && !"".equals(folder) )
								fromPath = folder + "/" + fromUri;
							else
								fromPath = fromUri;
							final AssetFileDescriptor afd = getAssets().openFd(fromPath);
							task.execute(afd);
						}
						catch( IOException exception )
						{
							// If the asset cannot be opened, the task and pending track are
							// cleared and the info dialog shows the item's own title and
							// description.
							exception.printStackTrace();
							trackInfoTask = null;
							this.pendingTrack = null;
							if( handler != null )
							{
								Runnable action = new Radio92582FallbackTrackInfo(this, track);
								handler.post(action);
							}
						}
					}
					else
					{
						// Items that are neither live streams nor assets are looked up from their
						// URI.
						final UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						task.execute(fromUri);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	/**
	 * pendingRingtoneType carries the track index here. Nothing happens on refusal or on an empty
	 * result array, and the pending values are cleared for every code, including those passed to
	 * the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch( requestCode )
		{
			case REQUEST_SET_RINGTONE:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
				{
					setRingtoneFromTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For an expandable list, a list that was expanded is expanded again and a saved one is
	 * reloaded if older than one day.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if( playlistExpandable )
		{
			AdHelper.reset();
			PlaylistStatus status = Radio92582_PlaylistManager.getStatus(this);
			if( status == PlaylistStatus.EXPANDED )
				expandPlaylist();
			else if( status == PlaylistStatus.SAVED )
			{
				final long ONE_DAY = 60L * 60L * 24L * 1000L;
				final long maxAge = ONE_DAY;
				refreshPlaylist(maxAge);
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

	/**
	 * Marks that the instance is being retained; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		Object object = super.onRetainCustomNonConfigurationInstance();
		return object;
	}

	/**
	 * The scroll position is read from the live view only while the info dialog is shown;
	 * otherwise no value is stored and onCreate defaults to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if( pendingTrack != null )
			bundle.putParcelable("GettingTrackInfo", pendingTrack);
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app459998.R.id.scrollview);
			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player mode preference on every start.
		streamType = PodcastPreferences.getPlayerMode(this);

		if( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;
			int playerType = 3;
			// The bind intent carries the START action and a player type extra; the connection's
			// onServiceConnected does the rest.
			Intent startIntent = new Intent("net.mivorio.dev260045.app459998.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", playerType);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on each start, and its connection starts MetadataLoadTask.
		if( !cacheServiceBound )
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so every start registers it once.
		if( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev260045.app459998.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev260045.app459998.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null )
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null )
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Uses whatever audioService the field still holds from an earlier bind;
		// onServiceConnected repeats the sync once the new bind completes.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		// An expandable list is saved unless the manager is already saving one.
		super.onStop();
		if( playlistExpandable )
		{
			if( !Radio92582_PlaylistManager.isSaving(this) )
				savePlaylist();
		}
		// Stops a running cache reconciliation; a later cache bind starts a new one.
		if( metadataTask != null )
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if( serviceBound )
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if( cacheServiceBound )
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after the next start.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();

		// onServiceConnected starts it again after the next bind if the player is still paused.
		if (blinkerRunner != null && currentTimeView != null) {
			blinkerRunner.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor)
	{
		// A color of -1 means no swatch, so the controls keep their background; the title color is
		// still applied, and -1 there makes applyToolbarTheme use the theme attribute.
		if( color != -1 )
		{
			toolbarColor = color;
			
			LinearLayout controlsLayout = (LinearLayout)findViewById(net.mivorio.dev260045.app459998.R.id.music_controls);
			if( controlsLayout != null )
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(net.mivorio.dev260045.app459998.R.layout.audio_main);
	}

	private boolean cacheServiceBound = false;
	private AudioCacheService audioCacheService;

	/**
	 * Reacts only while the service plays this list, so broadcasts about another list leave the
	 * controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final boolean scopePlaying = isPlayingThisPlaylist();
			if( !scopePlaying )
				return;

			if( "net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED".equals(action) )
			{
				final String state = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", 0);
				// A missing or unknown state name makes valueOf throw.
				final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch( playerState )
				{
					case Stopped:
						// On stop the seek bar and time reset to zero and the blinking ends; the
						// title is blanked unless it already reads no_track.
						if( seekBar == null )
							seekBar = (SeekBar)findViewById(net.mivorio.dev260045.app459998.R.id.seekbar);
						if( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if( blinkerRunner != null && currentTimeView != null )
						{
							blinkerRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if( statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)) )
							setTrackTitle("");
						break;
					case Preparing:
						if( audioService != null )
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if( blinkerRunner != null && currentTimeView != null )
						{
							blinkerRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if( seekBar != null )
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// syncPlaybackUi restarts the one-second progress updates.
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if( blinkerRunner != null && currentTimeView != null )
						{
							blinkerRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pause only swaps the buttons and starts the blinking; the time and seek bar
					// keep their last values.
					case Paused:
						updatePlayPauseButtons(false);
						if( blinkerRunner != null )
							blinkerRunner.start();
						break;
				}
				// Every state change redraws the rows so each reflects the new player state.
				final RecyclerView.Adapter uncheckedAdapter = recyclerView.getAdapter();
				if( uncheckedAdapter != null )
					uncheckedAdapter.notifyDataSetChanged();
			}
			else if( "net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if( "net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// An empty text becomes no_track; while the player is stopped any other text is
				// replaced by an empty title, unless the title already reads no_track.
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT");
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
					nowPlayingText = getString(net.mivorio.dev260045.app459998.R.string.no_track);
				else if( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(net.mivorio.dev260045.app459998.R.string.no_track)) )
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if( "net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app459998.broadcast.ERROR".equals(action) )
			{
				String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE");
				if( errorMessage != null )
					setTrackTitle(errorMessage);
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/**
	 * Applies the playlist manager's answers: a loaded or expanded list replaces the local one, a
	 * missing file triggers an expansion, and an expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if( "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Whether the service had no list or this one is decided before the list is
				// replaced, so the comparison uses the old local list.
				boolean playlistIsServicePlaylist = false;
				if( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if( servicePlaylist == null || servicePlaylist.isSameAs(playlist) )
						playlistIsServicePlaylist = true;
				}
				// Repeat is reset to OFF on every load, while shuffle comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist tmp = Radio92582_PlaylistManager.getCurrentPlaylist();
				if( tmp != null )
				{
					playlist = tmp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					// The flag is set only when audioService was non-null, so this call is reached
					// only with a service. It hands over the new list even when
					// attachPlaylistToService kept the service's own list.
					if( playlistIsServicePlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					// A paused player restarts the blinker, just as in onServiceConnected.
					if( audioService != null && isPlayingThisPlaylist() )
					{
						AudioService.PlayerState playerState = audioService.getState();
						if( playerState == AudioService.PlayerState.Paused )
						{
							if( blinkerRunner != null )
								blinkerRunner.start();
						}
					}
				}
			}
			else if( "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				expandPlaylist();
			}
			else if( "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
			{
			}
			else if( "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				boolean playlistIsServicePlaylist = false;
				if( audioService != null )
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if( servicePlaylist == null || servicePlaylist.isSameAs(playlist) )
						playlistIsServicePlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist tmp = Radio92582_PlaylistManager.getCurrentPlaylist();
				if( tmp != null )
				{
					playlist = tmp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					if( playlistIsServicePlaylist )
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The progress stops after every expansion answer, including one where the manager
				// had no list to give.
				stopRefreshProgress();
			}
			else if( "net.mivorio.dev260045.app459998.Radio92582.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				final String statusName = intent.getStringExtra("net.mivorio.dev260045.app459998.PlaylistManager.extra.STATUS");
				if( statusName != null )
				{
					// An unknown status name makes valueOf throw; only ERROR_EXPANDING has a
					// visible effect.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch( status )
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	/**
	 * Context-menu group ids, dialog ids and request codes are separate number spaces, so values
	 * such as 3 for both ALARM_SOUND_GROUP and DIALOG_GETTING_TRACK_INFO do not interfere.
	 */
	private final static int BUFFER_TRACK_GROUP = 11;
	private final static int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int DELETE_CACHE_GROUP = 19;
	private final static int DIALOG_GETTING_TRACK_INFO = 3;
	private final static int DIALOG_SHOW_TRACK_INFO = 2;
	private final static int QUEUE_TRACK_GROUP = 12;
	private static final int TRACK_GROUP = 6;
	private static final int RINGTONE_GROUP = 1;
	private static final int NOTIFICATION_SOUND_GROUP = 2;
	private static final int ALARM_SOUND_GROUP = 3;
	private static final int SHARE_GROUP = 4;

	/**
	 * These three codes serve both as permission request codes and as the selector in
	 * handleRingtoneRequest; REQUEST_WRITE_SETTINGS is only an activity-result code.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	private static final int PLAY_TRACK_GROUP = 15;
	private static final int PAUSE_TRACK_GROUP = 16;
	private static final int STOP_TRACK_GROUP = 17;
	private static final int RESET_TRACK_GROUP = 18;
	private static final int PLAY_SINGLE_TRACK_GROUP = 14;
	private MetadataLoadTask metadataTask;
	/**
	 * Saved and restored with the instance state and compared in isNewBadHtml; volatile, so reads
	 * see the latest write from any thread.
	 */
	volatile String lastBadHtml;

	/**
	 * Refreshes the position once per second while the service is playing, rescheduling itself on
	 * the seek bar when one is known and on the time view otherwise; once playback stops it stops
	 * rescheduling, and syncPlaybackUi starts it again.
	 */
	private Runnable progressRunnable = new Runnable()
		{
			@Override
			public final void run()
			{
				if( audioService == null )
					return;
				if( seekBar != null )
				{
					final int position = audioService.getPosition();
					// A position of -1 is shown as "0:00".
					if( position != -1 )
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if( audioService.isPlaying() )
						seekBar.postDelayed(this, 1000L);
				}
				else
				{
					final int position = audioService.getPosition();
					if( position != -1 )
						setCurrentTimeText(TimeFormat.format(position));
					else
						setCurrentTimeText("0:00");
					if( audioService.isPlaying() )
						currentTimeView.postDelayed(this, 1000L);
				}
			}
		};

}
