package net.mivorio.dev260045.app459998;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The README's start command: runs the app in Robolectric, with Device doing the device's part.
 * It creates the launcher and prints its screen; given -Dstation=NNNNN it taps that station and
 * prints the station's screen; given -Dtap=N as well, it taps track N and prints the screen again.
 * Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start()
	{
		Device device = new Device();
		Activity launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		System.out.println(Device.screen(launcher));
		String station = System.getProperty("station", "");
		if (station.isEmpty())
			return;
		ListView list = (ListView) ((android.view.ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_station_classes))
			.indexOf(launcher.getPackageName() + ".Radio" + station);
		if (position < 0)
			throw new IllegalArgumentException("No station " + station + " in the launcher's list");
		list.performItemClick(null, position, position);
		Activity activity = device.open(launcher).get();
		System.out.println(Device.screen(activity));
		String tap = System.getProperty("tap", "");
		if (tap.isEmpty())
			return;
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		Device.layout(recycler);
		recycler.findViewHolderForAdapterPosition(Integer.parseInt(tap)).itemView.performClick();
		device.run();
		System.out.println(Device.screen(activity));
	}
}
