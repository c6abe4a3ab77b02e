/*
 * Opens the launcher, prints its screen and, when a station is given, finds that station's row by
 * matching its class name in the station class array. It clicks the row and obtains the started
 * activity through Device. Then it runs a comma-separated action list, splitting each action on
 * colons and dispatching on the first word. After every action a loop advances wall time, Device
 * and the main looper together. It then prints the screen, any showing dialog, the latest toast
 * and the next started intent, resetting dialog and toast state so each action reports only its
 * own.
 */
package net.mivorio.dev260045.app459998;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: runs the app in Robolectric, with Device doing the device's part.
 * It creates the launcher and prints its screen; given -Dstation=NNNNN it taps that station and
 * prints the station's screen; -Dtap=N taps track N; -Dactions=a,b,... does more, in order, each
 * followed by the screen: tap:N (a track), click:NAME (a view, e.g. pause), menu:NAME (an options
 * item, e.g. share), context:GROUP:N (a context-menu item of track N, e.g. 6:0 for track info),
 * wait:MS (time passes). Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws InterruptedException
	{
		Device device = new Device();
		Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		System.out.println(Device.screen(launcher));
		String station = System.getProperty("station", "");
		if (station.isEmpty())
			return;
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// The row index is the position of the package name plus Radio plus the station number in
		// the class array, so the list is assumed to follow the array's order.
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_station_classes))
			.indexOf(launcher.getPackageName() + ".Radio" + station);
		if (position < 0)
			throw new IllegalArgumentException("No station " + station + " in the launcher's list");
		list.performItemClick(null, position, position);
		Activity activity = device.open(launcher).get();
		System.out.println(Device.screen(activity));
		String tap = System.getProperty("tap", "");
		// A -Dtap value is prepended as a tap action, so it runs before any -Dactions entries.
		String actions = (tap.isEmpty() ? "" : "tap:" + tap + ",") + System.getProperty("actions", "");
		for (String action : actions.split(","))
		{
			if (action.isEmpty())
				continue;
			String[] words = action.split(":");
			// Every action needs a colon, or words[1] throws; for tap, context and wait the word
			// is not a view name, so this lookup yields 0, which those branches never use.
			int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
			if (words[0].equals("tap"))
			{
				RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
				// View holders exist only after layout, so the recycler is laid out before asking
				// for a position.
				Device.layout(recycler);
				recycler.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
			}
			else if (words[0].equals("click"))
				activity.findViewById(id).performClick();
			else if (words[0].equals("menu"))
				activity.onOptionsItemSelected(new RoboMenuItem(id));
			else if (words[0].equals("context"))
			{
				RoboMenuItem item = new RoboMenuItem(Integer.parseInt(words[2]));
				item.setGroupId(Integer.parseInt(words[1]));
				activity.onContextItemSelected(item);
			}
			// Background work (lookups, downloads) gets a moment to finish.
			long waitMillis = words[0].equals("wait") ? Long.parseLong(words[1]) : 300;
			// Each 10 ms step runs Device and advances the main looper by 10 ms, so posted timers
			// move with real time while background threads finish.
			for (long end = System.currentTimeMillis() + waitMillis; System.currentTimeMillis() < end; )
			{
				Thread.sleep(10);
				device.run();
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
			}
			System.out.println("> " + action);
			System.out.println(Device.screen(activity));
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("Dialog:\n" + Device.screen(dialog.getWindow().getDecorView()));
				// Closed again; Robolectric prepares a dialog only when it creates it, so it goes.
				dialog.dismiss();
				activity.removeDialog(2);
			}
			// Reset on every action, so the next one sees only dialogs and toasts it causes.
			ShadowDialog.reset();
			if (ShadowToast.getTextOfLatestToast() != null)
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			ShadowToast.reset();
			// Popping the started intent prints each launch, such as a share, once.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null)
				System.out.println("Started: " + started + " " + started.getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
