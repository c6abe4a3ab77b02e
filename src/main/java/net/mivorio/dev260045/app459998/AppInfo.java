/*
 * Static helpers that read the app label and the theme's primary colour from a Context. They keep
 * no state.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's name and colour, for share texts and the toolbar.
 */
public final class AppInfo
{
	private AppInfo()
	{
	}

	/** The application label; the theme colour does not change it. */
	public static String getName(Context context, int themeColor)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/** The theme's colorPrimary, or -1 when it has none. */
	public static int getThemeColor(Context context)
	{
		// The styled attributes are recycled once the colour is read, so the TypedArray is
		// released before returning.
		TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		int color = a.getColor(0, -1);
		a.recycle();
		return color;
	}
}
