/*
 * Robolectric tests of AudioService, driven as the stations drive it: intents go straight to
 * onStartCommand and the main looper is advanced by set times. Every STATE, NOW_PLAYING_TEXT and
 * ERROR_MESSAGE extra broadcast locally is collected into events in arrival order. The tests check
 * the state broadcasts through play, pause, resume and stop, and an unplayable track. They also
 * check the stored repeat mode at a track's end, NEXT at the last track, and a play request for a
 * playlist that is not loaded yet.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "net.mivorio.dev260045.app459998.";
	private static final String A = "http://127.0.0.1:8765/files/a.mp3", B = "http://127.0.0.1:8765/files/b.mp3";

	private final Application app = RuntimeEnvironment.getApplication();
	// What the stations' receiver sees: states, now-playing texts and errors, in order.
	private final List<String> events = new ArrayList<String>();
	private AudioService service;

	@Before
	public void setUp()
	{
		// Each URI lasts 1000 ms and takes 10 ms to prepare, so a 20 ms run reaches Playing and a
		// run past 1010 ms reaches the track's end.
		for (String uri : new String[] { A, B })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 10));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Every extra present is added, so one broadcast can add more than one event.
				for (String extra : new String[] { "STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE" })
					if (intent.hasExtra(P + "extra." + extra))
						events.add(intent.getStringExtra(P + "extra." + extra));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	private static Playlist playlist(String id)
	{
		// Track A is titled Song A and track B has an empty title.
		return new Playlist.PlaylistExpander(id, "Station").expand(new String[] { A, B },
			new String[] { "Song A", "" }, new String[] { "", "" }, new String[] { "file", "file" }).build();
	}

	// Sends an action as the stations do (index -1: none) and lets the player run for runMillis.
	private void send(Intent intent, int index, int runMillis)
	{
		if (index >= 0)
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		// idleFor advances the looper's clock, so preparation and track ends happen within this
		// call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(runMillis));
	}

	private void send(String action, int index, int runMillis)
	{
		send(new Intent(P + "audio.action." + action), index, runMillis);
	}

	@Test
	public void playPauseResumeAndStopBroadcastEachState()
	{
		service.setPlaylist(playlist("Station1"));
		send("PLAY", 0, 20);
		send("PAUSE", -1, 0);
		send("PLAY", -1, 0);
		send("STOP", -1, 0);
		assertEquals(-1, service.getPosition());
		// A track that cannot be played: Stopped first, as the stations clear the title on it, then the error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException());
		send("PLAY", 1, 0);
		// Song A is the now-playing text sent before Preparing. B's uri shows up as its text
		// because B has no title.
		assertEquals(Arrays.asList("Song A", "Preparing", "Playing", "Paused", "Playing", "Stopped",
			B, "Stopped", app.getString(R.string.error_playing_track)), events);
	}

	@Test
	public void endOfTrackFollowsStoredRepeatModeAndNextGoesNoFurtherThanTheEnd()
	{
		// The repeat mode is stored in the AudioActivity preferences before the service is given
		// the playlist.
		app.getSharedPreferences(P + "AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
		Playlist playlist = playlist("Station1");
		service.setPlaylist(playlist);
		// 1100 ms covers B's 10 ms preparation and 1000 ms duration, so its end and the repeat
		// back to A both happen in this call.
		send("PLAY", 1, 1100);
		// Track B has no title: its uri is shown; at its end repeat-all goes back to track A.
		assertEquals(Arrays.asList(B, "Preparing", "Playing", "Song A", "Preparing", "Playing"), events);
		assertEquals(0, playlist.getCurrentIndex());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		send("NEXT", -1, 20);
		int eventCount = events.size();
		send("NEXT", -1, 20);
		// At index 1, the last track, with repeat OFF, NEXT broadcasts nothing and leaves the
		// index unchanged.
		assertEquals(eventCount, events.size());
		assertEquals(1, playlist.getCurrentIndex());
		// Running past the end of B with repeat off leaves the player Stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(AudioService.PlayerState.Stopped, service.getState());
	}

	@Test
	public void playForAnotherListLoadsItAndStartsWhenItsManagerReportsIt()
	{
		Intent load = new Intent("LOAD", null, app, AudioService.class);
		Intent play = new Intent(P + "audio.action.PLAY");
		play.putExtra(P + "extra.PLAYLIST_ID", "Station2");
		// The service starts the playlist's loader by sending this PendingIntent.
		play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));

		// A station taking the service over drops the waiting start.
		send(play, 1, 0);
		service.setAutoPlay(false);
		// With auto-play turned off, the loaded list is not taken on and nothing plays.
		AudioService.onPlaylistLoaded(playlist("Station2"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(service.getPlaylist());

		send(play, 1, 0);
		// The second PLAY sends the load intent, seen here as a started service with action LOAD.
		assertEquals("LOAD", shadowOf(app).getNextStartedService().getAction());
		// A list with another id does not start playback. Station2 does, and it plays index 1,
		// track B.
		AudioService.onPlaylistLoaded(playlist("Station1"));
		AudioService.onPlaylistLoaded(playlist("Station2"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals("Station2", service.getPlaylist().id);
		assertEquals(B, service.getCurrentItem().uri);
		assertEquals(AudioService.PlayerState.Playing, service.getState());
	}
}
