/*
 * Tests Up navigation in MivorioActivity through a minimal subclass whose parent list starts with
 * a class name that is not in the build. Pressing home must pass over that entry and start the
 * next parent, the first entry of the launcher's class array. It must use the clear-top and
 * single-top flags and then finish the station.
 */
package net.mivorio.dev260045.app459998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest
{
	/** A station whose first parent is not in the build; otherwise as every station does it. */
	public static class Station extends MivorioActivity
	{
		@Override
		public String[] getParentClassNamesArray()
		{
			// The first name has no class behind it; the second is read from resources so it
			// matches whatever the launcher array lists first.
			return new String[] { "net.mivorio.dev260045.app459998.Activity999",
				getResources().getStringArray(R.array.activity_000_classes)[0] };
		}

		@Override
		protected boolean isParentReachable()
		{
			return new NavigationHelper().isReachable(this, "material");
		}

		@Override
		protected void setContentView()
		{
			// An empty FrameLayout is enough content for the activity to complete setup.
			setContentView(new FrameLayout(this));
		}

		@Override
		protected void onToolbarSwatchReady(int rgb, int accent)
		{
		}

		@Override
		protected String getActivityTitleForAnalytics()
		{
			return "Station";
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

		@Override
		protected boolean isDetailActivity()
		{
			return false;
		}

		@Override
		protected boolean isToolbarEnabled()
		{
			return true;
		}
	}

	@Test
	public void upSkipsAMissingParentAndReturnsToTheLauncher()
	{
		Station station = Robolectric.buildActivity(Station.class).setup().get();
		// The home item must be reported as handled, not passed on to the default behaviour.
		assertTrue(station.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		Intent up = shadowOf(station).getNextStartedActivity();
		// The skipped entry leaves the launcher array's first class, which must be Activity000.
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// The flags are compared for equality, so any extra flag fails the test.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
		assertTrue(station.isFinishing());
	}
}
