/*
 * Holds one MediaPlayer and one Playlist at a time and drives them from start commands sent by the
 * stations and by the notification buttons. A track moves from Preparing through prepareAsync to
 * Playing in onPrepared. On completion the service moves along the list or stops. Each state
 * change is broadcast and refreshes the foreground notification, and failures stop the service
 * before an ERROR broadcast. A PLAY for a list not yet held is parked in the pending fields until
 * its manager reports it. The check then runs on the main thread.
 */
package net.mivorio.dev260045.app459998;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a station's playlist with a MediaPlayer. A station binds to it, hands it its Playlist and
 * sends it the actions below with startService; the service reports through local broadcasts and
 * shows a notification with its controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * States go out by name() in STATE_CHANGED and are mirrored into the playlist's playerState.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/**
	 * These actions reach onStartCommand both from the stations' startService calls and from the
	 * notification buttons.
	 */
	private static final String ACTION_PLAY = "net.mivorio.dev260045.app459998.audio.action.PLAY";
	private static final String ACTION_PAUSE = "net.mivorio.dev260045.app459998.audio.action.PAUSE";
	private static final String ACTION_STOP = "net.mivorio.dev260045.app459998.audio.action.STOP";
	private static final String ACTION_NEXT = "net.mivorio.dev260045.app459998.audio.action.NEXT";
	private static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app459998.audio.action.PREVIOUS";
	private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app459998.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app459998.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app459998.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app459998.extra.PLAYLIST_LOAD_INTENT";
	private static final String CHANNEL_ID = "audio_player";
	/**
	 * Every state other than Stopped calls startForeground with this same id, which replaces the
	 * shown notification rather than adding one.
	 */
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, touched on the main thread only. */
	private static AudioService instance;

	/**
	 * Kept across commands: a PLAY without PLAYER_TYPE leaves it unchanged. Every STATE_CHANGED
	 * carries it.
	 */
	public int playerType;
	private Playlist playlist;
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/**
	 * A new player is made for each track, and the field is null whenever that player is released.
	 */
	private MediaPlayer player;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by requestPlaylist and read by onPlaylistReady. play clears autoPlay, so any track
	 * started another way cancels the wait.
	 */
	private boolean autoPlay;
	private String pendingPlaylistId;
	private int pendingIndex;

	/** A PlaylistManager has loaded a list (called on its worker thread). */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		onPlaylistReady(playlist);
	}

	/** A PlaylistManager has expanded a list; it passes the expanded list. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		onPlaylistReady(playlist);
	}

	// On the main thread: a PLAY that waits for this list (see requestPlaylist) starts now.
	private static void onPlaylistReady(final Playlist playlist)
	{
		// Managers call in on a worker thread, while instance and the service's fields are used on
		// the main thread only, so the check is posted to the main looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// All must hold. A list whose id differs from the awaited one, or whose size
				// leaves pendingIndex out of range, is ignored, and the wait goes on.
				if (service != null && service.autoPlay && playlist != null && playlist.id != null
					&& playlist.id.equals(service.pendingPlaylistId) && playlist.isValidIndex(service.pendingIndex))
				{
					service.setPlaylist(playlist);
					service.play(service.pendingIndex);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set here and cleared in onDestroy, so a load report arriving after destruction finds no
		// service and does nothing.
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Channels exist only from Android 8, and this one must exist before the first
		// startForeground uses CHANNEL_ID.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * PLAY plays TRACK_INDEX (default: the current track) of the service's playlist, or resumes
	 * it when it is that paused track; PAUSE, STOP, NEXT and PREVIOUS act on the playing list.
	 * START only starts or binds the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action falls through every branch, and only the return runs.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// Without TRACK_INDEX, PLAY means the list's current track, or 0 when there is no
			// list.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A null id means the held list; an id that differs from it has its list fetched
			// first.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				requestPlaylist(intent, playlistId, index);
			}
			else if (state == PlayerState.Paused && playlist != null && AudioItem.areSame(playlist.getItem(index), currentItem))
			{
				player.start();
				setState(PlayerState.Playing);
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action) && state == PlayerState.Playing)
		{
			player.pause();
			setState(PlayerState.Paused);
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			// At the end of the list, with repeat off, the current track goes on.
			if (playlist.advance(Playlist.AdvanceMode.MANUAL))
				play(playlist.getCurrentIndex());
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			playlist.previous();
			play(playlist.getCurrentIndex());
		}
		// The system will not restart the service by itself after killing it.
		return START_NOT_STICKY;
	}

	// A PLAY for a list the service does not hold (a finished download's PendingIntent): the list
	// is loaded through PLAYLIST_LOAD_INTENT, and its manager's onPlaylistLoaded starts the track.
	private void requestPlaylist(Intent intent, String playlistId, int index)
	{
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		autoPlay = true;
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try
		{
			// With no load intent, autoPlay stays true, and the start waits for a manager report
			// of that list id.
			if (loadIntent != null)
				loadIntent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// A cancelled intent can never load the list, so the waiting start is dropped.
			autoPlay = false;
		}
	}

	private void play(int index)
	{
		// Any explicit start cancels a waiting auto play.
		autoPlay = false;
		releasePlayer();
		// No list, or no item at the index, ends in fail, which also stops the service.
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null)
		{
			fail(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The index is stored before the broadcasts, so receivers reading the playlist see the new
		// track.
		playlist.setCurrentIndex(index);
		currentItem = item;
		// An untitled track shows its uri.
		nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		Intent textIntent = newBroadcast("net.mivorio.dev260045.app459998.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("net.mivorio.dev260045.app459998.extra.NOW_PLAYING_TEXT", nowPlayingText);
		broadcastManager.sendBroadcast(textIntent);
		broadcastManager.sendBroadcast(newBroadcast("net.mivorio.dev260045.app459998.broadcast.TRACK_CHANGED"));
		player = new MediaPlayer();
		// A partial wake lock keeps the CPU running during playback with the screen off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// Asset paths are relative to the list's folder. Folder "tracks" with uri "a.mp3"
				// opens "tracks/a.mp3", and an empty folder opens "a.mp3".
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0
					? folder + "/" + item.uri : item.uri);
				// An asset descriptor points into the app package, so the start offset and length
				// select the track's bytes.
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				player.setDataSource(item.uri);
			}
			// Preparing is announced before prepareAsync; onPrepared or onError completes the
			// step.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		}
		catch (Exception e)
		{
			fail(getString(R.string.error_playing_track));
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlayerState.Stopped);
		// Removes the notification along with foreground status; stopSelf ends the service once no
		// station is still bound.
		stopForeground(true);
		stopSelf();
	}

	// Stopped first: the stations clear the title on Stopped and then show the error in it.
	private void fail(String message)
	{
		stop();
		Intent intent = newBroadcast("net.mivorio.dev260045.app459998.broadcast.ERROR");
		intent.putExtra("net.mivorio.dev260045.app459998.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState newState)
	{
		state = newState;
		// The state is copied into the held playlist as well.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = newBroadcast("net.mivorio.dev260045.app459998.broadcast.STATE_CHANGED");
		intent.putExtra("net.mivorio.dev260045.app459998.extra.STATE", newState.name());
		intent.putExtra("net.mivorio.dev260045.app459998.extra.PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(intent);
		// Each change other than Stopped rebuilds the notification, so its Play/Pause button
		// follows the state.
		if (newState != PlayerState.Stopped)
			startForeground(NOTIFICATION_ID, buildNotification());
	}

	// The stations' receivers add CATEGORY_DEFAULT to their filters.
	private Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private Notification buildNotification()
	{
		// When paused, the button shows Play and sends a PLAY with no index, which resumes the
		// current track. In every other state it shows Pause.
		boolean paused = state == PlayerState.Paused;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setShowWhen(false)
			.addAction(android.R.drawable.ic_media_previous, getString(R.string.prev), actionIntent(ACTION_PREVIOUS))
			.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
				getString(paused ? R.string.play : R.string.pause), actionIntent(paused ? ACTION_PLAY : ACTION_PAUSE))
			.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(ACTION_STOP))
			.addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(ACTION_NEXT));
		// A tap opens the station: a playlist's id is its activity's class name.
		if (playlist != null && playlist.id != null)
		{
			Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, immutableFlag()));
		}
		return builder.build();
	}

	private PendingIntent actionIntent(String action)
	{
		// All buttons share request code 0, but their intents differ by action, so each gets its
		// own PendingIntent.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutableFlag());
	}

	private static int immutableFlag()
	{
		// FLAG_IMMUTABLE exists only from Android 6, so earlier versions get no flags.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Playback starts as soon as preparation ends.
		mp.start();
		setState(PlayerState.Playing);
	}

	/** The next track follows the playlist's shuffle and repeat; at the end of the list, stop. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getString(R.string.error_playing_track));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** The stations keep shuffle and repeat in these preferences; a new list takes them. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app459998.AudioActivity", MODE_PRIVATE);
			// Stored values are enum names read with valueOf, and the list's own mode is the
			// default when nothing is stored.
			playlist.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", playlist.shuffleMode.name()));
			playlist.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", playlist.repeatMode.name()));
		}
	}

	/** The track loaded last, which may no longer be the playlist's current one. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** In milliseconds; -1 when no track is loaded. */
	public int getPosition()
	{
		// Preparing and Stopped give -1, since no position is readable then.
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused)
			? player.getCurrentPosition() : -1;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// SEQUENTIAL when no list is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlayerState getState()
	{
		return state;
	}

	public boolean hasTrack()
	{
		// Preparing counts as having a track.
		return state != PlayerState.Stopped;
	}

	public boolean isPaused()
	{
		return state == PlayerState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlayerState.Playing;
	}

	public boolean isStopped()
	{
		return state == PlayerState.Stopped;
	}

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.source.isLiveStream();
	}

	/** Back to the start of the current track. */
	public void reset()
	{
		// Acts only while Playing or Paused with a live player, as getPosition reports.
		if (getPosition() != -1)
		{
			player.seekTo(0);
			Intent intent = newBroadcast("net.mivorio.dev260045.app459998.broadcast.POSITION_CHANGED");
			intent.putExtra("net.mivorio.dev260045.app459998.extra.SEEK_POSITION", 0);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Auto play: a PLAY for a list the service does not hold yet starts by itself once the list's
	 * manager has loaded it. A station that takes the service over calls setAutoPlay(false), which
	 * drops such a waiting start.
	 */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// Changes only the held list. The preferences read in setPlaylist are not written here,
		// and with no list the call does nothing.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}
}
