package net.mivorio.dev260045.app459998;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which cannot be had here: the plain stand-in shows no ad, so the
 * stations' ad layout stays empty.
 */
public final class AdHelper
{
	private AdHelper()
	{
	}

	/** Where the service would put its banner into layout; the stand-in puts none. */
	public static void loadBanner(Activity activity, LinearLayout layout)
	{
	}

	/** Where the service would refresh its banner when a station restarts; nothing to refresh. */
	public static void reset()
	{
	}
}
