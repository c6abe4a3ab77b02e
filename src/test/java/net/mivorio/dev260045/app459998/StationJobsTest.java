/*
 * Runs each app job over every station listed in the resource array, read straight from the XML
 * source so the parameter set needs no Android runtime. Each test builds the launcher, clicks the
 * station's row by its title, and gets the started activity from Device. It then drives controls,
 * menus and context items, calling device.run after each input so the work set off completes
 * before assertions. await polls with both the main looper and Device for background results such
 * as lookups and downloads. The tests check playback state, toasts, dialogs, started intents,
 * saved files and the ringtone and cache services.
 */
package net.mivorio.dev260045.app459998;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test a job of the app, run over every station in the launcher's list, each from the
 * start: the launcher, a tap on the station, and the station's own controls, menus and context
 * menu, with Device doing the device's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest
{
	/**
	 * The file track's URI, expected in share text and used as the cache key.
	 */
	private static final String FILE_URI = "http://127.0.0.1:8765/files/silence.mp3";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() throws Exception
	{
		// Read from the source tree, so tests must run with the module directory as the working
		// directory.
		String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/stations.xml")), "UTF-8");
		Matcher array = Pattern.compile("name=\"activity_000_station_classes\">(.*?)</string-array>", Pattern.DOTALL)
			.matcher(xml);
		// The array must be present; if find fails, group(1) below throws IllegalStateException.
		array.find();
		List<Object[]> stations = new ArrayList<Object[]>();
		// Items are filtered by the -Dstation suffix; its default empty string matches every item.
		for (Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(array.group(1)); item.find(); )
			if (item.group(1).endsWith(System.getProperty("station", "")))
				stations.add(new Object[]{item.group(1).substring(item.group(1).lastIndexOf('.') + 1)});
		return stations;
	}

	private final String station;
	/**
	 * Replaced before each test, so services and the handled record never leak between tests.
	 */
	private Device device;
	/**
	 * Set by each call to open; tests that open twice keep only the latest launcher.
	 */
	private Activity launcher;

	public StationJobsTest(String station)
	{
		this.station = station;
	}

	@Before
	public void setUp()
	{
		device = new Device();
	}

	/** Taps the station in the launcher, as a user does. */
	private Activity open()
	{
		launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < list.getCount(); i++)
		{
			// Rows are matched by display title, and every matching row is clicked.
			if (list.getItemAtPosition(i).equals(launcher.getString(titleId(launcher))))
				list.performItemClick(null, i, i);
		}
		// The activity the click started is obtained through Device.
		return device.open(launcher).get();
	}

	private int titleId(Context context)
	{
		// Resource names follow station plus _activity_title; a missing one gives 0, and getString
		// then throws.
		return context.getResources().getIdentifier(station + "_activity_title", "string", context.getPackageName());
	}

	private void tapTrack(Activity activity, int position)
	{
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// View holders exist only after layout, so the recycler is laid out before the position is
		// looked up.
		Device.layout(recycler);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		// device.run follows each input so whatever it started is processed before the caller
		// asserts.
		device.run();
	}

	private void tap(Activity activity, int id)
	{
		activity.findViewById(id).performClick();
		device.run();
	}

	private boolean menu(Activity activity, int id)
	{
		boolean handled = activity.onOptionsItemSelected(new RoboMenuItem(id));
		device.run();
		return handled;
	}

	private void contextMenu(Activity activity, int group, int position)
	{
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		device.run();
	}

	private String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AudioService audio()
	{
		return device.service(AudioService.class);
	}

	/** Lets background work (lookups, downloads) finish and its results reach the main thread. */
	private void await(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about five seconds; each round delivers main-thread posts,
		// then lets Device run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			device.run();
		}
		// The condition is checked once more, so a timeout fails here rather than in a later
		// assertion.
		assertTrue("timed out", done.getAsBoolean());
	}

	@Test
	public void launcherOpensTheStationAndUpReturnsToIt()
	{
		Activity activity = open();
		// The parameter is the simple class name, so the started activity must be exactly that
		// class.
		assertEquals(station, activity.getClass().getSimpleName());
		assertEquals(launcher.getString(titleId(launcher)), activity.getTitle().toString());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playlistIsBuiltSavedThenLoadedAndRefreshed()
	{
		Activity first = open();
		// Every station's playlist has two tracks: a live stream at position 0 and the file track
		// at 1.
		assertEquals(2, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
		File saved = new File(first.getFilesDir(), station + "_playlist.json");
		assertTrue(saved.exists());
		// The first open builds the playlist, so the last action Device handled must be an EXPAND.
		assertTrue(device.handled.toString(), device.handled.get(device.handled.size() - 1).endsWith("action.EXPAND"));

		device.handled.clear();
		Activity second = open();
		assertEquals(2, ((RecyclerView) second.findViewById(R.id.recycler)).getAdapter().getItemCount());
		// On the second open the saved JSON exists, so a LOAD comes first and no EXPAND follows.
		assertTrue(device.handled.toString(), device.handled.get(0).endsWith("action.LOAD"));
		assertTrue(device.handled.toString(), device.handled.stream().noneMatch(a -> a.endsWith("action.EXPAND")));

		device.handled.clear();
		// Refresh rebuilds the playlist, giving an EXPAND again.
		menu(second, R.id.refresh);
		assertTrue(device.handled.toString(), device.handled.get(0).endsWith("action.EXPAND"));
	}

	@Test
	public void aTappedTrackPlaysAndTheControlsWork()
	{
		Activity activity = open();
		tapTrack(activity, 1);
		assertEquals(AudioService.PlayerState.Playing, audio().getState());
		assertEquals("Silence", text(activity, R.id.track_title));
		assertNotNull(shadowOf((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
			.getAllNotifications().get(0));
		// 2100 ms of looper time must show as 0:02 once the elapsed time is truncated to seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals("0:02", text(activity, R.id.time_current));

		tap(activity, R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, audio().getState());
		View time = activity.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// While paused, the elapsed time view toggles visibility, so it differs after 500 ms.
		assertNotSame("the elapsed time blinks", before, time.getVisibility());

		tap(activity, R.id.play);
		assertEquals(AudioService.PlayerState.Playing, audio().getState());
		// From track 1, prev goes to track 0 and next returns to track 1.
		tap(activity, R.id.prev);
		assertEquals("Live stream", text(activity, R.id.track_title));
		tap(activity, R.id.next);
		assertEquals("Silence", text(activity, R.id.track_title));
		tap(activity, R.id.stop);
		assertEquals(AudioService.PlayerState.Stopped, audio().getState());
	}

	@Test
	public void aRecreatedScreenLeavesThePausedTrackAndTheOldOneStopsBlinking()
	{
		Activity first = open();
		// The AutoPlayTrack extra starts track 1 as the screen is created, with no tap.
		Intent launch = new Intent(first.getIntent()).putExtra("AutoPlayTrack", 1);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(first.getClass(), launch).setup();
		device.run();
		assertEquals(AudioService.PlayerState.Playing, audio().getState());
		tap(controller.get(), R.id.pause);
		// The view is kept from the screen before recreation, to watch whether its blinking goes
		// on.
		View time = controller.get().findViewById(R.id.time_current);

		controller.recreate();
		device.run();
		assertEquals(AudioService.PlayerState.Paused, audio().getState());
		// After recreation the old view must keep a fixed visibility for 500 ms while the track
		// stays paused.
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(before, time.getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreSaidAndKeptAcrossARestart()
	{
		Activity activity = open();
		// Shuffle is set through the menu and repeat through one tap on its indicator, which must
		// mean repeat one track.
		menu(activity, R.id.shuffle_mode_on);
		tap(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		activity.finish();

		Activity again = open();
		// Tapping a track in the reopened screen brings up the playlist whose modes are checked.
		tapTrack(again, 0);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
		assertTrue(menu(again, R.id.goto_current_track));
	}

	@Test
	public void theIndicatorsCycleFromTheCurrentMode()
	{
		Activity activity = open();
		menu(activity, R.id.shuffle_mode_on);
		// With shuffle on, its indicator turns it off.
		tap(activity, R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		tap(activity, R.id.indicator_repeat);
		// Repeat cycles from its current mode: one tap for one track, a second for all tracks, a
		// third for off.
		tap(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		tap(activity, R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheStreamStatusAndTheFileTags() throws InterruptedException
	{
		Activity activity = open();
		contextMenu(activity, 6, 0);
		// The stream status text fills in only after a background lookup, so the test waits for it
		// to appear.
		await(() -> dialogText(R.id.shoutcast_text) != null);
		assertTrue(dialogText(R.id.shoutcast_text), dialogText(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertTrue(dialogText(R.id.title_text).endsWith("The Stand-ins - Test Tone"));
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a dialog only when it creates it; a device prepares it on every show.
		activity.removeDialog(2);

		contextMenu(activity, 6, 1);
		// The album text is the last tag awaited before the other tags are read.
		await(() -> "Quiet Hours".equals(dialogText(R.id.album_text)));
		assertEquals("The Stand-ins", dialogText(R.id.artist_text));
		assertEquals("2024", dialogText(R.id.year_text));
		ShadowDialog.getLatestDialog().dismiss();

		// With no track waiting for it, the progress dialog goes and the failure is told.
		activity.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	private static String dialogText(int id)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null unless the latest dialog is showing and has the view, so await keeps polling until
		// it appears.
		TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
		// A hidden view counts as absent, so await is not satisfied by placeholder text.
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void shareSendsWhatIsListenedTo()
	{
		Activity activity = open();
		// Group 4 shares track 1 without playing it.
		contextMenu(activity, 4, 1);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Silence " + FILE_URI, share.getStringExtra(Intent.EXTRA_TEXT));

		// After track 0 plays, the share menu item uses the current track.
		tapTrack(activity, 0);
		menu(activity, R.id.share);
		assertEquals("Listening to Live stream http://127.0.0.1:8765/stream",
			shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aFileBecomesTheNotificationSoundAndAStreamIsRefused() throws Exception
	{
		Activity activity = open();
		// The three items are switched off in every station's build; they are switched on here.
		for (Field field : activity.getClass().getDeclaredFields())
		{
			String name = field.getName().toLowerCase();
			if (field.getType() == boolean.class && (name.contains("ringtone") || name.contains("notification")
				|| name.contains("alarm")))
			{
				field.setAccessible(true);
				field.setBoolean(activity, true);
			}
		}
		// The permission is granted so a refusal can come only from the track type or the phone.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		// Track 0 is the live stream, so group 2 must refuse it with the notification-sound
		// message.
		contextMenu(activity, 2, 0);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());

		contextMenu(activity, 2, 1);
		// Group 2 on the file track must end with a system default notification URI set.
		await(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null);

		shadowOf((android.telephony.TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
			.setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		contextMenu(activity, 1, 1);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theCacheDownloadsAFileAndDeletesIt() throws InterruptedException
	{
		Activity activity = open();
		AudioCacheService cache = device.service(AudioCacheService.class);
		// Pre-caching (group 12) downloads without starting playback.
		contextMenu(activity, 12, 1);
		// The file is downloaded in the background; the test waits until the cache reports it.
		await(() -> cache.isCached(FILE_URI));
		File file = new File(cache.getLocalPath(FILE_URI));
		assertTrue(file.exists());
		// A file already in the cache is not fetched again, and the service leaves the foreground.
		contextMenu(activity, 12, 1);
		assertTrue(shadowOf(cache).isForegroundStopped());

		// Group 19 removes the cached file, which must disappear from disk.
		contextMenu(activity, 19, 1);
		await(() -> !file.exists());
	}
}
