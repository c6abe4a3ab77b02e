/*
 * Static helpers that read values from a context's theme. getTintColor falls back to the primary
 * text colour when no colour is given.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the stations' toolbar colours.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The resource id the theme gives attribute attr, or 0 when it gives none. */
	public static int resolveAttr(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// With resolveRefs true, an attribute that points to another attribute is followed to its
		// final value; a literal value has resourceId 0.
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	public static Context getThemedContext(Context context, int themeRes)
	{
		// The given context's own theme is left unchanged; only the wrapper uses themeRes.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The context's primary text colour (android:textColorPrimary). */
	public static int getTextColor(Context context)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		// Black when the theme does not define the attribute.
		int color = a.getColor(0, Color.BLACK);
		// A TypedArray must be recycled after its last read.
		a.recycle();
		return color;
	}

	/** The colour to tint with: color itself, or the context's text colour when color is -1 (none). */
	public static int getTintColor(Context context, int color)
	{
		return color != -1 ? color : getTextColor(context);
	}
}
